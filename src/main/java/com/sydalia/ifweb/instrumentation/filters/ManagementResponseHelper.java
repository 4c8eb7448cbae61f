package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the parts of the management page that do not depend on one instance's state: the page
 * shown when init failed, the static data of this process, and the rows of the details table.
 * The row methods write <code>&lt;tr&gt;</code> rows, to be placed inside an open table.
 */
public final class ManagementResponseHelper
{
	/**
	 * @return the whole page sent when the filter failed to initialize: the fallback page with
	 * the errors recorded in ErrorDB
	 */
	public static String getFilterErrorStatus(HttpServletRequest req)
	{
		String str = Constants.MANAGEMENT_RESPONSE_FALLBACK;
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_CALLING_URL,
				InstanceContext.escapeHtml(Utils.getUriWithQueryString(req.getRequestURI(), req)));
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_STATUS, "Initialization failed");
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_ERROR_STR, ErrorDB.toHtmlString());
		return fillStaticInstanceDataInString(str);
	}

	/**
	 * Fills the placeholders of the process's static data: pid, version, machine, server and
	 * working directory.
	 */
	public static String fillStaticInstanceDataInString(String str)
	{
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_PID, String.valueOf(InstanceContext.pid));
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_FILTER_VERSION, I4WVersion.I4W_PRODCUT_VERSION);
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_MACHINE_NAME, Utils.getComputerName());
		str = Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_SERVER_INFO, String.valueOf(InstanceContext.serverInfo));
		return Utils.strReplace(str, Constants.MANAGEMENT_PLACEHOLDER_WORKING_DIR, String.valueOf(InstanceContext.workingDir));
	}

	/**
	 * @return rows of the data shared by every instance of this class loader
	 */
	public static String getStaticInstancesDataAsHtmlTable()
	{
		StringBuffer sb = new StringBuffer(1024);
		addToHtmlTableRow(sb, "Server Type", Constants.SERVER_TYPE_IDENTIFIER_STRINGS[InstanceContext.serverType]);
		addToHtmlTableRow(sb, "Servlet API Version", InstanceContext.servletApiVer);
		addToHtmlTableRow(sb, "Filter JAR", InstanceContext.jarPath);
		addToHtmlTableRow(sb, "Instrumentation Filters", InstanceContext.totalFilterCount);
		addToHtmlTableRow(sb, "Initialized Instrumentation Filters", InstanceContext.totalinitializedFilterCount);
		addToHtmlTableRow(sb, "Filter Class Loader", getClassloaderClasspath(ManagementResponseHelper.class.getClassLoader()));
		return sb.toString();
	}

	/**
	 * Appends a row of a name and a value, both escaped.
	 */
	public static void addToHtmlTableRow(StringBuffer sb, String name, Object value)
	{
		sb.append("<tr><td><b>").append(InstanceContext.escapeHtml(name)).append("</b></td><td>")
		  .append(InstanceContext.escapeHtml(String.valueOf(value))).append("</td></tr>");
	}

	/**
	 * @return the loader's URLs, or the java.class.path property for a loader that is no
	 * URLClassLoader
	 */
	public static String getClassloaderClasspath(ClassLoader loader)
	{
		if (!(loader instanceof URLClassLoader))
			return System.getProperty("java.class.path");
		URL[] urls = ((URLClassLoader)loader).getURLs();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < urls.length; i++)
		{
			if (i > 0)
				sb.append(File.pathSeparator);
			sb.append(urls[i]);
		}
		return sb.toString();
	}

	/**
	 * @return rows of the request's headers and the JVM's system properties
	 */
	public static String getAdditionalData(HttpServletRequest req)
	{
		StringBuffer sb = new StringBuffer(8 * 1024);
		sb.append("<tr><td colSpan=2> ----- Request headers ----- </td></tr>");
		addToHtmlTableRow(sb, "Remote address", req.getRemoteAddr());
		for (Enumeration names = req.getHeaderNames(); names != null && names.hasMoreElements();)
		{
			String name = (String)names.nextElement();
			addToHtmlTableRow(sb, name, req.getHeader(name));
		}
		sb.append("<tr><td colSpan=2> ----- Java system properties ----- </td></tr>");
		List keys = Utils.list(System.getProperties().propertyNames());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.get(i);
			addToHtmlTableRow(sb, key, System.getProperty(key));
		}
		return sb.toString();
	}
}
