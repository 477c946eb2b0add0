package com.rendato.util;

import com.rendato.util.thread.ThreadTask;

import java.util.TimerTask;

/**
 * A TimerTask that a ThreadPool can schedule as well: the pool's scheduler queues it, and a pool
 * thread calls run() through performTask(). Calling cancel() stops further runs either way.
 */
public abstract class TimerTaskEx extends TimerTask implements ThreadTask
{
	private volatile boolean	cancelled	= false;

	/**
	 * Runs the task once, as a timer would.
	 */
	public void performTask()
	{
		run();
	}

	/**
	 * The class name, unless a subclass names the task itself.
	 */
	public String getName()
	{
		return (getClass().getName());
	}

	/**
	 * Cancels the task for a Timer and for any ThreadPool that schedules it.
	 */
	@Override
	public boolean cancel()
	{
		this.cancelled = true;
		return (super.cancel());
	}

	/**
	 * True once cancel() has been called.
	 */
	public boolean isCancelled()
	{
		return (this.cancelled);
	}
}
