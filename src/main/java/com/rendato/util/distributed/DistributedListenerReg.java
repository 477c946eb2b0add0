package com.rendato.util.distributed;

/**
 * A simple holder class that represents a registered {@link DistributedListener DistributedListener}
 * of a particular type
 * 
 */
class DistributedListenerReg
{
	/**
	 * Values for type, telling which listener interface the listener was registered as.
	 */
	static final int DOC_LISTENER = 1;
	static final int DATA_LISTENER = 2;

	DistributedListener listener;
	int type;

	DistributedListenerReg( DistributedListener listener, int type )
	{
		this.listener = listener;
		this.type = type;
	}
}
