package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helps correlating page segments between client and server code.  
 */
public class CorrelationHelper
{
   /**
    * page uniqueness string, returned after page segment creation
    */
   private String pageUuidStr;

   /**
    * length of all cookies (used to check max size of all cookies) inc. I4WCookie. 
    */
   private int cookiesLen;

   /**
    * md5 page path string.
    */
   private String md5Str;

   /**
    * value of the I4W cookie. 
    */
   private String i4w_Cookie;

   /**
    * holds the page uniqueness from the I4W server state (previously sent in cookie)
    */
   private String md5Val;

   private PageUuidMap pageUuidMap;

   private final HttpServletRequest req;
   private final I4WebFilterConfiguration config;

   private static final String I4W_SESSION_COOKIE_NAME = "eBS";
   
   /**
    * 5 * 60 * 1000 = 300000 ms between cleanup passes.
    */
   private static final long UUID_MAPS_CLEANUP_INTERVAL = 5 * 60 * 1000;	// maps will be checked for unused length every 5 min
   /**
    * 7 * 60 * 1000 = 420000 ms of inactivity before a map is dropped.
    */
   private static final long UUID_MAPS_MAX_IDLE_TIME = 7 * 60 * 1000; 	// maps that have been idle for 7 min will be removed

   /**
    * map of pageUUIDMaps. keeping pageUuidMap in a static map instead of the session,
    * which is unstable between servlet requests, solves session issues.
    * key: eBusiness Session ID or http session ID.
    * value: pageUuidMap
    */ 
   private static Map uuidMaps = Collections.synchronizedMap(new HashMap());
   
   /**
    * timestamp in milliseconds of last uuid map cleanup action
    */
   private static long lastCleanupTime = System.currentTimeMillis();
   
   /**
    * flag indicating the server is in uuid map cleanup and shouldn't start another one
    */
   private static boolean inUuidCleanup = false;
   
   /**
    * when using the option of managing correlation from client (clientSideManageCorrelation==true)
    * this field will hold the md5. It is used for verifying that the user can read and write to and from
    * pageUuidMap. the test is run at the end of the doFilter method, in order to make sure the user
    * gets the same map at the end as at the beginning.
    */
   private float savedmd5 = -1;
    
   /**
    * @param req servlet Request
    * @param config holds the filter configuration 
    */
   public CorrelationHelper(final HttpServletRequest req, final I4WebFilterConfiguration config)
   {
	   this.req = req;
	   this.config = config;
	   // The map is resolved once per helper. Call initPageUuidMap again to pick it up after the
	   // session or eBS cookie changes.
	   initPageUuidMap();
   }

   /**
    * nullifies the class fields
    */
   private void clearFields()
   {
      this.pageUuidStr = null;
      this.cookiesLen = 0;
      this.md5Str = null;
      this.i4w_Cookie = null;
      this.md5Val = null;
   }

   /**
    * init pageUuidMap according to configuration
    */
   public void initPageUuidMap()
   {	   
	   // The map is used only when correlation is managed on the client side. Otherwise it stays
	   // null and the I4W cookie carries the md5/uuid pairs.
	   this.pageUuidMap = (config.clientSideManageCorrelation) ? getPageUuidMap(this.req, this.config) : null;
   }

   /**
    * 
    * @return true - if md5 exists in pageUuidMap and has UUID
    */
   public boolean isMd5Exists(final float md5, final String UUID)
   {
		if (pageUuidMap == null)
		{
			if (Utils.bDebug)
			{
				Utils.log("info", "Warn:(isMd5Exists) pageUuidMap is null - may happen if there is no active session."); 
		    }
			return false; 
		}
		
		final String tmpUUID = pageUuidMap.get(md5, false); 
		if ((tmpUUID == null) || (tmpUUID.equalsIgnoreCase("")))
		{
			return false; 
	    }
		
		// The comparison ignores case, so hex UUIDs match in either case.
		if (!tmpUUID.equalsIgnoreCase(UUID))
		{
			return false; 
	    }

		return true; 
	}

