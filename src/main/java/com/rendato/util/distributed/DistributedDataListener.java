package com.rendato.util.distributed;

/**
 * An interface implemented by classes that listen for data-based
 * configuration changes.
 * 
 */
public interface DistributedDataListener extends DistributedListener
{
	/**
	 * Get the configuration data of a component.
	 * 
	 * @param id
	 *        the component ID
	 * 
	 * @return the configuration data.
	 */
	public Object getData( String id );

	/**
	 * Inform a component that its configuration has changed
	 * 
	 * @param id
	 *        the component ID
	 * @param data
	 *        the component configuration data.
	 */
	public void dataUpdated( String id, Object data );
}
