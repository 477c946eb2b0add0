package com.rendato.util.thread;

/**
 * Base of the threads a thread pool runs its tasks on. It does not start itself; the subclass
 * decides when to.
 */
abstract class WorkerThread extends Thread
{
}
