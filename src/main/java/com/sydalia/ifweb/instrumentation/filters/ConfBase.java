/*
 * Abstract base holding filter configuration values with their defaults, plus the XML element and
 * attribute names subclasses read them by. Subclasses fill the protected fields; this class
 * answers per-request questions from them. shouldProcessUrl filters by URL suffix and prefix lists
 * and request headers and builds a RequestContext. getSettingsForUserAgent picks the per-browser
 * settings, and isIPIncluded checks the client address. shouldIgnoreContentTypeUrl tests the
 * content-type override lists, and toString renders the whole configuration as text with HTML bold
 * markup.
 */
package com.sydalia.ifweb.instrumentation.filters;

import javax.servlet.http.HttpServletRequest;

/**
 * common configuration for all filters: xml conf parsing and various data 
 * not dependent on web server 
 */
public abstract class ConfBase implements IConfXml
{
     /**
      * Matched with a plain endsWith and no dot, so any URL ending in these letters is skipped,
      * for example "/img.gif" or "/mygif".
      */
     protected static final String[] DEFAULT_EXTENSION_EXCLUDE =
          {"gif", "jpg", "jpeg", "css"};

     // instrumentation root node
     protected static final String NODE_ROOT = "dynamic-inst";
     protected static final String NODE_WEBGARDEN = "webgarden";
     protected static final String NODE_WEBGARDEN_INTERVAL = "sampling-interval";
     
     protected static final String NODE_ENABLE = "enable";
     protected static final String NODE_ENABLE_JS_INSTRUMENTATION = "js-instrumentation";
     protected static final String NODE_HANDLE_JS = "handle-js";
     protected static final String NODE_PROLOG_STR = "prolog-string";
     protected static final String NODE_STRICT_SERVLET_API = "strict-servlet-api";
     protected static final String NODE_INST_NO_CONTENT_TYPE = "inst-no-content-type";
     protected static final String NODE_STDOUT_LOG = "stdout-log";     
     protected static final String NODE_JS_MIME_TYPE = "js-mime-type";
     protected static final String NODE_INSTANCE_ID = "instance-id";
     
     protected static final String NODE_URL_EXCLUDE = "url-exclude";
     protected static final String NODE_URL_INCLUDE = "url-include";
     protected static final String NODE_URL_IGNORE_CONTENT_TYPE = "url-ignore-content-type";
     
     
     protected static final String NODE_IP_INCLUDE = "include-ip";
     protected static final String NODE_CHAR_ENC_INCLUDE = "include-char-encoding";
     protected static final String NODE_REQUEST_HEADER_EXCLUDE = "req-header-exclude";
     
     // intrumentation settings node
     protected static final String NODE_USER_AGENTS = "user-agents";
     protected static final String NODE_USER_AGENT = "user-agent";
     
     // suffixes and prefixes
     protected static final String NODE_SUFFIX = "suffix";
     protected static final String NODE_PREFIX = "prefix";
     
     protected static final String NODE_RANGE = "range";     
     
     protected static final String NODE_CHARE_ENC = "char-enc";
     
     /**
      * Attribute names used on header, range and similar elements.
      */
     protected static final String NODE_HEADER = "header";
     protected static final String ATTR_NAME = "name";     
     protected static final String ATTR_FROM = "from";
     protected static final String ATTR_TO = "to";
     protected static final String ATTR_VALUE = "value";

     //private output log
     protected static final String NODE_PRIVATE_LOG = "private-log";
     
     // accumulation override            
     protected static final String NODE_ACCUMULATION = "accumulation";    
     protected static final String NODE_PARSING = "parsing";
     protected static final String NODE_MAX_PARSING_BYTES = "max-parsing-bytes";
     protected static final String NODE_ACCUMULATE_ON_PARSING = "accumulate-on-parsing";     
     protected static final String NODE_ACCUMULATE_ON_PARSING_IGNORE_FLUSH = "accumulate-on-parsing-ignore-flush";     
     protected static final String NODE_SECOND_SCRIPT = "second-script";
     
     
     /**
      * Serves both as the name of the fallback user-agent entry and as the accumulation value
      * meaning "on the fly if possible" in accStrToInt.
      */
     protected static final String USER_AGENT_DEFAULT = "default";
     
