package com.rendato.util.thread;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The cache of idle threads of a thread pool.
 */
class ThreadCache
{
	private int			maxThreads		= 0;
	/**
	 * Milliseconds a thread may sit idle in the cache before purgeThreads stops it.
	 */
	private long			agingFactor		= 0;
	private int			threadCount		= 0;
	private LinkedList	cacheList		= null;
	private int			threadNum		= 1;
	private String			name			= "PoolThread-";

	ThreadCache(final int numThreadsIn, final long agingFactorIn)
	{
		this.maxThreads = numThreadsIn;
		this.agingFactor = agingFactorIn;
		this.cacheList = new LinkedList();
	}

	ThreadCache(final int numThreadsIn, final long agingFactorIn, final boolean preload)
	{
		this.maxThreads = numThreadsIn;
		this.agingFactor = agingFactorIn;
		this.cacheList = new LinkedList();

		if (preload)
		{
			for (int i = 0; i < numThreadsIn; i++)
			{
				// The first preloaded thread of the default name gets the prefix "PoolThread-1: ".
				String prefix = this.name + this.threadNum++ + ": ";
				CachedThread thread = new CachedThread(this, prefix);
				++this.threadCount;
				this.cacheList.addFirst(thread);
			}
		}
	}

	void setName(final String name)
	{
		// Appends "-", so setName("X") gives prefixes "X-1: ", "X-2: " and so on.
		this.name = name + "-";
	}

	String getName()
	{
		return (this.name);
	}

	int getThreadCount()
	{
		return (this.threadCount);
	}

	/**
	 * Stops every idle thread and empties the cache. The notified getThread waiter finds it empty
	 * and waits again.
	 */
	void stop()
	{
		synchronized (this.cacheList)
		{
			Iterator i = this.cacheList.iterator();
			CachedThread node = null;
			while (i.hasNext())
			{
				node = (CachedThread) i.next();
				node.stopThread();
			}
			this.cacheList.clear();
			this.cacheList.notify();
		}
	}

	void add(final CachedThread cached_thread)
	{
		if (cached_thread == null) return;

		synchronized (this.cacheList)
		{
			cached_thread.updateCachedTime();
			// newest threads always go to the front
			this.cacheList.addFirst(cached_thread);
			try
			{
				this.cacheList.notify();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}

			// Aging is checked each time a thread finishes a task and returns.
			this.purgeThreads();
		}
	}

	/**
	 * purge unused threads that aren't used for a continuous period
	 */
	void purgeThreads()
	{
		// The oldest idle threads sit at the end. The scan stops at the first one still young
		// enough and always keeps one. With agingFactor 60000, a thread idle 61 s is stopped, and
		// one idle 30 s ends the scan.
		synchronized (this.cacheList)
		{
			long now = System.currentTimeMillis();
			long diff = 0;
			CachedThread node = null;

			/*
			 * There should always be one node in the cache.
			 */
			while (this.cacheList.size() > 1)
			{
				node = (CachedThread) this.cacheList.getLast();
				diff = now - node.getCachedTime();
				if (diff >= this.agingFactor)
				{
					this.cacheList.removeLast();
					--this.threadCount;
					node.stopThread();
				}
				else
				{
					break;
				}
			}
		}
	}

	/**
	 * Blocks until a thread is available: the newest idle one, else a new one while below
	 * maxThreads, else one returned later. A failed creation falls through to waiting.
	 */
	CachedThread getThread()
	{
		CachedThread thread = null;

		synchronized (this.cacheList)
		{

			/*
			 * If there is one in the cache then use it.  As the cache is
			 * a stack, the recently used thread will be first which means
			 * a thread won't time out.  If there aren't any in the cache
			 * and more can be created then do it.
			 */
			if (this.cacheList.size() != 0)
			{
				thread = (CachedThread) this.cacheList.removeFirst();
			}
			else if (this.threadCount < this.maxThreads)
			{
				try
				{
					String prefix = this.name + this.threadNum++ + ": ";
					thread = new CachedThread(this, prefix);
					++this.threadCount;
				}
				catch (Throwable t)
				{
				}
			}

			/*
			 * Otherwise wait until a thread is returned to the cache.
			 */
			while (thread == null)
			{
				try
				{
					this.cacheList.wait();
					// notify also comes from stop, which leaves the list empty, so the size is
					// checked before taking.
					if (this.cacheList.size() > 0)
					// if there nothing there go back to the wait
					{
						thread = (CachedThread) this.cacheList.removeFirst();
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return (thread);
	}
}
