package com.sydalia.ifweb;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays the collector on a free localhost port, written into the install tree's
 * port file, and keeps each record it receives, cut by the records' framing, as its lines.
 */
public class RecordCollector extends Thread {

    private final ServerSocket m_server;
    private final List m_records = new ArrayList();

    public RecordCollector(File i3Root) throws IOException {
        m_server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        File portFile = new File(i3Root, "products/www/instances/etc/data-port-file.txt");
        portFile.getParentFile().mkdirs();
        WebApp.write(portFile, m_server.getLocalPort() + "\n");
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            Socket socket = m_server.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] length = new byte[5];
            while (true) {
                in.readFully(length);
                byte[] record = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
                in.readFully(record);
                synchronized (m_records) {
                    m_records.add(new String(record, "UTF-8").split("\n", -1));
                    m_records.notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * @return the lines of the next record (line 2 is the record type), or null after 5 seconds
     */
    public String[] next() throws InterruptedException {
        return next(5000);
    }

    /**
     * @return the lines of the next record, or null when none comes within timeoutMs
     */
    public String[] next(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (m_records) {
            while (m_records.isEmpty() && System.currentTimeMillis() < end) {
                m_records.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return m_records.isEmpty() ? null : (String[]) m_records.remove(0);
        }
    }

    public void close() throws IOException {
        m_server.close();
    }
}
