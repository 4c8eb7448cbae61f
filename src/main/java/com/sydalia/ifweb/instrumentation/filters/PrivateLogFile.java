package com.sydalia.ifweb.instrumentation.filters;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is the unique impl of our private logger.
 * if we can't open the log file, we do nothing.
 * we hold a single Object used for locking that is used for 3 different purposes:
 * 	1. writing to the log (exclusively)
 * 	2. closing & opening the file (exclusively)
 *  3. reseting it's status. uses the same lock to prevent synchronization problems.
 */
public final class PrivateLogFile {
	/**This lock is used to synch writing, opening, closing and resetting the status*/
	private final Object m_writeLock = new Object();
	/**
	 * One lock guards writing, opening, closing and the status fields, so an entry is never
	 * written to a handle while it is being closed or replaced.
	 */
	private final String m_logFileName;
	private PrintWriter m_logFileHandle = null;
	private boolean m_currentlyClosed = true;
	/**
	 * The closed state before the last change, read by wasOpen().
	 */
	private boolean m_prevClosed = true;
	
	public PrivateLogFile(final String fullLogFileName){
		m_logFileName = fullLogFileName;
		// The log starts closed. Entries are dropped until open() succeeds.
		resetStatus();
	}
	
	/**
	 * writes an entry to it's own private log, if the log is open.
	 * @param str
	 * 			String to be written as the entry.
	 * @param e
	 * 			optional throwable whose stack trace is written after the entry.
	 */
	public void writeToLog(String str, Throwable e){
		synchronized(m_writeLock){
			if(m_currentlyClosed){
				return;
			}
			m_logFileHandle.write(new StringBuffer().append(str).append(Constants.NEW_LINE_STR).toString());
			if(e != null){
				e.printStackTrace(m_logFileHandle);
			}
			m_logFileHandle.flush();
		}
	}
	
	/**
	 * writes a closing line to the log and closes it
	 */
	public void close() {
		synchronized(m_writeLock){
			if(m_currentlyClosed){
				return;
			}
			// Marked closed first, so writeToLog returns without touching the closed handle.
			setClose(true);
			m_logFileHandle.write(new StringBuffer().append("[")
									.append(FilterLogger.getTime())
									.append("] ---- Closing log file ----")
									.append(Constants.NEW_LINE_STR).toString());
			m_logFileHandle.flush();
			m_logFileHandle.close();
		}
	}
	
	/**
	 * Sets the state of the filelog - close/open
	 * @param close
	 * 		pass true to close file;
	 */
	private void setClose(boolean close){
		m_prevClosed = m_currentlyClosed;
		m_currentlyClosed = close;
	}
	
	/**
	 * opens the log file for appending, if it is currently closed.
	 */
	public void open(){
		try{
			synchronized(m_writeLock){
				if(m_currentlyClosed == false){
					return;
				}
				// A handle left over from an earlier close is closed again before being replaced.
				if(m_logFileHandle != null){//we close before reopen
					m_logFileHandle.close();
					m_logFileHandle = null;
				}
				// Opened in append mode, so reopening keeps earlier entries.
				m_logFileHandle = new PrintWriter(new FileWriter(m_logFileName, true));
				m_logFileHandle.write(new StringBuffer().append("[")
										.append(FilterLogger.getTime())
										.append("] ---- Opened log file (Filter version ").append("9.0.0.1269 (01/16/2012)").append(") ----")
										.append(Constants.NEW_LINE_STR).toString());
				m_logFileHandle.flush();
				setClose(false);
			}
		} catch(IOException ex){
			// On failure the state stays closed and later entries are dropped.
			String str = new StringBuffer().append("Unable to open private log file '").append(m_logFileName).append("'").toString();
			ErrorDB.warn(str, ex);
			FilterLogger.printOut(str, ex);
		}
	}
	
	/**
	 * @return true if the log was open before its last state change
	 */
	public boolean wasOpen() {
		return (m_prevClosed == false);
	}
	
	/**
	 * set states to default values, if the log is closed
	 */
	public void resetStatus() {
		synchronized(m_writeLock){
			// Reset only while closed, so an open log keeps its previous-state value.
			if(m_currentlyClosed){
				m_prevClosed = true;
			}
		}
	}
}
