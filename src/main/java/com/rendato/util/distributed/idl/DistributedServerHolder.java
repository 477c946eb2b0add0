/*
 * Carries a DistributedServer reference as a mutable value for parameters and Any streaming.
 * Reading, writing and the TypeCode are all delegated to DistributedServerHelper.
 */
package com.rendato.util.distributed.idl;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class DistributedServerHolder implements Streamable
{
	/**
	 * Null until a constructor or _read sets it.
	 */
	public DistributedServer value;

	public DistributedServerHolder()
	{
	}

	public DistributedServerHolder(DistributedServer _vis_value)
	{
		value = _vis_value;
	}

	public void _read(InputStream input)
	{
		value = DistributedServerHelper.read(input);
	}

	public void _write(OutputStream output)
	{
		DistributedServerHelper.write(output, value);
	}

	public TypeCode _type()
	{
		return DistributedServerHelper.type();
	}
}
