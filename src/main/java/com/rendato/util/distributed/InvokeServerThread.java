package com.rendato.util.distributed;

import com.rendato.util.NotifyEvent;
import com.rendato.util.distributed.idl.DistributedServer;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Used by the DistributedServerManager to invoke queued methods on remote
 * distributed servers. Methods whose server failed are put back on the queue
 * and retried after the next poll interval.
 */
class InvokeServerThread extends Thread
{
  /**
   * Milliseconds. Each cycle starts only after this 30-second wait, so a newly queued method can
   * wait up to 30 seconds before it is sent.
   */
  private static final int POLL_INTERVAL = 30000;
  
	private DistributedServerManager manager;
	private Vector methodQueue;
	private NotifyEvent event;
	
	InvokeServerThread ( DistributedServerManager manager )
	{
		super ( "InvokeServerThread" );
		
		this.methodQueue = new Vector();
		this.event = new NotifyEvent();
		
		// Daemon, so a non-empty queue does not keep the JVM running.
		setDaemon( true );
		
		this.manager = manager;
	}
	
	void stopThread()
	{
    if (DistributedServerManager.minDebugOn())
      DistributedServerManager.debug("InvokeServerThread stopping");
		event.setNotify();
	}

	void addMethod ( RemoteServer server, String methodName, Object[] params )
	{
		// methodQueue is a Vector, so other threads can add methods while run removes them.
		methodQueue.add( new RemoteMethod( server, methodName, params ) );
	}
	
	boolean containsServer ( RemoteServer server )
	{
		// Matches by server name only, through RemoteMethod.equals, so this is true if any queued
		// method targets a server of that name.
		return methodQueue.contains( new RemoteMethod ( server ) );
	}
	
	boolean isRunning()
	{
		// Reports a non-empty queue, not whether the thread is alive.
		return methodQueue.size() > 0;
	}
	
	public void run()
	{
    if (DistributedServerManager.minDebugOn())
      DistributedServerManager.debug("InvokeServerThread starting");
	  
		//Collection for holding the methods whose source servers failed
	  //during the current poll cycle.
		ArrayList failed = new ArrayList( 20 );
		RemoteMethod method;
    
    // wait until notified to stop or poll interval has completed;
    // keep going while there are methods left on the queue
		do
		{
      int rv = event.waitNotify(POLL_INTERVAL);
      // any status other than 1 means the thread was told to stop
      if (rv != 1)
      {
        if (DistributedServerManager.minDebugOn())
          DistributedServerManager.debug("InvokeServerThread notified");
        break;
      }
      
		  // new pollcycle, clean out failed collection
		  failed.clear();
		  
      method = null;
        
      // get next method
  		while ( methodQueue.size() > 0 &&
  				( method = ( RemoteMethod )methodQueue.remove( 0 )) != null )
  		{
  			//Skip servers that have already failed this round and keep
  		  //the method for a retry
  			if ( !failed.contains( method ) )
		  		try
		  		{
		          if (DistributedServerManager.minDebugOn())
                DistributedServerManager.debug("InvokeServerThread invoking method <code>" + 
                    method.methodName + "</code> on  server <b>" + method.server.getServerName() + "</b>");
	  			// invoke the method, if successful, then notify the
	  			// manager of the return value
	  			Object returnValue = method.server.invokeRemoteMethod(
	  					DistributedServer.class, method.methodName,
	  					method.params );

	  					// Reached only on success; a failed call is never reported to the manager.
	  					manager.serverContacted( this, method.server, method.methodName, returnValue );
	  				}
		  		catch ( RemoteMethodException t )
		  		{
	          if (DistributedServerManager.minDebugOn())
	            DistributedServerManager.debug("InvokeServerThread: method failed");
		  			// A failure with a target exception drops the method; only failures without
		  			// one are kept for retry.
		  			if ( t.getTargetException() == null )
		  			{
		  				//transient error, so we need to retry
		  				failed.add( 0, method );
		  			}
		  		}
  			else
        {
          if (DistributedServerManager.minDebugOn())
            DistributedServerManager.debug("InvokeServerThread not invoking method <code>" + 
                method.methodName + "</code> on  server <b>" + method.server.getServerName() + 
                "</b> - server " + "previously failed");
  				// Failures are inserted at the front, then reinserted at the front of the queue,
  				// which restores their order. If A, B and C fail, failed is C, B, A, and the queue
  				// becomes A, B, C ahead of methods added during the cycle.
  				failed.add( 0, method );
        }
  		}
      
      // put failures back on queue
  		for ( int i = 0 ; i < failed.size() ; i++ )
  			methodQueue.add( 0, failed.get( i ) );
  	}while (methodQueue.size() != 0);

	  // re-initialize and exit thread
		manager.clearThread ( this );
		
    if (DistributedServerManager.minDebugOn())
      DistributedServerManager.debug("InvokeServerThread ending");
	}

}