   /**
    * @return page UUID from correlation map
    */
   public String getPageUuidStrFromMap() {

	   if (pageUuidMap == null)
	   {
		   if (Utils.bDebug)
		   {
			   Utils.log("info", "Warn:(getPageUuidStrFromMap) pageUuidMap is null - may happen if there is no active session."); 
		   }
		   return null; 
	   }
	   
	   if (md5Str == null)
	   {
    		if (Utils.bDebug)
    		{
    			Utils.log("info", "Warn:(getPageUuidStrFromMap) md5 is 0"); 
    		}
    		
    		return null; 
	   }
	   
	   // Map keys are the md5 hex string converted to float, the same conversion savePageUUID
	   // uses.
	   return pageUuidMap.get(hexStringToFloat(md5Str), false); 
   }

   /**
    * retrieves the page uniqueness information for uuid.js 
    * @param uri containing http referrer url string for saving the added page history
    */
   public void retriveCorrelationParametersForUuidJsRequest(final String uri) throws IOException
   {
	  if (pageUuidMap == null)
	  {
        if (Utils.bDebug) 
        {
           Utils.log("info", "Warn:(retriveCorrelationParametersForUuidJsRequest) pageUuidMap is null - may happen if there is no active session.");
    	}
        return; 
	  }

	  md5Str = HashKey.getMd5Str(uri);
      // BigInteger.floatValue rounds to the nearest float, so only about 24 significant bits of
      // the hash survive. Two md5 strings share a key when they round to the same float. For
      // example, "ff" becomes 255.0.
      final float md5Float = hexStringToFloat(md5Str);
		
      if (Utils.bDebug)
      {
         Utils.log("info", "Correlation: md5ToFloat: '" + md5Str + "' -> '" + md5Float + "'");
      }

      md5Val = pageUuidMap.get(md5Float, true);
		
	  if (md5Val == null)
	  {
        if (Utils.bDebug)
        {
           Utils.log("error", "Correlation: Warning - unable to get md5 value for uuid js response, md5Float=" + md5Float + ", refferer='" + uri + "'");
        }

        // On a miss both fields become "" rather than null.
        md5Val = "";
        pageUuidStr = "";
      }
   }

   /**
    * on page load, retrieves the correlation info for the page segment
    * @param uri containing http referrer url string for saving the added page history
    * @param cookiesArr array of cookies accompanying this http request. 
    */
   public void retriveCorrelationParameters(final String uri, final Cookie[] cookiesArr) throws IOException
   {
      // Resets every field so values from an earlier page do not leak into this one.
      clearFields();
      md5Str = HashKey.getMd5Str(uri);
      pageUuidStr = null;

      i4w_Cookie = Utils.getI4WCookie(cookiesArr, this.config.i4WebUIDCookie);
      md5Val = Utils.getMd5ValFromCookie(i4w_Cookie, md5Str);

      // The fallback runs only when the I4W cookie was found but holds no entry for this page's
      // md5.
      if ((i4w_Cookie != null && !i4w_Cookie.equals("")) && (md5Val == null || md5Val.equals("")))
      {
         if (Utils.bDebug)
            Utils.log("info", "Correlation: Cookie does not contain md5Val, extracting using GetHeader(Cookie)...");

         // in some cases, the custom cookie is too long and the servlet request does not get all the cookies.
         // the header contains the correct cookie.         
         final String cookiesStr = req.getHeader("Cookie");
         i4w_Cookie = Utils.getI4WCookie(cookiesStr, this.config.i4WebUIDCookie);
         md5Val = Utils.getMd5ValFromCookie(i4w_Cookie, md5Str);
         // In this branch the length is measured from the raw Cookie header rather than summed
         // from the cookie array.
         cookiesLen = cookiesStr.length();
      }
      else
      {
         cookiesLen = Utils.getCookieLen(cookiesArr);
      }

      // Stays null when neither the cookie array nor the header yielded a value.
      pageUuidStr = getUUIDfromMd5Val(md5Val);
   }
    
   /**
    * returns the UUID part of md5Val (md5Val can be composed of both md5 and uuid parts). 
    * if md5ValFromCookie doesn't contain uuid, the full md5ValFromCookie will be returned.
    * 
    * @param md5ValFromCookie the string to search in
    */
   private static String getUUIDfromMd5Val(final String md5ValFromCookie)
   {
      if (md5ValFromCookie == null)
      {
         return null;
      }
	  
      // The stored value has the form "md5#uuid". For example, "a1b2#3f" gives "3f". Without '#',
      // the whole string is treated as the uuid.
      final int seperatorIndex = md5ValFromCookie.indexOf('#');

      final String uuid;  
      if (seperatorIndex == -1)
      {
         uuid = md5ValFromCookie;
      }
      else
      {
         // A trailing '#' yields an empty uuid.
         uuid = md5ValFromCookie.substring(seperatorIndex+1);
      }
			
      if (Utils.bDebug)
      {
         Utils.log("info", "Correlation: getUUIDfromMd5Val: '" + md5ValFromCookie + "' --> '" + uuid + "'");
      }
			
      return uuid;
   }
	
