/*
 * Mutable byte[] wrapper for PackedData parameters and Any values. Reading replaces value, and
 * writing a null value fails with BAD_PARAM in PackedDataHelper.write.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class PackedDataHolder implements Streamable
{
	public byte[] value;

	public PackedDataHolder()
	{
	}

	public PackedDataHolder(byte[] _vis_value)
	{
		value = _vis_value;
	}

	public void _read(InputStream input)
	{
		value = PackedDataHelper.read(input);
	}

	public void _write(OutputStream output)
	{
		PackedDataHelper.write(output, value);
	}

	public TypeCode _type()
	{
		return PackedDataHelper.type();
	}
}
