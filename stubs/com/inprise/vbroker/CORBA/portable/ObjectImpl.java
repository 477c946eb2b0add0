/*
 * Stand-in for the VisiBroker ORB's stub base class, a commercial product that no registry
 * serves. The IDL stubs run over JacORB through the standard portable ObjectImpl.
 */
package com.inprise.vbroker.CORBA.portable;

/**
 * The base class of the IDL client stubs.
 */
public abstract class ObjectImpl extends org.omg.CORBA.portable.ObjectImpl
{
}