   /**
    * retrieves the correct pageUuidMap according to the context attributes: 
    * - if a map was found by eBS, it will be used.
    * - if there isn't a session, a new map will be created and saved in uuidMaps when an eBS exists.
    * - if there is a session and a map wasn't found by eBS, but was found by session-id it will be used and saved by eBS.
    * - if there is a session and a map wasn't found by eBS or by session-id, a new map will be created and saved by eBS or session-id
    * 
    * @param req http request to read eBS cookie and sessionId from
    * @param config holds configuration values
    * 
    * @return pageUuidMap to use for read and write operations
    */
	private static final PageUuidMap getPageUuidMap(HttpServletRequest req, I4WebFilterConfiguration config)
	{
		// Runs before the lookup, but does a full pass at most once per
		// UUID_MAPS_CLEANUP_INTERVAL.
		uuidMapsCleanup();
		
		HttpSession session = req.getSession(false);
		
		PageUuidMap pageUuidMap = null;
		final PageUuidMap pageUuidMapBySessionId;
		final PageUuidMap pageUuidMapByEbs;
		
		// A null or empty eBS value is treated as absent throughout this method.
		final String ebs = Utils.getI4WCookie(req.getCookies(), I4W_SESSION_COOKIE_NAME);
		
		// synchronized here guarantees the uuidMap won't be accessed from different threads
		synchronized(uuidMaps)
		{		
			// Lookup order is eBS key first, then session id.
			pageUuidMapByEbs = getPageUuidMapByEbs(ebs);
			
			if (pageUuidMapByEbs != null)
			{
	    		if (Utils.bDebug)
	    		{
	    			Utils.log("info", "Correlation-getPageUuidMap: found map by ebs. map: " + pageUuidMapByEbs); 
	    		}
				
				return pageUuidMapByEbs; 
			}
						
			if (session == null)
			{
	    		if (ebs != null && !"".equals(ebs))
	    		{
	    			// can't get session, but ebs exists. create new uuid map, and save by ebs
	    			if (Utils.bDebug)
	    			{
	    				Utils.log("info", "Correlation - getPageUuidMap: Creating new page uuid map."); 
	    			}
	    			
	    			pageUuidMap = new PageUuidMap(config.maxNumberOfRecords, config.maxTimeToKeepRecordsMs);
	    			
	    			uuidMaps.put(ebs, pageUuidMap);
					
					if (Utils.bDebug)
					{
						Utils.log("info", "Correlation-getPageUuidMap: saved uuidMap by ebs: " + ebs); 
					}
					
					return pageUuidMap;
	    		}
	    		
	    		if (Utils.bDebug)
	    		{
	    			Utils.log("info", "Correlation-getPageUuidMap: can't get http session(maybe first request in session)"); 
	    		}
			}

			// Reached with a null session only when there is no usable eBS. The result is then
			// null and the helper runs without a map.
			if (session == null)
			{
		           if (Utils.bDebug) 
		           { 
		              Utils.log("info", "Correlation-getPageUuidMap: Warning - can't get http session"); 
		           }
				   
				   // no map could be found or created
				   return pageUuidMap;
			}
			else 
			{
			   if (Utils.bDebug) 
			   { 
				  Utils.log("info", new StringBuffer("Correlation - getPageUuidMap: Using session '").append(session.toString()).append("' id=").append(session.getId()).append(" creation=").append(session.getCreationTime()).append(" maxInactiveTime=").append(session.getMaxInactiveInterval()).toString()); 
			   }
				
	    	   final String sessionId = session.getId();			
	    	   pageUuidMapBySessionId = getPageUuidMapBySessionId(sessionId);
			
				// if map by sessionId exists, save uuidMap by eBS if exists, remove uuidMap by sessionId, and return map by sessionId  
	    		if (pageUuidMapBySessionId != null)
	    		{
	    			if (ebs != null && !"".equals(ebs))
	    			{
	    				// Re-keys the same map object under eBS so entries made under the session
	    				// id stay available on later requests.
	    				uuidMaps.put(ebs, pageUuidMapBySessionId);
	    				uuidMaps.remove(sessionId);
			    		if (Utils.bDebug)
			    		{
			    			Utils.log("info", "Correlation-getPageUuidMap: found map by sessionId, saved uuidMap by ebs: " + ebs + " and removed by sessionId: " + sessionId + " map: " + pageUuidMapBySessionId); 
			    		}
	    			}
	
	    			return pageUuidMapBySessionId;
	    		}
	    		
	    		// if map wasn't found in the conditions above, create a new map and save it in uuidMaps. 
	    		if (Utils.bDebug)
	    		{
	    			Utils.log("info", "Correlation - getPageUuidMap: Creating new page uuid map."); 
	    		}
	
	    	   // The new map is bounded by the configured record count and retention time.
	    	   pageUuidMap = new PageUuidMap(config.maxNumberOfRecords, config.maxTimeToKeepRecordsMs);
	    	
	    		// if ebs exists, save it in map using eBS. if not use sessionId  		
	    		if (ebs != null && !"".equals(ebs))
	       		{
	        		uuidMaps.put(ebs, pageUuidMap);
	    			if (Utils.bDebug)
	    			{
	    				Utils.log("info", "Correlation-getPageUuidMap: saved uuidMap by ebs: " + ebs); 
	    			}
	           	}
	    		else if (sessionId != null)
	    		{
	        		// Keyed by session id only when no eBS value exists.
	        		uuidMaps.put(sessionId, pageUuidMap);
	    			if (Utils.bDebug)
	    			{
	    				Utils.log("info", "Correlation-getPageUuidMap: saved uuidMap by sessionId: " + sessionId); 
	    			}
	    		}
			}
		}
	        
		return pageUuidMap;
	}

