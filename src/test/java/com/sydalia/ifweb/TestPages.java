package com.sydalia.ifweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test helper: the application pages behind the filters, each with a Content-Length, as an old
 * servlet sets it. /test/page.html, page.gz (gzip), page.deflate (raw deflate), split.html (two
 * writes, "&lt;ht" then the rest, with a flush between), utf16.html (UTF-16LE with its byte order
 * mark), utf16.gz (the same, gzipped), image.png and script.js; any other name gives page.html.
 * A "session" parameter opens an HTTP session, a "charset" parameter names the page's charset.
 */
public class TestPages extends HttpServlet {

    public static final String PAGE = "<html><head><script>var x = 1;</script></head><body>Hello page</body></html>";
    public static final String SCRIPT = "var y = 2;";

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo();
        if (req.getParameter("session") != null) {
            req.getSession(true);
        }
        byte[] page = PAGE.getBytes("ISO-8859-1");
        resp.setContentType("text/html; charset=" + (req.getParameter("charset") != null ? req.getParameter("charset") : "ISO-8859-1"));
        if (name.startsWith("/utf16.")) {
            resp.setContentType("text/html; charset=UTF-16");
            byte[] text = PAGE.getBytes("UTF-16LE");
            page = new byte[text.length + 2];
            page[0] = (byte) 0xff;
            page[1] = (byte) 0xfe;
            System.arraycopy(text, 0, page, 2, text.length);
        }
        if (name.endsWith(".gz")) {
            resp.setHeader("Content-Encoding", "gzip");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream gz = new GZIPOutputStream(out);
            gz.write(page);
            gz.close();
            page = out.toByteArray();
        } else if (name.equals("/page.deflate")) {
            resp.setHeader("Content-Encoding", "deflate");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream def = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            def.write(page);
            def.close();
            page = out.toByteArray();
        } else if (name.equals("/image.png")) {
            resp.setContentType("image/png");
            page = new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        } else if (name.equals("/script.js")) {
            resp.setContentType("application/x-javascript");
            page = SCRIPT.getBytes("ISO-8859-1");
        }
        resp.setContentLength(page.length);
        OutputStream out = resp.getOutputStream();
        if (name.equals("/split.html")) {
            out.write(page, 0, 3);
            out.flush();
            out.write(page, 3, page.length - 3);
        } else {
            out.write(page);
        }
    }
}
