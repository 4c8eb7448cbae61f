/*
 * Counts the characters passed through the write and println overrides in i4wWritten and forwards
 * each call to the wrapped writer. The response wrapper reads the count through
 * i4wEstimatedOutputLen and sets it back to zero when the response is reset.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Counts characters and forwards each call to writer. The Writer and OutputStream constructors
 * wrap their target in a PrintWriter that becomes writer.
 */
public class I4WebPrintWriterWrapper extends PrintWriter {
    PrintWriter writer = null;
    /**
     * Package-private so that the response wrapper's reset can clear it.
     */
    int i4wWritten = 0;

    public I4WebPrintWriterWrapper(Writer out, boolean autoFlush) {
        this(new PrintWriter(out, autoFlush));
    }

    public I4WebPrintWriterWrapper(OutputStream out) {
        this(new PrintWriter(out));
    }

    public I4WebPrintWriterWrapper(OutputStream out, boolean autoFlush) {
        this(new PrintWriter(out, autoFlush));
    }

    public I4WebPrintWriterWrapper(PrintWriter writer) {
        // The base class also gets writer, so PrintWriter methods that are not overridden here
        // still end up writing to the same target.
        super(writer);
        this.writer = writer;
    }

    public int i4wEstimatedOutputLen() {
        return i4wWritten;
    }


    public void flush() {
        if (Utils.bDebug)
            Utils.log(I4WebConst.LEVEL_INFO, "I4WebPrintWriterWrapper: flush called.");
        writer.flush();
    }

    public void close() {
        if (Utils.bDebug)
            Utils.log(I4WebConst.LEVEL_INFO, "I4WebPrintWriterWrapper: close called.");
        writer.close();
    }

    public boolean checkError() {
        return writer.checkError();
    }

    public void write(int c) {
        // Counted before delegating, so a failed write still adds to the count.
        this.i4wWritten++;
        writer.write(c);
    }

    public void write(char[] buf, int off, int len) {
        this.i4wWritten += len;
        writer.write(buf, off, len);
    }

    public void write(char[] buf) {
        // Counts the whole array length.
        this.i4wWritten += buf.length;
        writer.write(buf);
    }

    public void write(String s, int off, int len) {
        this.i4wWritten += len;
        writer.write(s, off, len);
    }

    public void write(String s) {
        this.i4wWritten += s.length();
        writer.write(s);
    }

    public void println() {
        // Counts one character for each line break, however many characters the platform line
        // separator has.
        this.i4wWritten++;
        writer.println();
    }

}
