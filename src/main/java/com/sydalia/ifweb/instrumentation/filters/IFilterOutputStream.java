package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

/**
 * A response output stream of the instrumentation filter.
 */
public interface IFilterOutputStream
{
	void write(int b) throws IOException;

	void write(byte[] b) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;

	/**
	 * Called when the filter chain ended: writes what the stream still holds.
	 */
	void finishInstrumentation() throws IOException;

	/**
	 * Closes the stream after the response was finished.
	 */
	void closePostFactum() throws IOException;

	boolean isCommitted();

	/**
	 * @return whether written bytes are held back instead of sent
	 */
	boolean isStreamUsingAccumulation();

	/**
	 * @return the bytes of the original body handled so far
	 */
	int getTotalBytesWritten();

	void setInstrumentAtTag(String instrumentAtTag);

	void setInstrumentAfterTag(boolean instrumentAfterTag);
}
