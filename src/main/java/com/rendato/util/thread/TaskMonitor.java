package com.rendato.util.thread;

/**
 * This interface is used by CachedThread to tell the manager that the task
 * associated with it has been completed.
 */
interface TaskMonitor
{
	/**
	 * CachedThread puts this name into its thread name while running a task.
	 */
	String getPoolName();

	ThreadTask getTask();

	void taskStarting(ThreadTask task);

	/**
	 * CachedThread calls this after performTask returns or throws, before rejoining its cache.
	 */
	void taskComplete(ThreadTask task);
}