     protected static final String NODE_INSTRUMENT_AT_TAG = "instrument-at-tag";
     protected static final String NODE_INSTRUMENT_AT_TAG_POSITION = "instrument-at-tag-position";
     protected static final String VALUE_AFTER = "after"; 
     
     protected static final String NODE_AUTHORIZED_IPS = "authorized-ips";
     
     private static final String SCRIPT_TAG_PREFIX = "<script";

     // global settings
     protected boolean m_enableFilter = true;
     protected boolean m_enableJsInstrumentation = false;
     protected boolean m_handleJsFiles = true;
     protected boolean m_strictServletApi = true;
     protected boolean m_instNoContentType = false;
     protected boolean m_privateLog = false;
     protected boolean m_stdoutLog = false;     
     
     protected int m_maxParsingBytes = 2048;
     protected boolean m_accumulateOnParsing = true;
     /**
      * Kept as a string, not a boolean, so that "default" stays distinct from true and false.
      */
     protected String m_accumulateOnParsingIgnoreFlush = "default";
     
     protected String m_jsMimeType = "application/x-javascript";
     protected String m_prologStr = null;
     
     protected String m_instanceId = null;
     
     protected String[] m_includeEncoding = null;
     
     protected String[] m_excludeURLs = null;
     protected String[] m_includeURLsPrefix = null;
     protected String[] m_includeURLsSuffix = null;
     
     protected IPRange[] m_includeIPs = null;
     
     protected HeaderItem[] m_excludeRequestHeaders = null;
     
     /**
      * The last element must be the default entry for unmatched browsers; the user-agent lookups
      * index it without a null or length check.
      */
     protected RequestSettings[] m_userAgentConf = null;
     
     protected int m_webgardenSamplingInterval = 2000;
  
     // hard-coded values
     protected boolean m_secondScriptExpected = false;
     
     /**
      * Starts as the stub logger so that isFineEnabled and fine calls work before a real logger is
      * set.
      */
     protected FilterLogger m_log = FilterLogger.stubLogger; // init to stub logger
     
     /**
      * Addresses are stored as longs and turned back into dotted text only in printAuthorizedIps.
      */
     protected long[] m_authorizedIps;
     
     /**
      * URL lists for which shouldIgnoreContentTypeUrl returns true.
      */
     protected String[] m_ignoreContentTypeURLsPrefix = null;
     protected String[] m_ignoreContentTypeURLsSuffix = null;

     
     public ConfBase() {}
     
