package com.rendato.util.thread;

import com.rendato.util.TimerTaskEx;
import com.rendato.util.log.ErrorLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * The engine behind a ThreadPool. Queued tasks run in order of arrival: one dispatcher thread per
 * pool, named after the pool, hands each to a thread of the pool's ThreadCache while fewer than
 * the thread limit are running. Scheduled tasks are queued by a Timer, either one of the pool's
 * own or the scheduler shared by all pools.
 * <p>
 * The monitor keeps no reference to its ThreadPool, so a pool nobody refers to can be collected
 * and stopped.
 */
class ThreadPoolMonitor implements TaskMonitor
{
	/** Idle time in milliseconds before a cached thread is dropped, unless the pool sets one. */
	private static final long	DEFAULT_AGING		= 60000;

	/** The scheduler shared by pools without a dedicated one; created on first use. */
	private static Timer		globalScheduler		= null;

	/**
	 * Cancels the shared scheduler, and with it every task scheduled through it. The next schedule
	 * on a pool without a dedicated scheduler creates a new one.
	 */
	static void removeGlobalScheduler()
	{
		synchronized (ThreadPoolMonitor.class)
		{
			if (globalScheduler != null) globalScheduler.cancel();
			globalScheduler = null;
		}
	}

	/**
	 * The thread that hands queued tasks to pool threads, until done.
	 */
	private class Dispatcher extends Thread
	{
		private boolean		done		= false;
		/** the cache whose idle threads it stops when done */
		private ThreadCache	lastCache	= null;

		Dispatcher()
		{
			super(ThreadPoolMonitor.this.poolName);
			this.setDaemon(true);
		}

		@Override
		public void run()
		{
			dispatch(this);
		}
	}

	/**
	 * Queues its task each time its timer fires.
	 */
	private class ScheduledTask extends TimerTask
	{
		private ThreadTask	task;
		private boolean		repeating;

		ScheduledTask(final ThreadTask task, final boolean repeating)
		{
			this.task = task;
			this.repeating = repeating;
		}

		@Override
		public void run()
		{
			// A TimerTaskEx cancelled by its own cancel() is not queued again.
			if (this.task instanceof TimerTaskEx && ((TimerTaskEx) this.task).isCancelled())
			{
				this.cancel();
				synchronized (ThreadPoolMonitor.this.lock)
				{
					ThreadPoolMonitor.this.scheduled.remove(this);
				}
				return;
			}

			synchronized (ThreadPoolMonitor.this.lock)
			{
				if (!this.repeating)
				{
					ThreadPoolMonitor.this.scheduled.remove(this);
				}
				// Like a Timer, a repeating task is not queued again while its last run is queued
				// or running.
				else if (ThreadPoolMonitor.this.queue.contains(this.task) || ThreadPoolMonitor.this.runningTasks.contains(this.task))
				{
					return;
				}
			}
			ThreadPoolMonitor.this.addToQueue(this.task);
		}
	}

	private String				poolName;
	private int					numThreads;
	private long				agingFactor;
	private boolean				useDedicatedScheduler;
	private Timer				scheduler			= null;
	private ThreadCache			cache;

	private Object				lock				= new Object();
	private LinkedList			queue				= new LinkedList();
	/** tasks running now, in order of start */
	private LinkedList			runningTasks		= new LinkedList();
	/** the ScheduledTasks not yet cancelled */
	private LinkedList			scheduled			= new LinkedList();
	/** the cache each pool thread that was handed a task came from; weak, so ended threads drop out */
	private WeakHashMap			workers				= new WeakHashMap();
	private int					running				= 0;
	private boolean				started				= false;
	private boolean				paused				= false;
	private Dispatcher			dispatcher			= null;

	/**
	 * A pool that uses the shared scheduler.
	 */
	ThreadPoolMonitor(final String poolName, final int numThreads)
	{
		this(poolName, false, numThreads, DEFAULT_AGING, false);
	}

	/**
	 * @param threadAgingForReuseInMilliseconds how long a thread may sit idle before it is
	 *        dropped; passed to the ThreadCache as it is
	 */
	ThreadPoolMonitor(final String poolName, final boolean useDedicatedScheduler, final int numThreads, final int threadAgingForReuseInMilliseconds)
	{
		this(poolName, useDedicatedScheduler, numThreads, threadAgingForReuseInMilliseconds, false);
	}

	/**
	 * A pool that uses the shared scheduler; with preload all its threads are started at once.
	 */
	ThreadPoolMonitor(final String poolName, final int numThreads, final boolean preload)
	{
		this(poolName, false, numThreads, DEFAULT_AGING, preload);
	}

	private ThreadPoolMonitor(final String poolName, final boolean useDedicatedScheduler, final int numThreads, final long agingFactor, final boolean preload)
	{
		this.poolName = poolName;
		this.useDedicatedScheduler = useDedicatedScheduler;
		this.numThreads = numThreads;
		this.agingFactor = agingFactor;
		this.cache = new ThreadCache(numThreads, agingFactor, preload);
		this.cache.setName(poolName);
	}

