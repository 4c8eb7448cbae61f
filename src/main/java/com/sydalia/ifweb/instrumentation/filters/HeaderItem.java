package com.sydalia.ifweb.instrumentation.filters;

/**
 * A request header value that excludes a request from instrumentation. Items sort by header
 * name, so the entries of one header stand together.
 */
public class HeaderItem implements Comparable
{
	public final String m_header;
	public final String m_value;

	public HeaderItem(String name, String value)
	{
		m_header = name;
		m_value = value;
	}

	/**
	 * @return whether the request's header value contains this item's value, ignoring case
	 */
	public boolean doesValueMatch(String headerValue)
	{
		return headerValue.toLowerCase().indexOf(m_value.toLowerCase()) != -1;
	}

	public int compareTo(Object o)
	{
		return m_header.compareTo(((HeaderItem)o).m_header);
	}

	public String toString()
	{
		return m_header + ": " + m_value;
	}
}
