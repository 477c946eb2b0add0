package com.rendato.util.thread;

/**
 * A unit of work that a ThreadPool runs on one of its threads.
 */
public interface ThreadTask
{
	/**
	 * Does the work. Anything thrown is logged by the pool, and the thread goes on with the next
	 * task.
	 */
	public void performTask();

	/**
	 * The name the running thread carries while it runs this task, and the name shown in the
	 * pool's status text.
	 */
	public String getName();
}
