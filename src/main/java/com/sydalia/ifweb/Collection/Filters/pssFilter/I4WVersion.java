package com.sydalia.ifweb.Collection.Filters.pssFilter;

/**
 * product version of the I4W filter.
 */
public class I4WVersion
{
	/**
	 * A display string; nothing here parses its parts.
	 */
	public static final String I4W_PRODCUT_VERSION = "9.0.0.1290 (05/14/2012)"; 
}
