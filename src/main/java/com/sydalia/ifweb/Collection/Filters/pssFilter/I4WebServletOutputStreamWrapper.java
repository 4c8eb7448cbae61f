package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Counts the bytes written through it in i4wWritten and forwards every write, flush and close to
 * the wrapped stream. The response wrapper reads the count through i4wEstimatedOutputLen and
 * clears the package-private field on reset.
 */
public class I4WebServletOutputStreamWrapper extends ServletOutputStream {
    ServletOutputStream stream;
    int i4wWritten = 0;

    public I4WebServletOutputStreamWrapper(ServletOutputStream stream) {
        this.stream = stream;
    }

    public int i4wEstimatedOutputLen() {
        return i4wWritten;
    }

    public void write(int b)
            throws IOException {
        // Counted before delegating, so a write that throws is still included in the estimate.
        i4wWritten++;
        stream.write(b);
    }

    public void write(byte b[])
            throws IOException {
        // Counts the whole array, matching the single call made on the wrapped stream.
        i4wWritten += b.length;
        stream.write(b);
    }

    public void write(byte b[], int off, int len)
            throws IOException {
        i4wWritten += len;
        stream.write(b, off, len);
    }

    public void flush()
            throws IOException {
        if (Utils.bDebug)
            Utils.log(I4WebConst.LEVEL_INFO, "I4WebServletOutputStreamWrapper: flush called.");
        stream.flush();
    }

    public void close()
            throws IOException {
        if (Utils.bDebug)
            Utils.log(I4WebConst.LEVEL_INFO, "I4WebServletOutputStreamWrapper: close called.");
        stream.close();
    }
}
