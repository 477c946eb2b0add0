/*
 * Tests the single-thread JobQueue and MTJobQueue, which is built with a worker count. Jobs record
 * a running count in now and its peak in max, which give the order in which jobs ran, how many ran
 * at once, and which thread ran them. Further checks cover enqueueing after stop and a stop and
 * start while jobs are still running. The await and waitFor helpers come from ThreadPoolTest.
 */
package com.rendato.util.thread;

import static com.rendato.util.thread.ThreadPoolTest.await;
import static com.rendato.util.thread.ThreadPoolTest.waitFor;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class JobQueueTest
{
    @Test
    public void jobsRunOneAtATimeInOrderOnTheQueueThread() throws Exception
    {
        JobQueue queue = new JobQueue("Jobs");
        List<String> runs = new CopyOnWriteArrayList<String>();
        // This job is queued before start, yet the list checked below holds only the five later
        // jobs, so it does not run before them.
        queue.enqueue(() -> runs.add("early"));
        queue.start();
        AtomicInteger now = new AtomicInteger(), max = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++)
        {
            final int n = i;
            queue.enqueue(() -> {
                // max keeps the highest number of jobs running at once; a value of 1 shows that
                // jobs never overlap.
                max.accumulateAndGet(now.incrementAndGet(), Math::max);
                // Recording the thread name shows each job ran on the queue's own thread, which is
                // named after the queue.
                runs.add(n + " " + Thread.currentThread().getName());
                now.decrementAndGet();
                done.countDown();
            });
        }
        await(done);
        assertEquals(List.of("0 Jobs", "1 Jobs", "2 Jobs", "3 Jobs", "4 Jobs"), runs);
        assertEquals(1, max.get());
        queue.stop();
        queue.getJobThread().join(5000);
        assertFalse(queue.getJobThread().isAlive());
        // After stop, an enqueued job is not kept, so the size stays 0.
        queue.enqueue(() -> runs.add("late"));
        assertEquals(0, queue.size());
    }

    @Test
    public void mtJobQueueRunsAtMostNJobsAtOnce() throws Exception
    {
        MTJobQueue queue = new MTJobQueue("MT", 2);
        queue.start();
        AtomicInteger now = new AtomicInteger(), max = new AtomicInteger();
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++)
            queue.enqueue(() -> {
                max.accumulateAndGet(now.incrementAndGet(), Math::max);
                await(gate);
                now.decrementAndGet();
                done.countDown();
            });
        // Both workers are blocked on the gate, so exactly two jobs run and the other four wait in
        // the queue.
        waitFor(() -> now.get() == 2);
        assertEquals(2, queue.areRunning());
        assertEquals(4, queue.size());
        gate.countDown();
        await(done);
        assertEquals(2, max.get());
        queue.stop();
    }

    @Test
    public void restartWhileAJobRunsEndsTheOldWorkers() throws Exception
    {
        JobQueue queue = new JobQueue("Restart");
        MTJobQueue mt = new MTJobQueue("MTRestart", 1);
        queue.start();
        mt.start();
        CountDownLatch gate = new CountDownLatch(1), running = new CountDownLatch(2);
        List<Thread> old = new CopyOnWriteArrayList<Thread>();
        // Each held job records its thread and blocks on the gate, so the stop and start below
        // happen while both jobs are running.
        Runnable hold = () -> { old.add(Thread.currentThread()); running.countDown(); await(gate); };
        queue.enqueue(hold);
        mt.enqueue(hold);
        await(running);
        queue.stop();
        queue.start();
        mt.stop();
        mt.start();
        gate.countDown();
        // Once the gate opens, the old worker threads must end instead of going back to work,
        // which shows the restart replaced them.
        for (Thread t : old)
        {
            t.join(2000);
            assertFalse(t.getName(), t.isAlive());
        }
        queue.stop();
        mt.stop();
    }
}
