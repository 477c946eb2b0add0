package com.rendato.util.httpd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesAFileFromTheHtmlDirectory() throws Exception
    {
        File html = tmp.newFolder("html");
        Files.write(new File(html, "a.txt").toPath(), "hello".getBytes());
        int port = HttpTestSupport.freePort();
        HttpServer server = new HttpServer(port, "127.0.0.1", new DefaultHttpServlet(html.getPath(), "Services"));
        server.start();
        try
        {
            HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL("/a.txt"));
            assertEquals(200, a.status);
            assertEquals("hello", a.text().trim());
        }
        finally
        {
            server.stop();
        }
    }
}
