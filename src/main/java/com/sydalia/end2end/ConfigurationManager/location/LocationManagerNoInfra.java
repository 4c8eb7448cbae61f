package com.sydalia.end2end.ConfigurationManager.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.sydalia.end2end.shared.SimpleLogger;

/**
 * Maps client IPv4 addresses to location ids, from a CSV file of
 * <code>fromIp,toIp,locationId</code> lines (both ends included). Blank lines, lines starting
 * with '#' and lines of another form are skipped; the first range holding an address gives its location. A missing or
 * unreadable file means no locations.
 */
public class LocationManagerNoInfra
{
	/**
	 * One line of the file.
	 */
	private static class Range
	{
		long m_from;
		long m_to;
		String m_locationId;
	}

	private final List m_ranges = new ArrayList();

	/**
	 * Reads the file; problems are logged, never thrown.
	 */
	public LocationManagerNoInfra(File file, SimpleLogger log)
	{
		if (!file.exists())
		{
			log.config("No locations file '" + file.getPath() + "'");
			return;
		}
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					StringTokenizer st = new StringTokenizer(line, ",");
					Range range = new Range();
					if (st.countTokens() == 3)
					{
						range.m_from = toLong(st.nextToken().trim());
						range.m_to = toLong(st.nextToken().trim());
						range.m_locationId = st.nextToken().trim();
					}
					if (range.m_locationId == null || range.m_from < 0 || range.m_to < 0)
						log.warning("location", "Ignoring location line '" + line + "'", null);
					else
						m_ranges.add(range);
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			log.severe(e);
		}
	}

	/**
	 * @return the location of the address, or null when no range holds it
	 */
	public String getLocationId(String clientIp)
	{
		long ip = toLong(clientIp);
		for (int i = 0; i < m_ranges.size(); i++)
		{
			Range range = (Range) m_ranges.get(i);
			if (ip >= range.m_from && ip <= range.m_to)
				return range.m_locationId;
		}
		return null;
	}

	/**
	 * @return a literal IPv4 address as a number, or -1 for anything else
	 */
	private static long toLong(String ip)
	{
		try
		{
			if (ip == null || ip.length() == 0 || !Character.isDigit(ip.charAt(0)))
				return -1;
			byte[] bytes = InetAddress.getByName(ip).getAddress();
			if (bytes.length != 4)
				return -1;
			return ((bytes[0] & 0xFFL) << 24) | ((bytes[1] & 0xFFL) << 16) | ((bytes[2] & 0xFFL) << 8) | (bytes[3] & 0xFFL);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
