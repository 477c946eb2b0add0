/*
 * Mutable String[] wrapper for StringList parameters and Any values. Every stream and TypeCode
 * operation defers to StringListHelper, and _write needs a non-null value.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class StringListHolder implements Streamable
{
	public String[] value;

	public StringListHolder()
	{
	}

	public StringListHolder(String[] _vis_value)
	{
		value = _vis_value;
	}

	public void _read(InputStream input)
	{
		value = StringListHelper.read(input);
	}

	public void _write(OutputStream output)
	{
		StringListHelper.write(output, value);
	}

	public TypeCode _type()
	{
		return StringListHelper.type();
	}
}
