/*
 * Runs queued Runnables one at a time, in arrival order, on a single named thread. start registers
 * the queue in a VM-wide identity map and launches the worker; enqueue appends a job and wakes it;
 * stop unregisters the queue, discards pending jobs and wakes the worker so it ends. The job list
 * doubles as the lock for the started flag, the worker and the size high-water mark. Jobs enqueued
 * while stopped are dropped silently.
 */
package com.rendato.util.thread;

import com.rendato.util.IdentityReferenceMap;
import com.rendato.util.log.ErrorLog;

import java.util.Iterator;
import java.util.LinkedList;

public class JobQueue
{
	private class JobRunnable implements Runnable
	{
		@Override
		public void run()
		{
			JobQueue.this.runJobThread();
		}
	}

	/** list of all job queues in VM */
	private static IdentityReferenceMap	all_queues		= new IdentityReferenceMap(2, 2);
	private boolean						started			= false;
	private LinkedList					queue			= new LinkedList();
	private Thread						job_thread;
	private String						name;
	/**
	 * Largest queue length seen, reported only by toString.
	 */
	private int							max_queue_size	= 0;

	public JobQueue(final String name)
	{
		this.name = name;
	}

	public void start()
	{
		this.start(true);
	}

	public void start(final boolean stop_on_program_exit)
	{
		synchronized (this.queue)
		{
			if (this.started == false)
			{
				synchronized (all_queues)
				{
					all_queues.put(this, this);
				}

				this.started = true;
				this.job_thread = new Thread(new JobRunnable(), this.name);
				// The no-argument start uses daemon mode, so the worker does not keep the JVM
				// alive.
				if (stop_on_program_exit)
				{
					try
					{
						this.job_thread.setDaemon(true);
					}
					catch (final Throwable t)
					{
						t.printStackTrace();
					}
				}
				this.job_thread.start();
			}
		}
	}

	public void stop()
	{
		synchronized (this.queue)
		{
			if (this.started)
			{
				synchronized (all_queues)
				{
					all_queues.remove(this);
				}
				this.started = false;
				this.queue.clear();
				this.queue.notifyAll();
			}
		}
	}

	public boolean isStarted()
	{
		return (this.started);
	}

	public int size()
	{
		return (this.queue.size());
	}

	public String getName()
	{
		return (this.name);
	}

	public Thread getJobThread()
	{
		return (this.job_thread);
	}

	public void enqueue(final Runnable job)
	{
		synchronized (this.queue)
		{
			if (this.started)
			{
				this.queue.add(job);

				// Updated on every add, e.g. queue lengths 1, 3, 2 leave the mark at 3.
				if (this.queue.size() > this.max_queue_size) this.max_queue_size = this.queue.size();

				this.queue.notifyAll();
			}
		}
	}

	private Runnable getQueuedJob() throws InterruptedException
	{
		Runnable job = null;
		synchronized (this.queue)
		{
			// The loop re-checks after every wake-up. Null is returned once the queue is stopped
			// and empty, or to a worker that a stop and a later start have replaced.
			while (this.started && this.queue.size() == 0 && this.job_thread == Thread.currentThread())
			{
				this.queue.wait();
			}

			if (this.queue.size() > 0 && this.job_thread == Thread.currentThread()) job = (Runnable) this.queue.removeFirst();
		}
		return (job);
	}

	private void runJobThread()
	{
		Runnable job = null;
		while (true)
		{
			try
			{
				job = this.getQueuedJob();
				// A null job ends the loop and with it the worker thread.
				if (job == null) break;

				job.run();
			}
			catch (final Throwable e)
			{
				// Errors from a job or an interrupted wait are logged and the loop keeps serving.
				ErrorLog.logException(this.job_thread.getName() + ": Error invoking job (" + job + ") : ", e, true);
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(300);

		synchronized (this.queue)
		{
			buf.append(this.name + " JobQueue");
			buf.append("\n  Max Queue Size: " + this.max_queue_size);
			buf.append("\n  Queue (" + this.queue.size() + ") :\n");

			String indent = "    ";
			for (Iterator iter = this.queue.iterator(); iter.hasNext();)
			{
				Object o = iter.next();
				buf.append(indent);
				// Jobs are listed by class name and identity hash instead of toString.
				buf.append(o.getClass().getName() + "@" + System.identityHashCode(o));
				buf.append('\n');
			}
		}
		return (buf.toString());
	}

	public static JobQueue[] getAllJobQueues()
	{
		synchronized (all_queues)
		{
			JobQueue p[] = new JobQueue[all_queues.size()];
			// Returns a snapshot of the queues started and not yet stopped.
			return ((JobQueue[]) all_queues.keySet().toArray(p));
		}
	}
}