	private static final PageUuidMap getPageUuidMapBySessionId(String sessionId)
	{
		PageUuidMap pageUuidMap = null;
		
		// if session id exists and a map can be retrieved by it, return retrieved map
   	   	if (sessionId != null)
   	   	{
   	   		pageUuidMap = (PageUuidMap) uuidMaps.get(sessionId);
   	   	}
		
		return pageUuidMap;
	}
	
	private static final PageUuidMap getPageUuidMapByEbs(String ebs)
	{
		PageUuidMap pageUuidMap = null;
		
		// if ebs exists and a map can be retrieved by it, return retrieved map
   	   	if ((ebs != null) && (!"".equals(ebs)))
   	   	{
   	   		pageUuidMap = (PageUuidMap) uuidMaps.get(ebs);
   	   	}
		
		return pageUuidMap;
	}
	
   /**
    * create a page uuid.
    * 
    * @param numerator page load counter
    * @param filterIID pageSegmentation thread ID
    * @return the new uuid
    */
   public String createPageUUID(final short numerator, final int filterIID)
   {
	  pageUuidStr = generateUUID(numerator, filterIID);

      if (Utils.bDebug)
      {
         Utils.log("info", "Correlation: createPageUUID: " + numerator +", " + filterIID + " -> " + pageUuidStr);
      }

      return pageUuidStr;
   }

   /**
    * Bits 32-37 hold the low 6 bits of the current time in ms. Bits 16-31 hold numerator, and
    * filterIID is OR'd into the low bits. For example, time bits 5, numerator 3 and filterIID 0x10
    * give 0x500030010, returned as "500030010".
    */
   private static String generateUUID(final short numerator, final int filterIID)
   {
      long uid = 0;	
      // timestamp
      long tmp = new Date().getTime();
      // Keeps only values 0..63 of the millisecond clock.
      tmp &= 0x3F;
      uid |= tmp;
      uid = uid << 32;
	      
      // numerator
      int tmp2 = 0;
      tmp2 |= numerator;
      tmp2 = (tmp2<<16);
      
      // IID
      tmp2 |= filterIID;
	      
      //concatenate
      uid|=(tmp2 & 0xFFFFFFFFL);
	     
      //returns the uid as hex string
      return Long.toHexString(uid);
   }

