/*
 * Checks the rules the instrumentation rests on. The two server tests start WebApp on a temporary
 * copy of the install tree and stop it in finally. They check that the filter finds the insertion
 * point across separate writes, in UTF-16 text and inside gzip bodies. The other tests call
 * JSHTMLInstrumentation, InstanceStartSettings, J2eeInstrFilter and ConfXml directly, with
 * proxy-built servlet objects. Together they cover which script elements get hooks, which charset
 * each encoding name maps to, a failing filter init, and how ConfXml applies IP ranges and header
 * exclusions.
 */
package com.sydalia.ifweb.instrumentation.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.sydalia.ifweb.TestPages;
import com.sydalia.ifweb.WebApp;

/**
 * The rules the instrumentation jobs rest on.
 */
public class InstrumentationRulesTest {

    /**
     * The first script tag. For the default agent it is expected right after the opening html tag;
     * for the OnTheFly agent it is expected at the very start of the body.
     */
    private static final String S1 = "<script type=\"text/javascript\" src=\"pssift_s1.js\"></script>";

    /**
     * A user agent that instruments on the fly: no parsing, no second script.
     */
    private static final String ON_THE_FLY_AGENT = "<user-agent name=\"OnTheFly\"><accumulation>default</accumulation>"
            + "<private-log>false</private-log><enable>true</enable><parsing>false</parsing>"
            + "<second-script>false</second-script></user-agent>";

