/*
 * Builds a ServerRecord for one HTTP request in two phases. startNewRecord fills what is known on
 * arrival: URI, client IP, location, custom fields, Siebel view or SAP iView, domain, user,
 * method, scheme, user agent, session id and estimated request bytes. It also presets the end
 * time, status and bytes sent. fillRecordAfterChain, run after the filter chain, sets the end
 * time, status and byte counts. The record and the configuration live in instance fields between
 * the two calls, so startNewRecord must run first and each instance serves one request at a time.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ServerRecord;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerRecordFiller
{
    /**
     * Replaced by each startNewRecord and completed in place by fillRecordAfterChain.
     */
    ServerRecord i4wRec;
    /**
     * Read by the session id, custom field and client IP helpers, so those must not run before
     * startNewRecord sets it.
     */
    I4WebFilterConfiguration i4wCfg;

public ServerRecordFiller() {
	super();
}

    /**
     * Does filling of ServerRecord based upon standard HttpRequest and HttpResponse fields 
     * and data provided by arguments.
     */
    public ServerRecord startNewRecord(I4WebFilterConfiguration cfgCopy,
                                    long reqArrivaleTime,
                                    HttpServletRequest httpReq, 
                                    HttpServletResponse httpRes,
                                    String sUri,
                                    String clientUri,
                                    String sQueryStr,
                                    String postParams,
                                    javax.servlet.http.Cookie[] cookiesArr)
    {
        // Must be assigned before getClientIP and setCustomCollectedField below, which both read
        // i4wCfg.
        i4wCfg = cfgCopy;
        boolean shouldCollectSiebelView = cfgCopy.isSiebelApp;    
        boolean shouldCollectSapIView = cfgCopy.isSapJ2ee;
        
        // Creating new ServerRecord
        i4wRec = new ServerRecord(cfgCopy.instanceID);

        i4wRec.uri = sUri;
        
        i4wRec.clientUri = clientUri;
        i4wRec.queryString = sQueryStr;    // form assigns the GET parameters.
        
        // POST parameters, when given, take precedence for custom fields and user extraction,
        // while the record's queryString still holds the GET part.
        String queryParamsToUse = ((null != postParams) ? postParams : sQueryStr);
        String clientIP = getClientIP(httpReq);
        i4wRec.clientIP = clientIP;

        // Location lookup happens only when it is enabled in the configuration; otherwise
        // locationID is null.
        i4wRec.locationID = (cfgCopy.doLocations ? I4WebJ2eeFilter.locations.getLocationId(clientIP) : null);
            
        i4wRec.userDefined1 = setCustomCollectedField(httpReq, I4WebConst.CUSTOM_COLLECTION_FILED_1_NUMBER, queryParamsToUse);
        i4wRec.userDefined2 = setCustomCollectedField(httpReq, I4WebConst.CUSTOM_COLLECTION_FILED_2_NUMBER, queryParamsToUse);

		
		// The Siebel flag takes priority: if both flags are set, only the Siebel view is
		// collected.
		if(shouldCollectSiebelView)
		{
			i4wRec.siebelView = ServletUtils.getSiebelView(httpReq);
		}
        else if (shouldCollectSapIView)
        {
            i4wRec.sapIView = collectSapIViewFromUrl(sUri, httpReq);
        }

        i4wRec.domain = setDomain(httpReq);        

        i4wRec.applicationUser = UserCollection.extractUser(httpReq, 
                                            httpRes,
                                            cfgCopy, 
                                            queryParamsToUse,
                                            cookiesArr);

            /* Setting the start-up fields */
        i4wRec.startTime = reqArrivaleTime;
        i4wRec.method = setMethod(httpReq);
        // This is the scheme, such as http, whereas the request-size estimate uses getProtocol,
        // such as HTTP/1.1.
        i4wRec.protocol = setProtocol(httpReq);
        
        i4wRec.userAgent = setUserAgent(httpReq);

        // Collecting the session ID from cookie, parameter or URL
        i4wRec.tacSessionID = setTacSessionID(httpReq, i4wRec.uri, cookiesArr);

        // To be set later
        i4wRec.endTime = -1;
        i4wRec.httpStatus = 0;

        // These are recalculated after the chain, so preset them here
           i4wRec.bytesRecvd = setBytesRecvd(httpReq); 
           i4wRec.bytesSent = 0;
                    
        return i4wRec;
    }

    /**
     * Must follow startNewRecord on the same instance, since it writes into i4wRec. httpRes must
     * be an I4WebHttpServletResponseWrapper, because setHttpStatus and setBytesSent cast it, and a
     * ClassCastException follows otherwise.
     */
    public void fillRecordAfterChain(HttpServletRequest httpReq, HttpServletResponse httpRes)
    {
        // Closing part - setting fields available after chain.doFilter( ... )
        i4wRec.endTime = setTimeStamp();
        i4wRec.httpStatus = setHttpStatus(httpRes);
        // Uses the same header and request-line formula as at the start.
        i4wRec.bytesRecvd = setBytesRecvd(httpReq);
        i4wRec.bytesSent = setBytesSent(httpRes);
    }

    private static long setTimeStamp() {
        return System.currentTimeMillis();
    }


    private static String setProtocol(HttpServletRequest req)
    {
        return req.getScheme();
    }


    private static String setUserAgent(HttpServletRequest req)
    {
        return req.getHeader("User-Agent");
    }

    /**
     * Searches three places in order: the first cookie whose name contains the configured name,
     * then the first parameter whose name contains it, then the URL. The result is cut to 60
     * characters and is "" rather than null when nothing is found.
     */
    private String setTacSessionID(HttpServletRequest req, String url, javax.servlet.http.Cookie[] cookiesArr)
    {
            String TacSessionID;
            
            TacSessionID = getRequestCookieContaining(req, i4wCfg.sessionCookieName, cookiesArr);  // if there are more than one, returns first
    
            if (TacSessionID == null)
            {
                TacSessionID = getRequestParameterContaining(req, i4wCfg.sessionCookieName);
            }

            if (TacSessionID == null && url != null)    // Try to get the session id from the url
            {
                   // Expects '=' right after the name, and the value starts one past it. For
                   // example, name "sid" in "/a;sid=abc;x" gives "abc".
                   int i = url.indexOf(i4wCfg.sessionCookieName);
                   // Only the first occurrence of the name is tried. For "/sidebar;sid=1" with
                   // name "sid", the match at "sidebar" is followed by 'e', so nothing is taken
                   // from the URL.
                   if (i > -1)
                   {
                        i += (i4wCfg.sessionCookieName.length());
                        // Requires a character after the '='. For "/a;sid=", i becomes 7, which
                        // equals the length, so no value is taken.
                        if (i+1 < url.length())
                        {
                           if (url.charAt(i) == '=')          // find '='
                           {
                                TacSessionID = url.substring(i+1);

                                // cut at the first ';', '&' or '?'
                                int j;
                                // The separators are tried in priority order, not by earliest
                                // position. For "abc?x;y" the ';' is found first, which gives
                                // "abc?x".
                                if ( (j = TacSessionID.indexOf(';')) > -1) {}
                                else if ( (j = TacSessionID.indexOf('&')) > -1) {}
                                else if ( (j = TacSessionID.indexOf('?')) > -1) {}
                                else j = -1;

                                if (j > -1)
                                   TacSessionID = TacSessionID.substring(0, j);
                           }
                       }
                    }
            }

	        if (TacSessionID != null)
	        {
	            // truncate to 60 chars
	        	if (TacSessionID.length() > 60)
	             	TacSessionID = TacSessionID.substring(0, 60);
	            
		        return TacSessionID;
	        }
	        else
           	    return "";
    }

    public static String setDomain(HttpServletRequest req) {
        return req.getServerName();
    }

        /**
         *  Estimated content length plus estimated headers length.
         */
    private static int setBytesSent(HttpServletResponse res) 
    {
        // Sums the wrapper's estimated body length and estimated header length.
        return ((I4WebHttpServletResponseWrapper)res).i4wEstimateContentLength()
                       +
               ((I4WebHttpServletResponseWrapper)res).i4wEstimateHeadersLength();
    }


    private static String setMethod(HttpServletRequest req) {
        return req.getMethod();
    }


    /**
     * Returns the value of the first matching name in the container's enumeration order.
     * getParameter gives only the first value of a multi-valued parameter.
     */
    private static String getRequestParameterContaining(HttpServletRequest req, String name) {
        Enumeration en = req.getParameterNames();

	  	while (en.hasMoreElements()) {
            String str = (String) en.nextElement();
            // The name is matched by substring, and the value of the matched parameter is returned.
            if (str.indexOf(name) != -1)
                return req.getParameter(str);
	  	}

	  	return null;
    }


  	/**
  	 * Takes the method, type and key for field 1 or field 2 from the configuration. Any other
  	 * number falls back to the client IP settings with server-side collection forced. A value
  	 * comes back only for server-side collection with a nonzero type and a key; otherwise the
  	 * result is null.
  	 */
  	private String setCustomCollectedField(HttpServletRequest req, int fieldNo, String queryParams) {
        int collectionMethod = I4WebConst.CUSTOM_COLLECTION_NON;
        int collectionType = 0;
        String collectionKey = null;

        if (fieldNo == I4WebConst.CUSTOM_COLLECTION_FILED_1_NUMBER) {
            collectionMethod = i4wCfg.customCollectedField1Method;
            collectionType = i4wCfg.customCollectedField1Type;
            collectionKey = i4wCfg.customCollectedField1Key;
        }
        else if (fieldNo == I4WebConst.CUSTOM_COLLECTION_FILED_2_NUMBER) {
            collectionMethod = i4wCfg.customCollectedField2Method;
            collectionType = i4wCfg.customCollectedField2Type;
            collectionKey = i4wCfg.customCollectedField2Key;
        }
        else {
            collectionMethod = I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE;
            collectionType = i4wCfg.customCollectedClientIpType;
            collectionKey = i4wCfg.customCollectedClientIpKey;
        }


        if (collectionMethod == I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE && collectionType != 0 && collectionKey != null)
            return ServletUtils.getCustomField(req, collectionType, collectionKey, queryParams);
        else
		    return null;
	}

    
    /**
     * Estimates the request size from the headers and request line; the body is not counted.
     * Example: "GET /a HTTP/1.1" with one header Host: x gives 4+2 for the name plus 1 for the
     * value, and 4+3+8 for the request line, 22 in total.
     */
    private static int setBytesRecvd(HttpServletRequest req)
    {
        return getRequestHeadersSize(req) + getRequestFirstLineLen(req);
    }

    private static int getRequestHeadersSize(HttpServletRequest req)
    {
        Enumeration e = req.getHeaderNames();

        int nameSize = 0;
        int valSize = 0;

        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            // Each header name adds its length plus 2 once, however many values it has; values add
            // only their length.
            nameSize += (name.length() + 2);
            Enumeration e1 = req.getHeaders(name);
            while (e1.hasMoreElements()) {
                String value = (String)e1.nextElement();
                valSize += value.length();
            }
        }

        return nameSize + valSize;
    }
        
    private static int getRequestFirstLineLen(HttpServletRequest req)
    {
        String method = req.getMethod();
        String url = req.getRequestURI();

        String protocol = req.getProtocol();

        //Value is total length.
        //Its format is: <method><space><URL><space><protocol>
        //When argument String is null len is 0. 
        int len = (method == null) ? 0 : method.length() + 1;
        len += (url == null) ? 0 : url.length() + 1;
        len += (protocol == null) ? 0 : protocol.length();

		return len;
    }
        
    private static int setHttpStatus(HttpServletResponse res) 
    {
        return ((I4WebHttpServletResponseWrapper)res).i4wGetStatus();
    }

    
    
    /**
     * Matches by substring against the given array and never reads req; the first matching cookie
     * wins.
     */
    private static String getRequestCookieContaining(HttpServletRequest req, String name, javax.servlet.http.Cookie[] cookiesArr) {
        if (cookiesArr != null && cookiesArr.length > 0) {
            for (int i = 0; i < cookiesArr.length; i++) {
                if (cookiesArr[i].getName().indexOf(name) != -1) {
		    		return cookiesArr[i].getValue();
			  	}
            }
        }

        return null;
	}



    private String getClientIP(HttpServletRequest httpreq)
    {
    	return ServletUtils.getClientIP(httpreq, i4wCfg.customCollectedClientIpType, i4wCfg.customCollectedClientIpKey);
    }

    /* this method returns true if the last uri segment contains a class name.
     * The class name is identified by containing "com." 
     */
    private static boolean uriEndsWithClassName(String uri)
    {
    	//first - check that uri has a '/' that is not its last char 
    	int indexOfLastSlash = uri.lastIndexOf("/");
		// Requires at least one character after the last '/'. For example "/irj/com.x.Y" is true
		// and "/irj/" is false.
		if (indexOfLastSlash != -1 && indexOfLastSlash + 1 < uri.length()) 
		{
			String subStr = uri.substring(indexOfLastSlash + 1);
			return (subStr.startsWith("com.") || subStr.indexOf("com.") != -1);
		}
    	
    	return false;
    }

    private static boolean uriContainsIViewChars(String unescapedUri)
    {
		// Lowercasing lets escapes written with uppercase letters, such as %2F, match too.
		unescapedUri = unescapedUri.toLowerCase();
		
		return (unescapedUri.indexOf("%2f") != -1 ||
				unescapedUri.indexOf("!2f") != -1 ||
				unescapedUri.indexOf("%3f") != -1 || 
				unescapedUri.indexOf("!3f") != -1);
    }
    
    /** Can return null.
     */
    public static String collectSapIViewFromUrl(String uri, HttpServletRequest req)
	{ 
		// Always applies the escape-character check and passes req on, so special-case names can
		// be resolved.
		return collectSapIViewFromUrl(uri, req, true);
	}
    
    /**
     * Replaces placeholder iView names using request parameters. "launcher" (any case) parses
     * sap-bw-iViewID, "IviewModeProxy" parses iview_id, "tabcontent" is prefixed to displayName,
     * and "loading" becomes loadingStr. With a null req the name is returned unchanged, which
     * stops recursive calls from resolving special cases again.
     */
    private static String considerIViewSpecialCases(String iView, HttpServletRequest req)
    {
    	if (req == null)
    		return iView;
    	
    	// launcher iviews - real iview name is passed in the request parameter
    		try 
    		{
	    		if ("launcher".equalsIgnoreCase(iView)) 
	    		{
	    			String newUriToParse = req.getParameter("sap-bw-iViewID");
	    			
	    			if (newUriToParse == null) {
	    				Utils.log("info", "considerIViewSpecialCases: launcher detected. no iviewID found.'...");
	    				return iView;
	    			}
	    			
	    			// Parsed with req null and without the escape check, so only a last segment
	    			// containing "com." yields a name. If parsing yields nothing, "launcher" is
	    			// kept.
	    			String newIViewName = collectSapIViewFromUrl(newUriToParse, null, false);
	    			Utils.log("info", "considerIViewSpecialCases: launcher detected. newUriToParse='" + newUriToParse + ", newIViewName='" + newIViewName + "'...");
	    			return (newIViewName != null) ? newIViewName : iView; 
	    		}
    		} 
    		catch(Throwable t) {
    			Utils.log("error", "Error in considerIViewSpecialCases - ", t);
    		}
    	
    	// proxy iviews - real iview name is passed in the iview_id parameter
    	if ("IviewModeProxy".equals(iView))
		{
			String newUriToParse = req.getParameter("iview_id");
			if (newUriToParse == null)
				return iView;
			// The public overload applies the escape check, but because req is null, no special
			// case is applied to the parsed name.
			String newIViewName = collectSapIViewFromUrl(newUriToParse, null);
			return (newIViewName != null) ? newIViewName : iView; 
		}

		if ("tabcontent".equals(iView))
		{
			String displayName = req.getParameter("displayName");
			if (displayName != null && displayName.length() != 0)
			{
				return "Tab Content - " + displayName;
			}
		}
		else if ("loading".equals(iView))
		{
			String loadingStr = req.getParameter("loadingStr");
			if (loadingStr != null && loadingStr.length() != 0)
			{
				return loadingStr;
			}
		}
		
		return iView;
    }
    
	/**
	 * Extracts the text after the last '/', encoded slash or '.' when the URI looks like an iView
	 * request, and null otherwise.
	 */
	private static String collectSapIViewFromUrl(String uri, HttpServletRequest req, boolean shouldCheckForIViewChars)
	{
		if (Utils.bDebug)
			Utils.log("info", "collectSapIViewFromUrl: uri='" +  uri + "'...");

        // in case of an I-View we should track the iview name provided as last part of the
	  	// uri.
	  	// Logic: if the uri contains special i-view chars (%2f = '/' or %3f = '?') or its last segment contains "com.", look for iview name 

        if ((shouldCheckForIViewChars && uriContainsIViewChars(uri)) 
			|| uriEndsWithClassName(uri))
		{
			// take the sub string from the last occurrence of '/', '%2f', '.'
			int indexOfLastSlash = uri.lastIndexOf("/") + 1;

			// An encoded slash ends three characters after its '%'. Both letter cases are searched
			// because this search is done on the original text, not a lowercased copy.
			int indexOfLastEncodedSlash = Math.max(uri.lastIndexOf("%2f"), uri.lastIndexOf("%2F"));
			
			if (indexOfLastEncodedSlash != -1)
				indexOfLastSlash = Math.max(indexOfLastSlash, indexOfLastEncodedSlash + 3);

			int indexOfLastDot = uri.lastIndexOf(".") + 1;
						
			// Example: "/x/com.a.Launcher" gives 3 from the slash and 9 from the dot, so the iView
			// is "Launcher", which is then handled as a launcher because that check ignores case.
			int iViewIndex = Math.max(indexOfLastSlash, indexOfLastDot);	
			// A URI ending in '/' or '.' makes the start equal to the length, so null is returned.
			if (iViewIndex < uri.length()) {
				String iView = uri.substring(iViewIndex);
				return considerIViewSpecialCases(iView, req);
			}
		}
		
		return null;
	}
}