     public String toString()
     {
          // The initial capacity of 1024 only presizes the buffer, which grows as needed.
          StringBuffer sb = new StringBuffer(1024);
          
          sb.append("<b>Global enable filter = " + m_enableFilter + "</b>" + Constants.NEW_LINE_STR);
          sb.append("Filter handles js files = " + m_handleJsFiles + Constants.NEW_LINE_STR);
          sb.append("fallback js mime type = '" + m_jsMimeType + "'" + Constants.NEW_LINE_STR);
          sb.append("instance id = '" + (m_instanceId != null ? m_instanceId : "null") + "'"
          	+ Constants.NEW_LINE_STR);
          sb.append("prolog string = '" + Utils.escapeStr(m_prologStr) + "'"
          	+ Constants.NEW_LINE_STR);
          sb.append("strict servlet api = " + m_strictServletApi + Constants.NEW_LINE_STR);
          sb.append("instrument when no content type = " + m_instNoContentType + Constants.NEW_LINE_STR);
          
          sb.append("global private log enabled = " + m_privateLog + Constants.NEW_LINE_STR);
          sb.append("global stdout log enabled = " + m_stdoutLog + Constants.NEW_LINE_STR);
          sb.append("web garden sampling interval = " + m_webgardenSamplingInterval + " ms" + Constants.NEW_LINE_STR);
          sb.append("max parsing bytes = " + m_maxParsingBytes + Constants.NEW_LINE_STR);
          sb.append("accumulate on parsing = " + m_accumulateOnParsing + Constants.NEW_LINE_STR); 
          sb.append("accumulate on parsing ignore flush= " + m_accumulateOnParsingIgnoreFlush + Constants.NEW_LINE_STR);
          
          sb.append("Default Exclude url suffix list: ");
          sb.append(Utils.objectArrayToString(DEFAULT_EXTENSION_EXCLUDE));
          
          // Each optional list is printed only when configured, each on a new line.
          if (m_excludeURLs != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Exclude url list: ");
               sb.append(Utils.objectArrayToString(m_excludeURLs));               	
          }
          
          if (m_includeURLsSuffix != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Include url suffix list: ");
               sb.append(Utils.objectArrayToString(m_includeURLsSuffix));               	
          }
          
          if (m_includeURLsPrefix != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Include url prefix list: ");
               sb.append(Utils.objectArrayToString(m_includeURLsPrefix));               	
          }
          
          if (m_includeIPs != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Include ip list:");
               sb.append(Utils.objectArrayToString(m_includeIPs, Constants.NEW_LINE_STR));               	
          }

          if (m_excludeRequestHeaders != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Exclude headers list:");
               sb.append(Utils.objectArrayToString(m_excludeRequestHeaders, Constants.NEW_LINE_STR));               	
          }

          if (m_includeEncoding != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Include character encoding list: ");
               sb.append(Utils.objectArrayToString(m_includeEncoding));                   
          }
          
          if (m_userAgentConf != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("User agents settings:");
               sb.append(Utils.objectArrayToString(m_userAgentConf, Constants.NEW_LINE_STR));
          }
          
          printAuthorizedIps(sb);
          
          if (m_ignoreContentTypeURLsSuffix != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Ignore Content-Type url suffix list: ");
               sb.append(Utils.objectArrayToString(m_ignoreContentTypeURLsSuffix));               	
          }
          
          if (m_ignoreContentTypeURLsPrefix != null)
          {
               sb.append(Constants.NEW_LINE_STR);
               sb.append("Ignore Content-Type url prefix list: ");
               sb.append(Utils.objectArrayToString(m_ignoreContentTypeURLsPrefix));               	
          }

          return sb.toString();
     }
     
     private void printAuthorizedIps(StringBuffer sb)
     {
    	    long[] authorizedIps = m_authorizedIps;
    	    // A null or empty array prints nothing, so the trim below always follows at least one
    	    // ", ".
    	    if (authorizedIps != null && authorizedIps.length > 0) {
    	            sb.append(Constants.NEW_LINE_STR);
    	            sb.append("Authorized ips: ");
    	            for (int i = 0; i < authorizedIps.length; i++)
    	            {
    	                    sb.append(Utils.convertIPLongToString(authorizedIps[i])).append(", ");
    	            }
    	            // Two addresses give "a, b, ", which this trims to "a, b".
    	            sb.setLength(sb.length() - 2); // cut last comma and space
    	    }
     }
     
     
     /**
      * Case-insensitive: "default" means on the fly if possible, "true" forces accumulation, and
      * every other value, "false" included, means no accumulation.
      */
     protected static int accStrToInt(String accStr)
     {
          if (accStr.equalsIgnoreCase(USER_AGENT_DEFAULT))
               return Constants.INSTR_STREAM_METHOD_ON_THE_FLY_IF_POSSIBLE;
          
          if (accStr.equalsIgnoreCase("true"))
               return Constants.INSTR_STREAM_METHOD_FORCE_ACCUMULATION;
          
          return Constants.INSTR_STREAM_METHOD_NO_ACCUMULATION;
     }
     