   /**
    * str must be non-null hex. BigInteger throws NumberFormatException on empty or non-hex input.
    */
   private static final float hexStringToFloat(final String str)
   {
      return new BigInteger(str, 16).floatValue();
   }

   /**
    * saves page uuid for later retrieval.
    * 
    * @param res servlet response in order to add another cookie
    */
   public void savePageUUID(final HttpServletResponse res, final String clientSideStcColoring, boolean saveMd5andUUIDbackup)
   {
	  if (this.config.clientSideManageCorrelation)
	  {
		  if (pageUuidMap == null)
		  {
		    if (Utils.bDebug) 
		    {
			   Utils.log("info", "Warn:(savePageUUID) pageUuidMap is null - may happen when there is no active session"); 
            }
		    return;
		  }
		  
	      // Needs md5Str already set by one of the retrive methods.
	      final float md5Float = hexStringToFloat(md5Str);

		  if( Utils.bDebug )
		  {
	         Utils.log("info", "Correlation: Adding the following to map: " + md5Str + " (" + md5Float + ") -> '" + clientSideStcColoring + "'");
	      }

		  pageUuidMap.put(md5Float, clientSideStcColoring);
		  
		  if (saveMd5andUUIDbackup)
		  {
			  // A value other than -1 arms the check in verifyPageUuidMapWasNotChanged.
			  savedmd5 = md5Float;
		  }
	  }
	  else
	  {
		  // Each cookie entry has the form "md5@value*". Entries are appended one after another.
		  final String cookieToAdd = md5Str + "@" + clientSideStcColoring + "*";
		  CorrelationHelper.setI4WebCookie(res, this.config, cookiesLen, i4w_Cookie, cookieToAdd);
	  }
   }

   /**
    * when a new md5/uuid pair must be stored in cookie, this method is called to perform this operation.
    * when the length of the existing data in cookie and the new pair exceeds maxCookieSize, the existing data
    * will not be saved. in this case, the old cookie value will be replaced, and only the new pair
    * will be left.
    * 
    * @param res servlet response in order to add cookie
    * @param config holds the filter configuration
    * @param cookiesLen the length of all existing cookies
    * @param i4w_Cookie the string value of the existing I4W cookie
    * @param tmpCookie string to be added to the I4W cookie (md5/uuid pair)
    */
   private static void setI4WebCookie(final HttpServletResponse res, final I4WebFilterConfiguration config, int cookiesLen, String i4w_Cookie, String tmpCookie)
   {
      // Appends only while all cookies plus the old value plus the new entry stay below the limit.
      // For example, with 3000 + 800 + 50 against a limit of 4000, the entry is appended. With an
      // old value of 1000 the total is 4050, so the next branch replaces the cookie with just the
      // new entry (3050).
      if ((cookiesLen + i4w_Cookie.length() + tmpCookie.length()) < config.maxI4WebCookieSize)
      {
         i4w_Cookie = i4w_Cookie + tmpCookie;
     
		final Cookie iidCookie = new Cookie(config.i4WebUIDCookie, i4w_Cookie);
		// Path "/" makes the browser send the cookie for every path on the host.
		iidCookie.setPath("/");
		res.addCookie(iidCookie);

         if (Utils.bDebug)
         {
            Utils.log("info", "Correlation: Appending cookie: '" + iidCookie.getName() + "=" + iidCookie.getValue() + "'");
         }
      }
      else if ((cookiesLen + tmpCookie.length()) < config.maxI4WebCookieSize)
      {
         // override the old cookie
         final Cookie iidCookie = new Cookie(config.i4WebUIDCookie, tmpCookie);
         iidCookie.setPath("/");
		 res.addCookie(iidCookie);

         if (Utils.bDebug)
         {
            Utils.log("info", "Correlation: Setting cookie: '" + iidCookie.getName() + "=" + iidCookie.getValue() + "'");
         }
      }
      else if (Utils.bDebug)
      {
         Utils.log("error", "Correlation: Warning - unable to add cookie '" + tmpCookie + "': " +
            " cookiesLen=" + cookiesLen +
            ", i4w_Cookie.length()=" + i4w_Cookie.length() +
            ", tmpCookie.length()=" + tmpCookie.length() +
            ", config.maxI4WebCookieSize=" + config.maxI4WebCookieSize);
      }
   }

