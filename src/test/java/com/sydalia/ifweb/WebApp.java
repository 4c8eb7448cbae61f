package com.sydalia.ifweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs the shipped web app (src/main/webapp, its web.xml as it is) in an embedded
 * Jetty on a free localhost port, with the compiled classes of target/classes.
 */
public class WebApp {

    private final Server m_server;
    private final String m_base;

    private WebApp(Server server, String base) {
        m_server = server;
        m_base = base;
    }

    /**
     * Starts the web app.
     */
    public static WebApp start() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setExtraClasspath("target/classes");
        server.setHandler(context);
        server.start();
        return new WebApp(server, "http://127.0.0.1:" + connector.getLocalPort());
    }

    /**
     * Stops the web app, with its filters' destroy.
     */
    public void stop() throws Exception {
        m_server.stop();
    }

    /**
     * Opens a connection to path, relative to the web app's root.
     */
    public HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(m_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * @return the body of a connection's answer, error answers included, as ISO-8859-1 text
     */
    public static String body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? "" : new String(readAll(in), "ISO-8859-1");
    }

    /**
     * @return the rest of a stream, which is closed
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
