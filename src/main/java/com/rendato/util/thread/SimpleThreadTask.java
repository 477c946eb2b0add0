/*
 * A work method plus a boolean-returning merge with another task.
 */
package com.rendato.util.thread;

public interface SimpleThreadTask
{
	public void performTask();

	public boolean merge(SimpleThreadTask stt);
}
