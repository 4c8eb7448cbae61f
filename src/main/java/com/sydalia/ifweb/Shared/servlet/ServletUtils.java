/*
 * Reads a client-supplied value from a URL parameter, header or cookie, chosen by an integer
 * collection type. getClientIP uses that value as the client IP when isValidIp accepts it, and
 * otherwise uses the socket's remote address. Parameters can be read from an alternate query
 * string in place of the request. getUrlFromDataRequestParameters builds that string by decoding
 * the "U" parameter through StringUtil.
 */
package com.sydalia.ifweb.Shared.servlet;

import com.sydalia.ifweb.Shared.BaseConstants;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ServletUtils {

	//Prevent instantiation
	private ServletUtils() { }

	public static String getClientIP(HttpServletRequest httpreq, int customCollectionType, String customCollectionKey) {
		return getClientIP(httpreq, customCollectionType, customCollectionKey, null);
	}

	public static String getClientIP(HttpServletRequest httpreq, int customCollectionType, String customCollectionKey, String alternateUrlToSearchParametersOn) {
		String clientIpFromCustomCollection = getCustomField(httpreq, customCollectionType, customCollectionKey, alternateUrlToSearchParametersOn);
		if (clientIpFromCustomCollection != null) {
			// Whitespace is trimmed before validation, so it does not fail the check; a null value
			// goes on to isValidIp, which rejects it.
			clientIpFromCustomCollection = clientIpFromCustomCollection.trim();
		}
		if (isValidIp(clientIpFromCustomCollection)) {
			return clientIpFromCustomCollection;
		}
		return httpreq.getRemoteAddr();
	}

	public static String getCustomField(HttpServletRequest req, int collectionType, String collectionKey) {
		return getCustomField(req, collectionType, collectionKey, null);
	}

	public static String getSiebelView(HttpServletRequest req) {
		return getRequestHeader(req, "SWEView");
	}

	// get custom field using which to get client IP
	public static String getCustomField(HttpServletRequest req, int collectionType, String collectionKey, String alternateUrlToSearchParametersOn) {
		switch (collectionType) {
			case BaseConstants.CUSTOM_COLLECTION_PARAM : // URL parameters
				return getRequestParameter(req, collectionKey, alternateUrlToSearchParametersOn);
			case BaseConstants.CUSTOM_COLLECTION_REQ_HEADER : // HTTP headers
				return getRequestHeader(req, collectionKey);
			case BaseConstants.CUSTOM_COLLECTION_COOKIE : // cookies
				return getRequestCookie(req, collectionKey);
			default :
				// An unknown collection type gives null, which makes getClientIP fall back to the
				// remote address.
				return null;
		}
	}

	private static String getRequestParameter(HttpServletRequest req, String name, String alternateUrlToSearchParametersOn) {
		if (alternateUrlToSearchParametersOn != null) {
			// When an alternate URL is given, the request's own parameters are not consulted at
			// all.
			return getParameterFromUrl(alternateUrlToSearchParametersOn, name);
		}
		return req.getParameter(name);
	}

	public static String getParameterFromUrl(String uri, String name) {
		if (uri == null) {
			return null;
		}
		// Example: for uri "a=1&b=2" and name "b", "b=" is not a prefix, so the code searches for
		// "&b=" and finds it at 3. The index moves to 6, no later '&' exists, and the result is
		// "2". Matching is case-sensitive, only the first occurrence counts, and the value is not
		// decoded.
		name = name + '=';
		int index = 0;
		// Searching for the name with a leading '&' keeps a name such as "xb=" from matching "b=".
		if (! uri.startsWith(name)) {
			name = '&' + name;
			index = uri.indexOf(name);
		}
		if (index < 0) {
			return null;
		}
		index = index + name.length();
		int end = uri.indexOf('&', index);
		return (end == -1) ? uri.substring(index) : uri.substring(index, end);
	}

	private static String getRequestHeader(HttpServletRequest req, String name) {
		return req.getHeader(name);
	}

	private static String getRequestCookie(HttpServletRequest req, String name) {
		Cookie cookies[] = req.getCookies();
		if (cookies != null) {
			if (cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
					// The first cookie with an exactly equal name wins.
					if (cookies[i].getName().equals(name))
						return cookies[i].getValue();
				}
			}
		}
		return null;
	}

	public static boolean isValidIp(String clientIpFromCustomCollection) {
		// Accepts digits separated by at most 3 dots, each number up to 255,
		// e.g. xxx.xxx.xxx.xxx, xx.xxx.xxx.xxx, x.xxx.xxx.xxx, x.x.x.x

		int len = 0;
		if (clientIpFromCustomCollection == null || (len = clientIpFromCustomCollection.length()) == 0) {
			return false;
		}
		int num = 0;
		// prevChar starts as '.', so a leading dot counts as an empty number.
		char ch = ' ', prevChar = '.';
		int dotCount = 0;
		for (int i=0; i<len; i++) {
			// Loop through the characters, separate the digits/dots
			ch = clientIpFromCustomCollection.charAt(i);
			if ('0' <= ch && ch <= '9') {
				num = (num * 10) + (ch - '0');
				// Checked at each digit, so a long run of digits cannot overflow num.
				if (num > 255) {
					return false;
				}
			} else if (ch == '.') { //Empty ip number b4 delimiter
				if (prevChar == '.') {
					return false;
				}
				//Maximum 3 delimiters
				if (++dotCount > 3) {
					return false;
				}
				num = 0; //Start of a new number
			} else {
				return false;
			}
			prevChar = ch;
		}
		//the last number, which a trailing dot leaves empty
		if (ch == '.') {
			return false;
		}
		return true;
	}
	
	public static int getInstanceIdFromDataRequest(HttpServletRequest req) {
        String instanceIdStr = req.getParameter("I");
        if (instanceIdStr == null) {
            // A missing or non-numeric "I" gives INVALID_INSTANCE_ID instead of throwing.
            return BaseConstants.INVALID_INSTANCE_ID;
        } 
        try {
        	return Integer.parseInt(instanceIdStr);
        } catch (NumberFormatException ex) {
            return BaseConstants.INVALID_INSTANCE_ID;
        }
    }
	
	public static String getUrlFromDataRequestParameters(HttpServletRequest req, String charEncoding) {
		String alternateUrlToSearchParametersOn = req.getParameter("U");
		// A null or empty encoding falls back to the one-argument overload, which uses UTF-8. A
		// missing "U" comes back as null, because encodeWebEscape returns its input when it fails.
		if (charEncoding != null && !"".equals(charEncoding)) {
			alternateUrlToSearchParametersOn = StringUtil.encodeWebEscape(alternateUrlToSearchParametersOn, charEncoding);
		} else {
			alternateUrlToSearchParametersOn = StringUtil.encodeWebEscape(alternateUrlToSearchParametersOn);
		}
		return alternateUrlToSearchParametersOn;
	}

}
