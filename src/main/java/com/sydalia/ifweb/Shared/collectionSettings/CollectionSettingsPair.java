package com.sydalia.ifweb.Shared.collectionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The uri and params processors of one domain in the [CollectionSettings] section. A domain's
 * value is "uriMethod|uriDelim|uriEq|paramsMethod|paramsDelim|paramsEq" followed by zero or more
 * "partType|ruleType|key" exceptions, for example <code>2|&amp;|=|1|&amp;|=|1|0|id</code>.
 * <p>
 * A part is split at its delimiter; a piece with the equal character is a parameter, a piece
 * without it (a path, a flag) is always kept. The codes:
 * <ul>
 * <li>method {@link #METHOD_KEEP_ALL} (0): parameters are kept as they are;
 * {@link #METHOD_DROP_VALUES} (1): each parameter keeps its key and loses its value;
 * {@link #METHOD_DROP_PARAMS} (2): parameters are removed.
 * <li>partType {@link #PART_URI} (0): the exception applies to the uri; {@link #PART_PARAMS} (1):
 * to the params.
 * <li>ruleType {@link #RULE_KEEP_KEY} (0): the parameter with this key is kept whole;
 * {@link #RULE_DROP_KEY} (1): it is removed.
 * </ul>
 * Keys are compared in lower case, as the parts arrive lower-cased.
 */
public class CollectionSettingsPair
{
	public static final int METHOD_KEEP_ALL = 0;
	public static final int METHOD_DROP_VALUES = 1;
	public static final int METHOD_DROP_PARAMS = 2;

	public static final int PART_URI = 0;
	public static final int PART_PARAMS = 1;

	public static final int RULE_KEEP_KEY = 0;
	public static final int RULE_DROP_KEY = 1;

	/**
	 * The pair used for domains with no settings: it changes nothing.
	 */
	public static final CollectionSettingsPair DEFAULT_PAIR = new CollectionSettingsPair();

	/**
	 * Rewrites one part (the uri or the params) by its method and exceptions.
	 */
	public static class PartProcessor
	{
		private int method = METHOD_KEEP_ALL;
		private char delim = '&';
		private char eq = '=';
		private List keepKeys = new ArrayList();
		private List dropKeys = new ArrayList();

		/**
		 * @param part the lower-cased part, or null
		 * @return the part rewritten, or null for null
		 */
		public String processPart(String part)
		{
			if (part == null || (method == METHOD_KEEP_ALL && dropKeys.isEmpty())) {
				return part;
			}
			StringBuffer result = new StringBuffer(part.length());
			StringTokenizer st = new StringTokenizer(part, String.valueOf(delim), true);
			boolean first = true;
			while (st.hasMoreTokens()) {
				String piece = st.nextToken();
				if (piece.length() == 1 && piece.charAt(0) == delim) {
					continue;
				}
				int eqIndex = piece.indexOf(eq);
				if (eqIndex >= 0) {
					String key = piece.substring(0, eqIndex);
					if (dropKeys.contains(key)) {
						continue;
					}
					if (!keepKeys.contains(key)) {
						if (method == METHOD_DROP_PARAMS) {
							continue;
						}
						if (method == METHOD_DROP_VALUES) {
							piece = piece.substring(0, eqIndex + 1);
						}
					}
				}
				if (!first) {
					result.append(delim);
				}
				result.append(piece);
				first = false;
			}
			return result.toString();
		}
	}

	public PartProcessor uriProcessor = new PartProcessor();
	public PartProcessor paramsProcessor = new PartProcessor();

	/**
	 * Makes a domain name comparable with a request's server name: lower case, without scheme,
	 * port or path.
	 */
	public static String cleanDomain(String domain)
	{
		String clean = domain.trim().toLowerCase();
		int scheme = clean.indexOf("://");
		if (scheme >= 0) {
			clean = clean.substring(scheme + 3);
		}
		int end = clean.length();
		int slash = clean.indexOf('/');
		if (slash >= 0) {
			end = slash;
		}
		int colon = clean.indexOf(':');
		if (colon >= 0 && colon < end) {
			end = colon;
		}
		return clean.substring(0, end);
	}

	/**
	 * Sets the uri's method, delimiter and equal character.
	 */
	public void initUriProcessor(int method, char delim, char eq)
	{
		init(uriProcessor, method, delim, eq);
	}

	/**
	 * Sets the params' method, delimiter and equal character.
	 */
	public void initParamsProcessor(int method, char delim, char eq)
	{
		init(paramsProcessor, method, delim, eq);
	}

	private static void init(PartProcessor processor, int method, char delim, char eq)
	{
		processor.method = method;
		processor.delim = delim;
		processor.eq = eq;
	}

	/**
	 * Adds an exception: the parameter named keyword of the uri or params is kept or dropped
	 * whatever the part's method.
	 */
	public void addExceptionRule(int partType, int ruleType, String keyword)
	{
		PartProcessor processor = partType == PART_URI ? uriProcessor : paramsProcessor;
		(ruleType == RULE_KEEP_KEY ? processor.keepKeys : processor.dropKeys).add(keyword.toLowerCase());
	}
}
