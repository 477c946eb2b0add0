/*
 * Runs the distributed servers page end to end. A CORBA name server is started on a free port, a
 * server-side CORBA helper is pointed at it, and an XML-file-backed manager is built with three
 * criteria types registered before `initialize`. The manager is then wrapped in the page servlet
 * and its three form servlets and served by a real HttpServer. The test then issues plain GETs to
 * add and remove definitions, sends bad input and checks each error text, and sets, escapes and
 * removes a master. The HTTP server is stopped before the name server, even when an assertion
 * fails.
 */
package com.rendato.util.distributed.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.corba.CorbaTestSupport;
import com.rendato.util.corba.CorbaTestSupport.Child;
import com.rendato.util.distributed.IPRangeCriteriaDef;
import com.rendato.util.distributed.IPSubnetCriteriaDef;
import com.rendato.util.distributed.OSPFArea;
import com.rendato.util.distributed.XmlFileDistributedServerManager;
import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.net.IPAddress;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The distributed servers page through a running HttpServer, over a served manager.
 */
public class DistributedServerManagerServletTest
{
    /**
     * Gives the name server and the HTML directory fresh folders for each run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so that `get` can build URLs against whichever server the test started.
     */
    private HttpServer server;

    /**
     * Every page read through here must answer 200, so any request made with it fails the test on
     * an HTTP error status.
     */
    private String get(String path) throws Exception
    {
        HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL(path));
        assertEquals(200, a.status);
        return a.text();
    }

    @Test
    public void pageShowsStatusChangesDefinitionsAndMasterAndRefusesBadInput() throws Exception
    {
        // The same port goes to the name server and to the ORB properties, which is how the helper
        // finds this name server.
        int nsPort = HttpTestSupport.freePort();
        Child ns = CorbaTestSupport.startNameServer(nsPort, tmp.newFolder("ns"));
        CORBAHelper helper = CORBAHelper.getServerHelperImpl();
        helper.init(new String[0], CorbaTestSupport.orbProps(nsPort, "127.0.0.1"));
        XmlFileDistributedServerManager manager = new XmlFileDistributedServerManager(helper, "here",
            new IPAddress("127.0.0.1"), "test", new File(tmp.getRoot(), "servers.xml").getPath());
        IPRangeCriteriaDef.registerMe(manager);
        IPSubnetCriteriaDef.registerMe(manager);
        OSPFArea.registerMe(manager);
        manager.initialize();
        DistributedServerManagerServlet servlet = new DistributedServerManagerServlet("/dist", manager);
        // The three form servlets are created with the page servlet and no reference to them is
        // kept.
        new IPRangeCriteriaDefFormServlet(servlet);
        new IPSubnetCriteriaDefFormServlet(servlet);
        new OSPFAreaCriteriaDefFormServlet(servlet);
        // The default servlet serves an empty temporary HTML folder under the title "Services";
        // the page servlet is added statically afterwards at /dist.
        server = new HttpServer(HttpTestSupport.freePort(), "127.0.0.1",
            new DefaultHttpServlet(tmp.newFolder("html").getPath(), "Services"));
        HttpServer.addServlet(servlet, "/dist", "Distributed Servers");
        server.start();
        try
        {
            // A freshly initialized manager has no master, and the page says so.
            assertTrue(get("/dist").contains("display:yes\">This server has no master."));
            get("/dist/addDef/IPRange?low=10.1.0.0&high=10.1.0.255");
            get("/dist/addDef/IPSubnet?ip=10.3.0.0&mask=255.255.0.0");
            get("/dist/addDef/OSPFArea?id=7");
            // One definition of each of the three types was added, so there are three.
            assertEquals(3, manager.getLocalServer().getDefinitions().length);
            get("/dist/remDef/OSPFArea@OSPF%20Area%207");
            assertEquals(2, manager.getLocalServer().getDefinitions().length);

            assertTrue(get("/dist/addDef/IPRange?low=10.0.0.9&high=10.0.0.1").contains("above the high one"));
            assertTrue(get("/dist/addDef/IPSubnet?ip=10.3.0.0").contains("No mask was given"));
            assertTrue(get("/dist/addDef/OSPFArea?id=seven").contains("not a number"));
            assertTrue(get("/dist/setMaster?ip=x.y&name=m").contains("IP address of the server is not valid"));
            assertTrue(get("/dist/setMaster?ip=127.0.0.1&name=here").contains("cannot be its own master"));
            // The count is still two, which shows that none of the five refused requests changed
            // the definitions.
            assertEquals(2, manager.getLocalServer().getDefinitions().length);

            get("/dist/setMaster?ip=127.0.0.2&name=there");
            String page = get("/dist");
            // The master row shows the name before the IP address.
            assertTrue(page, page.contains("<td>there</td><td>127.0.0.2</td>"));
            assertTrue(page, page.contains("display:yes; color:red\">not connected"));
            // a name is shown as text
            get("/dist/setMaster?ip=127.0.0.3&name=%3Ci%3Ez");
            page = get("/dist");
            // `%3Ci%3Ez` decodes to `<i>z`, and the page must show it escaped rather than as
            // markup.
            assertTrue(page, page.contains("<td>&lt;i&gt;z</td><td>127.0.0.3</td>"));
            get("/dist/remMaster");
            assertTrue(get("/dist").contains("display:yes\">This server has no master."));
        }
        finally
        {
            // The HTTP server is stopped first, then the name server child.
            server.stop();
            ns.stop();
        }
    }
}
