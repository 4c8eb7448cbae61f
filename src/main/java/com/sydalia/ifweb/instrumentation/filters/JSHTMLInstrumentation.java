package com.sydalia.ifweb.instrumentation.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the inline scripts of an HTML page as JSInstrumentation rewrites a script file: each
 * script element without a src attribute, with a body and without a type or with one that names
 * JavaScript gets the two calls around its body; data blocks such as application/ld+json stay.
 */
public class JSHTMLInstrumentation extends JSInstrumentation
{
	private static final Pattern SCRIPT = Pattern.compile("(<script\\b[^>]*>)(.*?)(</script\\s*>)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\ssrc\\s*=", Pattern.CASE_INSENSITIVE);
	/** A type attribute whose value is not empty and does not name JavaScript. */
	private static final Pattern OTHER_TYPE = Pattern.compile("\\stype\\s*=\\s*[\"']?(?![^\"'\\s>]*javascript)[^\"'\\s>]",
			Pattern.CASE_INSENSITIVE);

	/**
	 * @param uri the uri of the page, named in the calls
	 */
	public JSHTMLInstrumentation(String uri)
	{
		super(uri);
	}

	/**
	 * @return the page with its inline scripts rewritten
	 */
	public String instrument(String source)
	{
		Matcher matcher = SCRIPT.matcher(source);
		StringBuffer sb = new StringBuffer(source.length() + 256);
		while (matcher.find())
		{
			String body = matcher.group(2);
			String replacement = matcher.group(0);
			if (!SRC.matcher(matcher.group(1)).find() && !OTHER_TYPE.matcher(matcher.group(1)).find()
					&& body.trim().length() > 0)
				replacement = matcher.group(1) + Constants.NEW_LINE_STR + super.instrument(body) + matcher.group(3);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
