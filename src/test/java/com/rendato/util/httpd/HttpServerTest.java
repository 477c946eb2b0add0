/*
 * Tests the embedded HTTP server against a real socket. Before each test a new HttpServer is
 * started on a free loopback port, with a default servlet over an empty temporary HTML folder, and
 * the setup waits until the port accepts. The tests cover file serving (text, binary, refused
 * paths, POSTs), the services page built from statically registered servlets, port release on
 * stop, and the parameter handling of the servlet adapter. Authentication hiding is also tested,
 * including a check through /proc that a denied file is not left open. Servlets are registered
 * through static calls, so they remain registered across tests in this class.
 */
package com.rendato.util.httpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.util.security.AccessDeniedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File html;
    private int port;
    private HttpServer server;

    /** Starts the server and waits (bounded) until its port accepts: it binds on its own thread. */
    public static void startAndWait(HttpServer server) throws Exception
    {
        // The server binds on its own thread, so `start` can return before the port accepts
        // connections.
        server.start();
        // Up to 101 connection attempts, 50 ms apart (about five seconds), before the last failure
        // is rethrown.
        for (int i = 0; ; i++)
        {
            try
            {
                new Socket("127.0.0.1", server.getPort()).close();
                return;
            }
            catch (IOException e)
            {
                if (i == 100)
                {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Before
    public void start() throws Exception
    {
        // Each test gets a fresh, empty HTML directory and a new port.
        html = tmp.newFolder("html");
        port = HttpTestSupport.freePort();
        server = new HttpServer(port, "127.0.0.1", new DefaultHttpServlet(html.getPath(), "Services"));
        startAndWait(server);
    }

    @After
    public void stop()
    {
        server.setAuthenticationManager(null);
        server.stop();
    }

    @Test
    public void servesAFileFromTheHtmlDirectory() throws Exception
    {
        Files.write(new File(html, "a.txt").toPath(), "hello".getBytes());
        HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL("/a.txt"));
        assertEquals(200, a.status);
        // The content type is derived from the .txt extension.
        assertEquals("text/plain", a.contentType);
        assertEquals("hello", a.text().trim());
    }

    @Test
    public void servesABinaryFileByteForByte() throws Exception
    {
        byte[] data = new byte[2000];
        for (int i = 0; i < data.length; i++)
        {
            // Values i*7 wrap around in a byte, so the 2000 bytes cover every byte value. An exact
            // array match shows the file is sent without any text conversion.
            data[i] = (byte)(i * 7);
        }
        new File(html, "img").mkdir();
        Files.write(new File(html, "img/b.png").toPath(), data);
        HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL("/img/b.png"));
        assertEquals("image/png", a.contentType);
        assertArrayEquals(data, a.body);
    }

    @Test
    public void refusesParentPathsMissingFilesAndPosts() throws Exception
    {
        Files.write(new File(html, "a.txt").toPath(), "hello".getBytes());
        Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "outside".getBytes());
        // A path that climbs out of the HTML folder gets 404, just like a missing file, and does
        // not return the file next to that folder.
        assertEquals(404, HttpTestSupport.get(server.makeURL("/../secret.txt")).status);
        assertEquals(404, HttpTestSupport.get(server.makeURL("/missing.txt")).status);
        // `fetch` with a form body sends a POST, which the default servlet answers with 501.
        assertEquals(501, HttpTestSupport.fetch(server.makeURL("/a.txt"), "x=1").status);
    }

    @Test
    public void servicesPageListsServletsSortedWithDescriptions() throws Exception
    {
        // `addServlet` is static, and its fourth argument is the description shown on the services
        // page.
        HttpServer.addServlet(new HttpServlet(), "/zeta", "Zeta", "Last one");
        HttpServer.addServlet(new HttpServlet(), "/alpha", "Alpha", "First one");
        // The root page is read while /zeta is still registered, so it can be checked for the link
        // afterwards.
        String root = HttpTestSupport.get(server.makeURL("/")).text();
        String page = HttpTestSupport.get(server.makeURL("/services")).text();
        assertTrue(page, page.contains("<title>Services"));
        // Entries are sorted by display name, so Alpha comes before Zeta even though it was added
        // later.
        assertTrue(page, page.indexOf("Alpha</a>") < page.indexOf("Zeta</a>"));
        assertTrue(page, page.contains("window.status='First one'"));
        // the header's logo is served
        assertTrue(page, page.contains("href=\"" + HTMLHelper.SPECTRUM_LOGO + "\""));
        // The logo the header links to must be served as a PNG.
        HttpTestSupport.Answer logo = HttpTestSupport.get(server.makeURL(HTMLHelper.SPECTRUM_LOGO));
        assertEquals(200, logo.status);
        assertEquals("image/png", logo.contentType);
        assertTrue(root, root.contains("<a href=\"/zeta\""));
        // Removal takes both the path and the display name used when the servlet was added.
        HttpServer.removeServlet("/zeta", "Zeta");
        assertTrue(!HttpTestSupport.get(server.makeURL("/services")).text().contains("/zeta"));
    }

    @Test
    public void stopFreesThePort() throws Exception
    {
        server.stop();
        // Binding the same port throws if the stopped server still holds it.
        new ServerSocket(port).close();
    }

    @Test
    public void adapterGetsQueryAndFormParameters() throws Exception
    {
        // Echo servlet: GET prints parameter a and the path info, and POST prints parameters a and
        // b.
        HttpServletInterface echo = new HttpServletInterface()
        {
            public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
            {
                resp.getWriter().print("GET " + req.getParameter("a") + " " + req.getPathInfo());
            }

            public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
            {
                resp.getWriter().print("POST " + req.getParameter("a") + " " + req.getParameter("b"));
            }
        };
        HttpServer.addServlet(new HttpServletAdapter(echo), "/echo", "Echo");
        // In the query, `+` decodes to a space, and the part of the path after /echo comes back as
        // path info.
        assertEquals("GET x y /more", HttpTestSupport.get(server.makeURL("/echo/more?a=x+y")).text());
        // The query supplies a and the form body supplies b, and %26 decodes to '&' within the
        // value.
        assertEquals("POST 1 two & three", HttpTestSupport.fetch(server.makeURL("/echo?a=1"), "b=two+%26+three").text());
        // a form body that arrives in two segments is read whole
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            OutputStream out = socket.getOutputStream();
            // Content-Length 7 covers "a=1&b=2". Only three bytes are sent first, and the 300 ms
            // pause makes the rest arrive as a separate segment. Under HTTP/1.0, readAllBytes
            // returns when the server closes the connection.
            out.write(("POST /echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: 7\r\n\r\na=1").getBytes());
            out.flush();
            Thread.sleep(300);
            out.write("&b=2".getBytes());
            String reply = new String(socket.getInputStream().readAllBytes());
            assertTrue(reply, reply.endsWith("POST 1 2"));
        }
    }

    @Test
    public void authenticationManagerHidesADeniedPath() throws Exception
    {
        HttpServer.addServlet(new HttpServlet(), "/open", "Open");
        HttpServer.addServlet(new HttpServlet(), "/secret", "Secret");
        // A dynamic proxy stands in for the manager. checkUserAccess throws for /secret and
        // /a.txt, isAuthenticated returns true, and every other method returns null.
        server.setAuthenticationManager((AuthenticationManager)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { AuthenticationManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("checkUserAccess") && (args[0].equals("/secret") || args[0].equals("/a.txt")))
                    {
                        throw new AccessDeniedException("denied");
                    }
                    return method.getName().equals("isAuthenticated") ? Boolean.TRUE : null;
                }));
        String page = HttpTestSupport.get(server.makeURL("/services")).text();
        // A denied servlet is left off the services page altogether.
        assertTrue(page, page.contains("\"/open\"") && !page.contains("/secret"));
        // a denied file is not left open
        File denied = new File(html, "a.txt");
        Files.write(denied.toPath(), "hello".getBytes());
        HttpTestSupport.get(server.makeURL("/a.txt"));
        // Linux-specific: every open descriptor of this JVM, which also runs the server, is
        // resolved, and none may point at the denied file. Descriptors that close during the scan
        // raise NoSuchFileException and are skipped.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            try
            {
                assertTrue(!Files.readSymbolicLink(fd.toPath()).equals(denied.toPath().toRealPath()));
            }
            catch (NoSuchFileException e)
            {
            }
        }
    }
}
