/*
 * Starts an embedded Tomcat with two connectors on free ports, one plain and one whose scheme is
 * https, and checks what TomcatHelper reads back. The plain port must come back as the non-SSL
 * port, and the https one as both the SSL port and the preferred port. Tomcat is stopped and
 * destroyed in finally, so its ports are released even when an assertion fails.
 */
package com.rendato.util.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.HttpTestSupport;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatHelperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsThePortsOfTheEmbeddedTomcat() throws Exception
    {
        int port = HttpTestSupport.freePort();
        int sslPort = HttpTestSupport.freePort();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.getRoot().getPath());
        tomcat.getEngine().setName("Catalina");
        // getHost is called for its side effect of creating the default host before start.
        tomcat.getHost();
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        tomcat.setConnector(connector);
        // a connector that reports https (as one behind an SSL proxy does)
        Connector https = new Connector("HTTP/1.1");
        https.setPort(sslPort);
        https.setScheme("https");
        // The https connector is added to the service next to the main one rather than set in its
        // place.
        tomcat.getService().addConnector(https);
        tomcat.start();
        try
        {
            assertEquals(port, TomcatHelper.getNonSSLPort());
            assertEquals(sslPort, TomcatHelper.getSSLPort());
            // With both connectors present, the preferred port is the https one.
            assertEquals(sslPort, TomcatHelper.getPreferredServerPort());
            assertTrue(TomcatHelper.sslIsEnabled());
        }
        finally
        {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
