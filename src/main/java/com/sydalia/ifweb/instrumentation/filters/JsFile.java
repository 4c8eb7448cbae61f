package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * A script file that the filter serves itself, read into memory once.
 */
public class JsFile
{
	/** The file's own modification time. */
	public final long m_fileLastModified;
	/** The container's mime type for the file, else the configured fallback. */
	public final String m_mimeType;
	public final byte[] m_fileBytes;
	public final String m_fileStr;

	/**
	 * @throws IOException when the file cannot be read
	 */
	public JsFile(String fullPath, ServletContext ctx, String fallbackMime) throws IOException
	{
		File file = new File(fullPath);
		m_fileBytes = Utils.readFile(file);
		m_fileStr = new String(m_fileBytes);
		m_fileLastModified = file.lastModified();
		String mimeType = ctx != null ? ctx.getMimeType(fullPath) : null;
		m_mimeType = mimeType != null ? mimeType : fallbackMime;
	}
}
