/*
 * Tests a CORBAObjectMonitor that watches the object "watched" of interface CsCLocServMapInt,
 * served by a LocationServer in a child JVM and found through a naming service that is started
 * once for the whole class. The test object is itself the monitor's listener: each callback adds a
 * word to the events list and wakes any waiter, and await blocks until a word has been seen a
 * given number of times or a deadline passes. Each test starts a server and a monitor, then kills,
 * suspends or resumes the server and checks which events follow. The helper and naming service are
 * static and shared, while each test stops its own server in finally.
 */
package com.rendato.util.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.spectrum.core.LocationServer;
import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.util.corba.CorbaTestSupport.Child;
import com.rendato.util.httpd.HttpTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A monitor watching an object served by another process, found through JacORB's naming service.
 */
public class CORBAObjectMonitorTest implements CORBAObjectMonitorListener
{
    /**
     * As a class rule the folder exists before startNamingService runs and is removed only after
     * stopNamingService, so the naming service's data folder outlives every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A free port for the naming service; orbProps and orbArgs also use it as the ORB agent port
     * for this JVM and the servers.
     */
    private static int port;
    private static Child ns;
    private static CORBAHelper helper;
    /**
     * The arguments of every LocationServer started here; the first test reads the host name "h"
     * back from entry list 1 of the served object.
     */
    private static final String[] SERVER_ARGS = { "watched", "1", "h:1:1" };

    /**
     * Event words in arrival order, guarded by the list's own monitor because the callbacks may
     * run on a thread other than the test's; JUnit makes a fresh instance, and so a fresh list,
     * for each test.
     */
    private final List events = new ArrayList();

    @BeforeClass
    public static void startNamingService() throws Exception
    {
        port = HttpTestSupport.freePort();
        ns = CorbaTestSupport.startNameServer(port, tmp.newFolder("ns"));
        helper = CORBAHelper.getHelperImpl();
        // init must succeed before any test, because every monitor is built over this helper.
        assertTrue(helper.init(new String[0], CorbaTestSupport.orbProps(port, "127.0.0.1")));
    }

    @AfterClass
    public static void stopNamingService() throws Exception
    {
        ns.stop();
    }

    private static Child startServer() throws Exception
    {
        Child server = CorbaTestSupport.java(CorbaTestSupport.orbArgs(port, "127.0.0.1"),
            LocationServer.class.getName(), SERVER_ARGS);
        // The child prints this line once its object is served; without it within 20 seconds the
        // test fails instead of racing the monitor.
        assertTrue(server.await("LOCATION SERVER UP", 20000));
        return server;
    }

    private CORBAObjectMonitor startMonitor(int pollTimeout)
    {
        CORBAObjectMonitor monitor = new CORBAObjectMonitor(helper, "watched", CsCLocServMapInt.class, 200,
            (Timer) null);
        // Each test picks its poll timeout: 2000 where the server is killed, 500 where it is
        // suspended so that hung polls time out fast.
        monitor.setPollTimeout(pollTimeout);
        // The listener is added before polling starts so that the first "established" cannot be
        // missed.
        monitor.addListener(this);
        monitor.startPolling();
        return monitor;
    }

    private static void signal(String name, Child child) throws Exception
    {
        // Runs the system kill command against the child's pid; STOP freezes the JVM while its
        // sockets stay open, so calls hang rather than fail, and CONT lets it go on. Exit code 0
        // is asserted.
        assertEquals(0, new ProcessBuilder("kill", "-" + name, "" + child.process.pid()).start().waitFor());
    }

    private void event(String name)
    {
        synchronized (events)
        {
            events.add(name);
            // notifyAll wakes every await so each one rechecks its own count.
            events.notifyAll();
        }
    }

