/*
 * Holds one queued remote call: the server, the method name and its parameters.
 */
package com.rendato.util.distributed;

/**
 * A simple holder class for invoking remote methods
 * 
 *
 */
class RemoteMethod
{
	RemoteServer server;
	String methodName;
	Object[] params;
	
	RemoteMethod ( RemoteServer server )
	{
		this.server = server;
	}
	
	RemoteMethod ( RemoteServer server, String methodName, Object[] params )
	{
		this.server = server;
		this.methodName = methodName;
		this.params = params;
	}
	
	/**
	 * Compares only server names, so an instance built from a server alone matches any queued call
	 * to that server, whatever its method or parameters.
	 */
	public boolean equals( Object obj )
	{
		RemoteMethod other = (RemoteMethod)obj;
		return other.server.getServerName().equals( this.server.getServerName() );
	}
}
