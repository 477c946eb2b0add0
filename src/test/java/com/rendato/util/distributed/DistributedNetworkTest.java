package com.rendato.util.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.corba.CorbaTestSupport;
import com.rendato.util.corba.CorbaTestSupport.Child;
import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPRange;
import com.rendato.util.net.IPSubnet;
import com.rendato.util.xml.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A slave in this JVM (127.0.0.1) and a master in its own process (127.0.0.2), with JacORB's
 * naming service.
 */
public class DistributedNetworkTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rereads the file every 100 ms until the text appears or the time is over; a file not yet
     * written reads as empty.
     */
    private static boolean awaitFile(File file, String text, long millis) throws Exception
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100))
            if (text(file).contains(text))
                return true;
        return false;
    }

    private static String text(File file) throws Exception
    {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static int[] ip(String ip) throws Exception
    {
        return new IPAddress(ip).getAddressIntArray();
    }

    @Test
    public void slaveJoinsMasterSharesDefinitionsAndDataAndRetriesLostMaster() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Error output is copied into log while still being printed, so the manager's messages
        // about the master can be asserted; autoflush makes each line visible at once.
        System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
        int nsPort = HttpTestSupport.freePort();
        Child ns = CorbaTestSupport.startNameServer(nsPort, tmp.newFolder("ns"));
        String[] masterArgs = { "master", "127.0.0.2", new File(tmp.getRoot(), "master.xml").getPath(),
            "10.2.0.0", "10.2.0.255" };
        Child master = CorbaTestSupport.java(CorbaTestSupport.orbArgs(nsPort, "127.0.0.2"),
            DistributedPeer.class.getName(), masterArgs);
        try
        {
            CORBAHelper helper = CORBAHelper.getServerHelperImpl();
            assertTrue(helper.init(new String[0], CorbaTestSupport.orbProps(nsPort, "127.0.0.1")));
            File bad = tmp.newFile("bad.xml");
            // A truncated document; initialize must reject it with IllegalStateException, and any
            // other outcome fails the test.
            Files.write(bad.toPath(), "<root><defs>".getBytes());
            try
            {
                new XmlFileDistributedServerManager(helper, "bad", new IPAddress("127.0.0.1"), "test", bad.getPath())
                    .initialize();
                fail("a server file that cannot be parsed was taken");
            }
            catch (IllegalStateException e)
            {
            }
            File slaveFile = new File(tmp.getRoot(), "slave.xml");
            XmlFileDistributedServerManager slave = new XmlFileDistributedServerManager(helper, "slave",
                new IPAddress("127.0.0.1"), "test", slaveFile.getPath());
            // The three definition parsers are registered before initialize, as DistributedPeer
            // does.
            IPRangeCriteriaDef.registerMe(slave);
            IPSubnetCriteriaDef.registerMe(slave);
            OSPFArea.registerMe(slave);
            slave.initialize();
            try
            {
                slave.setMasterServer("slave", new IPAddress("127.0.0.1"));
                fail("a server became its own master");
            }
            catch (IllegalArgumentException e)
            {
                // The refusal is identified by its message, the manager class name plus
                // ".thisMaster".
                assertEquals(DistributedServerManager.class.getName() + ".thisMaster", e.getMessage());
            }

            // The master must be up before the slave is pointed at it.
            assertTrue(master.await("PEER UP", 30000));
            // This definition is added before joining; the later check on the master's file shows
            // it was passed on all the same.
            slave.addServerDefinition(new IPRangeCriteriaDef(new IPRange("10.1.0.0", "10.1.0.255")));
            slave.setMasterServer("master", new IPAddress("127.0.0.2"));
            assertTrue(text(slaveFile), awaitFile(slaveFile, "<master name=\"master\" ip=\"127.0.0.2\"", 1000));
            // The join is visible in both files: the slave records its master, and the master
            // records the slave.
            assertTrue(text(new File(masterArgs[2])), awaitFile(new File(masterArgs[2]), "<slave ip=\"127.0.0.1\" name=\"slave\"", 5000));

            slave.addServerDefinition(new IPSubnetCriteriaDef(new IPSubnet(new IPAddress("10.3.0.0"),
                new IPAddress("255.255.0.0"))));
            slave.addServerDefinition(new OSPFArea(7));
            // The area is added last, so its arrival in the master's file is taken as the point to
            // check the other two.
            assertTrue(awaitFile(new File(masterArgs[2]), "<area id=\"7\"", 5000));
            String onMaster = text(new File(masterArgs[2]));
            assertTrue(onMaster, onMaster.contains("<range low=\"10.1.0.0\" high=\"10.1.0.255\""));
            assertTrue(onMaster, onMaster.contains("<subnet"));

            assertEquals("master", slave.getAnyServerForIP(ip("10.2.0.9")).getServerName());
            assertEquals("slave", slave.getAnyServerForIP(ip("10.1.0.9")).getServerName());

            assertTrue(slave.distributeData("greeting", "hello"));
            assertTrue(master.await("DATA greeting hello", 5000));
            // The answer is the master listener's "peer-data", not the "hello" just sent.
            assertEquals("peer-data", slave.getDistributedData("greeting"));
            assertTrue(slave.distributeDocument("doc", XmlHelper.createDocumentFromString("<note/>")));
            assertTrue(master.await("DOC doc note", 5000));
            // The document likewise comes from the master's listener, whose root is "peer".
            assertEquals("peer", slave.getDistributedDocument("doc").getDocumentElement().getTagName());

            // The master goes down: the update is logged as lost, and the retry thread delivers it
            // once the master is back.
            master.stop();
            // Its result is not checked; what counts is the log line and the master's state after
            // it.
            slave.distributeData("greeting", "again");
            assertTrue(log.toString(), log.toString().contains("Master server master lost"));
            assertEquals(false, slave.getMasterServer().isConnected());
            // The new master reuses the same arguments and so the same file.
            master = CorbaTestSupport.java(CorbaTestSupport.orbArgs(nsPort, "127.0.0.2"),
                DistributedPeer.class.getName(), masterArgs);
            // The retry may take a while, so up to 60 seconds are allowed for the held update to
            // arrive.
            assertTrue(master.await("DATA greeting again", 60000));
            assertTrue(log.toString().contains("Master server master contacted"));
        }
        finally
        {
            // Stops the latest master process, the restarted one if the test got that far.
            master.stop();
            ns.stop();
        }
    }
}
