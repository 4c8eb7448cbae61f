package com.sydalia.ifweb.instrumentation.filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The errors and warnings shown on the management page: an in-memory list of entries (time,
 * text, exception, servlet context, instance). Entries added while messages are pinned survive
 * clearUnPinedMessages, which each start calls. All methods lock the list.
 */
public final class ErrorDB
{
	/**
	 * One error or warning.
	 */
	private static class Entry
	{
		final String m_time = FilterLogger.getTime();
		String m_level;
		String m_text;
		Throwable m_exception;
		String m_context;
		String m_instanceId;
		boolean m_pinned;
	}

	private static final List entries = new ArrayList();
	/** Pins not yet matched by an unpin; entries are pinned while it is above 0. */
	private static int pinCount = 0;

	/**
	 * Pins the messages added from now until the matching unPinFutureMessages.
	 */
	public static synchronized void pinFutureMessages()
	{
		pinCount++;
	}

	public static synchronized void unPinFutureMessages()
	{
		if (pinCount > 0)
			pinCount--;
	}

	/**
	 * Drops every entry that was not pinned.
	 */
	public static synchronized void clearUnPinedMessages()
	{
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			if (!((Entry)it.next()).m_pinned)
				it.remove();
		}
	}

	/**
	 * Drops the entries of a servlet context.
	 */
	public static synchronized void clear(String ctx)
	{
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			if (ctx.equals(((Entry)it.next()).m_context))
				it.remove();
		}
	}

	public static void warn(String text)
	{
		add("Warning", text, null, null, null);
	}

	public static void warn(String text, Throwable ex)
	{
		add("Warning", text, ex, null, null);
	}

	public static void warn(String text, Throwable ex, String ctx, String instId)
	{
		add("Warning", text, ex, ctx, instId);
	}

	public static void error(String text, Throwable ex)
	{
		add("Error", text, ex, null, null);
	}

	public static void error(String text, Throwable ex, String ctx, String instId)
	{
		add("Error", text, ex, ctx, instId);
	}

	private static synchronized void add(String level, String text, Throwable ex, String ctx, String instId)
	{
		Entry entry = new Entry();
		entry.m_level = level;
		entry.m_text = text;
		entry.m_exception = ex;
		entry.m_context = ctx;
		entry.m_instanceId = instId;
		entry.m_pinned = pinCount > 0;
		entries.add(entry);
	}

	/**
	 * @return a table with a row per entry, its texts escaped, or "" when there is none
	 */
	public static synchronized String toHtmlString()
	{
		if (entries.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer("<table>");
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			Entry entry = (Entry)it.next();
			sb.append("<tr><td>").append(entry.m_time).append("</td><td>").append(entry.m_level).append("</td><td>");
			if (entry.m_instanceId != null)
				sb.append("instance ").append(InstanceContext.escapeHtml(entry.m_instanceId)).append(": ");
			sb.append(InstanceContext.escapeHtml(entry.m_text));
			if (entry.m_exception != null)
				sb.append("<br/>").append(Utils.newLineToBR(InstanceContext.escapeHtml(Utils.exceptionToString(entry.m_exception))));
			if (entry.m_context != null)
				sb.append("<br/>(").append(InstanceContext.escapeHtml(entry.m_context)).append(")");
			sb.append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}
}
