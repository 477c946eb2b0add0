/*
 * Runs queued Runnables on a fixed number of worker threads that all take jobs from one shared
 * list in arrival order, so jobs may run at once and finish in any order. start creates and starts
 * every worker; stop clears pending jobs and wakes all workers, which then end after any job in
 * hand. The list guards the started flag, while the count of jobs in progress is guarded by the
 * instance itself.
 */
package com.rendato.util.thread;

import com.rendato.util.log.ErrorLog;

import java.util.Arrays;
import java.util.LinkedList;

public class MTJobQueue
{
	private class JobRunnable implements Runnable
	{
		@Override
		public void run()
		{
			MTJobQueue.this.runJobThread();
		}
	}

	private boolean		started		= false;
	private LinkedList	queue		= new LinkedList();
	private Thread		job_threads[];
	private int			running;
	private String		name;

	public MTJobQueue(final String name, final int num_threads)
	{
		this.name = name;
		// The array is only sized here; the threads are created by start.
		this.job_threads = new Thread[num_threads];
	}

	public void start()
	{
		synchronized (this.queue)
		{
			if (this.started == false)
			{
				this.started = true;
				for (int i = 0; i < this.job_threads.length; ++i)
				{
					// Workers are named after the queue and their index, e.g. "jobs-0", "jobs-1".
					this.job_threads[i] = new Thread(new JobRunnable(), this.name + "-" + i);
					this.job_threads[i].start();
				}
			}
		}
	}

	public void stop()
	{
		synchronized (this.queue)
		{
			if (this.started)
			{
				this.started = false;
				// Jobs already running are not interrupted; each worker finishes its current job
				// and then gets null.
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

	public int getMaxThreads()
	{
		return (this.job_threads.length);
	}

	public int areRunning()
	{
		return (this.running);
	}

	public void enqueue(final Runnable job)
	{
		synchronized (this.queue)
		{
			if (this.started)
			{
				this.queue.add(job);
				this.queue.notifyAll();
			}
		}
	}

	private Runnable getQueuedJob() throws InterruptedException
	{
		Runnable job = null;
		synchronized (this.queue)
		{
			// A worker that a stop and a later start have replaced gets null and ends.
			while (this.started && this.queue.size() == 0 && Arrays.asList(this.job_threads).contains(Thread.currentThread()))
			{
				this.queue.wait();
			}

			if (this.queue.size() > 0 && Arrays.asList(this.job_threads).contains(Thread.currentThread())) job = (Runnable) this.queue.removeFirst();
		}
		return (job);
	}

	private void runJobThread()
	{
		Runnable job = null;
		while (true)
		{
			// Reset each round so the catch block can tell whether a job was taken before the
			// failure.
			job = null;
			try
			{
				job = this.getQueuedJob();
				if (job == null) break;

				synchronized (this)
				{
					// Counted only around the job itself, so areRunning reports busy workers, not
					// idle ones.
					++this.running;
				}

				job.run();

				synchronized (this)
				{
					--this.running;
				}
			}
			catch (final Throwable e)
			{
				ErrorLog.logException(Thread.currentThread().getName() + ": Error invoking job : ", e, true);
				// Balances the increment when a job throws, so running stays accurate after
				// failures. An interrupted wait took no job and counted none.
				synchronized (this)
				{
					if (job != null) --this.running;
				}
			}
		}
	}
}
