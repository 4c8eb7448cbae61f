package com.sydalia.ifweb.Shared;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watches a status file that other processes may create, touch or delete, and tells its
 * listeners. A daemon thread polls the file's existence and last-modified time; the state found
 * when monitoring starts is the baseline, and each change from it is reported once.
 */
public class RestartFileManager
{
	/**
	 * Told of each change of the watched file, on the monitoring thread.
	 */
	public interface FileListener
	{
		/** The file appeared. */
		void fileCreated();

		/** The file was removed. */
		void fileDeleted();

		/** The file was rewritten or touched. */
		void fileUpdated();
	}

	private volatile File m_file;
	private final List m_listeners = new ArrayList();
	/**
	 * The running monitor thread, or null. A thread stops as soon as it is no longer this one.
	 */
	private volatile Thread m_thread;
	private volatile int m_intervalMs;

	/**
	 * Sets the file to watch; a monitoring thread already running keeps the file it started with.
	 */
	public void setFile(File file)
	{
		m_file = file;
	}

	/**
	 * Adds a listener; one already added is not added twice.
	 */
	public void addListener(FileListener listener)
	{
		synchronized (m_listeners) {
			if (!m_listeners.contains(listener)) {
				m_listeners.add(listener);
			}
		}
	}

	/**
	 * Removes a listener.
	 */
	public void removeListener(FileListener listener)
	{
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Starts polling the file every intervalMs milliseconds. While monitoring runs a new call
	 * only takes the new interval.
	 */
	public synchronized void startMonitoring(String threadName, int intervalMs)
	{
		m_intervalMs = Math.max(intervalMs, 1);
		if (m_thread != null) {
			return;
		}
		final File file = m_file;
		final boolean existed = file != null && file.exists();
		final long modified = existed ? file.lastModified() : 0;
		Thread thread = new Thread(threadName) {
			public void run()
			{
				monitor(this, file, existed, modified);
			}
		};
		thread.setDaemon(true);
		m_thread = thread;
		thread.start();
	}

	/**
	 * Stops polling. The thread ends by itself at its next wake-up, without being waited for, so
	 * a listener call in progress may still finish.
	 */
	public synchronized void stopMonitoring()
	{
		m_thread = null;
	}

	/**
	 * Creates the file, or touches it so that every process watching it sees a change. Each is a
	 * single step, so a watcher never sees a creation followed by an update.
	 */
	public void createRestartFile() throws IOException
	{
		File file = m_file;
		if (!file.createNewFile()) {
			file.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * Deletes the file if it exists.
	 */
	public void deleteRestartFile()
	{
		File file = m_file;
		if (file != null) {
			file.delete();
		}
	}

	private void monitor(Thread self, File file, boolean existed, long modified)
	{
		while (m_thread == self) {
			try {
				Thread.sleep(m_intervalMs);
			} catch (InterruptedException e) {
				return;
			}
			if (m_thread != self) {
				return;
			}
			boolean exists = file != null && file.exists();
			long lastModified = exists ? file.lastModified() : 0;
			if (exists && !existed) {
				fire(0);
			} else if (!exists && existed) {
				fire(1);
			} else if (exists && lastModified != modified) {
				fire(2);
			}
			existed = exists;
			modified = lastModified;
		}
	}

	/**
	 * @param event 0 created, 1 deleted, 2 updated
	 */
	private void fire(int event)
	{
		List listeners;
		synchronized (m_listeners) {
			listeners = new ArrayList(m_listeners);
		}
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			FileListener listener = (FileListener) it.next();
			try {
				if (event == 0) {
					listener.fileCreated();
				} else if (event == 1) {
					listener.fileDeleted();
				} else {
					listener.fileUpdated();
				}
			} catch (RuntimeException e) {
				System.out.println("RestartFileManager: listener failed: " + e);
			}
		}
	}
}