	/**
	 * Starts the dispatcher thread. Before start and after stop, tasks are not accepted.
	 */
	void start()
	{
		synchronized (this.lock)
		{
			if (this.started) return;

			if (this.dispatcher != null)
			{
				// restarted: the old dispatcher stops the old cache
				this.cache = new ThreadCache(this.numThreads, this.agingFactor);
				this.cache.setName(this.poolName);
			}
			this.started = true;
			this.dispatcher = new Dispatcher();
			this.dispatcher.start();
		}
	}

	/**
	 * Stops the pool: scheduled tasks are cancelled and queued ones dropped. Running tasks run to
	 * completion.
	 */
	void stop()
	{
		stop(false, 0);
	}

	/**
	 * @param waitForQueuedTasks if true, block until the queued and running tasks are complete
	 */
	void stop(final boolean waitForQueuedTasks)
	{
		stop(waitForQueuedTasks, 0);
	}

	/**
	 * @param waitForQueuedTasks if true, block until the queued and running tasks are complete
	 * @param maxWaitTimeMillisForTasks the longest wait, or 0 or less for no limit; tasks still
	 *        queued then are dropped
	 */
	void stop(final boolean waitForQueuedTasks, final int maxWaitTimeMillisForTasks)
	{
		Timer dedicated = null;
		ThreadCache unused = null;
		synchronized (this.lock)
		{
			for (Iterator i = this.scheduled.iterator(); i.hasNext();)
			{
				((TimerTask) i.next()).cancel();
			}
			this.scheduled.clear();
			dedicated = this.scheduler;
			this.scheduler = null;

			if (!this.started)
			{
				// a pool never started has no dispatcher to stop its preloaded threads
				if (this.dispatcher == null)
				{
					unused = this.cache;
					this.cache = new ThreadCache(this.numThreads, this.agingFactor);
					this.cache.setName(this.poolName);
				}
			}
			else
			{
				// no more tasks are accepted from here on
				this.started = false;
				if (waitForQueuedTasks)
				{
					// queued tasks can only finish if they are handed out
					this.paused = false;
					this.lock.notifyAll();
					long end = System.currentTimeMillis() + maxWaitTimeMillisForTasks;
					while (this.queue.size() > 0 || this.running > 0)
					{
						long wait = 0;
						if (maxWaitTimeMillisForTasks > 0)
						{
							wait = end - System.currentTimeMillis();
							if (wait <= 0) break;
						}
						try
						{
							this.lock.wait(wait);
						}
						catch (final InterruptedException e)
						{
							break;
						}
					}
				}

				this.dispatcher.done = true;
				this.dispatcher.lastCache = this.cache;
				this.queue.clear();
				this.lock.notifyAll();
			}
		}
		if (dedicated != null) dedicated.cancel();
		if (unused != null) unused.stop();
	}

	/**
	 * Stops handing out queued tasks until resume. Tasks are still queued meanwhile.
	 */
	void pause()
	{
		synchronized (this.lock)
		{
			this.paused = true;
		}
	}

	void resume()
	{
		synchronized (this.lock)
		{
			this.paused = false;
			this.lock.notifyAll();
		}
	}

	/**
	 * Queues a task behind the ones already queued. Dropped unless the pool is started.
	 */
	void addToQueue(final ThreadTask task)
	{
		synchronized (this.lock)
		{
			if (!this.started) return;

			this.queue.add(task);
			this.lock.notifyAll();
		}
	}

	/**
	 * Queues the task after delay milliseconds, then every frequency milliseconds after the
	 * previous queuing, unless its last run is still queued or running; once only if frequency
	 * is 0 or less.
	 */
	void schedule(final ThreadTask task, final int delay, final int frequency)
	{
		ScheduledTask timerTask = new ScheduledTask(task, frequency > 0);
		synchronized (this.lock)
		{
			this.scheduled.add(timerTask);
		}

		if (this.useDedicatedScheduler)
		{
			synchronized (this.lock)
			{
				if (this.scheduler == null) this.scheduler = new Timer(this.poolName + " scheduler", true);
				schedule(this.scheduler, timerTask, delay, frequency);
			}
		}
		else
		{
			synchronized (ThreadPoolMonitor.class)
			{
				if (globalScheduler == null) globalScheduler = new Timer("ThreadPool scheduler", true);
				schedule(globalScheduler, timerTask, delay, frequency);
			}
		}
	}

	private static void schedule(final Timer timer, final TimerTask timerTask, final int delay, final int frequency)
	{
		if (frequency > 0) timer.schedule(timerTask, delay, frequency);
		else timer.schedule(timerTask, delay);
	}

	/**
	 * Runs the task on a pool thread once, after delay milliseconds.
	 */
	void schedule(final TimerTaskEx timerTask, final int delay)
	{
		schedule(timerTask, delay, 0);
	}

	/**
	 * Runs the task on a pool thread after delay milliseconds, then every frequency milliseconds.
	 */
	void schedule(final TimerTaskEx timerTask, final int delay, final int frequency)
	{
		schedule((ThreadTask) timerTask, delay, frequency);
	}

