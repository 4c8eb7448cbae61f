package com.sydalia.ifweb.instrumentation.filters;

/**
 * Rewrites a whole JavaScript file so that the page reports when it starts and ends running: a
 * call to psiftScriptStart before the code and to psiftScriptEnd after it, each naming the
 * file's uri. Both functions are defined by pssift_s1.js; the calls are skipped where it is not
 * loaded.
 */
public class JSInstrumentation
{
	private final String m_uri;

	/**
	 * @param uri the uri of the script, named in the calls
	 */
	public JSInstrumentation(String uri)
	{
		m_uri = uri;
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
		String uri = Utils.strReplace(Utils.strReplace(m_uri, "\\", "\\\\"), "'", "\\'");
		uri = Utils.strReplace(uri, "<", "\\x3c");
		return "if (typeof " + function + " == 'function') " + function + "('" + uri + "');" + Constants.NEW_LINE_STR;
	}
}
