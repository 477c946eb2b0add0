/*
 * Marshals StringList, an unbounded sequence of strings, as a signed count followed by each string
 * in order. It also provides the alias TypeCode, built once, and Any insert and extract via
 * StringListHolder.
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

public final class StringListHelper
{
	private static TypeCode _type;
	private static boolean _initializing;
	private static final int READ_CHUNK = 256;

	private static ORB _orb()
	{
		return ORB.init();
	}

	/**
	 * Strings are read one at a time, so the array grows in 256-slot chunks, doubling up to the
	 * count. For example, 600 entries use arrays of 256, 512 and finally 600. A negative count
	 * raises MARSHAL, and zero returns the shared EMPTY_LIST.
	 */
	public static String[] read(InputStream _input)
	{
		int length = _input.read_long();
		String[] result;
		if(length < 0)
		{
			throw new MARSHAL("Invalid sequence length");
		}
		if(length != 0)
		{
			result = new String[Math.min(length, READ_CHUNK)];
			for(int i = 0; i < length; i++)
			{
				if(i == result.length)
				{
					String[] grown = new String[(int)Math.min((long)length, 2L * result.length)];
					System.arraycopy(result, 0, grown, 0, i);
					result = grown;
				}
				result[i] = _input.read_string();
			}
		}
		else
		{
			result = EMPTY_LIST;
		}
		return result;
	}

	public static void write(OutputStream _output, String[] _vis_value)
	{
		// A null array is refused with BAD_PARAM, while the element strings go to write_string as
		// they are.
		if(_vis_value == null)
		{
			throw new BAD_PARAM("Null parameter");
		}
		_output.write_long(_vis_value.length);
		for(int i = 0; i < _vis_value.length; i++)
		{
			_output.write_string(_vis_value[i]);
		}
	}

	public static void insert(Any any, String[] _vis_value)
	{
		any.type(type());
		any.insert_Streamable(new StringListHolder(_vis_value));
	}

	public static String[] extract(Any any)
	{
		String[] _vis_value;
		if(any instanceof com.inprise.vbroker.CORBA.Any)
		{
			StringListHolder _vis_holder = new StringListHolder();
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
					// Bound 0 makes the sequence unbounded, and the alias gives it the StringList
					// repository id.
					TypeCode originalType = _orb().create_sequence_tc(0, _orb().get_primitive_tc(TCKind.tk_string));
					_type = _orb().create_alias_tc(id(), "StringList", originalType);
				}
			}
		}
		return _type;
	}

	public static String id()
	{
		return "IDL:StringList:1.0";
	}

	public static final String[] EMPTY_LIST = new String[0];
}
