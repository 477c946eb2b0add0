/*
 * Stand-in for the VisiBroker ORB type, a commercial product that no registry serves. Only a
 * VisiBroker ORB offers bind; the served ORB (JacORB) is not one, so the IDL helpers answer a
 * bind with BAD_PARAM as they already do for any other ORB.
 */
package com.inprise.vbroker.CORBA;

/**
 * The bind calls of a VisiBroker ORB.
 */
public interface ORB
{
    /**
     * Binds to the object of a repository id by name on a host.
     */
    org.omg.CORBA.Object bind(String repositoryId, String name, String host, BindOptions options);

    /**
     * Binds to the object of an object id in a POA on a host.
     */
    org.omg.CORBA.Object bind(String fullPoaName, byte[] oid, String host, BindOptions options);
}
