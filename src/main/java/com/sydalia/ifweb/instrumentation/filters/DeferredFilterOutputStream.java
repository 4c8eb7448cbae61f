/*
 * Wraps a servlet output stream whose real target is asked of the ResponseWrapper only on the
 * first write, and from then on forwards writes and filter calls to it. Before any write, flush,
 * close, finishInstrumentation and closePostFactum do nothing, isCommitted reports false and
 * getTotalBytesWritten reports 0. A response that writes no body therefore never creates a target
 * stream.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Defers choosing the real output stream (buffering, instrumenting on the fly or
 * pass through) until the first write, then delegates everything to it.
 */
public final class DeferredFilterOutputStream extends ServletOutputStream implements IFilterOutputStream {

    private final FilterLogger m_log;
    private final ResponseWrapper m_respWrapper;

    /**
     * Null until the first write; once set it is never replaced, so every later call goes to the
     * same stream.
     */
    private IFilterOutputStream m_stream;

    public DeferredFilterOutputStream(ResponseWrapper resp, FilterLogger log) {
        m_respWrapper = resp;
        m_log = log;
        m_stream = null;
    }

    public int getTotalBytesWritten() {
        if (m_stream != null) {
            return m_stream.getTotalBytesWritten();
        }
        if (m_log.isFineEnabled()) {
            m_log.fine("logic", "DeferredFilterOutputStream", "WARN - 'getTotalBytesWritten' called before stream is ready");
        }
        return 0;
    }

    /**
     * Every write calls this before delegating, so whichever write comes first triggers
     * getAppropriateOutputStream, and only that once.
     */
    private void ensureStreamAvailable() throws IOException {
        if (m_stream == null) {
            m_stream = m_respWrapper.getAppropriateOutputStream();
        }
    }

    public void write(int b) throws IOException {
        ensureStreamAvailable();
        m_stream.write(b);
    }

    public void write(byte[] b) throws IOException {
        ensureStreamAvailable();
        m_stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ensureStreamAvailable();
        m_stream.write(b, off, len);
    }

    public void flush() throws IOException {
        if (m_stream != null) {
            m_stream.flush();
        }
    }

    public void close() throws IOException {
        if (m_stream != null) { // if stream is still null then just ignore
            m_stream.close();
        }
    }

    public void finishInstrumentation() throws IOException {
        if (m_stream != null) { // if stream is still null then just ignore
            m_stream.finishInstrumentation();
        }
    }

    public boolean isCommitted() {
        return (m_stream != null) ? m_stream.isCommitted() : false;
    }

    public void closePostFactum() throws IOException {
        if (m_stream != null) {
            m_stream.closePostFactum();
        }
    }

    /**
     * Unlike the other methods this has no null check, so it is only callable after a write has
     * created the stream.
     */
    public boolean isStreamUsingAccumulation() {
        return m_stream.isStreamUsingAccumulation();
    }

    /**
     * Both setters ignore their argument, so values passed here never reach the delegate stream.
     */
    public void setInstrumentAtTag(String instrumentAtTag) { }
    public void setInstrumentAfterTag(boolean instrumentAfterTag) { }

}