   /**
    * @return the UUID for this page segment
    */
   public String getPageUuidStr()
   {
      return pageUuidStr;
   }

   /**
    * @return the MD5 for this page segment
    */
   public String getMd5Str()
   {
      return md5Str;
   }

   /**
    * @return the md5 value retrieved from the cookie or the page uuid map
    */
   public String getMd5Val()
   {
      return md5Val;
   }

   /**
    *  get I4W cookie
    */
   public String getI4wCookie() {
      return i4w_Cookie;
   }

   /**
    * verify that the pageUuidMap object is still in the map, and put it back by session id if it is missing.
    * this is important for keeping the correct uuid value for this specific user.
    * 
    * @param cookies holds eBS cookie
    */
   public void verifyPageUuidMapWasNotChanged(Cookie[] cookies)
   {
	   // Does its work only after savePageUUID armed it, and disarms itself at the end.
	   if ((this.config.clientSideManageCorrelation) && (this.savedmd5 != -1) && (pageUuidMap != null))
	   {
		   String ebs = Utils.getI4WCookie(cookies, I4W_SESSION_COOKIE_NAME);
			
			if (getPageUuidMapByEbs(ebs) == null)
			{
				HttpSession session = req.getSession(false);
				
				if (session == null)
				{
					if (Utils.bDebug)
					{
						Utils.log("info", "Correlation - verifyPageUuidMapWasNotChanged warning: session is null after filter chain"); 
					}
					
					return;
				}
				
	    	    final String sessionId = session.getId();			
	    	    
				if ((getPageUuidMapBySessionId(sessionId) == null) && (sessionId != null))
				{
					// Puts back the same map object, so entries added during this request survive.
					// It re-inserts by session id even when an eBS value exists.
					uuidMaps.put(sessionId, pageUuidMap);
					if (Utils.bDebug)
					{
						Utils.log("info", "UUID map wasn't found for sessionId '" + sessionId + "'. It was reentered."); 
					}
				}
			}
			
			savedmd5 = -1;
	   }
   }
   
   /**
    * removes old, unused pageUuidMaps from the uuidMaps container.
    */
   private static void uuidMapsCleanup()
   {
	   long currentTimeMillis = System.currentTimeMillis();
	   int removedCount = 0;
	   
	   // The flag keeps a second pass from starting while one is running.
	   if ((!inUuidCleanup) && (currentTimeMillis - lastCleanupTime > UUID_MAPS_CLEANUP_INTERVAL))
	   {
		   inUuidCleanup = true; 
		   
		   try
		   {
			   // copy the keys while holding the lock, then check each map without it
			   Object[] keysArray;
			   PageUuidMap uuidMap;

			   synchronized(uuidMaps)
			   {
					Set entryKeys = uuidMaps.keySet();
					// Keys are copied under the lock, so the loop walks a snapshot rather than the
					// live key set.
					keysArray = entryKeys.toArray();
			   }
			   
			   for (int i = 0; i < keysArray.length; i++)
			   {
					uuidMap = (PageUuidMap) uuidMaps.get(keysArray[i]); 
					
					// lastActivityTime comes from the map itself. Maps idle longer than 7 minutes
					// are removed.
					if ((uuidMap != null) && (currentTimeMillis - uuidMap.lastActivityTime > UUID_MAPS_MAX_IDLE_TIME))
					{
						uuidMaps.remove(keysArray[i]); 
						removedCount++;
					}
			   }
			   
			   // Updated only when the pass completes, so after an exception the next request
			   // tries again.
			   lastCleanupTime = System.currentTimeMillis();
		   }
		   catch(ConcurrentModificationException e)
		   {
			   if (Utils.bDebug)
			   {
			   		Utils.log("error", "Correlation - uuidMapsCleanup couldn't complete. map was changed during operation."); 
			   }
		   }
		   catch(Exception e)
		   {
			   if (Utils.bDebug)
			   {
			   		Utils.log("error", "Correlation - uuidMapsCleanup couldn't complete. " + e);			   
			   }
		   }
		   finally
		   {
			   // Cleared in finally so a failed pass never blocks later ones.
			   inUuidCleanup = false; 
		   }

		   if (Utils.bDebug)
		   {
				Utils.log("info", "Correlation - uuidMapsCleanup: " + removedCount + " UUID maps were removed after being idle."); 
		   }
	   }
   }
}
