/*
 * Wraps an int[] IPAddr so it can be passed as a mutable parameter or placed in an Any. Streaming
 * and the TypeCode come from IPAddrHelper, whose write refuses a null value.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class IPAddrHolder implements Streamable
{
	public int[] value;

	public IPAddrHolder()
	{
	}

	public IPAddrHolder(int[] _vis_value)
	{
		value = _vis_value;
	}

	public void _read(InputStream input)
	{
		value = IPAddrHelper.read(input);
	}

	public void _write(OutputStream output)
	{
		IPAddrHelper.write(output, value);
	}

	public TypeCode _type()
	{
		return IPAddrHelper.type();
	}
}