	/**
	 * Cancels the task's schedules and drops it from the queue. A run already started goes on.
	 */
	void cancel(final ThreadTask task)
	{
		synchronized (this.lock)
		{
			for (Iterator i = this.scheduled.iterator(); i.hasNext();)
			{
				ScheduledTask s = (ScheduledTask) i.next();
				if (s.task == task)
				{
					s.cancel();
					i.remove();
				}
			}
			for (Iterator i = this.queue.iterator(); i.hasNext();)
			{
				if (i.next() == task) i.remove();
			}
		}
	}

	int getQueued()
	{
		synchronized (this.lock)
		{
			return (this.queue.size());
		}
	}

	int getRunning()
	{
		synchronized (this.lock)
		{
			return (this.running);
		}
	}

	int getNumThreads()
	{
		return (this.numThreads);
	}

	/**
	 * Changes the thread limit. Threads of the old limit end as they come back idle.
	 */
	void setNumThreads(final int numThreads)
	{
		ThreadCache old = null;
		synchronized (this.lock)
		{
			if (numThreads == this.numThreads) return;

			this.numThreads = numThreads;
			old = this.cache;
			this.cache = new ThreadCache(numThreads, this.agingFactor);
			this.cache.setName(this.poolName);
			this.lock.notifyAll();
		}
		old.stop();
	}

	/**
	 * The name given at construction; pool threads carry it in their names.
	 */
	public String getPoolName()
	{
		return (this.poolName);
	}

	/**
	 * Takes the next queued task, or null when the queue is empty.
	 */
	public ThreadTask getTask()
	{
		synchronized (this.lock)
		{
			if (this.queue.size() == 0) return (null);
			return ((ThreadTask) this.queue.removeFirst());
		}
	}

	/**
	 * Counts the task as running; the dispatcher calls it before handing the task out.
	 */
	public void taskStarting(final ThreadTask task)
	{
		synchronized (this.lock)
		{
			++this.running;
			this.runningTasks.add(task);
		}
	}

	/**
	 * Called on the pool thread that ran the task. A thread whose cache is no longer in use ends
	 * once it has returned.
	 */
	public void taskComplete(final ThreadTask task)
	{
		synchronized (this.lock)
		{
			--this.running;
			this.runningTasks.remove(task);
			this.lock.notifyAll();

			Thread current = Thread.currentThread();
			ThreadCache from = (ThreadCache) this.workers.get(current);
			if ((this.dispatcher.done || from != this.cache) && current instanceof CachedThread)
			{
				((CachedThread) current).stopThread();
			}
		}
	}

	/**
	 * The dispatcher thread: hands queued tasks in order to pool threads, never more running than
	 * the limit, until the pool is stopped.
	 */
	private void dispatch(final Dispatcher self)
	{
		while (true)
		{
			ThreadCache from = null;
			try
			{
				synchronized (this.lock)
				{
					while (!self.done && (this.paused || this.queue.size() == 0 || this.running >= this.numThreads))
					{
						this.lock.wait();
					}
					if (self.done) break;
					from = this.cache;
				}

				// blocks while every thread of the cache is busy
				CachedThread thread = from.getThread();
				ThreadTask task = null;
				synchronized (this.lock)
				{
					if (from != this.cache || self.done)
					{
						// a thread of a cache no longer in use is not used again
						thread.stopThread();
						continue;
					}
					if (!this.paused && this.running < this.numThreads) task = getTask();
					if (task != null)
					{
						taskStarting(task);
						this.workers.put(thread, from);
					}
				}

				if (task == null) from.add(thread);
				else thread.startTask(task, this);
			}
			catch (final Throwable t)
			{
				ErrorLog.logException(this.poolName + ": error dispatching task: ", t, true);
			}
		}

		// Stops the idle threads, and those still on their way back into the cache.
		self.lastCache.stop();
		synchronized (this.lock)
		{
			for (Iterator i = this.workers.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry) i.next();
				if (e.getValue() == self.lastCache) ((CachedThread) e.getKey()).stopThread();
			}
		}
	}

	/**
	 * Status text: the limit and counts, then the running and queued tasks by name.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(300);

		synchronized (this.lock)
		{
			buf.append(this.poolName + " ThreadPool");
			buf.append(this.started ? (this.paused ? " (paused)" : " (started)") : " (stopped)");
			buf.append("\n  Max Threads: " + this.numThreads);
			buf.append("\n  Running (" + this.running + ") :\n");
			appendNames(buf, this.runningTasks);
			buf.append("  Queue (" + this.queue.size() + ") :\n");
			appendNames(buf, this.queue);
		}
		return (buf.toString());
	}

	private static void appendNames(final StringBuffer buf, final LinkedList tasks)
	{
		for (Iterator iter = tasks.iterator(); iter.hasNext();)
		{
			ThreadTask task = (ThreadTask) iter.next();
			String name = null;
			try
			{
				name = task.getName();
			}
			catch (Throwable t)
			{
				name = task.getClass().getName() + "@" + System.identityHashCode(task);
			}
			buf.append("    ");
			buf.append(name);
			buf.append('\n');
		}
	}
}
