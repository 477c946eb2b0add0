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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A monitor watching an object served by another process, found through JacORB's naming service.
 */
public class CORBAObjectMonitorTest implements CORBAObjectMonitorListener
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List events = new ArrayList();

    private void event(String name)
    {
        synchronized (events)
        {
            events.add(name);
            events.notifyAll();
        }
    }

    private boolean await(String name, int count, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized (events)
        {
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
        return true;
    }

    public void successfullyPolled(org.omg.CORBA.Object currObject, String objectName, Class idlInterfaceClass)
    {
        event("polled");
    }

    @Test
    public void objectEstablishedPolledLostAndEstablishedAgainUntilPollingStops() throws Exception
    {
        int port = HttpTestSupport.freePort();
        Child ns = CorbaTestSupport.startNameServer(port, tmp.newFolder("ns"));
        String[] serverArgs = { "watched", "1", "h:1:1" };
        Child server = CorbaTestSupport.java(CorbaTestSupport.orbArgs(port, "127.0.0.1"),
            LocationServer.class.getName(), serverArgs);
        try
        {
            assertTrue(server.await("LOCATION SERVER UP", 20000));
            CORBAHelper helper = CORBAHelper.getHelperImpl();
            assertTrue(helper.init(new String[0], CorbaTestSupport.orbProps(port, "127.0.0.1")));
            CORBAObjectMonitor monitor = new CORBAObjectMonitor(helper, "watched", CsCLocServMapInt.class, 200,
                (Timer) null);
            monitor.setPollTimeout(2000);
            monitor.addListener(this);
            monitor.startPolling();
            assertTrue(await("established", 1, 10000));
            assertTrue(await("polled", 1, 5000));
            assertEquals("h", ((CsCLocServMapInt) monitor.getObject()).getMapEntryList(1)[0].hostName);

            server.stop();
            assertTrue(events.toString(), await("lost", 1, 30000));
            server = CorbaTestSupport.java(CorbaTestSupport.orbArgs(port, "127.0.0.1"),
                LocationServer.class.getName(), serverArgs);
            assertTrue(events.toString(), await("established", 2, 30000));

            monitor.stopPolling();
            int seen = events.size();
            Thread.sleep(1000);
            assertEquals(seen, events.size());
        }
        finally
        {
            server.stop();
            ns.stop();
        }
    }
}
