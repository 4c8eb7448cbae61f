package com.sydalia.ifweb.instrumentation.filters;

/**
 * An inclusive range of IPv4 addresses, as written in the configuration.
 */
public class IPRange
{
	private final String m_from;
	private final String m_to;
	private final long m_fromIp;
	private final long m_toIp;

	/**
	 * @throws IllegalArgumentException when an address is not a dotted number
	 */
	public IPRange(String from, String to)
	{
		m_from = from.trim();
		m_to = to.trim();
		m_fromIp = Utils.convertIPStrToLong(m_from);
		m_toIp = Utils.convertIPStrToLong(m_to);
	}

	/**
	 * @return whether ip lies between the two ends, both included
	 */
	public boolean isInRange(long ip)
	{
		return ip >= m_fromIp && ip <= m_toIp;
	}

	public String getFrom()
	{
		return m_from;
	}

	public String getTo()
	{
		return m_to;
	}

	public String toString()
	{
		return m_from + " - " + m_to;
	}
}
