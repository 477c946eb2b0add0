package com.rendato.util.distributed;

import java.lang.reflect.InvocationTargetException;

/**
 * Defines a class of exceptions that are thrown by the underlying and
 * overridden {@link RemoteServer RemoteServer#invokeRemoteMethod( Class, String, Object[])} method.
 * This exception can have an underlying <code>Throwable</code> object that
 * caused the exception.
 * 
 *
 */
public class RemoteMethodException extends InvocationTargetException
{
	/**
	 * Creates an exception without an underlying <code>Throwable</code> object
	 */
	public RemoteMethodException()
	{
		// Without a target, InvokeServerThread treats the failure as transient and requeues the
		// method.
		super();
	}

	/**
	 * Creates an exception with an underlying <code>Throwable</code> object
	 * that caused this exception
	 * 
	 * @param obj
	 *        the underlying <code>Throwable</code>
	 */
	public RemoteMethodException( Throwable obj )
	{
		// With a target, InvokeServerThread drops the method instead of retrying it.
		super( obj );
	}
}
