/*
 * Runs the filter end to end. Each test copies the install tree, appends configuration text to
 * ww_filter.cfg and opens a RecordCollector that writes its port into the tree. It may also create
 * the restart file so the filter comes up On, and only then starts the web app and sends it HTTP
 * requests. Records come back from the collector in arrival order and are checked by line index,
 * while command pages are matched as HTML text. The @After method tears down whatever a test got
 * as far as starting.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Test;

import com.sydalia.ifweb.RecordCollector;
import com.sydalia.ifweb.TestPages;
import com.sydalia.ifweb.WebApp;

/**
 * The collection filter as the shipped web.xml joins it, on a copy of the shipped install tree,
 * with a socket of the test playing the collector. Server record lines: 2 type, 6 uri, 7 query,
 * 10 client IP, 11 location, 12 page uuid, 13 session id, 15 method, 16 user, 20 elapsed ms, 21 bytes sent,
 * 23 status.
 */
public class I4WebJ2eeFilterTest {

    private File root;
    private File cfg;
    private File restartFile;
    private RecordCollector collector;
    private WebApp app;

    /**
     * The port file and restart file are written here, before WebApp.start, so the app finds them
     * when it starts. Appended text lands after the shipped content, so additions that need a
     * section open with its header.
     */
    private void prepare(boolean started, String cfgAddition) throws Exception {
        root = WebApp.copyTree();
        cfg = new File(root, "products/www/instances/1/etc/ww_filter.cfg");
        restartFile = new File(root, "products/www/instances/1/etc/pss_restart.stat");
        WebApp.write(cfg, WebApp.read(cfg) + cfgAddition);
        collector = new RecordCollector(root);
        if (started) {
            WebApp.write(restartFile, "");
        }
    }

    private void start(boolean started, String cfgAddition) throws Exception {
        prepare(started, cfgAddition);
        app = WebApp.start(root);
    }

