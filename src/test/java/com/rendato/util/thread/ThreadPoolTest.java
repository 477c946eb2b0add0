/*
 * Exercises ThreadPool from the outside: each test builds a pool, feeds it ThreadTask objects made
 * by the task helper and stops it at the end. The tasks report back through latches, atomic
 * counters and thread-safe lists that the test thread then asserts on. The await and waitFor
 * helpers cap their waits at about five seconds, so a stalled pool fails an assertion instead of
 * hanging. Between them the tests cover the running limit and queue order, repeated scheduling
 * with cancel, pause and resume, a draining stop, resizing, the global pool, and a worker
 * surviving a throwing task.
 */
package com.rendato.util.thread;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ThreadPoolTest
{
    /**
     * Wraps a lambda as a ThreadTask. The name returned by getName is what the pool's toString
     * lists for queued tasks, and what the first test expects to find in the worker's thread name.
     */
    static ThreadTask task(final String name, final Runnable body)
    {
        return new ThreadTask()
        {
            public void performTask() { body.run(); }
            public String getName() { return name; }
        };
    }

    /**
     * Fails the test if the latch has not reached zero within five seconds. An interrupt is
     * rethrown unchecked so this can be called inside Runnable lambdas, which cannot throw checked
     * exceptions.
     */
    static void await(CountDownLatch latch)
    {
        try
        {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits (bounded) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 500 times at 10 ms, so about five seconds in all. The final assertion
        // checks the condition again, so a timeout fails instead of returning quietly.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tasksPastTheLimitWaitInOrderAlsoInAPreloadedPool() throws Exception
    {
        // Runs the same checks on a pool built with the two-argument constructor and on one built
        // with true as the third argument, so the limit and the queue order must hold for both.
        for (boolean preload : new boolean[] {false, true})
        {
            ThreadPool pool = preload ? new ThreadPool("Preloaded", 2, true) : new ThreadPool("Plain", 2);
            pool.start();
            AtomicInteger now = new AtomicInteger(), max = new AtomicInteger();
            // The gate keeps every running task blocked so the pool's queue can be inspected; done
            // reaches zero only after all 12 tasks finish.
            CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(12);
            List<String> names = new CopyOnWriteArrayList<String>();
            for (int i = 0; i < 12; i++)
                pool.addToQueue(task("t" + i, () -> {
                    // now counts the tasks currently inside this body, and max keeps the highest
                    // count seen, so max ends at 2 only if a third task never ran alongside the
                    // first two.
                    max.accumulateAndGet(now.incrementAndGet(), Math::max);
                    names.add(Thread.currentThread().getName());
                    await(gate);
                    now.decrementAndGet();
                    done.countDown();
                }));
            // With the gate closed and a limit of 2, two tasks block and 12 - 2 = 10 stay queued.
            waitFor(() -> now.get() == 2);
            assertEquals(2, pool.getRunning());
            assertEquals(10, pool.getQueued());
            String status = pool.toString();
            // The queue listing starts with t2 then t3: tasks wait in submission order after t0
            // and t1 took the two threads.
            assertTrue(status, status.contains("Running (2)") && status.contains("Queue (10) :\n    t2\n    t3\n"));
            // The first worker's thread name must contain the pool name and end in the name of the
            // task it runs, t0 or t1.
            assertTrue(names.toString(), names.get(0).contains(pool.getPoolName()) && names.get(0).matches(".*t[01]"));
            gate.countDown();
            await(done);
            assertEquals(2, max.get());
            int threads = 0;
            // Counts live threads named with the pool-name prefix or the PoolThread- prefix; after
            // 12 tasks neither pool form may have more than two.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith(pool.getPoolName() + "-") || t.getName().startsWith("PoolThread-")) threads++;
            assertTrue(preload + " threads: " + threads, threads <= 2);
            pool.stop();
        }
    }

    @Test
    public void scheduledTaskRepeatsUntilCancelled() throws Exception
    {
        ThreadPool pool = new ThreadPool("Sched", 2);
        pool.start();
        CountDownLatch three = new CountDownLatch(3);
        AtomicInteger runs = new AtomicInteger(), now = new AtomicInteger(), max = new AtomicInteger();
        // each run outlasts the period
        ThreadTask t = task("tick", () -> {
            // Each run sleeps 40 ms, longer than the period, so if runs overlapped, now would
            // exceed 1 and max would record it.
            max.accumulateAndGet(now.incrementAndGet(), Math::max);
            try { Thread.sleep(40); } catch (InterruptedException e) {}
            now.decrementAndGet();
            runs.incrementAndGet();
            three.countDown();
        });
        // Starts the task without delay and repeats it with a period of 10.
        pool.schedule(t, 0, 10);
        await(three);
        // like a Timer, the pool never runs the task twice at once
        assertEquals(1, max.get());
        // The first 100 ms lets a run already in progress finish; the count sampled then must not
        // change over the next 100 ms.
        pool.cancel(t);
        Thread.sleep(100);
        int after = runs.get();
        Thread.sleep(100);
        assertEquals(after, runs.get());
        pool.stop();
    }

    @Test
    public void pausedPoolHoldsTasksUntilResumed() throws Exception
    {
        ThreadPool pool = new ThreadPool("Pause", 1);
        pool.start();
        // The pool is paused before the task is queued, so this checks that a queued task waits,
        // not that a running one stops.
        pool.pause();
        CountDownLatch ran = new CountDownLatch(1);
        pool.addToQueue(task("held", ran::countDown));
        // The latch not counting down within 100 ms shows the held task did not run while paused.
        assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
        assertTrue(pool.toString().contains("(paused)"));
        pool.resume();
        await(ran);
        pool.stop();
    }

    @Test
    public void stopTrueWaitsForQueuedTasksAndDropsThePool() throws Exception
    {
        ThreadPool pool = new ThreadPool("Stop", 1);
        pool.start();
        // A started pool appears in getAllPools; after stop(true) it must no longer be listed.
        assertTrue(Arrays.asList(ThreadPool.getAllPools()).contains(pool));
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 3; i++)
            pool.addToQueue(task("slow", () -> {
                try { Thread.sleep(30); } catch (InterruptedException e) {}
                done.incrementAndGet();
            }));
        // stop(true) must return only after all three 30 ms tasks have run on the single thread,
        // so done is already 3 with no further waiting.
        pool.stop(true);
        assertEquals(3, done.get());
        assertFalse(Arrays.asList(ThreadPool.getAllPools()).contains(pool));
    }

    @Test
    public void setMaxThreadsRaisesTheLimit() throws Exception
    {
        ThreadPool pool = new ThreadPool("Resize", 1);
        pool.start();
        // Raising the limit from 1 to 3 before queueing lets all three blocking tasks start at
        // once; with a limit of 1, started would stay at 2 and await would fail.
        pool.setMaxThreads(3);
        CountDownLatch started = new CountDownLatch(3), gate = new CountDownLatch(1);
        for (int i = 0; i < 3; i++)
            pool.addToQueue(task("wide", () -> { started.countDown(); await(gate); }));
        await(started);
        assertEquals(3, pool.getMaxThreads());
        gate.countDown();
        pool.stop();
    }

    @Test
    public void globalPoolRunsQueuedTasks() throws Exception
    {
        CountDownLatch ran = new CountDownLatch(1);
        List<String> names = new CopyOnWriteArrayList<String>();
        // Goes through the static global queue, so no pool is built or started here; the worker's
        // name must start with GlobalPool-.
        ThreadPool.addToGlobalQueue(task("global", () -> { names.add(Thread.currentThread().getName()); ran.countDown(); }));
        await(ran);
        assertTrue(names.get(0), names.get(0).startsWith("GlobalPool-"));
        ThreadPool.cancelGlobalTasks();
    }

    @Test
    public void throwingTaskIsLoggedAndTheThreadGoesOn() throws Exception
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // System.err is swapped for an in-memory buffer so the logged exception can be checked;
        // the finally block restores it even when an assertion fails.
        System.setErr(new PrintStream(err, true));
        try
        {
            ThreadPool pool = new ThreadPool("Throw", 1);
            pool.start();
            List<Thread> threads = new CopyOnWriteArrayList<Thread>();
            CountDownLatch ran = new CountDownLatch(1);
            pool.addToQueue(task("bad", () -> { threads.add(Thread.currentThread()); throw new IllegalStateException("boom"); }));
            pool.addToQueue(task("good", () -> { threads.add(Thread.currentThread()); ran.countDown(); }));
            await(ran);
            // The pool has one thread, so both tasks running on the same Thread object shows the
            // worker carried on after the exception instead of being replaced.
            assertSame(threads.get(0), threads.get(1));
            assertTrue(err.toString(), err.toString().contains("IllegalStateException: boom"));
            pool.stop();
        }
        finally
        {
            System.setErr(old);
        }
    }
}
