/*
 * Stand-in for the VisiBroker ORB's Any, a commercial product that no registry serves. The
 * served ORB's Any is not one, so the IDL helpers read such values from the Any's stream.
 */
package com.inprise.vbroker.CORBA;

import org.omg.CORBA.portable.Streamable;

/**
 * A VisiBroker Any, which extracts its value through a holder.
 */
public interface Any
{
    /**
     * Reads the value into the holder.
     */
    void extract_Streamable(Streamable holder);
}
