/*
 * Remote object reference type combining the broker object base with DistributedServerOperations.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.portable.IDLEntity;

public interface DistributedServer extends com.inprise.vbroker.CORBA.Object, DistributedServerOperations, IDLEntity
{
}