     /**
      * Entries are tried in array order, and the first whose name is a substring of the header
      * wins, so order matters. With entries [MSIE, Firefox, default], a header containing
      * "Firefox" gets index 1. The default entry's name is never tested.
      */
     private RequestSettings getSettingsForUserAgent(String userAgent)
     {
          if (userAgent == null)
          {
               if (m_log.isFineEnabled())
                    m_log.fine("logic", "ConfXml", "Request from 'null' user agent. skipping instrumentation.");                                         
               return null;
          }
          
          // the last entry holds the default settings for unknown user agents
          int endIndex = m_userAgentConf.length - 1;
          
          for (int i = 0; i < endIndex; i++)
          {
               if (userAgent.indexOf(m_userAgentConf[i].m_name) != -1)
               {
                    return m_userAgentConf[i];
               }
          }
          
          if (m_log.isFineEnabled())
               m_log.fine("logic", "ConfXml", "Request from un-known user agent: '" + userAgent + "' using default settings");
          
          return m_userAgentConf[endIndex];
     }
     
    /**
     * With a single entry it is returned without reading the header, so even a missing User-Agent
     * gets settings; with several entries, a missing header yields null.
     */
    public RequestSettings getSettingsForUserAgent(HttpServletRequest hreq)
     {
          if (m_userAgentConf.length == 1) // don't query request if no variance per user agent
               return m_userAgentConf[0];
               
          String userAgentStr = hreq.getHeader("User-Agent");
          return  getSettingsForUserAgent(userAgentStr);
     }
     
     /**
      * if no include white list defined - returns true.
      * otherwise - true if remoteAddress in included ip range
      */
     public boolean isIPIncluded(HttpServletRequest req)
     {
          // With no whitelist configured, every client address passes.
          if (m_includeIPs == null || m_includeIPs.length == 0)
               return true;
          
          // The address is converted to a number and checked against each range; the first range
          // that contains it returns true.
          long ip = Utils.convertIPStrToLong(req.getRemoteAddr());
          for (int i = 0; i < m_includeIPs.length; i++)
          {
               if (m_includeIPs[i].isInRange(ip))
                    return true;
          }

          return false;
     }
     
     /*
      * hereby the includable url criteria's are:
      *    1) not in internal exclude list
      *    2) not in user-defined exclude list
      *    3) need to be either in user-defined include suffix list,
      *       or in user-defined include prefix list
      *       if this list isn't set - treat as if it is defined to *
      */
     public RequestContext shouldProcessUrl(String url, HttpServletRequest hreq)
     {
          // The steps run in a fixed order: default excludes, user excludes, include suffixes,
          // include prefixes, then the fallback. A null result means the request is not processed.
          for (int i = 0; i < DEFAULT_EXTENSION_EXCLUDE.length; i++)
          {
               if (url.endsWith(DEFAULT_EXTENSION_EXCLUDE[i]))
                              return null;
          }
          
          if (m_excludeURLs != null)
          {
                	for (int i = 0; i < m_excludeURLs.length; i++)
                    {
                         if (url.endsWith(m_excludeURLs[i]))
                              return null;
                    }
          }
          
          // Created before the include checks; if no rule accepts the URL, it is dropped and null
          // returned.
          RequestContext reqContext = new RequestContext(hreq, url);
          
          if (m_includeURLsSuffix != null)           
          {
               for (int i = 0; i < m_includeURLsSuffix.length; i++)
               {
                    if (url.endsWith(m_includeURLsSuffix[i]))
                    {
                         // Marks that acceptance came from a suffix rule, not from a prefix or the
                         // fallback.
                         reqContext.setSuffixSpecificInclude(true);
                         return reqContext;
                    }
               }
          }
          
          if (m_includeURLsPrefix != null)
          {
               for (int i = 0; i < m_includeURLsPrefix.length; i++)
              	{
                    if (url.startsWith(m_includeURLsPrefix[i]))
                         return reqContext;
              	}
          }
          
          // Falls back to processing only when no prefix list exists and either no suffix list
          // exists or InstanceContext.isSuneOneServer() is true. For example, with suffixes
          // [".jsp"] and no prefixes, "/a.html" is rejected on other servers.
          if (m_includeURLsPrefix == null 
        		  && (m_includeURLsSuffix == null || InstanceContext.isSuneOneServer()))
              	{
            	  // apply excludeRequestHeaders only when suffixes are not specified 
            	  if (m_excludeRequestHeaders != null) 
            	  {
            		  String currentHeader = null;
            		  String currentHeaderVal = null;
                  
            		  for (int i = 0; i < m_excludeRequestHeaders.length; i++)
            		  {
            			  // The header value is re-read only when the name changes, so entries for
            			  // one header should be adjacent. [Accept:a, Accept:b, Via:x] reads
            			  // Accept once and Via once.
            			  if (!m_excludeRequestHeaders[i].m_header.equals(currentHeader)) // only once per header
            			  {
            				  currentHeader = m_excludeRequestHeaders[i].m_header;
            				  currentHeaderVal = hreq.getHeader(currentHeader);
            			  }
                		
            			  // A request without the header never matches, so it is not excluded by
            			  // that entry.
            			  if (currentHeaderVal != null && m_excludeRequestHeaders[i].doesValueMatch(currentHeaderVal))
            				  return null;
            		  }
              	  }
            	  
            	  // Reached only when no header exclusion matched.
            	  return reqContext;
              	}
          	
          	return null;
     }
     
