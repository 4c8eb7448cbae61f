package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The first template as a raw deflate block, for inserting into gzip and deflate bodies on the
 * fly. The block is not final and ends on a byte boundary (a sync flush), so the body's own
 * deflate data can follow it unchanged.
 */
public class CompBlockData
{
	public final byte[] m_firstScriptZipBlock;
	/** CRC-32 of the template's uncompressed bytes. */
	public final long m_firstScriptCrc;
	/** Length of the template's uncompressed bytes. */
	public final int m_firstScriptStrLen;

	/**
	 * @param firstTpl the template inserted at the start of the body
	 * @param secondTpl the second template, which compressed bodies do not receive on the fly
	 */
	public CompBlockData(String firstTpl, String secondTpl) throws UnsupportedEncodingException
	{
		byte[] data = firstTpl.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(data);
		m_firstScriptCrc = crc.getValue();
		m_firstScriptStrLen = data.length;

		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(data);
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		do
		{
			len = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			block.write(buf, 0, len);
		}
		while (len == buf.length);
		deflater.end();
		m_firstScriptZipBlock = block.toByteArray();
	}

	public String toString()
	{
		return "first script: " + m_firstScriptStrLen + " bytes, compressed to " + m_firstScriptZipBlock.length
			+ " bytes, crc=" + m_firstScriptCrc;
	}
}
