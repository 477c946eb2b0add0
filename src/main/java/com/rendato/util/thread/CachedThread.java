/*
 * A daemon worker thread owned by ThreadCache, started by its own constructor. It sleeps on its
 * own monitor until startTask hands it a task and monitor, renames itself after pool and task,
 * runs the task, reports completion, resets to idle and then returns itself to the cache.
 * stopThread sets the exit flag and wakes it so the loop ends.
 */
package com.rendato.util.thread;

import com.rendato.util.log.ErrorLog;

class CachedThread extends WorkerThread
{
	private boolean					exitStatus	= false;
	private ThreadTask				taskObject	= null;
	private TaskMonitor				taskMonitor	= null;
	private ThreadCache			cache;
	/**
	 * Last time the thread went idle; ThreadCache.purgeThreads compares it with the aging factor
	 * to stop threads idle too long.
	 */
	private long						cachedTime	= 0L;
	private String					prefix;

	/**
	 * A CachedThread is started by the constructor.
	 */
	CachedThread(final ThreadCache cache, final String prefix)
	{
		this.prefix = prefix;
		this.setName(this.prefix + "IDLE");
		this.cachedTime = System.currentTimeMillis();
		this.setDaemon(true);
		this.cache = cache;
		this.start();
	}

	long getCachedTime()
	{
		return (this.cachedTime);
	}

	void updateCachedTime()
	{
		this.cachedTime = System.currentTimeMillis();
	}

	synchronized void startTask(final ThreadTask new_task, final TaskMonitor tasklistener)
	{
		try
		{
			this.taskMonitor = tasklistener;
			this.taskObject = new_task;
			this.notify();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	synchronized void stopThread()
	{
		try
		{
			this.exitStatus = true;
			this.notify();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		while (!this.exitStatus)
		{
			try
			{
				synchronized (this)
				{
					// Waits only while no task is set, so a task handed over before this point is
					// not missed.
					if (this.taskObject == null) this.wait();
				}

				if (this.taskObject != null)
				{
					String taskObjectName = null;
					try
					{
						taskObjectName = this.taskObject.getName();
					}
					catch (Throwable t)
					{
						taskObjectName = "getName failed with error: " + t.getMessage();
					}

					// Avoids repeating the pool name: with prefix "PoolThread-3: " and pool "Jobs"
					// the thread is named "PoolThread-3: Jobs => " plus the task name.
					if (this.prefix.startsWith(this.taskMonitor.getPoolName()))
					{
						this.setName(this.prefix + taskObjectName);
					}
					else
					{
						this.setName(this.prefix + this.taskMonitor.getPoolName() + " => " + taskObjectName);
					}
					try
					{
						// Any Throwable from a task is logged so the worker survives and stays
						// reusable.
						this.taskObject.performTask();
					}
					catch (Throwable e)
					{
						ErrorLog.logException("ThreadPool: exception thrown from ThreadTask: ", e, true);
					}

					if (this.taskMonitor != null) this.taskMonitor.taskComplete(this.taskObject);

					this.taskObject = null;
					this.taskMonitor = null;
					this.setName(this.prefix + "IDLE");

					// Fields are cleared before the thread rejoins the cache, so getThread only
					// hands out an idle thread.
					this.cache.add(this);
				}
			}
			catch (final InterruptedException e)
			{
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
