/*
 * Runs the shipped web app through WebApp on a fresh copy of the install tree and checks the
 * instrumentation filter end to end. It covers when pages get instrumented, the cookie and length
 * set, gzip and deflate bodies, the served script files, the management URL, the private log, JS
 * instrumentation, and ForwardServlet relaying to a local HTTP collector. start copies the tree,
 * optionally writes Instrument.stat, and stores app, root and etc in fields. editXml needs etc set
 * and must run before the app starts, and the @After method stops whatever app a test left
 * running.
 */
package com.sydalia.ifweb.instrumentation.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sydalia.ifweb.TestPages;
import com.sydalia.ifweb.WebApp;

/**
 * The instrumentation filter and ForwardServlet as the shipped web.xml joins them, on a copy of
 * the shipped install tree.
 */
public class J2eeInstrFilterTest {

    private static final String S1 = "<script type=\"text/javascript\" src=\"pssift_s1.js\"></script>";
    private static final String S2 = "<script type=\"text/javascript\" src=\"pssift_s2.js\"></script>";
    /**
     * PAGE begins with the six characters of the html tag, which substring(6) drops so that S1 can
     * follow them; S2 is appended at the end.
     */
    private static final String INSTRUMENTED = "<html>" + S1 + TestPages.PAGE.substring(6) + S2;

    private WebApp app;
    private File root;
    private File etc;

    /**
     * started writes an empty Instrument.stat before start, which makes the filter instrument from
     * its first request.
     */
    private WebApp start(boolean started) throws Exception {
        root = WebApp.copyTree();
        etc = new File(root, "products/www/instances/1/etc");
        if (started) {
            WebApp.write(new File(etc, "Instrument.stat"), "");
        }
        app = WebApp.start(root);
        return app;
    }

