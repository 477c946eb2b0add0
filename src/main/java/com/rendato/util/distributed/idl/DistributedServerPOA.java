/*
 * Turns incoming requests into calls on DistributedServerOperations. The ORB hands _invoke an
 * operation name and an argument stream, and a static table turns the name into an index. The
 * static _invoke then unmarshals the arguments, calls the servant and marshals any result into a
 * reply. Subclasses supply the seven operations, and the tie subclass forwards them to a separate
 * object.
 */
package com.rendato.util.distributed.idl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class DistributedServerPOA extends Servant implements InvokeHandler, DistributedServerOperations
{
	/**
	 * Returns this servant's object reference, narrowed to DistributedServer.
	 */
	public DistributedServer _this()
	{
		return DistributedServerHelper.narrow(super._this_object());
	}

	public DistributedServer _this(ORB orb)
	{
		return DistributedServerHelper.narrow(super._this_object(orb));
	}

	public String[] _all_interfaces(POA poa, byte[] objectId)
	{
		return __ids;
	}

	/**
	 * The single repository id, reported for every object id; it matches
	 * DistributedServerHelper.id().
	 */
	private static String[] __ids =
	{
		"IDL:DistributedServer:1.0"
	};

	/**
	 * Maps each operation name to {interface index, method index}. Only interface index 0 exists,
	 * and the method index selects the case in the static _invoke, so renumbering one side without
	 * the other dispatches to the wrong operation.
	 */
	private static Dictionary _methods = new Hashtable();

	static
	{
		_methods.put("addSlave",
			new int[]{0, 0});
		_methods.put("removeSlave",
			new int[]{0, 1});
		_methods.put("getMasterServerName",
			new int[]{0, 2});
		_methods.put("removeRemoteServers",
			new int[]{0, 3});
		_methods.put("dataUpdateToMaster",
			new int[]{0, 4});
		_methods.put("dataUpdateFromMaster",
			new int[]{0, 5});
		_methods.put("getDataFromMaster",
			new int[]{0, 6});
	}

	public OutputStream _invoke(String opName, InputStream _input, ResponseHandler handler)
	{
		// Unknown names fail with BAD_OPERATION. For example, "dataUpdateToMaster" yields {0, 4}
		// and reaches case 4 below.
		int[] method = (int[])_methods.get(opName);
		if(method == null)
		{
			throw new BAD_OPERATION();
		}
		switch(method[0])
		{
			case 0:
				return _invoke(this, method[1], _input, handler);
			default:
			{
				throw new BAD_OPERATION();
			}
		}
	} // _invoke

	/**
	 * Being static, this can dispatch to any DistributedServerOperations, not only this servant.
	 * Each case reads arguments in declaration order, which must match the order the caller
	 * marshalled them. It calls the operation, and only then creates the reply, so an exception
	 * from the operation leaves no reply started. Void operations still return an empty reply.
	 */
	public static OutputStream _invoke(DistributedServerOperations _self, int _method_id, InputStream _input, ResponseHandler _handler)
	{
		OutputStream _output = null;
		switch(_method_id)
		{
			case 0: // addSlave
				{
					String serverName = _input.read_string();
					int[] serverIP = IPAddrHelper.read(_input);
					byte[] definitions = PackedDataHelper.read(_input);
					byte[] _result = _self.addSlave(serverName, serverIP, definitions);
					_output = _handler.createReply();
					PackedDataHelper.write(_output, _result);
					break;
				}
			case 1: // removeSlave
				{
					String serverName = _input.read_string();
					int[] serverIP = IPAddrHelper.read(_input);
					String[] remServerNames = StringListHelper.read(_input);
					_self.removeSlave(serverName, serverIP, remServerNames);
					_output = _handler.createReply();
					break;
				}
			case 2: // getMasterServerName
				{
					String _result = _self.getMasterServerName();
					_output = _handler.createReply();
					_output.write_string(_result);
					break;
				}
			// Two string lists are read in a row: the names to remove first, then servers.
			case 3:   // removeRemoteServers for Master
				{
					String serverName = _input.read_string();
					int[] serverIP = IPAddrHelper.read(_input);
					String[] remServerNames = StringListHelper.read(_input);
					String[] servers = StringListHelper.read(_input);
					_self.removeRemoteServers(serverName, serverIP, remServerNames, servers);
					_output = _handler.createReply();
					break;
				}
			case 4:  // dataUpdateToMaster
				{
					String serverName = _input.read_string();
					int[] serverIP = IPAddrHelper.read(_input);
					String name = _input.read_string();
					byte[] data = PackedDataHelper.read(_input);
					String[] servers = StringListHelper.read(_input);
					_self.dataUpdateToMaster(serverName, serverIP, name, data, servers);
					_output = _handler.createReply();
					break;
				}
			case 5:  // dataUpdateFromMaster
				{
					String serverName = _input.read_string();
					int[] serverIP = IPAddrHelper.read(_input);
					String name = _input.read_string();
					byte[] data = PackedDataHelper.read(_input);
					String[] servers = StringListHelper.read(_input);
					_self.dataUpdateFromMaster(serverName, serverIP, name, data, servers);
					_output = _handler.createReply();
					break;
				}
			case 6:  // getDataFromMaster
				{
					String name = _input.read_string();
					byte[] _result = _self.getDataFromMaster(name);
					_output = _handler.createReply();
					PackedDataHelper.write(_output, _result);
					break;
				}
			default:
			{
				throw new BAD_OPERATION();
			}
		} // switch
		return _output;
	}
}
