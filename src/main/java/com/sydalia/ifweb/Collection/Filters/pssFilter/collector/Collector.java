package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration.CollectorSettings;
import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
This module sends the ifWeb data to the requested collector port.
*/
public class Collector implements ICollector
{
	//data buffers
	private int queueBufNum;
	private int queueBufSize;
	private int flushTimeout;
	private ConcurrentLinkedQueue freeBuffers; //queue for the buffers that can be allocated
	private LinkedBlockingQueue fullBuffers; //queue of allocated buffers that contain some data
	private volatile Thread dataSender; //data sending thread
	private SocketWriter writer; //sends data to the collector
	
	private CollectorSettings settings;
	private CollectorSettings newSettings;
	
	public Collector()
	{
	}
	
	/*
	Initializes data structures and starts the data sending thread.
	*/
	public void start(CollectorSettings settings)
	{
		this.settings = settings;
		init(settings);
		writer = new SocketWriter(settings.collectorPortFile, settings.getCollectorPortFile(),
			settings.reconnectLongTimeout, settings.reconnectShortTimeout, settings.shortReconnectTries);
		dataSender = new Thread(new DataSender(), "FilterDataSender");
		// Daemon thread, so a running sender never keeps the JVM from exiting.
		dataSender.setDaemon(true);
		dataSender.start();
	}
	
	private class Buffer
	{
		byte[] data = null;
		int length = 0;
		
		int freeBytes()
		{
			return queueBufSize-length;
		}
		
		void allocIfNeeded()
		{
			if (data==null)
				data = new byte[queueBufSize];
		}
	}
	
	private class DataSender implements Runnable
	{
		public void run()
		{
			try
			{
				Utils.log("info", "FilterDataSender Thread starting");
				Thread thisThread = Thread.currentThread();
				while (!thisThread.isInterrupted())
				{
					// Settings are applied on the sender thread between buffers. init() builds new
					// queues, so buffers still queued under the old settings are dropped.
					if (newSettings!=null)
						updateSettings();
						
					// A timeout means no buffer filled up within flushTimeout seconds. The partly
					// filled head of freeBuffers is then sent instead.
					Buffer b = (Buffer) fullBuffers.poll(flushTimeout, TimeUnit.SECONDS);
					
					if (b==null) // poll timeout expired
					{
						// addData appends to the head of freeBuffers under this same lock. Taking
						// the head out under the lock keeps it from being written to while it is
						// sent.
						synchronized (Collector.this)
						{
							b = (Buffer) freeBuffers.peek();
							if (b==null || b.length==0)
								continue; //nothing to flush
							freeBuffers.remove();
						}
					}
						
					//send the buffer.
					writer.write(b.data, b.length);
					// The byte array is kept, so a reused buffer needs no new allocation.
					b.length = 0;
					freeBuffers.add(b);
				}
			}
			catch (java.lang.InterruptedException e)
			{
				Utils.log("info", "FilterDataSender Thread exiting");
			}
		}
	}
	
	/*
	Adds data to the buffer and tries to send it to the collector:
	Gets an available buffer and tries to fill it with the given data.
	If the buffer being filled gets full, it is put into fullBuffers queue,
	and the data is put into the next buffer.
	*/
	public synchronized void addData(byte[] data) throws Exception
	{
		if (dataSender==null)
			throw new Exception("Collector is not started");
		// The head of freeBuffers is the buffer being filled. It stays in that queue until it is
		// full or flushed by timeout.
		Buffer b = (Buffer) freeBuffers.peek();
		if (b==null)
		{
			// Every buffer is waiting for the sender. Data is dropped rather than blocking the
			// caller.
			Utils.log("error", "Collector: no more free buffers available, dropping data.");
			return;
		}
		// Memory is allocated only for buffers that actually get used.
		b.allocIfNeeded();
		
		if (b.freeBytes()<data.length)
		{
			// Data that does not fit an empty buffer can never fit, so it is dropped rather than
			// retried.
			if (b.length==0)
			{
				Utils.log("error", "Collector: received data is bigger than the buffer, dropping data.");
				return;
			}
			freeBuffers.poll();
			fullBuffers.add(b);
			
			// The next head is normally empty, so this call either copies the data or drops it.
			addData(data);
			return;
		}
		
		System.arraycopy(data, 0, b.data, b.length, data.length);
		b.length += data.length;
		if (Utils.bDebug)
			Utils.log("info", "Added the following data to the buffer: "+new String(data));
	}
	
	private synchronized void updateSettings()
	{
		// Handing over the same settings object again does not restart the connection.
		if (settings==newSettings)
		{
			newSettings = null;
			return;
		}
		init(newSettings);
		writer.disconnect();
		writer = new SocketWriter(newSettings.collectorPortFile, newSettings.getCollectorPortFile(),
				newSettings.reconnectLongTimeout, newSettings.reconnectShortTimeout, newSettings.shortReconnectTries);
		settings = newSettings;
		newSettings = null;
	}
	
	public synchronized void setNewSettings(CollectorSettings settings)
	{
		// The first settings start the collector. Later settings are picked up by the sender
		// before its next poll.
		if (dataSender==null)
			start(settings);
		else
			newSettings = settings;
	}
	
	public void stop()
	{
		Thread sender = dataSender;
		if (sender!=null)
		{
			sender.interrupt();
			// Waits for the sender to leave its loop, without holding the lock that the sender
			// takes to flush or update its settings. An interrupt during the wait is ignored.
			try {sender.join();} catch (InterruptedException e){};
			synchronized (this)
			{
				writer.disconnect();
				dataSender = null;
			}
		}
	}
	
	private void init(CollectorSettings settings)
	{
		this.queueBufNum = settings.queueBufNum;
		this.queueBufSize = settings.queueBufSize;
		this.flushTimeout = settings.flushTimeout;
		freeBuffers = new ConcurrentLinkedQueue();
		fullBuffers = new LinkedBlockingQueue();
		for (int i=0; i<queueBufNum; i++)
			freeBuffers.add(new Buffer());
	}
	
	public synchronized boolean isConnected()
	{
		return (writer!=null) && writer.isConnected();
	}
	public synchronized int getPort()
	{
		return writer==null ? -1 : writer.getPort();
	}
	
	public synchronized String getLastError()
	{
		return writer==null ? null : writer.getLastError();
	}
	
	public CollectorSettings getSettings()
	{
		return settings;
	}
	
	public static void main(String[] args) throws Exception
	{
	}

}
