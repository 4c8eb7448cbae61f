/*
 * Routes SimpleLogger calls to Utils.log, logging config at "info" and severe at "error" and
 * ignoring message IDs and params. fine, finest and warning write only when Utils.bDebug is set,
 * and warning then logs at "error".
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.end2end.shared.SimpleLogger;

/**
 * simple logger implementation for I4W web filters, writing through Utils.log
 */
public class I4WFilterLogger implements SimpleLogger
{

	public void config(String msgID, String alternateText, Object[] params)
	{
		Utils.log("info", alternateText);
	}

	public void config(String msgTxt)
	{
		Utils.log("info", msgTxt);
	}

	public void fine(String msgTxt)
	{
		if (Utils.bDebug) 
		{
			Utils.log("info", msgTxt);
		}
	}

	public void finest(String msgTxt)
	{
		if (Utils.bDebug) 
		{
			Utils.log("info", msgTxt);
		}
	}

	public void severe(String msgID, String alternateText, Object[] params)
	{
		Utils.log("error", alternateText);
	}

	public void severe(Throwable ex)
	{
		// Builds one "error" entry: the exception message, then one stack frame per line, each
		// ended by the platform line separator.
		StackTraceElement[] stackTraceArray = ex.getStackTrace();
		String nl = System.getProperty("line.separator");
		StringBuffer stackTraceStr = new StringBuffer();
		
		for (int i = 0; i < stackTraceArray.length; i++) 
		{
			stackTraceStr.append(stackTraceArray[i].toString()).append(nl);
		}
		
		Utils.log("error", ex.getMessage() + nl + stackTraceStr);
	}

	public void warning(String msgID, String alternateText, Object[] params)
	{
		if (Utils.bDebug) 
		{
			Utils.log("error", alternateText);
		}
	}


}
