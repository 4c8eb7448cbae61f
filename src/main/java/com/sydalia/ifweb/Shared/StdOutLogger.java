package com.sydalia.ifweb.Shared;

import javax.servlet.FilterConfig;

/**
 * Prints the filters' start-up messages to standard output. Printing is on until
 * {@link #setLogStatus(FilterConfig)} finds the setting named by
 * {@link BaseConstants#INIT_LOG_VAR} set to "false".
 */
public class StdOutLogger
{
	private static volatile boolean enabled = true;

	/**
	 * Reads the filter's init-param, else the system property, named by
	 * {@link BaseConstants#INIT_LOG_VAR}; a missing setting leaves printing as it is.
	 */
	public static void setLogStatus(FilterConfig filterConfig)
	{
		String value = filterConfig == null ? null : filterConfig.getInitParameter(BaseConstants.INIT_LOG_VAR);
		if (value == null) {
			value = System.getProperty(BaseConstants.INIT_LOG_VAR);
		}
		if (value != null) {
			enabled = !value.trim().equalsIgnoreCase("false");
		}
	}

	/**
	 * Prints prefix and message while printing is on.
	 */
	public static void printOut(String prefix, String msg)
	{
		printOut(prefix, msg, null);
	}

	/**
	 * Prints prefix and message, then the stack trace of t when it is not null, while printing is on.
	 */
	public static void printOut(String prefix, String msg, Throwable t)
	{
		if (!enabled) {
			return;
		}
		System.out.println(prefix + msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
