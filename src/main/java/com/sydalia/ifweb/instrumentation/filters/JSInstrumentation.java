package com.sydalia.ifweb.instrumentation.filters;

/**
 * Rewrites a whole JavaScript file so that the page reports when it starts and ends running: a
 * call to psiftScriptStart before the code and to psiftScriptEnd after it, each naming the
 * file's uri. Both functions are defined by pssift_s1.js; the calls are skipped where it is not
 * loaded.
 */
public class JSInstrumentation
{
	/** The uri as the text of a single-quoted JavaScript string. */
	private final String m_uriLiteral;

	/**
	 * @param uri the uri of the script, named in the calls
	 */
	public JSInstrumentation(String uri)
	{
		String literal = Utils.strReplace(Utils.strReplace(uri, "\\", "\\\\"), "'", "\\'");
		m_uriLiteral = Utils.strReplace(literal, "<", "\\x3c");
	}

	/**
	 * @return the script with the two calls around it
	 */
	public String instrument(String source)
	{
		return call("psiftScriptStart") + source + Constants.NEW_LINE_STR + call("psiftScriptEnd");
	}

	/**
	 * @return a guarded call of the named function with the uri as a JavaScript string
	 */
	private String call(String function)
	{
		return "if (typeof " + function + " == 'function') " + function + "('" + m_uriLiteral + "');" + Constants.NEW_LINE_STR;
	}
}
