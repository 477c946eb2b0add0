/*
 * Stand-in for the VisiBroker ORB's object reference type, a commercial product that no
 * registry serves. The IDL code runs over JacORB, so this is only the standard CORBA Object.
 */
package com.inprise.vbroker.CORBA;

/**
 * A CORBA object reference of the VisiBroker ORB.
 */
public interface Object extends org.omg.CORBA.Object
{
}
