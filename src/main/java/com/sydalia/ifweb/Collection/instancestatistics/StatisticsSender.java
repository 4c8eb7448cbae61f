package com.sydalia.ifweb.Collection.instancestatistics;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sydalia.ifweb.Collection.Filters.pssFilter.CollectorLoader;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ICollector;
import com.sydalia.ifweb.Shared.BaseConstants;

/**
 * Answers /i4web_statistics with what the instance knows of itself: its install root and id,
 * and the collector's port and last error, one <code>name=value</code> line each.
 */
public class StatisticsSender
{
	private final String i3Root;
	private final String instanceId;

	private StatisticsSender(String i3Root, String instanceId)
	{
		this.i3Root = i3Root;
		this.instanceId = instanceId;
	}

	/**
	 * @return the sender of the instance's statistics
	 */
	public static StatisticsSender getStatisticsSender(FilterConfig filterConfig, String i3Root, String instanceIdStr)
	{
		return new StatisticsSender(i3Root, instanceIdStr);
	}

	/**
	 * Writes the whole response, as plain text.
	 */
	public void sendStatistics(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ICollector collector = CollectorLoader.getCollectorInstance();
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		out.println(BaseConstants.STATS_SERVLET_PARAM_I3_ROOT + "=" + i3Root);
		out.println(BaseConstants.STATS_SERVLET_PARAM_INSTANCE_ID + "=" + instanceId);
		out.println("collectorPort=" + collector.getPort());
		out.println("collectorLastError=" + collector.getLastError());
		out.flush();
	}
}
