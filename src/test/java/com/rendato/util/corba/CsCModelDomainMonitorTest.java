package com.rendato.util.corba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.spectrum.core.LocationServer;
import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.util.corba.CorbaTestSupport.Child;
import com.rendato.util.httpd.HttpTestSupport;

import java.util.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Naming hosts from the main location server (on 127.0.0.1) or the backup (on 127.0.0.2), each
 * bound under its host name in the naming service of its host.
 */
public class CsCModelDomainMonitorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hostsOfThePrimaryHostsLandscapeInPrecedenceOrderFromMainOrBackup() throws Exception
    {
        int port = HttpTestSupport.freePort();
        // Both naming services use one port, told apart only by their loopback address.
        Child ns1 = CorbaTestSupport.startNameServer("127.0.0.1", port, tmp.newFolder("ns1"));
        Child ns2 = CorbaTestSupport.startNameServer("127.0.0.2", port, tmp.newFolder("ns2"));
        Child main = CorbaTestSupport.java(CorbaTestSupport.orbArgs(port, "127.0.0.1"), LocationServer.class.getName(),
            new String[] { "127.0.0.1", "65793", "alpha.lab:2:7", "beta:1:7", "gamma:1:9", "delta:3:7" });
        Child backup = CorbaTestSupport.java(new String[] { "-DOAIAddr=127.0.0.2",
            "-DORBInitRef.NameService=corbaloc::127.0.0.2:" + port + "/NameService" }, LocationServer.class.getName(),
            new String[] { "127.0.0.2", "65793", "alpha:5:4", "omega:1:4", "beta:1:7" });
        try
        {
            assertTrue(main.await("LOCATION SERVER UP", 20000));
            assertTrue(backup.await("LOCATION SERVER UP", 20000));
            CORBAHelper helper = CORBAHelper.getHelperImpl();
            // This JVM's ORB uses the naming service on 127.0.0.1.
            assertTrue(helper.init(new String[0], CorbaTestSupport.orbProps(port, "127.0.0.1")));
            CsCModelDomainMonitor monitor = new CsCModelDomainMonitor(helper, "alpha", CsCLocServMapInt.class, 1000,
                (Timer) null, "127.0.0.1", "127.0.0.2");

            assertArrayEquals(new String[] { "beta", "alpha.lab", "delta" }, monitor.getNamingServiceHosts());
            // made without a helper, over the default one
            CsCModelDomainMonitor byName = new CsCModelDomainMonitor("alpha", CsCLocServMapInt.class, 1000,
                (Timer) null, "127.0.0.1", "127.0.0.2");
            assertArrayEquals(new String[] { "beta", "alpha.lab", "delta" }, byName.getNamingServiceHosts());
            // made from an object, then named
            CsCModelDomainMonitor byObject = new CsCModelDomainMonitor(monitor.getObject(), CsCLocServMapInt.class, 1000,
                "127.0.0.1", "127.0.0.2");
            byObject.setObjectName("alpha");
            assertArrayEquals(new String[] { "beta", "alpha.lab", "delta" }, byObject.getNamingServiceHosts());
            main.stop();
            // With the main server gone, the answer comes from the backup's entries.
            assertArrayEquals(new String[] { "omega", "alpha" }, monitor.getNamingServiceHosts());
            backup.stop();
            // With both servers gone the monitor returns an empty array, not null.
            assertEquals(0, monitor.getNamingServiceHosts().length);
        }
        finally
        {
            // Stopping again is harmless for processes that already ended, and ensures none is
            // left when an assertion fails early.
            main.stop();
            backup.stop();
            ns1.stop();
            ns2.stop();
        }
    }
}
