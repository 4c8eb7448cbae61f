/*
 * Starts the application once for the whole class. It checks that a page passes through the filter
 * chain unchanged and that a page error still reaches the container.
 */
package com.sydalia.ifweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the shipped web.xml under Jetty, with EmptyWebFilter in front.
 */
public class StartTest {

    private static WebApp app;

    @BeforeClass
    public static void startApp() throws Exception {
        app = WebApp.start();
    }

    @AfterClass
    public static void stopApp() throws Exception {
        app.stop();
    }

    @Test
    public void emptyWebFilterPassesThePageThroughAndPrintsItsLine() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured to see the filter's printed line. It is restored in finally so a
        // failure does not leave it redirected, and the check runs after the restore.
        System.setOut(new PrintStream(printed, true));
        try {
            HttpURLConnection c = app.open("/index.html");
            assertEquals(200, c.getResponseCode());
            assertTrue(WebApp.body(c).contains("ifweb sample page"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("This is the EmptyWebFilter."));
    }

    /**
     * A 500 shows that the page's exception passes up through the filters.
     */
    @Test
    public void anErrorOfTheApplicationReachesTheContainer() throws Exception {
        // TestPages fails on /test, which names no page.
        assertEquals(500, app.open("/test").getResponseCode());
    }
}
