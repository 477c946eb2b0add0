/*
 * Starts the web console example on a free port, with the temporary folder as its second argument,
 * in a daemon thread. The test then polls the services page until it answers, checks that it links
 * the resource and locale pages, and checks that the resource page lists loaded bundles.
 */
package com.rendato.util.example;

import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.HttpTestSupport;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in a JVM of its own (the pom forks per class): the example serves until its JVM ends. */
public class WebConsoleExampleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exampleServesTheConsolePages() throws Exception
    {
        final String[] args = { Integer.toString(HttpTestSupport.freePort()), tmp.getRoot().getPath() };
        // The example's main does not return while it serves, so it runs on a thread of its own.
        // Any exception it throws is swallowed, and the polling loop below then fails instead.
        Thread main = new Thread(() -> {
            try
            {
                WebConsoleExample.main(args);
            }
            catch (Exception e)
            {
            }
        });
        // A daemon thread does not keep the JVM alive once the test finishes.
        main.setDaemon(true);
        main.start();
        String base = "http://127.0.0.1:" + args[0];
        String services = null;
        // Any IOException means the console is not up yet. The loop retries every 50 ms and
        // rethrows on the 201st failure, which is about ten seconds.
        for (int i = 0; services == null; i++)
        {
            try
            {
                services = HttpTestSupport.get(base + "/services").text();
            }
            catch (IOException e)
            {
                if (i == 200)
                {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        assertTrue(services, services.contains("<a href=\"/res\"") && services.contains("<a href=\"/locale\""));
        assertTrue(HttpTestSupport.get(base + "/res").text().contains("LOADED BUNDLES"));
    }
}
