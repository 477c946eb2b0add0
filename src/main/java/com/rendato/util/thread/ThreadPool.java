package com.rendato.util.thread;

import com.rendato.util.IdentityReferenceMap;
import com.rendato.util.TimerTaskEx;

/**
 * This class gives you a facility similar to the Java Timer class.  Unlike the Timer, however, ThreadPool
 * sets up a pool of threads, which can be started/stopped, to execute multiple tasks, and you can get the
 * stats on how the pool is running.  If you want a pool of threads, use this class, rather than
 * Timer.
 */
public class ThreadPool
{

	//___Global pool____
	private static ThreadPool globalPool = null;

	/**
	 * The shared 100-thread "GlobalPool" is created lazily and the task queued under the class
	 * lock, so cancelGlobalTasks cannot drop the pool in between.
	 */
	public static void addToGlobalQueue(final ThreadTask task)
	{
		// make sure the global pool is not null
		synchronized (ThreadPool.class)
		{
			if (ThreadPool.globalPool == null)
			{
				ThreadPool.globalPool = new ThreadPool("GlobalPool", 100);
				ThreadPool.globalPool.start();
			}
			ThreadPool.globalPool.addToQueue(task);
		}
	}

	/**
	 * Creates the global pool the same way as addToGlobalQueue; delay and frequency go to the
	 * monitor unchanged.
	 */
	public static void scheduleGlobalTask(final ThreadTask task, final int delay, final int frequency)
	{
		synchronized (ThreadPool.class)
		{
			if (ThreadPool.globalPool == null)
			{
				ThreadPool.globalPool = new ThreadPool("GlobalPool", 100);
				ThreadPool.globalPool.start();
			}
			ThreadPool.globalPool.schedule(task, delay, frequency);
		}
	}

	public static synchronized void cancelGlobalTask(final ThreadTask task)
	{
		if (ThreadPool.globalPool == null) return;

		ThreadPool.globalPool.cancel(task);
	}

	/**
	 * Stops and drops the global pool and removes the global scheduler. The next global add or
	 * schedule creates a fresh pool.
	 */
	public static synchronized void cancelGlobalTasks()
	{
		if (ThreadPool.globalPool != null) ThreadPool.globalPool.stop();
		ThreadPool.globalPool = null;
		ThreadPoolMonitor.removeGlobalScheduler();
	}

	//___Pool management____
	/** list of all ThreadPool in VM */
	private static IdentityReferenceMap	allPools	= new IdentityReferenceMap(2, 2);

	//___end Pool management____

	private ThreadPoolMonitor			monitor		= null;

	/** stops the pool when it is garbage collected */
	private Object						poolReaper	= new Object()
																				{
																					// This object refers to its enclosing pool, so both
																					// become unreachable together; finalization then
																					// stops the pool.
																					@Override
																					protected void finalize() throws Throwable
																					{
																						stop();
																					}
																				};

	/**
	 * ThreadPool instance constuctor
	 *
	 * @param poolName 		String name of the threadPool for identification sake only, as threads in the pool will have this name
	 * @param numThreads 	int number of maximum threads in the pool.  Threads are created lazily and are only created if there is room in the pool.
	 */
	public ThreadPool(final String poolName, final int numThreads)
	{
		// Constructors only build the monitor. The pool is not registered or running until
		// start().
		this.monitor = new ThreadPoolMonitor(poolName, numThreads);
	}

	/**
	 * 
	 * Constructs a ThreadPool which can optionally use a dedicated Thread for scheduling.
	 *
	 * @param poolName
	 * @param useDedicatedScheduler
	 * @param numThreads
	 */
	public ThreadPool(final String poolName, final boolean useDedicatedScheduler, final int numThreads)
	{
		// Passes -1 as the aging time, the value the four-argument form receives as
		// threadAgingForReuseInMilliseconds.
		this.monitor = new ThreadPoolMonitor(poolName, useDedicatedScheduler, numThreads, -1);
	}

