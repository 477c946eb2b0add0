package com.rendato.util.install;

import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.xml.ProgramTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLEditorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPatchesTheContextParamIntoNewXmlWithoutNetwork() throws Exception
    {
        // The document declares an external DTD and holds urlPort set to 80.
        Files.writeString(new File(tmp.getRoot(), "web.xml").toPath(), "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
            + " \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
            + "<web-app><context-param><param-name>urlPort</param-name><param-value>80</param-value>"
            + "</context-param></web-app>\n");
        // Every socket goes through a closed loopback port, so a DTD download would fail the run.
        String socks = "-DsocksProxyPort=" + HttpTestSupport.freePort();

        // Runs XMLEditor's main in a separate JVM from the temporary folder. The SOCKS settings
        // send its sockets to a loopback port with nothing listening, so any DTD fetch fails.
        String out = ProgramTestSupport.run(tmp.getRoot(), "-DsocksProxyHost=127.0.0.1", socks, XMLEditor.class.getName());

        String written = Files.readString(new File(tmp.getRoot(), "new.xml").toPath());
        // The program's output is included in the failure message. The value must change from 80
        // to 1234 in new.xml.
        assertTrue(out + written, written.contains("<param-name>urlPort</param-name><param-value>1234</param-value>"));
    }
}
