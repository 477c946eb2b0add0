/*
 * Tests the IDL DistributedServer of a manager "a" that is served through a server helper, called
 * from a second helper with its own ORB and found through a naming service in a child JVM. Setup
 * starts the naming service, builds and initializes the manager with a "greeting" listener that
 * answers "from a" and keeps what it receives in a static field, then makes the client. One test
 * calls each operation with serialized data and checks the manager's state and the listener; the
 * other activates servants by id and by name and checks that deactivation makes them unreachable.
 */
package com.rendato.util.distributed.idl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.corba.CorbaTestSupport;
import com.rendato.util.corba.CorbaTestSupport.Child;
import com.rendato.util.distributed.DistributedDataListener;
import com.rendato.util.distributed.XmlFileDistributedServerManager;
import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.net.IPAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The IDL DistributedServer of a served manager, called by a client with its own ORB through
 * JacORB's naming service; the helpers' activation and lookup.
 */
public class DistributedServerIdlTest
{
    private static Child ns;
    private static CORBAHelper server;
    private static CORBAHelper client;
    private static XmlFileDistributedServerManager manager;
    private static Object received;

    @BeforeClass
    public static void serve() throws Exception
    {
        // A plain temporary directory holds the naming service data and the manager's file.
        File dir = Files.createTempDirectory("idl").toFile();
        int port = HttpTestSupport.freePort();
        ns = CorbaTestSupport.startNameServer(port, dir);
        server = CORBAHelper.getServerHelperImpl();
        assertTrue(server.init(new String[0], CorbaTestSupport.orbProps(port, "127.0.0.1")));
        manager = new XmlFileDistributedServerManager(server, "a", new IPAddress("127.0.0.1"), "test",
            new File(dir, "a.xml").getPath());
        // The listener is added before initialize; updates land in received for the tests to read.
        manager.addDistributedDataListener("greeting", new DistributedDataListener()
        {
            public Object getData(String id)
            {
                return "from a";
            }

            public void dataUpdated(String id, Object data)
            {
                received = data;
            }
        });
        manager.initialize();
        client = CORBAHelper.getNewInstance();
        assertTrue(client.init(new String[0], CorbaTestSupport.orbProps(port, "127.0.0.1")));
        // The client must have its own ORB so that every call crosses from one ORB to the other.
        assertNotSame(server.getORB(), client.getORB());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Both ORBs are shut down before the naming service they use is stopped.
        client.shutDownORB(false);
        server.shutDownORB(false);
        ns.stop();
    }

    /**
     * Java-serializes an object; data crosses the IDL interface as such byte arrays.
     */
    private static byte[] pack(Object o) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return bytes.toByteArray();
    }

    @Test
    public void clientCallsEveryOperationAndNullIsBadParam() throws Throwable
    {
        // Looks up the manager's object under "test@a" on 127.0.0.1.
        DistributedServer a = (DistributedServer) client.getObjectImplementation(DistributedServer.class,
            "test@a", "127.0.0.1", true);
        int[] ipB = new IPAddress("127.0.0.3").getAddressIntArray();
        // A manager without a master reports an empty name.
        assertEquals("", a.getMasterServerName());
        // addSlave must return data and leave "b" as the manager's first slave.
        assertTrue(a.addSlave("b", ipB, pack("")).length > 0);
        assertEquals("b", manager.getSlaveServers()[0].getServerName());
        a.dataUpdateToMaster("b", ipB, "greeting", pack("hello"), new String[0]);
        assertEquals("hello", received);
        // data of a class outside java.lang and java.util is refused, not created
        a.dataUpdateToMaster("b", ipB, "greeting", pack(new File("notes.txt")), new String[0]);
        assertEquals("hello", received);
        // An update claiming to come from the master is sent by "b", which is not a's master, and
        // leaves received unchanged.
        a.dataUpdateFromMaster("b", ipB, "greeting", pack("not from my master"), new String[0]);
        assertEquals("hello", received);
        byte[] data = a.getDataFromMaster("greeting");
        // The reply is the serialized "from a" of the local listener.
        assertEquals("from a", new ObjectInputStream(new ByteArrayInputStream(data)).readObject());
        // a failing listener's exception is in the error log
        manager.addDistributedDataListener("broken", new DistributedDataListener()
        {
            public Object getData(String id)
            {
                throw new IllegalStateException("disk gone");
            }

            public void dataUpdated(String id, Object data)
            {
            }
        });
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Error output is captured only around the failing call and restored in finally even if
        // the call throws.
        System.setErr(new PrintStream(err, true));
        try
        {
            a.getDataFromMaster("broken");
        }
        finally
        {
            System.setErr(oldErr);
        }
        // The failure is logged with the data id, the exception class and its message.
        assertTrue(err.toString(), err.toString().contains("failed for broken: java.lang.IllegalStateException: disk gone"));
        a.removeRemoteServers("b", ipB, new String[] { "b" }, new String[0]);
        a.removeSlave("b", ipB, new String[0]);
        // After removal the manager has no slaves left.
        assertEquals(0, manager.getSlaveServers().length);
        try
        {
            // A null sequence cannot be marshalled, so the client ORB raises BAD_PARAM.
            a.dataUpdateToMaster("b", ipB, "greeting", pack("x"), null);
            fail("a null server list was sent");
        }
        catch (BAD_PARAM e)
        {
        }
    }

    @Test
    public void activationByIdAndByNameEndsWithDeactivation() throws Throwable
    {
        DistributedServerPOATie byId = new DistributedServerPOATie(manager);
        // Activated under an explicit object id, given as bytes.
        server.activateObject("by-id".getBytes(), byId);
        // The reference is stringified by the server's ORB and read back by the client's, so the
        // call goes through the client ORB.
        DistributedServer ref = DistributedServerHelper.narrow(client.getORB().string_to_object(
            server.getORB().object_to_string(server.servant_to_reference(byId))));
        assertEquals("", ref.getMasterServerName());
        // Once deactivated, the same reference must raise OBJECT_NOT_EXIST.
        server.deactivateObject(byId);
        try
        {
            ref.getMasterServerName();
            fail("a deactivated object answered");
        }
        catch (OBJECT_NOT_EXIST e)
        {
        }

        DistributedServerPOATie byName = new DistributedServerPOATie(manager);
        // Activated under a name, which the client can then find with getObjectImplementation.
        server.activateObject("x/y.z", byName);
        assertEquals("", ((DistributedServer) client.getObjectImplementation(DistributedServer.class, "x/y.z"))
            .getMasterServerName());
        server.deactivateObject(byName);
        try
        {
            // After deactivation the lookup by name itself raises OBJECT_NOT_EXIST.
            client.getObjectImplementation(DistributedServer.class, "x/y.z");
            fail("a deactivated name was found");
        }
        catch (OBJECT_NOT_EXIST e)
        {
        }
    }
}
