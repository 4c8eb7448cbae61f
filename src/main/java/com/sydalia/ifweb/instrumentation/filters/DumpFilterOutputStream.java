package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * implements a simple extension of the transparent OutputStream to dump data into the log for debug purposes
 * 
 */
public class DumpFilterOutputStream extends TransparentFilterOutputStream
{
	/*
	 * the encoding of the character stream
	 */
	final String m_charEnc;

	/**
	 * create a pass through output stream that dumps the written data to the log
	 * 
	 * @param out the actual data stream
	 * @param charEnc hexdump the output in this character format
	 * @param response the originating reponse
	 * @param log a stream to write messages to
	 * @throws IOException if the stream cannot be created
	 */
	public DumpFilterOutputStream( ServletOutputStream out, String charEnc, ResponseWrapper response,
										FilterLogger log) throws IOException
	{
		super( out, response, log );
		
		m_charEnc = charEnc;
	}

	public void write( int b ) throws IOException
	{
		// Dumping is skipped entirely unless fine logging is on.
		if ( m_log.isFineEnabled() )
		{
			m_log.dump( "DumpFilterOutputStream", b );
		}
		// The dump comes before the write, so the data is logged even if the write then fails.
		super.write( b );
	}

	public void write( byte[] b ) throws IOException
	{
		if ( m_log.isFineEnabled() )
		{
			// The whole array is dumped in m_charEnc, while single bytes are dumped without it.
			m_log.dumpWithHeader( "DumpFilterOutputStream", b, m_charEnc );
		}
		super.write( b );
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		if ( m_log.isFineEnabled() )
		{
			m_log.dumpWithHeader( "DumpFilterOutputStream", b, off, len, m_charEnc );
		}
		super.write( b, off, len );
	}
}