    /**
     * The empty Instrument.stat is written before start so that the filter instruments from the
     * first request, as J2eeInstrFilterTest shows for the same file.
     */
    @Test
    public void streamsFindTheTagAcrossWritesAndRewriteTheGzipTrailer() throws Exception {
        File root = WebApp.copyTree();
        File etc = new File(root, "products/www/instances/1/etc");
        File xml = new File(etc, "Instrument.xml");
        // Puts the OnTheFly entry into the copied Instrument.xml, so requests sending that
        // User-Agent get no parsing and no second script.
        WebApp.write(xml, WebApp.read(xml).replace("<user-agents>", "<user-agents>" + ON_THE_FLY_AGENT));
        WebApp.write(new File(etc, "Instrument.stat"), "");
        WebApp app = WebApp.start(root);
        try {
            // split.html is written in several pieces, so the tag must be found even when it falls
            // across writes.
            assertTrue(app.get("/test/split.html").startsWith("<html>" + S1 + "<head>"));

            HttpURLConnection c = app.open("/test/page.gz");
            c.setRequestProperty("User-Agent", "OnTheFly");
            byte[] gz = WebApp.readAll(c.getInputStream());
            // The declared length must match the compressed bytes actually sent, so the filter has
            // to set it after putting S1 into the gzip stream.
            assertEquals(gz.length, c.getContentLength());
            // GZIPInputStream checks the trailer's CRC-32 and size against the data
            byte[] page = WebApp.readAll(new GZIPInputStream(new ByteArrayInputStream(gz)));
            // Without parsing, S1 goes ahead of the whole page rather than after the html tag.
            assertEquals(S1 + TestPages.PAGE, new String(page, "ISO-8859-1"));

            // Decoding with UTF-16 lets S1, inserted as UTF-16 bytes, compare as text; the gzip
            // variant checks the same insertion inside a compressed stream.
            String utf16 = new String(WebApp.readAll(app.open("/test/utf16.html").getInputStream()), "UTF-16");
            assertTrue(utf16.startsWith("<html>" + S1 + "<head>"));
            utf16 = new String(WebApp.readAll(new GZIPInputStream(app.open("/test/utf16.gz").getInputStream())), "UTF-16");
            assertTrue(utf16.startsWith("<html>" + S1 + "<head>"));

            // UTF-16 without a byte order mark leaves no byte set: nothing is held back, and the
            // flush between the writes passes
            assertEquals(TestPages.PAGE, app.get("/test/split.html?charset=UTF-16"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void onlyInlineJavaScriptElementsAreRewritten() throws Exception {
        // The first three elements (JSON data, a template, an external script with a blank body)
        // must come back unchanged.
        String data = "<script type=\"application/ld+json\">{\"a\": 1}</script><script type='text/template'><b>t</b></script>"
                + "<script src=\"x.js\"> </script>";
        String js = "<script type=\"text/javascript\">var a;</script><script>var b;</script>";
        String page = new JSHTMLInstrumentation("/p").instrument(data + js);
        assertTrue(page.startsWith(data));
        // split gives one piece more than there are matches, so two hooks with '/p' from the
        // constructor give three pieces; trailing empty pieces are dropped, and this count holds
        // because the page does not end with the hook.
        assertEquals(2, page.split("psiftScriptStart\\('/p'\\);").length - 1);
    }

    /**
     * Names match regardless of case and hyphen (utf-8, UTF8). iso-8859-15 and windows-1252 map to
     * ISO-8859-1. Plain UTF-16 has an empty byte set, to be picked later by byte order mark, and
     * an unknown charset gives null.
     */
    @Test
    public void theEncodingTablePicksTheSetOfEachCharset() throws Exception {
        String instance = new File(WebApp.copyTree(), "products/www/instances/1").getPath();
        // The cast picks the constructor taking an ILogFileFactory for the null argument.
        InstanceStartSettings settings = new InstanceStartSettings(instance, (ILogFileFactory) null, null);
        assertEquals("UTF-8", settings.getCharEncByteSet("utf-8", true).m_charEnc);
        assertEquals("UTF-8", settings.getCharEncByteSet("UTF8", true).m_charEnc);
        assertEquals("UTF-16LE", settings.getCharEncByteSet("UTF-16LE", true).m_charEnc);
        assertEquals("UTF-16BE", settings.getCharEncByteSet("utf-16be", true).m_charEnc);
        assertTrue(settings.getCharEncByteSet("UTF-16", true).m_emptyUTF16ByteSet);
        assertEquals("ISO-8859-1", settings.getCharEncByteSet("iso-8859-15", true).m_charEnc);
        assertEquals("ISO-8859-1", settings.getCharEncByteSet("windows-1252", true).m_charEnc);
        assertNull(settings.getCharEncByteSet("Shift_JIS", true));
        // Two bytes that are not a UTF-16 byte order mark give no byte set.
        assertNull(settings.getCharEncByteSet("UTF-16", true).getUTF16ByteSetByBOM(new byte[] {(byte) 0xef, (byte) 0xbb}, 0, true, settings.getGlobalLog()));
    }

    /**
     * Every FilterConfig method throws, and the test passes only if init catches that itself,
     * since an escaping exception fails it.
     */
    @Test
    public void aFailedInitIsReportedWithoutEscapingInit() {
        FilterConfig broken = (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(),
                new Class[] {FilterConfig.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new IllegalStateException("no configuration");
                    }
                });
        new J2eeInstrFilter().init(broken);
    }

    @Test
    public void confXmlIncludesIpRangesAndExcludesHeaders() throws Exception {
        File xml = File.createTempFile("Instrument", ".xml");
        WebApp.write(xml, "<dynamic-inst><include-ip><range from=\"10.0.0.1\" to=\"10.0.0.9\"/></include-ip>"
                + "<req-header-exclude><header name=\"User-Agent\" value=\"bot\"/></req-header-exclude>"
                + "<user-agents><user-agent name=\"default\"><accumulation>default</accumulation><private-log>false</private-log>"
                + "<enable>true</enable><parsing>true</parsing><second-script>true</second-script></user-agent></user-agents>"
                + "</dynamic-inst>");
        ConfXml conf = new ConfXml();
        conf.readXml(xml.getPath(), null);
        // Range bounds are inclusive: .1 and .9 are in, and .10 is out.
        assertTrue(conf.isIPIncluded(request("10.0.0.1", "Mozilla")));
        assertTrue(conf.isIPIncluded(request("10.0.0.9", "Mozilla")));
        assertFalse(conf.isIPIncluded(request("10.0.0.10", "Mozilla")));
        assertNotNull(conf.shouldProcessUrl("/page.jsp", request("10.0.0.1", "Mozilla")));
        // The excluded value bot matches GoogleBot/2, so the header is not compared whole and
        // case-sensitively.
        assertNull(conf.shouldProcessUrl("/page.jsp", request("10.0.0.1", "GoogleBot/2")));
        // logo.gif is declined although the XML names no file types.
        assertNull(conf.shouldProcessUrl("/logo.gif", request("10.0.0.1", "Mozilla")));
    }

    /**
     * The request answers only getRemoteAddr and getHeader("User-Agent"); every other call returns
     * null.
     */
    private static HttpServletRequest request(final String ip, final String userAgent) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getRemoteAddr")) {
                            return ip;
                        }
                        return method.getName().equals("getHeader") && "User-Agent".equals(args[0]) ? userAgent : null;
                    }
                });
    }
}