	public ThreadPool(final String poolName, final boolean useDedicatedScheduler, final int numThreads, final int threadAgingForReuseInMilliseconds)
	{
		this.monitor = new ThreadPoolMonitor(poolName, useDedicatedScheduler, numThreads, threadAgingForReuseInMilliseconds);
	}

	public ThreadPool(final String poolName, final int numThreads, final boolean preload)
	{
		this.monitor = new ThreadPoolMonitor(poolName, numThreads, preload);
	}

	/**
	 * Start allowing tasks to be submitted, and to allow assigned tasks to be run.
	 */
	public void start()
	{
		// Registration makes the pool visible to getAllPools. Every stop variant deregisters
		// before stopping the monitor.
		synchronized (allPools)
		{
			allPools.put(this, this);
		}

		monitor.start();
	}

	/**
	 * Stop the ThreadPool.
	 */
	public void stop()
	{
		synchronized (allPools)
		{
			allPools.remove(this);
		}
		monitor.stop();
	}

	/**
	 * Stop the ThreadPool.
	 * 
	 * @param waitForQueuedTasks boolean if true then block until all queued threads/tasks are complete.  If false, then return immediately, but threads currently running will keep running until there are run to completion.
	 */
	public void stop(final boolean waitForQueuedTasks)
	{
		synchronized (allPools)
		{
			allPools.remove(this);
		}

		monitor.stop(waitForQueuedTasks);
	}

	/**
	 * Stop the ThreadPool.
	 * 
	 * @param waitForQueuedTasks boolean if true then block until all queued threads/tasks are complete.  If false, then return immediately, but threads currently running will keep running until there are run to completion.
	 * @param maxWaitTimeMillisForTasks int how long in milliseconds to wait for the queued tasks to complete before continuing with the stop
	 */
	public void stop(final boolean waitForQueuedTasks, final int maxWaitTimeMillisForTasks)
	{
		synchronized (allPools)
		{
			allPools.remove(this);
		}

		monitor.stop(waitForQueuedTasks, maxWaitTimeMillisForTasks);
	}

	public void pause()
	{
		monitor.pause();
	}

	public void resume()
	{
		monitor.resume();
	}

	/**
	 * Add a ThreadTask to be run by the ThreadPool
	 *
	 * @param task
	 */
	public void addToQueue(final ThreadTask task)
	{
		// Tasks go to the monitor, which decides when a pool thread runs them.
		monitor.addToQueue(task);
	}

	public void schedule(final ThreadTask task, final int delay, final int frequency)
	{
		monitor.schedule(task, delay, frequency);
	}

	public void schedule(final TimerTaskEx timerTask, final int delay)
	{
		monitor.schedule(timerTask, delay);
	}


	public void schedule(final TimerTaskEx timerTask, final int delay, final int frequency)
	{
		monitor.schedule(timerTask, delay, frequency);
	}

	public void cancel(final ThreadTask task)
	{
		monitor.cancel(task);
	}

	// statistics stuff

	/** get count of queued tasks.  This does not include tasks that are running */
	public int getQueued()
	{
		return (monitor.getQueued());
	}

	/** get count of running threads/tasks.  This does not included queued threads/tasks */
	public int getRunning()
	{
		return (monitor.getRunning());
	}

	/** get the max number of threads allowed in this pool */
	public int getMaxThreads()
	{
		return (monitor.getNumThreads());
	}

	/** get name of the threadPool that was provided when the ThreadPool was constructed */
	public String getPoolName()
	{
		return (monitor.getPoolName());
	}

	/** set the maxThreads count, pausing the pool meanwhile */
	public void setMaxThreads(final int maxThreads)
	{
		pause();

		monitor.setNumThreads(maxThreads);

		resume();
	}

	/**
	 * Get status of thread pool.
	 */
	@Override
	public String toString()
	{
		return (monitor.toString());
	}

	// pool management
	public static ThreadPool[] getAllPools()
	{
		// Snapshot; pools started or stopped afterwards don't change the returned array.
		synchronized (allPools)
		{
			ThreadPool p[] = new ThreadPool[allPools.size()];
			return ((ThreadPool[]) allPools.keySet().toArray(p));
		}
	}
}