    private void editXml(String from, String to) throws Exception {
        File xml = new File(etc, "Instrument.xml");
        WebApp.write(xml, WebApp.read(xml).replace(from, to));
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void initReadsTheXmlAndInstrumentsOnlyOnceStarted() throws Exception {
        start(false);
        assertEquals(TestPages.PAGE, app.get("/test/page.html"));
        app.stop();
        start(true);
        assertEquals(INSTRUMENTED, app.get("/test/page.html"));
    }

    /**
     * An unparseable XML makes init read Instrument.ini. Its instance-id of 7, not 1, shows in the
     * cookie, and the page gets S1 at the very start and no S2.
     */
    @Test
    public void initFallsBackToTheIniFileWhenTheXmlIsBroken() throws Exception {
        root = WebApp.copyTree();
        etc = new File(root, "products/www/instances/1/etc");
        WebApp.write(new File(etc, "Instrument.xml"), "<dynamic-inst><enable>");
        WebApp.write(new File(etc, "Instrument.ini"), "[dynamic-inst]\ninstance-id=7\n");
        WebApp.write(new File(etc, "Instrument.stat"), "");
        app = WebApp.start(root);
        HttpURLConnection c = app.open("/test/page.html");
        assertEquals("I4WEB_IID=7; Path=/", c.getHeaderField("Set-Cookie"));
        assertEquals(S1 + TestPages.PAGE, WebApp.body(c));
    }

    @Test
    public void pagesComeBackInstrumentedWithCookieAndLength() throws Exception {
        start(true);
        HttpURLConnection c = app.open("/test/page.html");
        assertEquals("I4WEB_IID=1; Path=/", c.getHeaderField("Set-Cookie"));
        // INSTRUMENTED holds only single-byte characters, so its char count equals the byte length
        // the header must give.
        assertEquals(INSTRUMENTED.length(), c.getContentLength());
        assertEquals(INSTRUMENTED, WebApp.body(c));

        c = app.open("/test/page.gz");
        byte[] gz = WebApp.readAll(c.getInputStream());
        assertEquals(gz.length, c.getContentLength());
        assertEquals(INSTRUMENTED, new String(WebApp.readAll(new GZIPInputStream(new ByteArrayInputStream(gz))), "ISO-8859-1"));

        c = app.open("/test/page.deflate");
        // Inflater(true) reads raw deflate, so the body is expected without a zlib header.
        InputStream inflated = new InflaterInputStream(c.getInputStream(), new Inflater(true));
        assertEquals(INSTRUMENTED, new String(WebApp.readAll(inflated), "ISO-8859-1"));

        // The 7-byte PNG passes unchanged and gets no cookie.
        c = app.open("/test/image.png");
        assertEquals(7, WebApp.readAll(c.getInputStream()).length);
        assertEquals(null, c.getHeaderField("Set-Cookie"));
    }

    @Test
    public void theScriptFilesAreServedWithLastModifiedAnd304() throws Exception {
        start(true);
        // The script file is served from veritas_i4t_agents whatever directory the URL names.
        HttpURLConnection c = app.open("/any/dir/pssift_s1.js");
        assertEquals(200, c.getResponseCode());
        File s1 = new File(root, "products/www/instances/1/veritas_i4t_agents/pssift_s1.js");
        assertEquals(WebApp.read(s1), WebApp.body(c));
        long lastModified = c.getLastModified();
        // Last-Modified has whole-second resolution, so both times are compared after dividing by
        // 1000.
        assertEquals(s1.lastModified() / 1000, lastModified / 1000);

        c = app.open("/pssift_s2.js");
        // An If-Modified-Since equal to the file's time must give 304.
        c.setIfModifiedSince(new File(root, "products/www/instances/1/veritas_i4t_agents/pssift_s2.js").lastModified());
        assertEquals(304, c.getResponseCode());
    }

    /**
     * Details appear only with details=true. action=start writes Instrument.stat and instruments
     * at once, while stop.www_instrument under any path deletes the file. Unknown actions are
     * reported.
     */
    @Test
    public void managementUrlShowsStatusStartsAndStops() throws Exception {
        start(false);
        File stat = new File(etc, "Instrument.stat");
        String status = app.get("/www_instrument");
        assertTrue(status.contains("Filter Status: </h2></td><td><h2> Off"));
        assertFalse(status.contains("(Using fallback management response)") || status.contains("Java system properties"));
        assertTrue(app.get("/www_instrument?details=true").contains("Java system properties"));

        assertTrue(app.get("/www_instrument?action=start").contains("<h2> On"));
        assertTrue(stat.exists());
        assertEquals(INSTRUMENTED, app.get("/test/page.html"));

        assertTrue(app.get("/x/stop.www_instrument").contains("<h2> Off"));
        assertFalse(stat.exists());
        assertTrue(app.get("/x/start.www_instrument?details=true").contains("<h2> On"));
        assertTrue(app.get("/www_instrument?action=resume").contains("Action 'resume' not supported"));
    }

    @Test
    public void managementUrlDeniesOtherClients() throws Exception {
        start(false);
        String answer = app.getFrom("127.0.0.2", "/www_instrument");
        assertTrue(answer.contains("Access Denied"));
    }

    /**
     * The install tree does not exist, so init fails; the management URL shows why, and pages
     * still pass unchanged.
     */
    @Test
    public void managementUrlShowsTheErrorPageWhenInitFailed() throws Exception {
        app = WebApp.start(new File("no-such-install-tree"));
        String page = app.get("/www_instrument");
        assertTrue(page.contains("Initialization failed"));
        assertTrue(page.contains("does not exist or is not a directory"));
        assertEquals(TestPages.PAGE, app.get("/test/page.html"));
    }

    /**
     * The app is already running, so each change to the stat file is picked up later, hence
     * waitFor.
     */
    @Test
    public void anotherProcessStartsReloadsAndStopsThroughTheStatFile() throws Exception {
        start(false);
        File stat = new File(etc, "Instrument.stat");
        WebApp.write(stat, "");
        assertTrue(waitFor("/test/page.html", INSTRUMENTED));
        WebApp.write(new File(etc, "ClientS1_dynamic.tpl"), "<!--new-->");
        // Moves the time 5 s ahead so it differs from what the filter last saw, which makes it
        // reload the template just written.
        stat.setLastModified(stat.lastModified() + 5000);
        assertTrue(waitFor("/test/page.html", "<html><!--new-->" + TestPages.PAGE.substring(6) + S2));
        stat.delete();
        assertTrue(waitFor("/test/page.html", TestPages.PAGE));
    }

    /**
     * Polls 50 times at 100 ms, about 5 s, and returns false so that assertTrue reports the
     * timeout.
     */
    private boolean waitFor(String path, String expected) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (expected.equals(app.get(path))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void privateLogIsWrittenUnderTheRootLogs() throws Exception {
        root = WebApp.copyTree();
        etc = new File(root, "products/www/instances/1/etc");
        // The match includes the newline, two spaces and stdout-log, so only that one private-log
        // element is switched; start is not called here because it would copy a new tree.
        editXml("<private-log>false</private-log>\n  <stdout-log>", "<private-log>true</private-log>\n  <stdout-log>");
        WebApp.write(new File(etc, "Instrument.stat"), "");
        app = WebApp.start(root);
        app.get("/test/page.html");
        assertTrue(Arrays.asList(new File(root, "logs").list()).toString().contains("web.instrument.private.1."));
    }

    @Test
    public void forwardServletRelaysToTheCollector() throws Exception {
        // A JDK HttpServer on a free port echoes method, URI and body with status 202 and its own
        // content type; got is an array so the inner class can write it.
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] got = new String[1];
        collector.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                got[0] = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                        + new String(WebApp.readAll(ex.getRequestBody()), "ISO-8859-1");
                byte[] body = got[0].getBytes("ISO-8859-1");
                ex.getResponseHeaders().add("Content-Type", "text/x-collector");
                ex.sendResponseHeaders(202, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        collector.start();
        try {
            start(false);
            // Set before the first request to ForwardServlet, while its init-param can still take
            // effect.
            app.setServletInitParameter("ForwardServlet", "collectorPort", String.valueOf(collector.getAddress().getPort()));
            HttpURLConnection c = app.open("/app/servlet.collector?U=a&T=5");
            assertEquals(202, c.getResponseCode());
            // The status passes through, but the content type and body are replaced by RESPONSE_OK
            // as text/html.
            assertEquals("text/html", c.getContentType());
            assertEquals(ForwardServlet.RESPONSE_OK.length(), c.getContentLength());
            assertEquals(ForwardServlet.RESPONSE_OK, WebApp.body(c));
            // The path before servlet.collector is dropped and the query kept. A GET sends an
            // empty body, which leaves the trailing space.
            assertEquals("GET /servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer?U=a&T=5 ", got[0]);

            c = app.open("/servlet.collector?x=1");
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write("data".getBytes("ISO-8859-1"));
            out.close();
            assertEquals(ForwardServlet.RESPONSE_OK, WebApp.body(c));
            assertEquals("POST /servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer?x=1 data", got[0]);

            // Without a query string the servlet answers 404.
            assertEquals(404, app.open("/servlet.collector").getResponseCode());
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void jsInstrumentationRewritesScriptsAndInlineScripts() throws Exception {
        root = WebApp.copyTree();
        etc = new File(root, "products/www/instances/1/etc");
        // JS instrumentation is switched on and parsing off, so S1 goes ahead of the html tag.
        editXml("<js-instrumentation>false", "<js-instrumentation>true");
        editXml("<parsing>true", "<parsing>false");
        WebApp.write(new File(etc, "Instrument.stat"), "");
        app = WebApp.start(root);
        String script = app.get("/test/script.js");
        // A .js response is wrapped in psiftScriptStart and psiftScriptEnd calls named by its
        // request path.
        assertTrue(script.startsWith("if (typeof psiftScriptStart == 'function') psiftScriptStart('/test/script.js');"));
        assertTrue(script.contains(TestPages.SCRIPT));
        assertTrue(script.trim().endsWith("psiftScriptEnd('/test/script.js');"));
        String page = app.get("/test/page.html");
        assertTrue(page.startsWith(S1 + "<html><head><script>"));
        // Inline scripts get psiftScriptStart followed by Constants.NEW_LINE_STR before their own
        // code.
        assertTrue(page.contains("psiftScriptStart('/test/page.html');" + Constants.NEW_LINE_STR + "var x = 1;"));
    }
}
