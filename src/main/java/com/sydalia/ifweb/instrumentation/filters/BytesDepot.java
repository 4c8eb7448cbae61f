package com.sydalia.ifweb.instrumentation.filters;

/**
 * Collects the first bytes written to it, up to its capacity, such as a byte order mark that
 * arrives over several writes.
 */
public class BytesDepot
{
	private final byte[] m_bytes;
	private int m_size = 0;
	private int m_takenFromLastAdd = 0;

	public BytesDepot(int capacity)
	{
		m_bytes = new byte[capacity];
	}

	/**
	 * Takes from buf[off, off+len) what still fits.
	 */
	public void addByte(byte[] buf, int off, int len)
	{
		m_takenFromLastAdd = Math.min(len, m_bytes.length - m_size);
		System.arraycopy(buf, off, m_bytes, m_size, m_takenFromLastAdd);
		m_size += m_takenFromLastAdd;
	}

	public boolean isFull()
	{
		return m_size == m_bytes.length;
	}

	/**
	 * @return the bytes collected, the capacity once it is full
	 */
	public byte[] getBytes()
	{
		byte[] result = new byte[m_size];
		System.arraycopy(m_bytes, 0, result, 0, m_size);
		return result;
	}

	/**
	 * @return how many bytes the last addByte took
	 */
	public int getNumOfBytesTakenFromLastAdd()
	{
		return m_takenFromLastAdd;
	}
}
