package com.rendato.util;

/**
 * A manual-reset event. Once set it stays set, and every wait returns at once, until
 * clearNotify() is called.
 */
public class NotifyEvent
{
	private boolean signalled = false;

	/**
	 * Sets the event and wakes every waiting thread.
	 */
	public synchronized void setNotify()
	{
		signalled = true;
		notifyAll();
	}

	/**
	 * Clears the event, so later waits block again.
	 */
	public synchronized void clearNotify()
	{
		signalled = false;
	}

	/**
	 * Waits until the event is set; returns at once if it is set already. The event is not
	 * cleared. An interrupt does not end the wait; the interrupt status is restored on return.
	 */
	public synchronized void waitNotify()
	{
		boolean interrupted = false;
		while (!signalled)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Waits until the event is set or the given time has run out. The event is not cleared.
	 * @param ms the longest wait in milliseconds.
	 * @return 0 when the event was set, 1 when the time ran out, -1 when the thread was
	 *         interrupted (its interrupt status is restored).
	 */
	public synchronized int waitNotify(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!signalled)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return 1;
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		return 0;
	}
}