     // getters
     public boolean isFilterEnabled() { return m_enableFilter; }
     public boolean isJsInstrumentation() { return m_enableJsInstrumentation; }
     public String[] getCharEncInclude() { return m_includeEncoding; }
     public boolean isSecondScriptExpected() { return m_secondScriptExpected; }
     public boolean canHandleJsFiles() { return m_handleJsFiles; }
     public RequestSettings[] getUserAgents() { return m_userAgentConf; }
     public String[] getExcluedeUrls() { return m_excludeURLs; }
     public String[] getIncludeUrlSuffix() { return m_includeURLsSuffix; }
     public String[] getIncludeUrlPrefix() { return m_includeURLsPrefix; }
     public String getJsMimeType() { return m_jsMimeType; }
     public String getPrologString() { return m_prologStr; }
     public String getInstanceId() { return m_instanceId; }
     
     /**
      * The only setter here, letting the instance id be assigned after the configuration is built.
      */
     public void setInstanceId(String instanceId) { m_instanceId = instanceId; }
     
     public boolean isStrictServletApi() { return m_strictServletApi; }
     public FilterLogger getGlobalLog() { return m_log; }
     public int getWebgardenSamplingInterval() { return m_webgardenSamplingInterval; }
     public long[] getAuthorizedIps() { return m_authorizedIps; }
     public boolean isInstNoContentType() { return m_instNoContentType; }
     public int getMaxParsingBytes() {return m_maxParsingBytes;}
     public boolean getAccumulateOnParsing() {return m_accumulateOnParsing;}
     public String getAccumulateOnParsingIgnoreFlush() { return m_accumulateOnParsingIgnoreFlush; }
     
     /**
      * Returns true if the URL ends with any suffix or starts with any prefix in the ignore lists.
      * Scanning backwards does not change the result, since any match suffices.
      */
     public boolean shouldIgnoreContentTypeUrl(String url)
     {
          if (m_ignoreContentTypeURLsSuffix != null)
          {
               String l[] =  m_ignoreContentTypeURLsSuffix;
               for (int i = l.length -1; i >= 0; i--)
               {
                    if (url.endsWith(l[i]))
                         return true;
               }
          }
          
          if (m_ignoreContentTypeURLsPrefix != null)
          {
        	  String l[] =  m_ignoreContentTypeURLsPrefix;
        	  for (int i = l.length -1; i >= 0; i--)
              	{
        		  if (url.startsWith(l[i]))
        			  return true;
              	}
          }
          
          return false;
     }
     
     
}
