/*
 * Static helpers for the server-side filter: a shared log file, URL translation, parsing of
 * configured lists and patterns, cookie look-ups, locating the filter JAR and reading the install
 * root and instance id from its path, and normalising referers for correlation. All state is
 * static and shared by every request thread. logPrintWriter and logLock tie the log methods
 * together: initLog opens the writer, log writes only while it is open, and closeLogIfNeeded ends
 * it. Helpers print their "info" traces through log only while bDebug is set.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class Utils {
 
	
	/**
	 * Advanced only by getNumerator, under the class lock.
	 */
	private static short iNumerator = 0;
	public static boolean bDebug = false;
	/**
	 * Null means logging is off. Only initLog and closeLogIfNeeded replace it, and both hold
	 * logLock; it is volatile so other threads see the change.
	 */
	public static volatile PrintWriter logPrintWriter  = null;
	/**
	 * Serialises opening, closing and each write, so lines from different threads don't interleave
	 * and no write reaches a writer being closed.
	 */
	private static Object logLock = new Object();
       
	/**
	 * Returns null or empty input as given. With doURLTranslation set, converts src to UTF-16
	 * under the configured encoding; when the conversion reports -1, src is returned unchanged.
	 */
	public static String translateString(I4WebFilterConfiguration i4wCfg,String src){
	 	String res = src;
        if (src == null || src.length() == 0) {
         	return  src;
         }
     
    	if(i4wCfg.doURLTranslation){
    		StringBuffer sbTranslatedURI = new StringBuffer(1000);
    		
    		int len = StringConversionUtils.convertStringToUTF16(src,sbTranslatedURI,i4wCfg.encoding);
    		if(-1  == len){
    			// error while translating 
    			return src;
    		}
    		if(Utils.bDebug && false  == sbTranslatedURI.toString().equals(src)){
    			Utils.log("info","translated string from '"+ src +"' to '" + sbTranslatedURI+ "'");
    		}
    		res = sbTranslatedURI.toString();
    	}
        
     	return res;
	}

    public static String getFormatedTime() 
    {
        String DATE_DELIMITER = "/";
        String TIME_DELIMITER = ":";

        Calendar time = new GregorianCalendar();

        // Calendar.MONTH counts from zero, hence the +1. No field is zero-padded, so 9 o'clock
        // prints as 9, not 09.
        StringBuffer TIME = new StringBuffer("[")
            .append(time.get(Calendar.DAY_OF_MONTH)).append(DATE_DELIMITER)
            .append(time.get(Calendar.MONTH) + 1).append(DATE_DELIMITER)
            .append(time.get(Calendar.YEAR)).append(TIME_DELIMITER)
            
            .append(time.get(Calendar.HOUR_OF_DAY)).append(TIME_DELIMITER)
            .append(time.get(Calendar.MINUTE)).append(TIME_DELIMITER)
            .append(time.get(Calendar.SECOND)).append(TIME_DELIMITER)
            .append(time.get(Calendar.MILLISECOND))
            .append("]");

        return TIME.toString();
    }

    public static void setTraceMode(boolean mode){
    	bDebug = mode;
    }
    
    //
    // Note !!!
    //
    // The first call to this method must be done in the initialization phase of servlet
    // or anywhere else where the race condition is low and guaranteed to be short.
 
    public static void initLog(String logFileName)
    {
    	// Opens only when no writer is open, so later calls keep the first file. The file is
    	// opened for appending with autoflush. The nested log calls take logLock again, which Java
    	// monitors allow for the thread already holding it.
    	synchronized(logLock){
    		if(null == logFileName){
    			return;
    		}
    		if(null == logPrintWriter)
    		{
    			try
    			{
    				FileWriter fw = new FileWriter(logFileName,true);
    				logPrintWriter = new PrintWriter(fw,true);
    				String msg = "---- Opened Log file '" + logFileName + "'. ----";
    				Utils.log("info",msg);
    				msg = "I4W J2EE server side filter version is 9.0.0.1269 (01/16/2012).";

    				Utils.log("info",msg);
    			}
    			catch(Exception ex)
    			{
    				// Leaves logging off, so later log calls write nothing.
    				logPrintWriter = null;
    				Utils.log("error","Got exception while opening log file '" + logFileName + "'. Logging to stdout.", ex);
    			}
    		}
    	}
    }

    public static void closeLogIfNeeded()
    {
    	// The closing line is written before the close, and the field is nulled afterwards so
    	// later log calls write nothing and initLog can open a file again.
    	synchronized(logLock){
    		if(null != logPrintWriter)
    		{
    			String msg = "---- Closing Log file ----";
    			Utils.log("info",msg);
    			Utils.safeClose(logPrintWriter);
    			logPrintWriter = null;
    		}
    	}
    }
    
    public static void log(String level,String message)
    {
    	log(level,message, null);
    }

    public static void log(String level, String message, Throwable ex)
    {
    	try
    	{
	    		// Built before taking the lock to keep the locked section short. The thread's hash
	    		// code tells concurrent requests apart in the file.
	    		String logMessage = Utils.getFormatedTime() + " "+ level + " "+
	    			"(TH:"+Thread.currentThread().hashCode() +")" +
	    			" pssFilter: " + message;
	
	    			synchronized(logLock){
	    				if(null != logPrintWriter)
	    				{
	    					logPrintWriter.println(logMessage);
	    					if(null != ex){
	    						ex.printStackTrace(logPrintWriter);
	    					}
	    					logPrintWriter.flush();
	    				}
	    			}
    	}
    	catch(Exception e)
    	{
    		// Any failure while formatting or writing goes to standard output and is never thrown
    		// to the caller.
    		System.out.println(e);
    	}
    }


    
    /**
     * Swallows every exception from close, including the one thrown when s is null.
     */
    public static void safeClose(Reader s)
    {
    	try
    	{
    		s.close();
    	}
    	catch(Exception e)
    	{
		}
    }
    
    public static void safeClose(Writer s)
    {
    	try
    	{
    		s.close();
    	}
    	catch(Exception e){}
    }
    
    /**
     * Rebuilds the parameters as a UTF-8 URL-encoded query string in the order getParameterNames
     * gives. Each value of a multi-valued name becomes its own pair: a=1, a=2, b="x y" gives
     * "a=1&a=2&b=x+y". The result is empty when there are no parameters.
     */
    public static String postParamsToQuesryStr(HttpServletRequest req) throws UnsupportedEncodingException
    {	
        StringBuffer result = new StringBuffer();
        Enumeration e = req.getParameterNames();
        while (e.hasMoreElements()) 
        {
            String s = (String) e.nextElement();
            String [] vals = req.getParameterValues(s);
            for (int i=0; i<vals.length; i++) 
            {
            	result.append(URLEncoder.encode(s, "UTF-8")).append('=').append(URLEncoder.encode(vals[i], "UTF-8")).append('&');
            }
        }
        if( result.length()>0)
        {
        	// Drops the '&' left after the last pair.
        	result.setLength(result.length()-1);
        }
        return result.toString();	
    }
    /**
     * Joins the pattern sources with the separator and a space, "," by default: two patterns give
     * "p1, p2". A null array gives an empty buffer.
     */
    public static final StringBuffer pattenArrayAsString(Pattern[] patternArray,String sSeperator){
    	
    	StringBuffer str = new StringBuffer("");
    	
    	if(patternArray == null){
    		return str;
    	}
    	
    	if(sSeperator == null){
    		sSeperator = ",";
    	}

    	for(int i=0; i < patternArray.length; i++){
    		if (0 != i){str.append(sSeperator+" ");}
    		str.append(patternArray[i].pattern());
    	}
    	
    	return str;
    }
    
    /**
     * Joins like pattenArrayAsString: ["jsp","do"] with a null separator gives "jsp, do".
     */
    public static StringBuffer extTableAsString(String[] arrExtTable,String sSeperator){
    	
    	StringBuffer str = new StringBuffer("");
    	
    	if(arrExtTable == null){
    		return str;
    	}
    	
    	if(sSeperator == null){
    		sSeperator = ",";
    	}

    	for(int i=0; i < arrExtTable.length; i++){
    		if (0 != i){str.append(sSeperator+" ");}
    		str.append(arrExtTable[i]);
    	}

    	return str;
    }
    
	//Support for both Regex & Standard format
	private static int createExtTableInternal(String extList,String extListSeperator ,String[] out) {
	    /*
	    * In case the INI file has the REGEX format of extList field
	    *   REG (\@.*\@) , JSP, DO, /*.html
	    *   => regexTable[0]="@.*@"
	    *   => Other entries are popultated normally
	    */
	    /*
	    * If out != null we also save the entries in the array.
	    * At first time the parameter is null. This is just to count the elements.
	    * In the 2nd iteration we initalize an array with the real number and save the entries in it
	    */
	    int count = 0;
	    
	    int tmpIdx = -1;
	    int tmpIdx1 = -1;
	    String tmpStr = "";
	    String tmpStr1 = "";
	    // Each @...@ pair is taken out first as a regex entry and removed, delimiters included,
	    // from extList, so regex entries come before plain ones. With "@a.*@,JSP,DO" and ",", the
	    // first pass takes "a.*" and leaves ",JSP,DO".
	    while((tmpIdx = extList.indexOf("@")) != -1) {
			tmpIdx1 = extList.indexOf("@", tmpIdx+1);
			tmpStr = extList.substring(tmpIdx+1,tmpIdx1);
			if(out != null){
				out[count] = tmpStr;
			}
			++count;
			tmpStr1 = extList.substring(tmpIdx1+1,extList.length());
			extList = extList.substring(0, tmpIdx) + tmpStr1;
	    }
	    // StringTokenizer skips empty tokens between adjacent separators and does not trim, so
	    // ",JSP,DO" yields "JSP" and "DO" for a total count of 3.
	    StringTokenizer tokenizer = new StringTokenizer(extList, extListSeperator);
	    while (tokenizer.hasMoreTokens()) {
	        tmpStr1 = tokenizer.nextToken();
	        if(out != null){
	            out[count] = tmpStr1;
	        }
	        ++count;
	    }
	    return count;
    }
    
	/**
	 * Counts entries on a first pass, then allocates and fills on a second; both passes must parse
	 * the same way or the array size and its contents would disagree. Returns null when there are
	 * no entries.
	 */
	public static String[] createExtTable(String extList, String extListSeperator) {
        String[] out = null;
        int count = createExtTableInternal(extList, extListSeperator, null);
        if(count > 0){
            out = new String[count];
            createExtTableInternal(extList, extListSeperator, out);
        }
        return out;
    }
    
    /**
     * Splits on ';', trims each entry and drops blank ones: " A ; ;B" gives ["A","B"].
     */
    public static List createResHeadersTable(String headersList) {
        List vecResHeadersTable = new ArrayList();
        StringTokenizer strTok = new StringTokenizer(headersList, ";");
        while (strTok.hasMoreElements()) {
            String tmp = strTok.nextToken();
            if (tmp != null)
			{
				tmp = tmp.trim();
			}
            if (!tmp.equalsIgnoreCase(""))
                vecResHeadersTable.add(tmp);
        }
        return vecResHeadersTable;
    }
    
    /**
     * Splits on ';' without trimming, so surrounding spaces become part of each suffix.
     */
    public static LinkedList createIgnoreFilesTable(String buf)
	{
    	LinkedList ignoreFilesList = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(buf, ";");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if(token != null && !token.equalsIgnoreCase("")){
				ignoreFilesList.add(token);
			}
		}
		return ignoreFilesList;
	}
	
	/**
	 * Matches each entry as a case-insensitive suffix of the file name and stops at the first hit:
	 * "/img/logo.GIF" is ignored for ".gif".
	 */
	public static boolean needToIgnoreFile(LinkedList ignoreFilesList,String file)
	{
		if(ignoreFilesList == null || file == null || file.length() == 0) return false;
		
		/* create params by file object  */
		int len = file.length();
		
		ListIterator itr = ignoreFilesList.listIterator();
		while(itr.hasNext())
		{
			String token = (String)itr.next();
			
			int tokenLen = token.length();
			if(len >= tokenLen)
			{
				/* check the string ending */
				if(file.substring(len-tokenLen).equalsIgnoreCase(token))
				{
					if(bDebug){
						Utils.log("info","Ignoring : '" +file +"' (ending with '" + token + "')." );
					}
					return true;
				}
			}
		}
		
		return false;
	}
    /**
     * Returns 1 on the first call and counts up to Short.MAX_VALUE; the call after that returns 0,
     * and counting starts again.
     */
    public static synchronized short getNumerator() 
    {
        if(iNumerator < Short.MAX_VALUE)
        {
            ++iNumerator;
        }
        else
        {
            iNumerator = 0;
        }
        
        return iNumerator;
    }
    /**
     * Matches the name without regard to case and returns the first such cookie; null when the
     * array is null or nothing matches.
     */
    public static Cookie getCookie(Cookie []cookieArr,String cookieName)
    {
    	for(int i = 0; cookieArr != null && i < cookieArr.length; ++i)
    	{
			if (cookieArr[i].getName().equalsIgnoreCase(cookieName))
			{
				return cookieArr[i];
			}
	    }
    	return null;
    }
    
	/**
	 * Gives "" when the cookie is absent. In debug mode it also logs every cookie as name=value.
	 */
	public static String getI4WCookie(Cookie[] cookieArr,String cookieName)
    {	
		Cookie i4wCookie = getCookie(cookieArr,cookieName);
		if(i4wCookie != null)
		{
			if(bDebug){
				String []cookiesStr = new String[cookieArr.length];
				for(int j = 0 ;j<cookiesStr.length;++j ){
					cookiesStr[j] = cookieArr[j].getName() + "=" + cookieArr[j].getValue();
				}
			    Utils.log("info","getI4WCookie: found cookieName=" +  cookieName + " on : '" +
			    						Utils.objectArrayToString(cookiesStr) + "' --> '" + i4wCookie.getValue() + "'");
			}
			return  i4wCookie.getValue();
    	}
    	return "";
	}
    

    /**
     * Parses a raw Cookie header. A match must start the header or follow a space or ';'; the
     * value runs to the next ';' or the end, untrimmed. "a=1; I4Web_uuid=xyz; b=2" gives "xyz". A
     * null header or an absent name gives "".
     */
    public static String getI4WCookie(String allCookiesStr,String cookieName)
    {	
		
    	String i4wCookie = "";
    	if (allCookiesStr != null){
    		cookieName = cookieName+"=";
    		int index1 = allCookiesStr.indexOf(cookieName);
    		// Skips a longer cookie name that ends with this one, such as "xI4Web_uuid=".
    		while (index1 > 0 && allCookiesStr.charAt(index1 - 1) != ' ' && allCookiesStr.charAt(index1 - 1) != ';')
    			index1 = allCookiesStr.indexOf(cookieName, index1 + 1);
    		if (index1 != -1){
    			index1 = index1 + cookieName.length();
        		int index2 = allCookiesStr.indexOf(";",index1);
        		if (index2 != -1){
        			i4wCookie = allCookiesStr.substring(index1, index2);
        		}
        		else{
        			i4wCookie = allCookiesStr.substring(index1);        				
        		}
    		}
    	}
    	
		if(bDebug){
		    Utils.log("info","getI4WCookie: [" +  allCookiesStr + "] --> '" + i4wCookie + "'");
		}
		return  i4wCookie;
    }

    
    
    public static String objectArrayToString(Object[] strings){
    	return objectArrayToString(strings,", ");
    }
    
    /**
     * A null array prints as "[]". Elements are appended as strings, so a null element prints as
     * "null".
     */
    public static String objectArrayToString(Object[] strings,String seperator){
    	if(strings == null){
    		return "[]";
    	}
    	StringBuffer sb = new StringBuffer();
    	sb.append("[");
    	
    	for(int i = 0; i < strings.length ; i++ ){
    		if(i != 0){sb.append(seperator);}
    		sb.append(strings[i]);
    	}
    	sb.append("]");
    	
    	return sb.toString();
    }
    
	/**
	 * Adds name length + value length + 2 per cookie: a=1 and bb=22 give (1+1+2)+(2+2+2) = 10. A
	 * null array gives 0.
	 */
	public static int getCookieLen(Cookie[] cookieArr)
    {
    	int len = 0; 
    	
    	if(cookieArr != null)
    	{
    		for(int i = 0 ;i < cookieArr.length; ++i)
    		{
				Cookie cookie = cookieArr[i];
			    len += (cookie.getName().length() + cookie.getValue().length() + 2);
		    }
    	}
    	return len;
    }
	
	/**
	 * Finds key as a plain substring, then the first '@' after it and the first '*' after that;
	 * returns the text between the two. For "k1@abc*k2@def*" and key "k2" the result is "def". Any
	 * missing mark gives "".
	 */
	public static String getMd5ValFromCookie(String cookie,String key) 
    {
		int idx  = -1;
		int idx2 = -1;
		int idx3 = -1;

		if ((idx = cookie.indexOf(key)) != -1) {
		    if ((idx2 = cookie.indexOf("@",idx)) != -1) {
				if ((idx3 = cookie.indexOf("*",idx2)) != -1) {
				    String retStr = cookie.substring(idx2+1, idx3);
	
				    if(bDebug){
	    	            Utils.log("info","ValFromCookie '" + cookie + "' --> '" + retStr + "'");
	    	        }

	    	        return retStr;
				}
		    }
		}
		return "";
	}

	public static int checkFile(String path)
	{
		File file = new File(path);
		// Existence is checked first, so a missing file reports not found rather than access
		// denied.
		if(!file.exists())
			return I4WebConst.PCS_RC_FILE_NOT_FOUND;
		if(!file.canRead())
			return I4WebConst.PCS_RC_ACCESS_DENIED;
		return I4WebConst.PCS_RC_OK;
	}


	/**
	 * Scans java.class.path and matches an entry that contains any of the names as a substring.
	 * The first match is kept; later matches are logged and ignored. Returns null when nothing
	 * matches or the scan throws.
	 */
	public static String getJARPath(String[] jarNames)
	{
		String sJARPath = null;
		boolean bFound = false;
		boolean bFoundOneJar = false;
		try
		{
			String cp=System.getProperty("java.class.path");
			StringTokenizer tokenizer = new StringTokenizer(cp, File.pathSeparator);
			while(tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				if(null  == token || true == token.equals(""))
				{
					continue;
				}
				bFoundOneJar = false;
				for(int i=0 ; i < jarNames.length; ++i){
					if(-1 != token.indexOf(jarNames[i]))
					{
						bFoundOneJar = true;
					}
				}
				if(!bFoundOneJar)
				{
					continue;
				}
				else
				{
					if(bFound)
					{
						Utils.log("info","Found another filter JAR '"+ token + "' . Ignoring.");
					}
					else
					{
						Utils.log("info","filter JAR path is '"+ token + "'");
						bFound = true;
						sJARPath = token;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Utils.log("error","Can't find filter JAR file in class path", ex);
		}
		return sJARPath;
	}

	/**
	 * Returns the part of the path before I4W_INSTANCES_DIR, or "" when it is absent, in which
	 * case nothing is logged. A failure such as a null path is logged, and "" is returned.
	 */
	public static String getI3RootFromFilterPath(String sJARPath)
	{
		String sI3Root = "";
		try
		{
			int pos = sJARPath.indexOf(I4WebConst.I4W_INSTANCES_DIR);
			if(-1 == pos)
			{
				return "";
			}
			sI3Root = sJARPath.substring(0, pos);
		}
		catch (Exception ex)
		{
			Utils.log("error","Can't find I3 path", ex);
		}
		Utils.log("info","I3 root is '" + sI3Root + "'");
		return (sI3Root);
	}

	/**
	 * Returns the path segment after I4W_INSTANCES_DIR, up to the next File.separatorChar. When no
	 * separator follows, substring throws, which is caught and logged, so the result is "".
	 */
	public static String getInstanceIdFromFilterPath(String sJARPath)
	{
		String sInstanceId = "";
		try
		{
			int pos1 = sJARPath.indexOf(I4WebConst.I4W_INSTANCES_DIR);
			if(-1 == pos1)
			{
				return "";
			}
			pos1 += I4WebConst.I4W_INSTANCES_DIR.length();
			int pos2 = sJARPath.indexOf(File.separatorChar, pos1);
			sInstanceId = sJARPath.substring(pos1,pos2);
		}
		catch (Exception ex)
		{
			Utils.log("error","Can't find instance name", ex);
		}
		Utils.log("info","Instance id str is '" + sInstanceId + "'");
		return (sInstanceId);
	}

	/**
	 * The separator is used as a regex by split. Each piece is compiled with MULTILINE, and a bad
	 * pattern throws PatternSyntaxException out of this method. Null input gives null.
	 */
	public static Pattern[] createPattenrsTable(String patternsStr,String PageIdentificationtSeperator) {
		
		if(patternsStr == null){
			return null;
		}
		
		String patterns[] = patternsStr.split(PageIdentificationtSeperator);

		ArrayList pattersArrayList = new ArrayList();  

		for(int i = 0; i < patterns.length ; i++){
			pattersArrayList.add(Pattern.compile(patterns[i],  Pattern.MULTILINE));
		}

		if (pattersArrayList.size() > 0) {
			Pattern[] patternArray = new Pattern[pattersArrayList.size()];
			pattersArrayList.toArray(patternArray);	   
			return patternArray;
		}
		else {
			return null;
		}

	 }
	
	/**
	 * A substring test, so "text/html; charset=UTF-8" matches; case is significant.
	 */
	public static boolean isHtmlContentType(String contentTypeStr)
	{
		return (contentTypeStr != null && contentTypeStr.indexOf("text/html") != -1);
	}
	
	/**
	 * Reads the whole file into memory, decoded with the platform default charset. An error while
	 * closing is printed to standard error and not thrown.
	 */
	public static String readFileToString(String name) throws IOException
	{
		RandomAccessFile raf = null;
		String fileContent = null;
		try {
			raf = new RandomAccessFile(name,"r");
			byte[] data = new byte[(int)raf.length()];
			raf.readFully(data);
			fileContent = new String(data);
			if (fileContent == null) throw new IOException("The file " +  name +" is empty");
		} finally {
			if (raf != null){
				try {
					raf.close();
				} catch (IOException ioe) {
					System.err.println("Error closing file");
					ioe.printStackTrace(System.err);
				}
			}
		}
		return fileContent;
	}
	
	public static boolean endsWithExtension(String str, String suffix)
	{
		// True only when str is longer than suffix, a '.' sits just before it, and it matches
		// without regard to case. "a.jsp" with "JSP" gives startIndex 2 and '.' at index 1, so
		// true; "jsp" with "jsp" gives 0, so false.
		int startIndex = str.length() - suffix.length();
		return startIndex > 0 ?
				str.charAt(startIndex - 1) == '.' &&
				str.regionMatches(true, startIndex, suffix, 0, suffix.length()) : 
					false;
	}
	
    /*
	 * Refer to header REFERER and convert it to the format used by i4w to correlate
	 * current iysp with requested html resource.
	 * 1) Remove protocol, host and port before getting stuff corresponse to "doc path".
	 * 2) Convert to UTF16, because the conversion to UTF16 made at the beginning of
	 *    the filter was done on full URL and before unescape, so it does not affect the URI alone,
	 *    thus need to convert it once more, after UNESCAPING the ULR's URI which one gets here.
	 */
	public static final String formatReferrerForCorrelation(I4WebFilterConfiguration config,String fullReferer)
	{
		// A null or empty referer gives null.
		if(fullReferer == null || fullReferer.equals(""))
		{
			return null;
	 	}
        
		String sRef;
		
		try{
			URL ref = new URL(fullReferer); 
			 sRef = ref.getFile();
		}catch(MalformedURLException ex){
			// not a full URL, use it as is
			sRef = fullReferer;
		}
        
        // The configured string is removed before translation, so it is matched against the
        // untranslated text.
        sRef = refererRemoveStringForCoorelation(config,sRef);
        
		sRef = translateString(config,sRef);
		
		if(bDebug){
		    Utils.log("info","Referer : '" + sRef + "'");
		}
		return sRef;
	}
	
	/**
	 * Cuts the first occurrence of refererRemoveString and its value up to, but not including, the
	 * nearest parameterDelimiters character. With ";jsessionid=" and "?&",
	 * "/a.jsp;jsessionid=AB?x=1" gives "/a.jsp?x=1". When no delimiter follows, everything from
	 * the match on is dropped, giving "/a.jsp".
	 */
	private static final String refererRemoveStringForCoorelation(I4WebFilterConfiguration config,String sRef){

		if (config.refererRemoveString == null){
			return sRef;
		}
		int mark1 = sRef.indexOf(config.refererRemoveString);
		
		if (mark1 < 0){
			return sRef;
		}
		
		int mark2 = mark1 + config.refererRemoveString.length();
		int mark3 = -1;

		for(int i = 0; i < config.parameterDelimiters.length(); i++){
			int d = sRef.indexOf(config.parameterDelimiters.charAt(i),mark2);
			if (d >= 0 && (mark3 < 0 || d < mark3)){
				mark3 = d;
			}
		}
		
		if(mark3 < 0){
			return sRef.substring(0,mark1);
		}
		
		String res = sRef.substring(0,mark1);
		res = res + sRef.substring(mark3);
		return res;
	}
}
