/*
 * Converts between generic CORBA object references and DistributedServer. Narrowing wraps a
 * foreign reference's delegate in a new stub. bind asks the vbroker ORB for a server, either by
 * repository id or by POA name and object id. read, write, insert and extract move references
 * through streams and Any values. Every path that yields a DistributedServer goes through the
 * private narrow, and the interface TypeCode is built once and cached in a static field.
 */
package com.rendato.util.distributed.idl;

import com.inprise.vbroker.CORBA.BindOptions;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public final class DistributedServerHelper
{
	private static TypeCode _type;
	private static boolean _initializing;

	public static DistributedServer narrow(org.omg.CORBA.Object obj)
	{
		return narrow(obj, false);
	}

	public static DistributedServer unchecked_narrow(org.omg.CORBA.Object obj)
	{
		return narrow(obj, true);
	}

	/**
	 * Null maps to null, and an existing DistributedServer is returned unchanged. Otherwise, when
	 * is_a is false, the object must report id() or BAD_PARAM is thrown. The result is a new stub
	 * sharing obj's delegate, so both refer to the same object. unchecked_narrow, bind and read
	 * pass true and skip the _is_a check.
	 */
	private static DistributedServer narrow(org.omg.CORBA.Object obj, boolean is_a)
	{
		if(obj == null)
		{
			return null;
		}
		if(obj instanceof DistributedServer)
		{
			return (DistributedServer)obj;
		}
		if(!is_a && !obj._is_a(id()))
		{
			throw new BAD_PARAM();
		}
		ObjectImpl _obj = (ObjectImpl)obj;
		_DistributedServerStub result = new _DistributedServerStub();
		Delegate _delegate = _obj._get_delegate();
		result._set_delegate(_delegate);
		return result;
	}

	public static DistributedServer bind(ORB orb)
	{
		return bind(orb, null, null, null);
	}

	public static DistributedServer bind(ORB orb, String name)
	{
		return bind(orb, name, null, null);
	}

	public static DistributedServer bind(ORB orb, String name, String host, BindOptions _options)
	{
		// bind exists only on the vbroker ORB, so any other ORB is rejected before the call.
		if(!(orb instanceof com.inprise.vbroker.CORBA.ORB))
		{
			throw new BAD_PARAM();
		}
		return narrow(((com.inprise.vbroker.CORBA.ORB)orb).bind(id(), name, host, _options), true);
	}

	public static DistributedServer bind(ORB orb, String fullPoaName, byte[] oid)
	{
		return bind(orb, fullPoaName, oid, null, null);
	}

	public static DistributedServer bind(ORB orb, String fullPoaName, byte[] oid, String host, BindOptions _options)
	{
		if(!(orb instanceof com.inprise.vbroker.CORBA.ORB))
		{
			throw new BAD_PARAM();
		}
		return narrow(((com.inprise.vbroker.CORBA.ORB)orb).bind(fullPoaName, oid, host, _options), true);
	}

	public Object read_Object(InputStream istream)
	{
		return read(istream);
	}

	public void write_Object(OutputStream ostream, Object obj)
	{
		if(!(obj instanceof DistributedServer))
		{
			throw new BAD_PARAM();
		}
		write(ostream, (DistributedServer)obj);
	}

	public String get_id()
	{
		return id();
	}

	public TypeCode get_type()
	{
		return type();
	}

	private static ORB _orb()
	{
		return ORB.init();
	}

	public static DistributedServer read(InputStream _input)
	{
		return narrow(_input.read_Object(_DistributedServerStub.class), true);
	}

	public static void write(OutputStream _output, DistributedServer _vis_value)
	{
		// Null is handed on to the stream, while a non-null value that is not an ObjectImpl is
		// rejected with BAD_PARAM.
		if((_vis_value != null) && !(_vis_value instanceof ObjectImpl))
		{
			throw new BAD_PARAM();
		}
		_output.write_Object(_vis_value);
	}

	public static void insert(Any any, DistributedServer _vis_value)
	{
		any.insert_Object(_vis_value, type());
	}

	public static DistributedServer extract(Any any)
	{
		org.omg.CORBA.Object _obj = any.extract_Object();
		// This is a checked narrow, so an extracted reference whose object does not report
		// DistributedServer's id raises BAD_PARAM.
		DistributedServer _vis_value = narrow(_obj);
		return _vis_value;
	}

	public static TypeCode type()
	{
		if(_type == null)
		{
			synchronized(TypeCode.class)
			{
				if(_type == null)
				{
					_type = _orb().create_interface_tc(id(), "DistributedServer" );
				}
			}
		}
		return _type;
	}

	public static String id()
	{
		return "IDL:DistributedServer:1.0";
	}

}