    /**
     * The null checks cover a test that failed before prepare or start set these fields.
     */
    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
        if (collector != null) {
            collector.close();
        }
    }

    @Test
    public void aStartedFilterSendsAServerRecordOfEachPage() throws Exception {
        start(true, "");
        assertEquals(TestPages.PAGE, app.get("/test/page.html?a=1"));
        String[] record = collector.next();
        assertEquals("1", record[2]);
        assertEquals("/test/page.html", record[6]);
        assertEquals("a=1", record[7]);
        assertEquals("127.0.0.1", record[10]);
        assertEquals("1", record[11]);
        assertEquals("GET", record[15]);
        assertTrue(Long.parseLong(record[20]) >= 0);
        // Bytes sent exceed the body length, so the count covers more than the page body alone.
        assertTrue(Integer.parseInt(record[21]) > TestPages.PAGE.length());
        assertEquals("200", record[23]);
    }

    @Test
    public void theSessionIdComesFromTheUrlOrAParameterContainingItsName() throws Exception {
        // The configured name sid is found both as a path parameter and inside the query parameter
        // name mysid.
        start(true, "[general]\nPssSessionCookieName=sid\n");
        app.get("/test/page.html;sid=abc");
        assertEquals("abc", collector.next()[13]);
        app.get("/test/page.html?mysid=xyz");
        assertEquals("xyz", collector.next()[13]);
    }

    @Test
    public void anEmptySharedMemoryFolderLeavesPagesClassifiedAndRecorded() throws Exception {
        start(true, "pcs_shm_dir=\n");
        app.get("/test/page.html");
        assertEquals("/test/page.html", collector.next()[6]);
    }

    @Test
    public void aStoppedFilterSendsNothing() throws Exception {
        // With no restart file the filter starts Off: the page is still served, but no record
        // arrives within 1.5 s.
        start(false, "");
        assertEquals(TestPages.PAGE, app.get("/test/page.html"));
        assertNull(collector.next(1500));
    }

    @Test
    public void commandsStartStopAndTraceAndAnswerTheStatusPage() throws Exception {
        start(false, "[general]\nPssAuthIpsList=10.1.1.1\n");
        assertTrue(app.get("/i4web_start").contains("Filter is : <b>On"));
        assertTrue(restartFile.exists());
        app.get("/test/page.html");
        assertEquals("/test/page.html", collector.next()[6]);
        assertTrue(app.get("/i4web_trace_on").contains("Trace : <b>on"));
        assertTrue(app.get("/i4web_trace_off").contains("Trace : <b>off"));
        assertTrue(app.get("/i4web_stop").contains("Filter is : <b>Off"));
        assertFalse(restartFile.exists());
        assertTrue(app.getFrom("127.0.0.2", "/i4web_status").contains("Access Denied"));
    }

    @Test
    public void clientDataSendsOnloadAndOnunloadRecords() throws Exception {
        start(true, "");
        HttpURLConnection c = app.open("/i4web_client_data?I=1&E=1&U=http://x/p&T=title");
        assertEquals("image/gif", c.getContentType());
        WebApp.body(c);
        String[] record = collector.next();
        assertEquals("2", record[2]);
        assertEquals("http://x/p", record[4]);
        assertEquals("title", record[14]);
        app.get("/i4web_client_data?I=1&E=0&U=http://x/p");
        assertEquals("3", collector.next()[2]);
        assertEquals("<html>Data error</html>", app.get("/i4web_client_data?E=1"));
    }

    @Test
    public void correlationCarriesThePageUuidToItsComponents() throws Exception {
        // The cookie holds the md5 of the page path, '@', the page uuid, then '*'. It is cut at
        // ';' to drop its attributes and sent with the page as Referer, which ties the script's
        // record to the same uuid.
        start(true, "client-side-manage-correlation=0\n");
        String page = "http://127.0.0.1:" + app.m_port + "/test/page.html";
        HttpURLConnection c = app.open("/test/page.html");
        String cookie = c.getHeaderField("Set-Cookie");
        WebApp.body(c);
        String uuid = collector.next()[12];
        assertTrue(cookie.startsWith("I4Web_uuid=" + HashKey.getMd5Str("/test/page.html") + "@" + uuid + "*"));
        c = app.open("/test/script.js");
        c.setRequestProperty("Referer", page);
        c.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
        WebApp.body(c);
        assertEquals(uuid, collector.next()[12]);
    }

    @Test
    public void theUuidScriptAnswersThePageUuidOfTheSession() throws Exception {
        start(true, "");
        // The first request only opens the HTTP session. Its record is drained so that the next
        // one read belongs to the request made inside the session.
        HttpURLConnection c = app.open("/test/page.html?session=1");
        String session = c.getHeaderField("Set-Cookie");
        session = session.substring(0, session.indexOf(';'));
        WebApp.body(c);
        collector.next();
        c = app.open("/test/page.html?session=1");
        c.setRequestProperty("Cookie", session);
        WebApp.body(c);
        String uuid = collector.next()[12];
        c = app.open("/i4web_pss_uuid");
        c.setRequestProperty("Cookie", session);
        c.setRequestProperty("Referer", "http://127.0.0.1:" + app.m_port + "/test/page.html?session=1");
        // The script is asked with the same session cookie and page Referer, and its last line
        // carries the uuid of that page's record.
        String script = WebApp.body(c);
        assertTrue(script, script.endsWith("var I4Web_md5_value=\"" + uuid + "\";\n"));
    }

    @Test
    public void theUserGoesIntoTheRecordAndTheUserCookie() throws Exception {
        start(true, "");
        HttpURLConnection c = app.open("/test/page.html");
        c.setRequestProperty("SM_USER", "alice");
        assertEquals("I4WU=alice; Path=/", c.getHeaderField("Set-Cookie"));
        WebApp.body(c);
        assertEquals("alice", collector.next()[16]);
    }

    @Test
    public void collectionSettingsAndDataPatternsRewriteTheRecord() throws Exception {
        // The regex pattern turns the digits of page123 into %, and with these settings the query
        // keeps keep=1 and loses drop=2.
        start(true, "[CollectionSettings]\n127.0.0.1=0|&|=|2|&|=|1|0|keep\n[DataPatterns]\nregex1=[0-9]+\n");
        app.get("/test/page123.html?keep=1&drop=2");
        String[] record = collector.next();
        assertEquals("/test/page%.html", record[6]);
        assertEquals("keep=1", record[7]);
    }

    @Test
    public void statisticsReportTheInstance() throws Exception {
        start(true, "");
        String stats = app.get("/i4web_statistics");
        assertTrue(stats.contains("instanceId=1\n"));
        assertTrue(stats.contains("i3Root=" + root.getPath()));
        assertTrue(stats.contains("collectorPort="));
    }

    @Test
    public void webgardenFollowsTheRestartFileOfAnotherProcess() throws Exception {
        // The test writes and deletes the restart file itself, as another process of the garden
        // would, and the filter follows each change. waitForStatus allows for the delay.
        start(false, "[general]\nPssWebgarden=1\nPssWebgardenSampling=200\n");
        WebApp.write(restartFile, "");
        assertTrue(waitForStatus("On"));
        app.get("/test/page.html");
        assertEquals("/test/page.html", collector.next()[6]);
        restartFile.delete();
        assertTrue(waitForStatus("Off"));
        app.get("/test/page.html");
        assertNull(collector.next(1500));
    }

    /**
     * Polls the status page up to 50 times, 100 ms apart, about 5 s in all. The status is matched
     * right after "Filter is : <b>", so a longer HTML fragment may be passed.
     */
    private boolean waitForStatus(String status) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (app.get("/i4web_status").contains("Filter is : <b>" + status)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void requestsPassWhileTheCollectorIsDown() throws Exception {
        // prepare and WebApp.start are split so the port file can be removed in between. The
        // filter then has no collector port, yet the page is still served and the status page
        // comes to report the collector down.
        prepare(true, "");
        new File(root, "products/www/instances/etc/data-port-file.txt").delete();
        app = WebApp.start(root);
        assertEquals(TestPages.PAGE, app.get("/test/page.html"));
        assertTrue(waitForStatus("On</b></H1><H2>Reporting thread connection status : <b><span style='background-color: red'>Collector is down"));
    }
}
