package com.rendato.util.httpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Test helper: a free loopback port and a plain HTTP client.
 */
public class HttpTestSupport
{
    /** Status, content type and body of one answer. */
    public static class Answer
    {
        public int status;
        public String contentType;
        public byte[] body;

        public String text()
        {
            return new String(body);
        }
    }

    public static int freePort() throws IOException
    {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * GET (form == null) or POST of a form body; redirects are not followed. A server just
     * started binds its port on its own thread, so a refused connection is tried again a while.
     */
    public static Answer fetch(String url, String form) throws IOException
    {
        for (int i = 0; ; i++)
        {
            try
            {
                return fetchOnce(url, form);
            }
            catch (java.net.ConnectException e)
            {
                if (i == 100)
                {
                    throw e;
                }
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ie)
                {
                    throw e;
                }
            }
        }
    }

    private static Answer fetchOnce(String url, String form) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null)
        {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.contentType = c.getContentType();
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null)
        {
            in.transferTo(buf);
            in.close();
        }
        a.body = buf.toByteArray();
        return a;
    }

    public static Answer get(String url) throws IOException
    {
        return fetch(url, null);
    }
}
