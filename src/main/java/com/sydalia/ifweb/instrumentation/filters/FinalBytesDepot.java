package com.sydalia.ifweb.instrumentation.filters;

/**
 * Keeps the last bytes written to it, up to its capacity: older bytes fall out as new ones come.
 * The gzip stream keeps the 8 trailer bytes in it; the on-the-fly stream keeps the end of the
 * buffers already scanned, so that a tag split between two writes is still found.
 */
public class FinalBytesDepot
{
	/** The default capacity: far more than the longest tag in any encoding. */
	private static final int DEFAULT_CAPACITY = 1024;

	private final byte[] m_bytes;
	private int m_size = 0;

	public FinalBytesDepot()
	{
		this(DEFAULT_CAPACITY);
	}

	public FinalBytesDepot(int capacity)
	{
		m_bytes = new byte[capacity];
	}

	/**
	 * Adds buf[off, off+len); when the depot overflows, the oldest bytes are dropped.
	 */
	public void addByte(byte[] buf, int off, int len)
	{
		if (len >= m_bytes.length)
		{
			System.arraycopy(buf, off + len - m_bytes.length, m_bytes, 0, m_bytes.length);
			m_size = m_bytes.length;
			return;
		}
		int keep = Math.min(m_size, m_bytes.length - len);
		System.arraycopy(m_bytes, m_size - keep, m_bytes, 0, keep);
		System.arraycopy(buf, off, m_bytes, keep, len);
		m_size = keep + len;
	}

	public int getSize()
	{
		return m_size;
	}

	/**
	 * @return a copy of the bytes held, oldest first, or null when it is empty
	 */
	public byte[] getBytes()
	{
		return m_size == 0 ? null : getBytes(m_size, false);
	}

	/**
	 * @return the n oldest bytes, which leave the depot
	 */
	public byte[] getBytes(int n)
	{
		return getBytes(n, true);
	}

	private byte[] getBytes(int n, boolean remove)
	{
		byte[] result = new byte[n];
		System.arraycopy(m_bytes, 0, result, 0, n);
		if (remove)
		{
			System.arraycopy(m_bytes, n, m_bytes, 0, m_size - n);
			m_size -= n;
		}
		return result;
	}
}
