package com.rendato.util.distributed;

/**
 * The class that listens for changes to the distributed server definitions
 * so that the configuration can be reloaded.
 * 
 */
class DistributedDefListener implements DistributedDataListener
{
	/**
	 * Set once in the constructor; every update goes to this manager.
	 */
	DistributedServerManager manager;

	/**
	 * Creates an instance
	 * 
	 * @param manager
	 *               The distributed server manager that will be notified of
	 *               changes to the definitions
	 */
	DistributedDefListener( DistributedServerManager manager )
	{
		this.manager = manager;
	}

	/**
	 * Simply returns null. All information necessary is available in the
	 * structure passed into the dataUpdated method.
	 */
	public Object getData( String id )
	{
		return null;
	}

	/**
	 * On a configuration change, reload the definitions
	 */
	public void dataUpdated( String id, Object data )
	{
		// The component ID is ignored, and the data object is passed to the manager unchanged.
		manager.updateDefinitions( data );
	}
}
