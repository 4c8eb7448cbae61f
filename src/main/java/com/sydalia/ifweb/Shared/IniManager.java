package com.sydalia.ifweb.Shared;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds an ini file in memory: <code>[section]</code> lines open a section, and
 * <code>key=value</code> lines are split at the first '=', so a value may hold '=' itself. Keys
 * are kept as written and in file order; look-ups of sections and keys ignore case. Blank lines,
 * lines starting with ';' or '#', and lines before the first section are skipped.
 */
public class IniManager
{
	/**
	 * Lower-cased section name to its section, in file order.
	 */
	private Map m_sections = new LinkedHashMap();

	/**
	 * One section: its keys as written, in file order, and their values.
	 */
	private static class Section
	{
		Map m_values = new LinkedHashMap();
		Map m_keysByLowerCase = new LinkedHashMap();

		void put(String key, String value)
		{
			String previous = (String) m_keysByLowerCase.get(key.toLowerCase());
			if (previous != null) {
				m_values.remove(previous);
			}
			m_keysByLowerCase.put(key.toLowerCase(), key);
			m_values.put(key, value);
		}

		String get(String key)
		{
			String written = (String) m_keysByLowerCase.get(key.toLowerCase());
			return written == null ? null : (String) m_values.get(written);
		}
	}

	/**
	 * Reads the file, replacing what was held. After a failed load nothing is held.
	 * @param fileName the ini file
	 * @throws Exception when the file cannot be read
	 */
	public void loadFromFile(String fileName) throws Exception
	{
		m_sections = new LinkedHashMap();
		Map sections = new LinkedHashMap();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			Section current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim().toLowerCase();
					current = (Section) sections.get(name);
					if (current == null) {
						current = new Section();
						sections.put(name, current);
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (current != null && eq > 0) {
					current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
		m_sections = sections;
	}

	private Section getSection(String section)
	{
		return section == null ? null : (Section) m_sections.get(section.toLowerCase());
	}

	/**
	 * @return the value, or null when the section or the key is missing
	 */
	public String getKeyValue(String section, String key)
	{
		Section s = getSection(section);
		return (s == null || key == null) ? null : s.get(key);
	}

	/**
	 * @return the value as an int, or def when it is missing or not a number
	 */
	public int getIntValue(String section, String key, int def)
	{
		String value = getKeyValue(section, key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return the section's keys as written, in file order, or null when there is no such section
	 */
	public String[] getAllSectionKeys(String section)
	{
		Section s = getSection(section);
		if (s == null) {
			return null;
		}
		return (String[]) new ArrayList(s.m_values.keySet()).toArray(new String[0]);
	}

	/**
	 * @return a copy of the section, key to value in file order, or null when it is absent
	 */
	public Map getSectionMap(String section)
	{
		Section s = getSection(section);
		if (s == null) {
			return null;
		}
		return new LinkedHashMap(s.m_values);
	}
}
