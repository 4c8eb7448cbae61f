import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the collector, the separate program that receives the filters' data; it is not
 * part of this project. It listens for records on a free localhost TCP port, writes that port into
 * &lt;PssI3Root&gt;/products/www/instances/etc/data-port-file.txt, where the collection filter
 * looks for it, and prints each record, cut by the records' own framing (five digits giving the
 * length of the rest). It also serves over HTTP, on localhost:20998 or the port given second,
 * the endpoint that ForwardServlet relays browser data to, printing what it got and answering
 * with it.
 *
 * Start: java stubs/collector/StandInCollector.java &lt;PssI3Root&gt; [httpPort]
 */
public class StandInCollector {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/collector/StandInCollector.java <PssI3Root> [httpPort]");
            System.exit(2);
        }
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 20998;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String got = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(readAll(exchange.getRequestBody()), "UTF-8");
                System.out.println("browser data: " + got);
                byte[] answer = got.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        http.start();

        ServerSocket records = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        File portFile = new File(args[0], "products/www/instances/etc/data-port-file.txt");
        portFile.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(portFile);
        writer.write(records.getLocalPort() + "\n");
        writer.close();
        System.out.println("records on port " + records.getLocalPort() + " (written to " + portFile
                + "), browser data on http://localhost:" + httpPort + "/");

        while (true) {
            final Socket socket = records.accept();
            new Thread() {
                public void run() {
                    printRecords(socket);
                }
            }.start();
        }
    }

    /**
     * Prints each record of the connection until it closes.
     */
    static void printRecords(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] length = new byte[5];
            while (true) {
                in.readFully(length);
                byte[] record = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
                in.readFully(record);
                System.out.println("record:" + new String(record, "UTF-8").replace('\n', '|'));
            }
        } catch (EOFException e) {
            // the filter closed the connection
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
