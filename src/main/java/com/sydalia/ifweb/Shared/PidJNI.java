package com.sydalia.ifweb.Shared;

import java.lang.management.ManagementFactory;

/**
 * Gives the id of this JVM's process. No native library ships with the filters, so the id is
 * taken from the runtime's name, which is "pid@host" on the usual JVMs.
 */
public class PidJNI
{
	private final long m_pid;

	private PidJNI(long pid)
	{
		m_pid = pid;
	}

	/**
	 * @param i3Root the install root (unused: no native library is loaded from it)
	 * @param instanceId the instance (unused)
	 * @return the process id holder, or null when the runtime's name holds no number
	 */
	public static PidJNI getInstance(String i3Root, String instanceId)
	{
		try {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int at = name.indexOf('@');
			return new PidJNI(Long.parseLong(at < 0 ? name : name.substring(0, at)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return this JVM's process id
	 */
	public long getPid()
	{
		return m_pid;
	}
}
