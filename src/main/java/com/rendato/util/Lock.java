package com.rendato.util;

/**
 * A re-entrant lock that, unlike a synchronized block, may be taken in one method and released
 * in another. The thread holding it may take it again; it is free once every lock() has been
 * matched by an unlock().
 */
public class Lock
{
	private Class owner;
	private String name;
	private Thread holder = null;
	private int count = 0;

	/**
	 * Creates a free lock.
	 * @param owner the class the lock belongs to, used only to name it.
	 * @param name the name of the lock within that class.
	 */
	public Lock(Class owner, String name)
	{
		this.owner = owner;
		this.name = name;
	}

	/**
	 * Takes the lock, waiting while another thread holds it. An interrupt does not end the
	 * wait; the interrupt status is restored once the lock is taken.
	 */
	public synchronized void lock()
	{
		Thread current = Thread.currentThread();
		boolean interrupted = false;
		while (holder != null && holder != current)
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
		holder = current;
		count++;
		if (interrupted)
			current.interrupt();
	}

	/**
	 * Takes the lock only if no other thread holds it.
	 * @return true when the lock was taken (or taken again by its holder), false when another
	 *         thread holds it.
	 */
	public synchronized boolean tryLock()
	{
		Thread current = Thread.currentThread();
		if (holder != null && holder != current)
			return false;
		holder = current;
		count++;
		return true;
	}

	/**
	 * Releases one hold of the lock; the last release frees it for other threads.
	 * @throws IllegalMonitorStateException if the calling thread does not hold the lock.
	 */
	public synchronized void unlock()
	{
		if (holder != Thread.currentThread())
			throw new IllegalMonitorStateException("Lock " + name + " of " + owner.getName()
				+ " is not held by this thread");
		if (--count == 0)
		{
			holder = null;
			notifyAll();
		}
	}
}
