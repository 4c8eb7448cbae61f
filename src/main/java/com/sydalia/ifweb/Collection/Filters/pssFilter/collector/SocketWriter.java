/*
 * Sends byte buffers over a TCP socket to a port on localhost, reading the port number from the
 * first line of a file. write blocks until the bytes are sent. It opens a connection through
 * connect whenever none exists and drops the connection on any write error. connect spaces its
 * attempts with a short delay for the first few tries and a long delay after that. The port,
 * connection state and last error message are kept in fields so callers can report them.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketWriter
{
	private final int LONG_RECONNECT_TIMEOUT;
	private final int SHORT_RECONNECT_TIMEOUT;

	private String portPath;
	private File portFile;
	private String host;
	private int port;
	private int shortReconnecTries;
	private Socket socket; //may be null (if not connected yet or the connection has died)
	private OutputStream outputStream;
	private long lastAttempt;
	private int conncetTries;
	private String lastError;
		
	public SocketWriter(String portPath, File portFile, int longReconnectTimeout, int shortReconnectTimeout,
			int shortReconnectRetries)
	{	
		host = "localhost";
		port = -1;
		this.portPath = portPath;
		this.portFile = portFile;
		LONG_RECONNECT_TIMEOUT = longReconnectTimeout;
		SHORT_RECONNECT_TIMEOUT = shortReconnectTimeout;
		conncetTries = 0;
		this.shortReconnecTries = shortReconnectRetries;
	}
	
	private void connect() throws IOException, InterruptedException
	{
		long wait = System.currentTimeMillis() - lastAttempt;
		// The try counter goes up before the check, so with shortReconnectTries of 3 the first two
		// attempts wait the short timeout and later attempts the long one, counted from the
		// previous attempt. The counter resets only after a socket opens, and the first call never
		// sleeps because lastAttempt starts at 0.
		long timeout = (++conncetTries < shortReconnecTries) ? SHORT_RECONNECT_TIMEOUT : LONG_RECONNECT_TIMEOUT;
		if (wait<timeout)
			Thread.sleep(timeout-wait);
		lastAttempt = System.currentTimeMillis();
		// A missing, empty or non-numeric port file gives -1; returning without a socket lets the
		// loop in write call connect again after the next delay.
		if ((port = readPort(portFile)) == -1)
		{
			lastError = "Collector is down";
			return;
		}
		
		Utils.log("info", "Using collector port: "+port);
		socket = new Socket(host, port);
		outputStream = socket.getOutputStream();
		conncetTries = 0;
	}
	
	/*
	Writes the given data to the socket.
	Maintains the socket connection if needed.
	*/
	public void write(byte[] data, int length) throws InterruptedException
	{
		while (true)
		{
			try
			{
				// An InterruptedException from the delay sleep leaves write entirely, while a
				// failed socket open lands in the catch below.
				while (socket==null)
				{
					connect();
				}
				lastError = null;
				if (Utils.bDebug)
					Utils.log("info", "Sending buffer...");
				outputStream.write(data,0,length);
				if (Utils.bDebug)
					Utils.log("info", "Sent the following buffer: "+new String(data,0,length));
				return;
			}
			catch (IOException e)
			{
				lastError = e.getMessage();
				// Closes and drops the socket so the next pass reconnects and resends the whole buffer.
				disconnect();
				socket = null;
				outputStream = null;
				// An interrupt stops the retrying and returns with the data unsent; otherwise the
				// outer loop reconnects and resends.
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
	}
	
	public boolean isConnected()
	{
		return socket!=null;
	}
	
	public String getLastError()
	{
		return lastError;
	}
	
	/**
	 * Closes the socket and ignores close errors; it does not clear the socket field, which write
	 * clears itself after a failure.
	 */
	public void disconnect()
	{
		if (socket!=null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{	}
		}
	}
	
	public int getLongReconnectTimeout() {
		return LONG_RECONNECT_TIMEOUT;
	}

	public int getShortReconnectTimeout() {
		return SHORT_RECONNECT_TIMEOUT;
	}

	public int getShortReconnectTries() {
		return shortReconnecTries;
	}

	public int getPort() 
	{
		return port;
	}
	
	public String getPortPath()
	{
		return portPath;
	}

	/**
	 * Only the first line is parsed, so "5123" gives 5123, while an empty file, a leading space or
	 * an unreadable file gives -1; the reader is closed whenever it was opened.
	 */
	private static int readPort(File path)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(path));
			String portStr = reader.readLine();
			if (portStr==null)
				return -1;
			return Integer.parseInt(portStr);
		}
		catch (Exception e)
		{
			if (Utils.bDebug)
				Utils.log("info", "Error reading collector port: "+e.getMessage());
			return -1;
		}
		finally
		{
			if (reader!=null)
				try {reader.close();} catch (IOException e) {}
		}
	}
}