    private boolean await(String name, int count, long millis) throws InterruptedException
    {
        // The deadline is fixed once; after each wakeup the loop recomputes what is left, so
        // spurious or unrelated wakeups cannot stretch the wait.
        long end = System.currentTimeMillis() + millis;
        synchronized (events)
        {
            // frequency counts all occurrences so far, so await("established", 2, ...) needs a
            // second one: after one "established" it waits for the reconnect.
            for (long left = millis; Collections.frequency(events, name) < count; left = end - System.currentTimeMillis())
            {
                if (left <= 0)
                    return false;
                events.wait(left);
            }
            return true;
        }
    }

    public void connectionLost(String objectName, Class idlInterfaceClass)
    {
        event("lost");
    }

    public void connectionError(String objectName, Class idlInterfaceClass, Throwable ex)
    {
        event("error");
    }

    public boolean connectionEstablished(org.omg.CORBA.Object currObject, String objectName, Class idlInterfaceClass)
    {
        event("established");
        // Always answers true to the monitor.
        return true;
    }

    public void successfullyPolled(org.omg.CORBA.Object currObject, String objectName, Class idlInterfaceClass)
    {
        event("polled");
    }

    @Test
    public void objectEstablishedPolledLostAndEstablishedAgainUntilPollingStops() throws Exception
    {
        Child server = startServer();
        try
        {
            CORBAObjectMonitor monitor = startMonitor(2000);
            assertTrue(await("established", 1, 10000));
            assertTrue(await("polled", 1, 5000));
            assertEquals("h", ((CsCLocServMapInt) monitor.getObject()).getMapEntryList(1)[0].hostName);

            server.stop();
            // The event list is the failure message, so a failed wait shows the order of what did
            // arrive.
            assertTrue(events.toString(), await("lost", 1, 30000));
            // A new server under the same name must be picked up by the running monitor as a
            // second "established".
            server = startServer();
            assertTrue(events.toString(), await("established", 2, 30000));

            monitor.stopPolling();
            // After stopPolling no further callback may arrive: the count taken here must still
            // hold a second later.
            int seen = events.size();
            Thread.sleep(1000);
            assertEquals(seen, events.size());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void stoppedServerGivesATimeoutAndAReconnect() throws Exception
    {
        Child server = startServer();
        try
        {
            CORBAObjectMonitor monitor = startMonitor(500);
            assertTrue(await("established", 1, 10000));
            signal("STOP", server);
            // The suspended server does not answer, so the poll fails with an error after the 500
            // timeout.
            assertTrue(events.toString(), await("error", 1, 10000));
            // the third timed-out poll drops the object and reconnects
            Thread.sleep(3000);
            signal("CONT", server);
            assertTrue(events.toString(), await("established", 2, 20000));
            monitor.stopPolling();
        }
        finally
        {
            // The server is resumed first, since a stopped process would not act on destroy's
            // termination signal and waitFor in stop would block.
            signal("CONT", server);
            server.stop();
        }
    }

    @Test
    public void scatteredTimeoutsKeepTheConnection() throws Exception
    {
        Child server = startServer();
        try
        {
            CORBAObjectMonitor monitor = startMonitor(500);
            assertTrue(await("established", 1, 10000));
            // three timed-out polls, each followed by a good one
            for (int i = 1; i <= 3; i++)
            {
                signal("STOP", server);
                assertTrue(events.toString(), await("error", i, 10000));
                // The poll count is read under the lock before the server resumes, so the next
                // wait needs a poll made after the resume.
                int polled;
                synchronized (events)
                {
                    polled = Collections.frequency(events, "polled");
                }
                signal("CONT", server);
                assertTrue(events.toString(), await("polled", polled + 1, 10000));
            }
            monitor.stopPolling();
            synchronized (events)
            {
                // Three scattered timeouts, each followed by a good poll, must not have made the
                // monitor reconnect: "established" is still seen only once.
                assertEquals(events.toString(), 1, Collections.frequency(events, "established"));
            }
        }
        finally
        {
            signal("CONT", server);
            server.stop();
        }
    }
}
