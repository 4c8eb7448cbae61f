/*
 * PrintWriter that defers closing: close only records the request, flush passes through, and
 * closePostFactum performs the real close later, and only if close was asked for.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class FilterPrintWriter extends PrintWriter {
    private final FilterLogger m_log;
    private boolean m_closeAsked = false;

    public FilterPrintWriter(OutputStream out, boolean autoFlush, FilterLogger log) {
        super(out,autoFlush);
        m_log = log;
    }

    public FilterPrintWriter(Writer out, boolean autoFlush,FilterLogger log) {
        super(out,autoFlush);
        m_log = log;
    }

    /**
     * Does not call super.close, so the stream stays open for later writes until closePostFactum
     * runs.
     */
    public void close() {
        if (m_log.isFineEnabled())
            m_log.fine(FilterLogger.LOGIC, "FilterPrintWriter","close");

        m_closeAsked=true;
    }

    public void flush() {
        if (m_log.isFineEnabled())
            m_log.fine(FilterLogger.LOGIC, "FilterPrintWriter","flush");

        super.flush();
    }

    /**
     * Does nothing if close was never called, leaving the underlying stream open.
     */
    public void closePostFactum() {
        if (m_closeAsked) {
            if (m_log.isFineEnabled())
                m_log.fine(FilterLogger.LOGIC, "FilterPrintWriter", "Close was asked before - closing writer");

            super.close();
        }
    }
}
