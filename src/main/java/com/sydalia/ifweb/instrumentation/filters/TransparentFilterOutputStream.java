/*
 * Wraps the servlet output stream so that every write goes straight to the inherited writeToStream
 * methods, with empty instrumentation hooks and no added content length.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Output stream that passes all data through unchanged, without
 * instrumentation.
 */
public class TransparentFilterOutputStream extends AFilterOutputStream
		implements IFilterOutputStream {

	/**
	 * @param out
	 * @param response
	 * @param log
	 * @throws IOException
	 */
	public TransparentFilterOutputStream(ServletOutputStream out,
			ResponseWrapper response, FilterLogger log) throws IOException {
		super(out, response, log);
	}

	public void closePostFactum() throws IOException {
	}

	/**
	 * Nothing to finish, since this stream injects no script or template text.
	 */
	public void finishInstrumentation() throws IOException {
	}

	/**
	 * Zero, since this stream adds no bytes of its own to the response.
	 */
	public int getLenToAddToContentLen() {
		return 0;
	}

	public void write(int b) throws IOException {
		super.writeToStream(b);
	}

	public void write(byte[] b) throws IOException {
		super.writeToStream(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		super.writeToStream(b, off, len);
	}

}
