/*
 * Marshals IPAddr, an unbounded sequence of unsigned 32-bit values held as int[], as a signed
 * length followed by the elements. It also exposes the alias TypeCode, built once on first use,
 * and Any insert and extract through IPAddrHolder.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class IPAddrHelper
{
	private static TypeCode _type;
	private static boolean _initializing;
	private static final int READ_CHUNK = 1024;

	private static ORB _orb()
	{
		return ORB.init();
	}

	/**
	 * Allocation starts at min(length, READ_CHUNK) and doubles, capped at length, only once the
	 * current array is full, so a large declared length costs memory only as elements actually
	 * arrive. For example, length 3000 reads 1024, grows to 2048, reads 1024, then grows to 3000
	 * and reads the last 952.
	 */
	public static int[] read(InputStream _input)
	{
		int length = _input.read_long();
		int[] result;
		// read_long is signed, so a length above 2^31 - 1 arrives negative and is rejected here;
		// zero returns the shared EMPTY_LIST.
		if(length < 0)
		{
			throw new MARSHAL("Invalid sequence length");
		}
		if(length != 0)
		{
			result = new int[Math.min(length, READ_CHUNK)];
			int offset = 0;
			while(offset < length)
			{
				if(offset == result.length)
				{
					int[] grown = new int[(int)Math.min((long)length, 2L * result.length)];
					System.arraycopy(result, 0, grown, 0, offset);
					result = grown;
				}
				int count = result.length - offset;
				_input.read_ulong_array(result, offset, count);
				offset += count;
			}
		}
		else
		{
			result = EMPTY_LIST;
		}
		return result;
	}

	public static void write(OutputStream _output, int[] _vis_value)
	{
		if(_vis_value == null)
		{
			throw new BAD_PARAM("Null parameter");
		}
		_output.write_long(_vis_value.length);
		_output.write_ulong_array(_vis_value, 0, _vis_value.length);
	}

	public static void insert(Any any, int[] _vis_value)
	{
		any.type(type());
		any.insert_Streamable(new IPAddrHolder(_vis_value));
	}

	public static int[] extract(Any any)
	{
		int[] _vis_value;
		if(any instanceof com.inprise.vbroker.CORBA.Any)
		{
			IPAddrHolder _vis_holder = new IPAddrHolder();
			((com.inprise.vbroker.CORBA.Any)any).extract_Streamable(_vis_holder);
			_vis_value = _vis_holder.value;
		}
		else
		{
			_vis_value = read(any.create_input_stream());
		}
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
					TypeCode originalType = _orb().create_sequence_tc(0, _orb().get_primitive_tc(TCKind.tk_ulong));
					_type = _orb().create_alias_tc(id(), "IPAddr", originalType);
				}
			}
		}
		return _type;
	}

	public static String id()
	{
		return "IDL:IPAddr:1.0";
	}

	public static final int[] EMPTY_LIST = new int[0];
}
