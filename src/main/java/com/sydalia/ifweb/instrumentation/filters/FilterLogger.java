/*
 * Writes levelled log lines for the instrumentation filter to a private log file, to standard
 * output, or to both, with the choice fixed in the constructor. Every level method funnels into
 * the private log method, which builds one line only when a sink is on and reuses it for the
 * second sink. Static helpers print startup messages through StdOutLogger and format timestamps
 * with one shared formatter guarded by the class lock. The dump methods write byte buffers at the
 * finest level, both as decoded text and through Utils.byteArrayToStr.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.StdOutLogger;

import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.FilterConfig;

public class FilterLogger {

    // Message Types:
    protected final static String LOGIC         = "logic";
    protected final static String INIT          = "init";
    protected final static String URL           = "URL";
    protected final static String DUMP          = "dump";
    protected final static String DUMPX         = "dumpX";

    // Log Levels:
    private final static int SEVERE   = 7;
    private final static int WARNING  = 6;
    private final static int INFO     = 5;
    private final static int CONFIG   = 4;
    private final static int FINE     = 3;
    private final static int FINEST   = 1;

    /**
     * Indexed directly by the level constants, so SEVERE (7) prints "SEVERE", CONFIG (4) prints
     * "CONFIG" and FINEST (1) prints "FINEST"; any new level value must stay within 0..8.
     */
    private final static String[] LOG_LEVEL_STRINGS = {"ALL","FINEST","FINER","FINE","CONFIG","INFO","WARNING","SEVERE","OFF"};

    private final static String EMPTY_ID = "-1";

    /**
     * With a null factory and both flags false, every enabled check returns false and every log
     * call writes nothing.
     */
    public static final FilterLogger stubLogger = new FilterLogger(null,false,false);

    // For date printing:
    private final static SimpleDateFormat m_dateFormater = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
    private final static Date   m_date = new Date();
    private final static StringBuffer m_dateConvertBuffer = new StringBuffer();
    private final static FieldPosition  m_dateConvertField = new FieldPosition(0);

    // Loggers:
    private final PrivateLogFile    m_privateLog;
    private boolean               m_logToStdout;

    /**
     * A null factory leaves the private log off even when useAppPrivateLog is true.
     */
    public FilterLogger(final ILogFileFactory logFactory, boolean useAppPrivateLog, boolean useStdoutLog) {
        m_logToStdout = useStdoutLog;

        if (null != logFactory)
            m_privateLog = useAppPrivateLog ? logFactory.getPrivateLogFileInstance() : null;
         else
            m_privateLog = null;
    }

    //
    // Static methods
    //
    /**
     * Prints a message to stdout
     * @param msg
     */
    public static void printOut(final String msg) {
        StdOutLogger.printOut("[Precise I4web Instrumentation Filter]: ",msg);
    }

    /**
     * Prints a message to stdout
     * @param msg
     * @param t
     */
    public static void printOut(final String msg, final Throwable t) {
        StdOutLogger.printOut("[Precise I4web Instrumentation Filter]: ",msg,t);
    }

    /**
     * Returns a formated string describing the time now
     */
    public static String getTime() {
        return formatTime(System.currentTimeMillis());
    }

    /**
     * Returns a formated string describing the time supplied
     * @param time The time to be formated
     */
    public static String formatTime(final long time) {
        // Negative times such as -1 give "NA" without touching the shared formatter.
        if  ( time < 0 ) {
            return "NA";
        }

        synchronized( FilterLogger.class ) {
            m_date.setTime(time);
            // format appends into the buffer and returns that same buffer, so it is cleared first
            // and turned into a String before the lock is released; otherwise timestamps would
            // pile up or be overwritten by another thread.
            m_dateConvertBuffer.setLength( 0 );
            StringBuffer output =
                    m_dateFormater.format(m_date, m_dateConvertBuffer, m_dateConvertField);

            return (output.toString());
        }
    }

    /**
     * The config, fine and finest checks all test only whether some sink is on, so levels are
     * never filtered; the level only sets the label in the line.
     */
    public boolean isConfigEnabled() {
        return m_privateLog != null || m_logToStdout;
    }

    public boolean isFineEnabled() {
        return m_privateLog != null || m_logToStdout;
    }

    public boolean isFinestEnabled() {
        // Saves time in case both loggers are disabled
        return m_privateLog != null || m_logToStdout;
    }

    public boolean isPrivateLogEnabled() {
        return (m_privateLog != null);
    }

    public void finest(final String type, final String func, final String msg) {
        log(FINEST, type,  func, msg, EMPTY_ID, null);
    }

    public void finest(final String type, final String func, final String msg, final Throwable t) {
        log(FINEST, type, func, msg, EMPTY_ID, t);
    }

    public void fine(final String type, final String func, final String msg) {
        log(FINE, type,  func, msg, EMPTY_ID, null);
    }

    public void fine(final String type, final String func, final String msg, final Throwable t) {
        log(FINE, type, func, msg, EMPTY_ID, t);
    }


    public void config(final String type, final String func, final String msg) {
        log(CONFIG, type,  func, msg, EMPTY_ID, null);
    }


    public void config(final String type, final String func, final String msg, final Throwable t) {
        log(CONFIG, type, func, msg, EMPTY_ID, t);
    }

    public void info(final String type, final String func, final String msg, final String msgId) {
        log(INFO, type,  func, msg, msgId, null);
    }

    public void info(final String type, final String func, final String msg, String msgId, final Throwable t) {
        log(INFO, type, func, msg, msgId, t);
    }

    public void warn(final String type, final String func, final String msg, final String msgId) {
        log(WARNING, type, func, msg, msgId, null);
    }

    public void warn(final String type, final String func, final String msg, final String msgId, final Throwable t) {
        log(WARNING, type,  func, msg, msgId, t);
    }

    public void error(final String type, final String func, final String msg, final String msgId) {
        log(SEVERE, type, func, msg, msgId, null);
    }

    public void error(final String type, final String func, final String msg, final String msgId, final Throwable t) {
        log(SEVERE, type,  func, msg, msgId, t);
    }

    //
    // Convenience methods:
    //

    public void dump(final String funcName, int i) {
        fine(LOGIC, funcName, "Write one int:" );
        finest(DUMP, funcName, String.valueOf(i));
        finest(DUMPX, funcName, Integer.toHexString(i));
    }

    public void dumpWithHeader(final String funcName, byte[] arr) {
        // A null array throws NullPointerException at arr.length before anything is logged.
        fine(LOGIC, funcName, "write buf, len="+ arr.length);
        dump(funcName, arr, 0, arr.length);
    }

    public void dumpWithHeader(final String funcName,final byte[] arr, final int off, final int len) {
        fine(LOGIC, funcName, "write buf, off=" + off + ", len=" + len);
        dump(funcName, arr, off, len);
    }

    public void dumpWithHeader(final String funcName,final byte[] arr, final String charset) {
        fine(LOGIC, funcName, "write buf, len=" + arr.length + ", charEnc=" + charset);
        dump(funcName, arr, 0, arr.length, charset);
    }

    public void dumpWithHeader(final String funcName,final byte[] arr, final int off, final int len, final String charset) {
        fine(LOGIC, funcName, "write buf, off=" + off +", len=" + len + ", charEnc=" + charset);
        dump(funcName, arr, off, len, charset);
    }

    public void dump(final String funcName, byte[] arr, final String charset) {
        dump(funcName, arr, 0, arr.length, charset);
    }

    public void dump(final String funcName, byte[] arr) {
        dump(funcName, arr, 0, arr.length, null);
    }

    public void dump(final String funcName, byte[] arr, final int off, final int len) {
        dump(funcName, arr, off, len, null);
    }

    /**
     * With no charset, the text uses the platform default charset. With a charset, the
     * byteArrayToStr line is written only for "UTF-16", in any letter case. An unknown charset is
     * logged at finest with its exception instead of being thrown.
     */
    public void dump(final String funcName, byte[] arr, final int off, final int len, final String charset) {
        if( charset == null ) {
            // An off or len outside the array makes the String constructor throw
            // IndexOutOfBoundsException.
            finest(DUMP, funcName, new String(arr, off, len));
            finest(DUMPX, funcName, Utils.byteArrayToStr(arr, off, len));
        } else {
            try {
                finest(DUMP, funcName, new String(arr, off, len, charset));
                if( charset.equalsIgnoreCase("UTF-16")) {
                    finest(DUMPX, funcName, Utils.byteArrayToStr(arr, off, len));
                }
            } catch (UnsupportedEncodingException ex) {
                finest(LOGIC, funcName, "Warn - Failed to log dump:", ex);
            }
        }
    }

    private static String formatMessage(final String level, final String msgType, final String func, final String name) {
        // Produces, for example, "[pid:threadHash] [24-03-05 14:07:09.125] [FINE] [logic] [func]
        // msg"; the thread part is the Thread object's hash code, not a thread id.
        return "[" + InstanceContext.pid + ":" + Thread.currentThread().hashCode() + "] [" + getTime() + "] " + "[" + level + "] " + '[' + msgType + "] [" + func + "] " + name;
    }

    private void log(final int logLevel, final String msgType, final String func, final String msg, final String msgId, final Throwable t) {

        String formatedMsg = null;

        // First try to log to the private file
        if (m_privateLog != null) {
            // Formatting happens only when a sink is on, and the line is built at most once per
            // call. The throwable goes to the private log alongside the line; on stdout its stack
            // trace is printed through printStackTrace, which writes to System.err.
            formatedMsg = formatMessage(LOG_LEVEL_STRINGS[logLevel], msgType, func, msg);
            m_privateLog.writeToLog(formatedMsg, t);
        }

        if (m_logToStdout) {
            if (formatedMsg == null)
                formatedMsg = formatMessage(LOG_LEVEL_STRINGS[logLevel], msgType, func, msg);

            System.out.println(formatedMsg);

            if (t != null)
                t.printStackTrace();
        }

    }

    /**
     * Passes the filter configuration to StdOutLogger, which decides whether the static printOut
     * messages appear.
     */
    public static void setInitLog(FilterConfig filterConfig) {
        StdOutLogger.setLogStatus(filterConfig);
    }

}
