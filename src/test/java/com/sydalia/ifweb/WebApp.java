package com.sydalia.ifweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs the shipped web app (src/main/webapp, its web.xml as it is) in an embedded
 * Jetty on a free localhost port, with the compiled classes of target/classes, the test pages of
 * TestPages under /test/, and the install tree given through the PssI3Root system property.
 */
public class WebApp {

    private final Server m_server;
    private final WebAppContext m_context;
    private final String m_base;
    public final int m_port;

    private WebApp(Server server, WebAppContext context, int port) {
        m_server = server;
        m_context = context;
        m_port = port;
        m_base = "http://127.0.0.1:" + port;
    }

    /**
     * Starts the web app without an install tree.
     */
    public static WebApp start() throws Exception {
        return start(null);
    }

    /**
     * Starts the web app with instance 1 of the given install tree, or with none.
     */
    public static WebApp start(File i3Root) throws Exception {
        return start(i3Root, null);
    }

    /**
     * Starts the web app with instance 1 of the given install tree, under another web.xml when
     * descriptor is not null.
     */
    public static WebApp start(File i3Root, String descriptor) throws Exception {
        if (i3Root != null) {
            System.setProperty("PssI3Root", i3Root.getPath() + File.separator);
            System.setProperty("PssInstanceID", "1");
            System.setProperty("PssInstanceName", "test");
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setExtraClasspath("target/classes");
        if (descriptor != null) {
            context.setDescriptor(descriptor);
        }
        context.addServlet(TestPages.class, "/test/*");
        server.setHandler(context);
        server.start();
        return new WebApp(server, context, connector.getLocalPort());
    }

    /**
     * @return a copy of the shipped install tree (i3root/) in a new temporary folder, without the
     * status files a run left there
     */
    public static File copyTree() throws IOException {
        File dir = File.createTempFile("i3root", "");
        dir.delete();
        copy(new File("i3root"), dir);
        return dir;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else if (!from.getName().endsWith(".stat")) {
            FileInputStream in = new FileInputStream(from);
            FileOutputStream out = new FileOutputStream(to);
            out.write(readAll(in));
            out.close();
        }
    }

    /**
     * @return the file's text
     */
    public static String read(File f) throws IOException {
        return new String(readAll(new FileInputStream(f)), "UTF-8");
    }

    /**
     * Writes text into the file.
     */
    public static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Points a servlet of web.xml at another init-param value, before its first request.
     */
    public void setServletInitParameter(String servlet, String name, String value) {
        m_context.getServletHandler().getServlet(servlet).setInitParameter(name, value);
    }

    /**
     * Stops the web app, with its filters' destroy, and clears the install tree properties.
     */
    public void stop() throws Exception {
        m_server.stop();
        System.clearProperty("PssI3Root");
        System.clearProperty("PssInstanceID");
        System.clearProperty("PssInstanceName");
    }

    /**
     * @return the answer to a GET of path
     */
    public String get(String path) throws IOException {
        return body(open(path));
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
     * @return the whole HTTP answer to a GET of path sent from another local address, such as
     * 127.0.0.2
     */
    public String getFrom(String clientIp, String path) throws IOException {
        Socket s = new Socket();
        s.bind(new InetSocketAddress(InetAddress.getByName(clientIp), 0));
        s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), m_port));
        s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
        String answer = new String(readAll(s.getInputStream()), "ISO-8859-1");
        s.close();
        return answer;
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
