/*
 * Gathers the web filter's settings from servlet filter init parameters, JVM system properties and
 * an INI file, and answers questions from them at runtime: whether a URI is a page, whether a
 * client IP may connect, and what the configuration looks like in a log or HTML dump. The
 * constructor applies defaults. The filter-config and INI loaders pass each key/value pair through
 * one dispatcher, SetCfgParamFromKey, which mostly stores raw strings and flags. The extension,
 * pattern, ignore-file and header tables are rebuilt from those strings only by
 * loadConfigurationFromFile, so strings set by the other loaders reach the tables only if it runs
 * after them. SetCfgParamFromKey keeps an i3Root or non-zero instance ID that is already set,
 * while loadConfigurationFromSystemProperties overwrites them, so the order of the loader calls
 * decides which source wins.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings.CollectionSettingsManager;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings.DataPatternsManager;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ICollector;
import com.sydalia.ifweb.Shared.BaseConstants;
import com.sydalia.ifweb.Shared.IniManager;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;

/**
 * Holds the filter configuration parameters 
 *
 */
public class I4WebFilterConfiguration implements Cloneable {

	/**
	 * Default for webgardenSampling. setConfigurationDefaults restores it, and the
	 * PssWebgardenSampling key falls back to it when its value is not an integer.
	 */
	public static final int WEB_GARDEN_SAMPLING_INTERVAL = 2000;

	// Active flag - set when we are listening on server connections
	public volatile boolean isActive = false;

	// base configuration :
	// 	active
	public boolean hasClientSide = false;
	/**
	 * Turned on by PssClientSideUsingWCC. Here it only adds the "(using WCC)" note to the
	 * client-side line of both dumps.
	 */
	public boolean clientSideUsingWCC = false;
	
	/**
	 * Zero means "not yet set". A PssInstanceID key replaces it only while it is 0, and the
	 * smart-link instance prefix is built from its value at the time of the call.
	 */
	public int instanceID = 0;	

	/**
	 * When URL translation is on and no PssURLEncodingName was given, loadConfigurationFromFile
	 * fills this with StringConversionUtils' default encoding.
	 */
	public String encoding = "";

	// Correlation
	public boolean isCorrelation = false;

	/**
	 * Set by either PssSessionCookieName or full_session_name; whichever key is processed last
	 * wins. Defaults to JSESSIONID.
	 */
	public String sessionCookieName;

	/**
	 * Set only on systems whose os.name lacks "win", through the pcs_shm_dir key. A non-empty
	 * value always ends with the file separator.
	 */
	public String pipePath = "";

	// cookie
	public String i4WebUIDCookie;
	/**
	 * Accepts only values from 1 up to I4WebConst.WEB_MAX_I4W_COOKIE_SIZE, which is also the
	 * default.
	 */
	public int maxI4WebCookieSize;
	
	/**
	 * Filled by PssInstanceName or PssPipeName, or by the PssInstanceName system property.
	 */
	public String instanceName = "";
	/**
	 * Raw text of the instance ID. The filter-config loader falls back to instanceName when this
	 * is still empty, and loagUuidJs uses it to choose the agents directory.
	 */
	public String instanceIdStr = "";
	
	/**
	 * The loaders keep a non-empty value ending in the file separator, so file names can be
	 * appended directly, as getCollectorPortFile and loagUuidJs do.
	 */
	public String i3Root = "";
	
	// web specific variables
	private String pageExtListStr;
	/**
	 * These list strings are split with pageIdentificationtSeperator into the private tables near
	 * the end of the class.
	 */
	private String componentExtListStr;
	private String pagePatternsStr;
	private String componentPatternsStr;
	/**
	 * Names of the checks that returnUriType understands. It stays null until a PageCheckOrder key
	 * sets it or loadConfigurationFromFile's finally block picks a default.
	 */
	private String[] pageCheckOrder;
	/**
	 * Separator for the extension and pattern lists, a comma by default. The page check order is
	 * always split on a comma, whatever this holds.
	 */
	private String pageIdentificationtSeperator ;
	/**
	 * Raw ignore list. listIgnoreFilesList is built from it by setConfigurationDefaults and by
	 * loadConfigurationFromFile.
	 */
	public String ignoreFiles = "";
	public boolean ignoreConfFile = false;	
	
	public boolean doURLTranslation = false;
	/**
	 * Semicolon-separated header names. Each PssHeadersList key appends to it, and the table below
	 * is rebuilt from it.
	 */
	public String resHeadersList;
	public List vecResHeadersTable;
	
	/**
	 * Only reported by the two dumps.
	 */
	public String restartFileName;
	
	public String configFilePath = "";
	
	/**
	 * Default "?". It is replaced whole by web_parameter_delimiters.
	 */
	public String parameterDelimiters;
	public String refererRemoveString;
	
	public boolean collectPostParams = false;
	
	

	// custom data
	public class I4WFilterIniCustomHeaderParams {
		String name;
		String type;
		String parm1;
	}	

	/**
	 * setConfigurationDefaults allocates this with PSS_CUSTOM_FIELD_MAX_FIELDS slots, each
	 * starting null.
	 */
	public 		I4WFilterIniCustomHeaderParams[]	customHeaders;
	
	
	public boolean isSTSEnabled                   = true;
	
	/**
	 * For each custom field, Method records client or server collection (CUSTOM_COLLECTION_NON by
	 * default), and Type and Key say where a server-side value comes from. Type 0 means none, and
	 * customCollectionTypeAsString turns 0 into null.
	 */
	public int customCollectedField1Method;
	public int customCollectedField1Type;
	public String customCollectedField1Key;

	public int customCollectedField2Method;
	public int customCollectedField2Type;
	public String customCollectedField2Key;
	
	/**
	 * A Type other than 0 makes both dumps print the client IP source. The user_def_ip_* keys set
	 * the Type and Key together.
	 */
	public int customCollectedClientIpType;
	public String customCollectedClientIpKey;

	public boolean isWebgarden = false;
	/**
	 * Taken from PssWebgardenSampling, or WEB_GARDEN_SAMPLING_INTERVAL when that value is not an
	 * integer.
	 */
	public int webgardenSampling;
	
	public boolean isSmartlinkStcEnabled = false;
	/**
	 * "S" by default; PssSmartLinkStcDetailed=true switches it to "D".
	 */
	public String smartLinkColoringPrefix;
	/**
	 * Has the form "-" + instanceID + ":", for example "-42:" for ID 42. It is rebuilt whenever a
	 * non-zero PssInstanceID key is accepted.
	 */
	public String smartLinkColoringInstanceIdPrefix;
	
	private String authorizedIps;	// a comma separated list of allowed IP addresses (or null if all addresses are allowed)
	
	
	/**
	 * The serverType and application keys only ever set these flags to true, and
	 * setConfigurationDefaults does not reset them. isPeoplesoft85x is derived in
	 * loadConfigurationFromFile.
	 */
	public boolean isSapJ2ee = false;
	public boolean isSiebelApp = false;
	public boolean isPeoplesoftApp = false;
	public boolean isPeoplesoft85x = false;
	public String appVersion;
	
	/**
	 * When false, loagUuidJs returns without reading anything. The two limits below are set by
	 * max-time-to-keep-records-ms and max-number-of-records.
	 */
	public boolean clientSideManageCorrelation = true;
	public int maxTimeToKeepRecordsMs;	// in miliseconds
	public int maxNumberOfRecords;
	
	/**
	 * Stays null until loagUuidJs reads the file successfully. setConfigurationDefaults sets it
	 * back to null.
	 */
	public UuidJs uuidJs;
	
	/**
	 * An inner, non-static class, so getCollectorPortFile reads i3Root from the configuration
	 * object that created it.
	 */
	public class CollectorSettings {

		/**
		 * Resets to the built-in defaults first, so a key missing from the section falls back to
		 * the default rather than to an earlier value. Each getIntValue call receives that default
		 * as its fallback.
		 */
		void readSettings(final IniManager ini, final String section) {
			setDefaults();
			
			reconnectLongTimeout = ini.getIntValue(section, "PssReportThreadLongReconnectTimeoutMs", reconnectLongTimeout);
			reconnectShortTimeout = ini.getIntValue(section, "PssReportThreadShortReconnectTimeoutMs", reconnectShortTimeout);
			shortReconnectTries = ini.getIntValue(section, "PssReportThreadShortReconnectTries", shortReconnectTries);
			flushTimeout = ini.getIntValue(section, "PssReportThreadBufferFlushTimeoutSeconds", flushTimeout);

			queueBufNum = ini.getIntValue(section, "PssNumOfBuffersInQueue", queueBufNum);
			queueBufSize = ini.getIntValue(section, "PssQueueSingleBufferSize", queueBufSize);		
			
			// The port file name is replaced only when the key exists; otherwise
			// I4W_DEFAULT_PORT_FILE stays.
			final String collectorPortFile = ini.getKeyValue(section, "PssCollectorPortFile");
			if (collectorPortFile != null) {
				this.collectorPortFile = collectorPortFile;
			}			
		}
		
		void setDefaults() {
			reconnectLongTimeout = BaseConstants.DEFAULT_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS;
			reconnectShortTimeout = BaseConstants.DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS;
			shortReconnectTries = BaseConstants.DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TRIES;
			flushTimeout = BaseConstants.DEFAULT_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS;
			
			queueBufNum = BaseConstants.DEFAULT_NUM_OF_BUFFERS_IN_QUEUE;
			queueBufSize = BaseConstants.DEFAULT_QUEUE_SINGLE_BUFFER_SIZE;
			collectorPortFile = BaseConstants.I4W_DEFAULT_PORT_FILE;	
		}

		/**
		 * Resolves the name against i3Root. For example, with i3Root "/opt/i3/" and the name
		 * "x.port", the result is /opt/i3/x.port.
		 */
		public File getCollectorPortFile() {
			return new File(i3Root, collectorPortFile);
		}
		
		public int reconnectLongTimeout;
		public int reconnectShortTimeout;
		public int shortReconnectTries;
		public int flushTimeout;
		public int queueBufNum;
		public int queueBufSize;
		public String collectorPortFile;
	};
	
	/**
	 * Its initializer runs before the constructor body, which setConfigurationDefaults relies on
	 * when it calls setDefaults. loadConfigurationFromFile replaces the object.
	 */
	public CollectorSettings collectorSettings = new CollectorSettings();
	public CollectionSettingsManager collectionSettingsManager = new CollectionSettingsManager();
	/**
	 * Together with doDataPatterns, this gates smart-link coloring in setSmartlinkEnabled. Both
	 * default to true and are set by the PssFilterDoCollectorSettings and PssFilterDoDataPatterns
	 * keys.
	 */
	public boolean doCollectionSettings = true;
	public DataPatternsManager dataPatternsManager = new DataPatternsManager();
	public boolean doDataPatterns = true;
	
	/**
	 * Index into BaseConstants.USER_COLLECTION_MODE. It must stay a valid index, because
	 * convertUserCollectionNumToStr reads it without a bounds check.
	 */
	public int userCollectionMode;
	// custom user mode settings
	public int customCollectedUserType;
	public String customCollectedUserKey;	
	
	public boolean doLocations = true;
	
	
	
	/**
	 * After construction, pageCheckOrder and the two pattern arrays are still null. isPage needs
	 * pageCheckOrder, so loadConfigurationFromFile or a PageCheckOrder key must run first.
	 */
	public I4WebFilterConfiguration()
	{
		setConfigurationDefaults();
		
		configFilePath = "";
	}

	
	/**
	 * Set configuration to default values.
	 */
	public void setConfigurationDefaults() {
		// Resets flags and scalars and rebuilds the extension, ignore and header tables from the
		// default strings. It leaves alone the pattern arrays, instanceID, i3Root, the instance
		// names, authorizedIps and the application-type flags, and it sets pageCheckOrder back to
		// null.
		isCorrelation = false;
		hasClientSide = false;
		clientSideUsingWCC = false;
		
		maxI4WebCookieSize = I4WebConst.WEB_MAX_I4W_COOKIE_SIZE;
		sessionCookieName = "JSESSIONID";
		i4WebUIDCookie = 	"I4Web_uuid";
		
		// Must be assigned before the two createExtTable calls below, which split the default
		// lists with it.
		pageIdentificationtSeperator = ",";
		
		pageExtListStr =				"html,swe,asp,aspx,htm,jsp,php,gbl,cfm,pl,php3,do,IScript_PT_NAV_PAGELET,IScript_AppHP,IScript_UniHeader_Frame,IScript_PT_NAV_INFRAME,"; 
		componentExtListStr =		"gif,js,css,xml,jpg,jpeg";
		pagePatternsStr =			null;
		componentPatternsStr =		null;
		pageCheckOrder =			null;
					
		ignoreFiles = "";
		
		pageExtArray =      Utils.createExtTable(pageExtListStr, pageIdentificationtSeperator);
		componentExtArray = Utils.createExtTable(componentExtListStr, pageIdentificationtSeperator);
		
		listIgnoreFilesList = Utils.createIgnoreFilesTable(ignoreFiles);
		
		doURLTranslation = false;
		resHeadersList = "Date;Server;Content-Length;Content-Type;Set-Cookie;Last-Modified;Accept-Ranges";
		vecResHeadersTable = Utils.createResHeadersTable(resHeadersList); 
		
		parameterDelimiters = "?";
		refererRemoveString = ";jsessionid";
		
		// Every slot starts null.
		customHeaders = new I4WFilterIniCustomHeaderParams[I4WebConst.PSS_CUSTOM_FIELD_MAX_FIELDS];

		ignoreConfFile = false;
		collectPostParams = false;
		
		customCollectedField1Method = I4WebConst.CUSTOM_COLLECTION_NON;
		customCollectedField1Type = 0;
		customCollectedField1Key = null;

		customCollectedField2Method = I4WebConst.CUSTOM_COLLECTION_NON;
		customCollectedField2Type = 0;
		customCollectedField2Key = null;
		
		customCollectedClientIpType = 0;
		customCollectedClientIpKey = null;

		isWebgarden = false;
		webgardenSampling = WEB_GARDEN_SAMPLING_INTERVAL;

		clientSideManageCorrelation = true;
		maxNumberOfRecords = BaseConstants.DEFAULT_CORRELATION_MAX_NUMBER_OF_RECORDS;
		maxTimeToKeepRecordsMs = BaseConstants.DEFAULT_CORRELATION_MAX_TIME_TO_KEEP_RECORDS_MS;
		uuidJs = null;
		
		collectorSettings.setDefaults();
		doCollectionSettings = true;
		doDataPatterns = true;
		
		isSmartlinkStcEnabled = false;
		smartLinkColoringPrefix = "S";	// simple as default		
		// Uses instanceID as it stands now: "-0:" at construction. A later accepted PssInstanceID
		// key rebuilds it.
		smartLinkColoringInstanceIdPrefix = "-" + instanceID + ":";
		// Puts user collection back to USER_COLLECTION_MODE_AUTO with no custom type or key.
		setUserCollectionDefaults();
		
		appVersion = null;
		
		doLocations = true;
		isSTSEnabled = true;
	}

	/**
	 * Applies an INI file on top of the current settings, then rebuilds every derived table at
	 * once. This way the list strings and the separator take effect together, whichever loader set
	 * them.
	 */
	public int loadConfigurationFromFile(final String fileName) {
		
		// A missing file (rc 1) or an unreadable file (rc 2) is logged and returns 0, the same as
		// a successful load. If an exception occurs, it is logged, the remaining steps are skipped
		// and the settings applied so far stay in place. Either way the page check order is set.
		int rc = 0;
		
		try {
			rc = Utils.checkFile(fileName);
			if (rc != I4WebConst.PCS_RC_OK) {
				if (I4WebConst.PCS_RC_FILE_NOT_FOUND == rc) {
					Utils.log("info", "loadConfigurationFromFile() : Configuration file '" + fileName + "' not found. Skipping.");
				}
				if (I4WebConst.PCS_RC_ACCESS_DENIED == rc) {
					Utils.log("error", "loadConfigurationFromFile() : Configuration file '" + fileName + "' does not have read permissions.");
				}
				
				return 0;
			}
			
			Utils.log("info", "loadConfigurationFromFile() : Initializing filter configuration from '" + fileName + "'");
			
			final IniManager iniWWFilter = new IniManager();
			iniWWFilter.loadFromFile(fileName);
		
			// Sections are applied in this order, so when a key appears in two sections, the later
			// section wins. Missing sections are skipped by GetIniParams.
			GetIniParams(iniWWFilter, "general");
			GetIniParams(iniWWFilter, "web");
			GetIniParams(iniWWFilter, "correlation");		
			GetIniParams(iniWWFilter, "PageIndetification");
			GetIniParams(iniWWFilter, "UserCollection");
			
			// Runs after every section has been read, so application and applicationVersion may
			// appear in any order. For example, application=PeopleSoft with
			// applicationVersion=8.5X gives true, because the comparison ignores case.
			if (isPeoplesoftApp && "8.5x".equalsIgnoreCase(appVersion)) {
				isPeoplesoft85x = true;
			}
			
			// A fresh instance reads only the "web" section, and anything not given there gets its
			// default.
			collectorSettings = new CollectorSettings();
			collectorSettings.readSettings(iniWWFilter, "web");
			
			// Each manager is replaced by a new one built from its own section map, so nothing
			// from an earlier load is carried over.
			collectionSettingsManager = new CollectionSettingsManager();
			collectionSettingsManager.initFromIniMap(iniWWFilter.getSectionMap("CollectionSettings"));
			dataPatternsManager = new DataPatternsManager();
			dataPatternsManager.initFromIniMap(iniWWFilter.getSectionMap("DataPatterns"));
			
			// hardcoded settings for SAP J2EE
			if (isSapJ2ee) {
				// The SAP defaults fill in only when no PagePatternsList or CompPatternsList key
				// was given.
				if (pagePatternsStr == null) {
					pagePatternsStr = "^.*/irj/servlet/prt/portal/.*$,^.*/webdynpro/dispatcher/.*$"; 
				}
				
				if (componentPatternsStr == null) {
					componentPatternsStr = "^.*veritas_i4t_agents.*$,^.*UserPhotoRenderer$,^.*xfbuilder$";
				}
			}
			
			if (Utils.bDebug) {
				Utils.log("info", "Before breaking down to page identification lists: componentExtListStr='" + 
								componentExtListStr + "'" + 
								",pageExtListStr='" + pageExtListStr + "'" +
								", pagePatternsStr='" + pagePatternsStr + "'" +
								", componentPatternsStr='" + componentPatternsStr + "'" +
								", PageIdentificationtSeperator='" + 
								pageIdentificationtSeperator + "'");
			}
			
			// Built here, after all keys have been applied, so a PssExtListSeparator key anywhere
			// in the file affects every list.
			componentExtArray = Utils.createExtTable(componentExtListStr, pageIdentificationtSeperator);
			pageExtArray =      Utils.createExtTable(pageExtListStr, pageIdentificationtSeperator);
			
			// Page and component patterns are compiled only here, so they stay null until this
			// method has run.
			pagePatternsArray = Utils.createPattenrsTable(pagePatternsStr, pageIdentificationtSeperator);		
			componentPatternsArray = Utils.createPattenrsTable(componentPatternsStr, pageIdentificationtSeperator);		
			
			listIgnoreFilesList = Utils.createIgnoreFilesTable(ignoreFiles);
			
			vecResHeadersTable = Utils.createResHeadersTable(resHeadersList);
	
			// For example, "/opt/i3" becomes "/opt/i3/". An empty root stays empty.
			if ((0 != i3Root.length()) && (i3Root.charAt(i3Root.length()-1) != File.separatorChar)) {
				i3Root = i3Root + File.separator;
			}
			
			if (doURLTranslation) {
				if ( (null == encoding) || 
						(encoding.equals("")) )	{
					encoding = StringConversionUtils.getDefaultEncoding();
				}
			}
			
											
		} catch(Exception e) {
			Utils.log("error", "Got Exception in GetConfigurationFromFile", e);
		} finally {
			if (pageCheckOrder == null) {
				// The SAP order is chosen when serverType was "SAP WAS J2EE".
				pageCheckOrder = (isSapJ2ee) ? I4WebConst.I4W_DEFAULT_SAP_PAGE_CHECK_ORDER : I4WebConst.I4W_DEFAULT_PAGE_CHECK_ORDER;
			}
		}
		
		return rc;
	}
	
    /**
     * Init the parameters from the system properties
     *
     */
    public void loadConfigurationFromSystemProperties() {   

    	// Each of the three properties, when present and non-empty, overwrites its field
    	// unconditionally, unlike the PssI3Root and PssInstanceID keys. If getProperty throws, for
    	// example a SecurityException, all three stay null and nothing changes.
    	String instanceNameProp = null;
    	String instanceIdProp = null;
    	String i3rootProp = null;
        try {        	
        	instanceNameProp = System.getProperty("PssInstanceName");
        	instanceIdProp = System.getProperty("PssInstanceID");
        	i3rootProp = System.getProperty("PssI3Root");
        	
        } catch(Exception e){
            Utils.log("error", "Init : Exception reading the system properties for instanceId, InstanceName and I3Root.", e);            
        }
        
        if (instanceNameProp != null && instanceNameProp.length() > 0) {
        	instanceName = instanceNameProp;
        	Utils.log("info", "Init : took the PssInstanceName from the sysProperty: " + instanceNameProp);
        }
        
        if (instanceIdProp != null && instanceIdProp.length() > 0) {
        	try { 
	        	// The string is stored before parsing, so a value such as "abc" still sets
	        	// instanceIdStr while instanceID keeps its old value and the failure is logged.
	        	instanceIdStr = instanceIdProp;
	        	instanceID = Integer.parseInt(instanceIdProp);
	        	Utils.log("info", "Init : took the PssInstanceID from the sysProperty: " + instanceIdProp);
        	} catch (NumberFormatException ex) {
        		Utils.log("info", "Init : Error taking the PssInstanceID from the sysProperty: " + instanceIdProp, ex);
        	}
        }
       
        if (i3rootProp != null && i3rootProp.length() > 0) {
        	// postfix handling
            i3Root = i3rootProp;
            // Guarantees the trailing separator that file names are appended to.
            if ((0 != i3Root.length()) && (i3Root.charAt(i3Root.length()-1) != File.separatorChar))
            	   i3Root = i3Root + File.separator;   
            
        	Utils.log("info", "Init : took the PssI3Root from the sysProperty: " + i3rootProp);
        }        	
    }
	
	/**
	 * Read and set the parameters from the web.xml 
	 */
	public void loadConfigurationFromFilterConfig(final FilterConfig filterConfig) {
        if( Utils.bDebug )
        	Utils.log("info", "Loading Init Params");

        try {
	        // Every init parameter goes through the same dispatcher as the INI keys, in the order
	        // the container enumerates them. The tables are not rebuilt here.
	        for ( Enumeration e = filterConfig.getInitParameterNames(); e.hasMoreElements(); )
	        {
	            String name = (String)e.nextElement();
	            String value = filterConfig.getInitParameter(name);
	            
	            SetCfgParamFromKey(name, value);
	        }
	        
	        // For example, with PssInstanceName=shop and no PssInstanceID, instanceIdStr becomes
	        // "shop", which loagUuidJs then uses for the agents directory.
	        if ( ("".equals(instanceIdStr)) && !("".equals(instanceName)) ) {	        		
	  	    	instanceIdStr = instanceName;	
	        }
	        
    	    if (i3Root != null && !i3Root.endsWith(File.separator))  {
    	        i3Root= i3Root + File.separator;
    	    }
	        
        } catch(Exception e) {
            // An exception stops the loop, and keys already applied stay in place.
            Utils.log("error", "Exception in loadConfigurationFromFilterConfig()", e);
        }   

	    if( Utils.bDebug )
		    Utils.log("info", "Finished Loading Params");
	}	

	
	/**
	 * dump the configuration
	 */
    public void Dump(){
        
        // Writes one info line per setting. A null string or table is printed as n/a.
        Utils.log("info", "----------------------------------------------");
        Utils.log("info", "|        Precise Filter Configuration       |");        
        Utils.log("info", "----------------------------------------------");       
        
        Utils.log("info", "Filter version : 9.0.0.1269 (01/16/2012)"); 
        
        Utils.log("info", "Filter status : " + ((isActive)?"on":"off" )); 
        Utils.log("info", "Trace : '" + ((Utils.bDebug)?"on":"off" ) + "'");       
        
        Utils.log("info", "Client side : " + ((hasClientSide)?"on":"off" ) + ((clientSideUsingWCC)?" (using WCC)":"")); 
        Utils.log("info", "Correlation : " + ((isCorrelation)?"on":"off" )); 
        
        Utils.log("info", "Instance ID : '" + instanceID + "'"); 
        
        Utils.log("info", "Session cookie name : '" + ((sessionCookieName!=null)?sessionCookieName:"n/a" )+ "'");
        Utils.log("info", "I4W cookie name : '" + ((i4WebUIDCookie!=null)?i4WebUIDCookie:"n/a" )+ "'");      
        Utils.log("info", "Max I4W cookie length : '" + maxI4WebCookieSize + "'"); 

        if ( componentExtArray != null )
            Utils.log("info", "Component Extensions list : '" + Utils.extTableAsString(componentExtArray, pageIdentificationtSeperator) + "'"); 
        else 
            Utils.log("info", "Component Extensions list : 'n/a'");

        if ( pageExtArray != null )
            Utils.log("info", "Page Extensions list : '" + Utils.extTableAsString(pageExtArray, pageIdentificationtSeperator) + "'"); 
        else 
            Utils.log("info", "Page Extensions list : 'n/a'");

        if ( pagePatternsArray != null)
            Utils.log("info", "Page Patterns List : '" + Utils.pattenArrayAsString(pagePatternsArray, pageIdentificationtSeperator) + "'"); 
        else 
            Utils.log("info", "Page Patterns List : 'n/a'");

        if ( componentPatternsArray != null)
            Utils.log("info", "Component Patterns List : '" + Utils.pattenArrayAsString(componentPatternsArray, pageIdentificationtSeperator) + "'"); 
        else 
            Utils.log("info", "Component Patterns List : 'n/a'");

        if ( pageCheckOrder != null)
        	Utils.log("info", "Page Check Order : '" + Utils.extTableAsString(pageCheckOrder, ",") + "'");
        else 
            Utils.log("info", "Page Check Order : 'n/a'");

        Utils.log("info", "Ignore files list : '" + ((listIgnoreFilesList!=null)?listIgnoreFilesList.toString():"n/a")+ "'");       

        Utils.log("info", "URL translation : " + ((doURLTranslation)?"on":"off" ) + " (encoding=" + encoding + ")");
        
        Utils.log("info", "Configuration file : '" + ((configFilePath!=null)?configFilePath:"n/a" )+ "'");
        Utils.log("info", "Restart file : '" + ((restartFileName!=null)?restartFileName:"n/a" )+ "'");      
        Utils.log("info", "I3 root : '" + ((i3Root!=null)?i3Root:"n/a" )+ "'");     
        
        // Custom fields with method CUSTOM_COLLECTION_NON print nothing.
        if (customCollectedField1Method == I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE) {
            Utils.log("info", "Custom Collected Field (Field 1) :" + customCollectionTypeAsString(customCollectedField1Type) + " name = '" + customCollectedField1Key + "'");
        } 
        else if (customCollectedField1Method == I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE) {
            Utils.log("info", "Custom Collected Field (Field 1) : Collected by client side");
        }

        if (customCollectedField2Method == I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE) {
            Utils.log("info", "Custom Collected Field (Field 2) : " + customCollectionTypeAsString(customCollectedField2Type) + " name = '" + customCollectedField2Key + "'");
        } 
        else if (customCollectedField2Method == I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE) {
            Utils.log("info", "Custom Collected Field (Field 2) : Collected by client side");
        }
        
        if (customCollectedClientIpType != 0) {
            Utils.log("info", "Custom Collected Client ip : " + customCollectionTypeAsString(customCollectedClientIpType) + " name = '" + customCollectedClientIpKey + "'");
        } 
        
        // The mode is always a valid index here, because a failed parse resets it to the defaults.
        Utils.log("info", "User collection method : " + convertUserCollectionNumToStr(userCollectionMode));
        if (userCollectionMode == I4WebConst.USER_COLLECTION_MODE_USER_DEFINED) {
            Utils.log("info", "User collection type : " + customCollectionTypeAsString(customCollectedUserType));
            Utils.log("info", "User collection key : " + customCollectedUserKey);
        } 
        
        Utils.log("info", "Webgarden : " + ((isWebgarden)?"on":"off" ));    
        
        Utils.log("info", "Smartlink Coloring : " + ((isSmartlinkStcEnabled)?"on":"off" ));    
        
        Utils.log("info", "Client Side Manage Correlation : " + ((clientSideManageCorrelation)?"on":"off" ) + ", max records=" + maxNumberOfRecords + ", max time=" + maxTimeToKeepRecordsMs);    
        Utils.log("info", "STS Enabled : " + ((isSTSEnabled)?"yes":"no" ));    
        
        // Reading user.dir can throw under a security manager; the dump then shows n/a.
        String userDir = null;
        try {
        	userDir = System.getProperty("user.dir");
        } catch (final Exception ex) {
        }
        Utils.log("info", "Current dir : '" + ((userDir != null) ? userDir : "n/a") + "'");
                
        Utils.log("info", "----------------------------------------------");
        Utils.log("info", "");        
    }

    
	/**
	 * Returns null both for 0 and for any unknown type, and string concatenation prints that as
	 * "null".
	 */
	private static final String customCollectionTypeAsString(final int customCollectedFieldType) {
		switch (customCollectedFieldType) {
		case 0:
			return null;
		case I4WebConst.CUSTOM_COLLECTION_PARAM:
			return "Parameter";
		case I4WebConst.CUSTOM_COLLECTION_REQ_HEADER:
			return "Request header";
		case I4WebConst.CUSTOM_COLLECTION_COOKIE:
			return "Cookie";
		}
		
		return null;
	}	
	
	/**
	 * Inverse of customCollectionTypeAsString for the names used in the user collection method
	 * string, ignoring case. For example, "Cookie-Name" gives CUSTOM_COLLECTION_COOKIE, and
	 * anything unrecognised gives CUSTOM_COLLECTION_INVALID.
	 */
	private static final int customCollectionTypeAsNum(final String customCollectedFieldTypeStr) {
		if ("cookie-name".equalsIgnoreCase(customCollectedFieldTypeStr)) {
			return I4WebConst.CUSTOM_COLLECTION_COOKIE;
		}
		
		if ("req-header-name".equalsIgnoreCase(customCollectedFieldTypeStr)) {
			return I4WebConst.CUSTOM_COLLECTION_REQ_HEADER;
		}

		if ("parameter-name".equalsIgnoreCase(customCollectedFieldTypeStr)) {
			return I4WebConst.CUSTOM_COLLECTION_PARAM;
		}
		
		return I4WebConst.CUSTOM_COLLECTION_INVALID;
	}
	
        
	/**
	 * Make the configuration html readable 
	 * 
	 * @return a html formatted string describing the configuration
	 */
    public String htmlDump(final String sWebServerInfo){
        // Builds the page by concatenating HTML fragments, beginning with the reporting thread's
        // state taken from the collector instance.
        String out = "";
        
        out += "<H1>Precise for Web Filter is : <b>" + ((isActive)?"On":"Off" ) + "</b></H1>";
        
        ICollector c = CollectorLoader.getCollectorInstance();         
        String lastError = c.getLastError();
        // A null last error is shown as OK; any other text is shown on a red background.
        String errMsg = (lastError == null) ? null : "<span style='background-color: red'>" + lastError + "</span>"; 
        out += "<H2>Reporting thread connection status : <b>" + ( (errMsg == null) ? "OK" : errMsg) + "</b>";                        
        out += "</H2><hr><br>";       
        
        out += "Filter version: <b>9.0.0.1269 (01/16/2012)</b><br>";
        
        out += "Web Server : <b>" + ((sWebServerInfo!=null)?sWebServerInfo:"n/a" )+ "</b><br>";
        out += "Client side : <b>" + ((hasClientSide)?"on":"off" ) + ((clientSideUsingWCC)?" (using WCC)":"") + "</b><br>"; 
        out += "Correlation : <b>" + ((isCorrelation)?"on":"off" )+"</b><br>" ;
        out += "Trace : <b>" + ((Utils.bDebug)?"on":"off" ) + "</b><br>";
        
        out += "Instance Name : <b>'" + ((instanceName!=null)?instanceName:"n/a") + "'</b><br>";
        
        out += "Instance ID : <b>" + instanceID + "</b><br>";
        out += "Session Cookie Name : <b>'" + ((sessionCookieName!=null)?sessionCookieName:"n/a" )+ "'</b><br>";
        
        out += "I4Web Cookie Name : <b>'" + ((i4WebUIDCookie!=null)?i4WebUIDCookie:"n/a" )+ "'</b><br>";
        out += "Max I4Web Cookie Size : <b>" + maxI4WebCookieSize + "</b><br>";
        
        if ( componentExtArray != null )
            out += "Component Extension List : <b>'" + Utils.extTableAsString(componentExtArray, pageIdentificationtSeperator) + "'</b><br>"; 
        else
            out += "Component Extension List : <b>'n/a'</b><br>"; 

        if ( pageExtArray != null )
            out += "Page Extension List : <b>'" + Utils.extTableAsString(pageExtArray, pageIdentificationtSeperator) + "'</b><br>"; 
        else
            out += "Extension List : <b>'n/a'</b><br>"; 

        if ( pagePatternsArray != null)
            out += "Page Patterns List : <b>'" + Utils.pattenArrayAsString(pagePatternsArray, pageIdentificationtSeperator) + "'</b><br>"; 
        else 
            out += "Page Patterns List : <b>'n/a'</b><br>"; 

        if ( componentPatternsArray != null)
            out += "Component Patterns List : <b>'" + Utils.pattenArrayAsString(componentPatternsArray, pageIdentificationtSeperator) + "'</b><br>"; 
        else 
            out += "Component Patterns List : <b>'n/a'</b><br>"; 
        
        if ( pageCheckOrder != null)
            out += "Page Check Order : <b>'" + Utils.extTableAsString(pageCheckOrder, ",") + "'</b><br>"; 
        else 
            out += "Page Check Order : <b>'n/a'</b><br>"; 
        
        out += "Ignore files list : <b>'" + ((listIgnoreFilesList!=null)?listIgnoreFilesList.toString():"n/a")+ "'</b><br>";
        
        out += "URL translation : <b>" + ((doURLTranslation)?"on":"off") + " (encoding=" + encoding + ") </b>" + "<br>";

        out += "Configuration File : <b>'" + ((configFilePath!=null)?configFilePath:"n/a" ) + "'</b>" + "<br>";
        out += "Restart File : <b>'" + ((restartFileName!=null)?restartFileName:"n/a" ) + "'</b>" + "<br>";
        out += "I3 root : <b>'" + ((i3Root!=null)?i3Root:"n/a" ) + "'</b>" + "<br>";
        
        String userDir = null;
        try {
        	userDir = System.getProperty("user.dir");
        } catch (final Exception ex) {
        }
        out += "Current dir : <b>'" + ((userDir != null) ? userDir : "n/a") + "'</b>" + "<br>";
        
        out += "Webgarden : <b>" + ((isWebgarden)?"on":"off" ) + "</b><br>";    
        
        out += "SmartLink Coloring : <b>" + ((isSmartlinkStcEnabled)?"on":"off" ) + "</b><br>";    
        
        out += "Client Side Manage Correlation : <b>" + ((clientSideManageCorrelation)?"on":"off" ) + "</b>, max records=" + maxNumberOfRecords + ", max time=" + maxTimeToKeepRecordsMs + "<br>";
        
        out += "Is Siebel App : <b>" + ((isSiebelApp)?"true":"false" )+"</b><br>" ;
        out += "Is Sap J2ee : <b>" + ((isSapJ2ee)?"true":"false" )+"</b><br>" ;
        out += "Is Peoplesoft 8.5x : <b>" + ((isPeoplesoft85x)?"true":"false" )+"</b><br>" ;
        
        if (customCollectedField1Method == I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE) {
            out += "Custom Collected Field (Field 1) : <b>" + customCollectionTypeAsString(customCollectedField1Type) + " name = '" + customCollectedField1Key + "'</b>" + "<br>";
        } 
        else if (customCollectedField1Method == I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE) {
            out += "Custom Collected Field (Field 1) : <b>Collected by client side</b><br>";
        }

        if (customCollectedField2Method == I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE) {
            out += "Custom Collected Field (Field 2) : <b>" + customCollectionTypeAsString(customCollectedField2Type) + " name = '" + customCollectedField2Key + "'</b>" + "<br>";
        } 
        else if (customCollectedField2Method == I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE) {
            out += "Custom Collected Field (Field 2) : <b>Collected by client side</b><br>";
        }
        
        out += "User collection method : <b>" + convertUserCollectionNumToStr(userCollectionMode) + "</b><br>";
        if (userCollectionMode == I4WebConst.USER_COLLECTION_MODE_USER_DEFINED) {
            out += "User collection type : <b>" + customCollectionTypeAsString(customCollectedUserType) + "</b><br>";
            out += "User collection key : <b>" + customCollectedUserKey + "</b><br>";
        } 
        
        out += "Collect post parameters : <b>" + collectPostParams + "</b><br>";
        
        // A port of -1 suppresses the collector line; otherwise the address is shown as loopback
        // with that port.
        int port = c.getPort();
        if ((port != -1) ) {
                out += "Reporting thread collector : <b>127.0.0.1:" + port + "</b>" + "<br>";
            
            }
        
        out += "Reporting thread long reconnect timeout : <b>" + collectorSettings.reconnectLongTimeout + "ms</b>" + "<br>";
        out += "Reporting thread short reconnect timeout : <b>" + collectorSettings.reconnectShortTimeout + "ms</b>" + "<br>";
        out += "Reporting thread short reconnect tries : <b>" + collectorSettings.shortReconnectTries + "</b>" + "<br>";
        out += "Reporting thread flush timeout : <b>" + collectorSettings.flushTimeout + " seconds</b>" + "<br>";
        out += "Reporting thread number of buffers in queue : <b>" + collectorSettings.queueBufNum + "</b>" + "<br>";
        out += "Reporting thread size of buffer in queue : <b>" + collectorSettings.queueBufSize + " bytes</b>" + "<br>";
            
        return out;
    }
	
    
	/**
	 * Passes every key of one section to SetCfgParamFromKey, in the order getAllSectionKeys
	 * returns them.
	 */
	private void GetIniParams(final IniManager ini,
			final String sSectionName) 
	{
		final String[] arrKeys = ini.getAllSectionKeys(sSectionName);
		
		// A section missing from the file yields null and is skipped.
		if (arrKeys == null) return;
		
		for (int i=0; i < arrKeys.length; i++ ) {
			
			final String name = arrKeys[i];		
			final String value = ini.getKeyValue(sSectionName, arrKeys[i]);
			
			SetCfgParamFromKey(name, value);
		}		
	}
	
	
	/**
	 * Compares the key, ignoring case, against each known name in turn. The first match handles it
	 * and returns. Unknown keys are ignored without a log line, and a null key or value is
	 * dropped.
	 */
	private void SetCfgParamFromKey(final String sKeyName,
			final String sKeyValue)
	{
		if ( (null == sKeyName) || (null == sKeyValue) ) {
			return;
		}
		
		// Only turns tracing on, never off. Utils.bDebug is static, so every configuration object
		// and copy shares it.
		if( sKeyName.equalsIgnoreCase("PssFilterTrace") || 
			sKeyName.equalsIgnoreCase("IsDebug") ) {			
				
			if (sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				
				Utils.bDebug = true;					
				DumpIniParam(sKeyName, sKeyValue);					
			}
			
			return;
		}
		

		// This and the next two flags are on-only: a value such as "0" leaves the current setting
		// unchanged.
		if ( sKeyName.equalsIgnoreCase( "PssCorrelationMode" ) ) {
			
			if (sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				isCorrelation = true;
				DumpIniParam(sKeyName, sKeyValue);										
			}			
			
			return;
		}		
		
				
		if( sKeyName.equalsIgnoreCase("PssHasClientSide") ) {
			if(sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				hasClientSide = true;
				DumpIniParam(sKeyName, sKeyValue);										
			}
			
			return;
		}

		if ( sKeyName.equalsIgnoreCase("PssClientSideUsingWCC") ) {
			if(sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				clientSideUsingWCC = true;
				DumpIniParam(sKeyName, sKeyValue);										
			}
			
			return;
		}

		// Unlike the on-only flags, this key sets the value both ways: anything other than "1" or
		// "true" turns it off.
		if ( sKeyName.equalsIgnoreCase("client-side-manage-correlation") ) {
			if (sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				clientSideManageCorrelation = true;
			} else {
				clientSideManageCorrelation = false;
			}

			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}

		// If the number does not parse, the previous value is kept and an error line is logged.
		if ( sKeyName.equalsIgnoreCase("max-time-to-keep-records-ms") ) {
			try {
				maxTimeToKeepRecordsMs = Integer.parseInt(sKeyValue);
			} catch (final Exception ex) {
			 	Utils.log("info", "Init : Error Setting '" + sKeyName + "' to '" + sKeyValue +"'");                						
			}
			
			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}

		if ( sKeyName.equalsIgnoreCase("max-number-of-records") ) {
			try {
				maxNumberOfRecords = Integer.parseInt( sKeyValue );
			} catch (final Exception e) {
			 	Utils.log("info", "Init : Error Setting '" + sKeyName + "' to '" + sKeyValue +"'");                						
			}

			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}		

		if( sKeyName.equalsIgnoreCase("web_disable_correlation") ) {
			if(sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true")) {
				// if this parameter present, the if CorrelationMode present will be ignored!!!
				isCorrelation = false;
				DumpIniParam(sKeyName, sKeyValue);										
			}
			
			return;
		}		
		
		
		// Both names write the same field, so whichever key is processed last wins.
		if( sKeyName.equalsIgnoreCase( "PssInstanceName" ) || 
			sKeyName.equalsIgnoreCase( "PssPipeName" ) ) {
			
			instanceName = sKeyValue;
			DumpIniParam(sKeyName, instanceName);
			
			return;
		}
		
		// This key is only honoured when os.name does not contain "win". A trailing separator is
		// added to a non-empty path so file names can be appended directly.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1
				&& sKeyName.equalsIgnoreCase("pcs_shm_dir")) {
			pipePath = sKeyValue;

			if (pipePath.length() > 0 && pipePath.charAt(pipePath.length() - 1) != File.separatorChar) {
				pipePath = pipePath + File.separatorChar;
			}
			
			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}

		// Takes the value only while i3Root is empty, so a root from the system properties or from
		// an earlier key is kept. The log shows the value that remains.
		if( sKeyName.equalsIgnoreCase("PssI3Root") ) {
			
			if (i3Root.length() == 0) {
				// Don't override!
				i3Root = sKeyValue;
			}
			DumpIniParam(sKeyName, i3Root);
			
			return;
		}		
		

		if( sKeyName.equalsIgnoreCase("web_parameter_delimiters") ) {
			parameterDelimiters = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}
		// Only "1" or "true", in any case, turns POST parameter collection on.
		if( sKeyName.equalsIgnoreCase("collect_post_parameters") ) {
			collectPostParams = getBoolean(sKeyValue);
			DumpIniParam(sKeyName, sKeyValue);										
			return;
		}
		if( sKeyName.equalsIgnoreCase("PssSessionCookieName") ||
				sKeyName.equalsIgnoreCase("full_session_name")) {
			sessionCookieName = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);
			
			return;
		}
		
		// For example, "abc" parses as 0 and is ignored silently. A number above
		// WEB_MAX_I4W_COOKIE_SIZE is logged and ignored, so only 1 to the maximum is stored.
		if( sKeyName.equalsIgnoreCase("PssMaxI4WCookieSize") ) {
			
			int n; 
			try {
				n = Integer.parseInt(sKeyValue);
			} catch (final Exception e) {
				n = 0;
			}
			
			if (n > 0) {
				if (n > I4WebConst.WEB_MAX_I4W_COOKIE_SIZE) {
					Utils.log("info", "Init : 'PssMaxI4WCookieSize' value (" + sKeyValue + ") is bigger than '" 
							+ I4WebConst.WEB_MAX_I4W_COOKIE_SIZE + "'. Ignoring.");
				}
				else {
					maxI4WebCookieSize = n;
					DumpIniParam(sKeyName, sKeyValue);															
				}
			}
			
			return;
		}		
		
		// instanceIdStr takes the raw text before the length check, so it holds the text even when
		// the numeric ID is left unchanged. For example, "1234567" has 7 characters and is
		// rejected.
		if ( sKeyName.equalsIgnoreCase( "PssInstanceID" ) ) {
			instanceIdStr = sKeyValue;
			
			if (instanceIdStr.length() > 6) {									        	
				Utils.log("info", "Init : 'PssInstanceID' value (" +  instanceIdStr + ") is longer than 6 digits. Ignoring.");
			}
			else {
				int n;
				try { 
					n = Integer.parseInt( sKeyValue );
				} catch (final Exception e) {
					n = 0;
				}

				// Accept long values - up to 6 characters
				if (0 != n) {
					// don't override if value is passed as a filter parameter
					if (instanceID == 0) {
						instanceID = n;	
					}
					
					// Regenerate smartLinkColoringInstanceIdPrefix						
					smartLinkColoringInstanceIdPrefix = "-" + instanceID + ":";
					
					DumpIniParam(sKeyName, instanceIdStr);
				}					
			}
			
			return;
		}
		
		
		// Appends rather than replaces. For example, adding X-Custom to the default list gives
		// "...;Accept-Ranges;X-Custom", and repeated keys keep adding.
		if ( (sKeyName.equalsIgnoreCase("PssHeadersList")) ) {
			resHeadersList += (";" + sKeyValue);
			DumpIniParam(sKeyName, sKeyValue);
			
			return;
		}		

		// This list and the three that follow are stored as raw strings; loadConfigurationFromFile
		// turns them into tables.
		if ( sKeyName.equalsIgnoreCase("PssCompExtList")) { 
				componentExtListStr = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);											
			
				return;
		}
		
		if ( sKeyName.equalsIgnoreCase("PssExtList")) { 
			pageExtListStr = sKeyValue;			
			DumpIniParam(sKeyName, sKeyValue);									
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase("PagePatternsList")) { 
			pagePatternsStr = sKeyValue;			
			DumpIniParam(sKeyName, sKeyValue);									
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase("CompPatternsList")) { 
			componentPatternsStr = sKeyValue;			
			DumpIniParam(sKeyName, sKeyValue);									
			return;
		}

		// Always split on a comma, with no trimming. Each entry must exactly match one of the four
		// names in returnUriType, or it never matches.
		if ( sKeyName.equalsIgnoreCase("PageCheckOrder")) { 			
			pageCheckOrder = sKeyValue.split(",");
			DumpIniParam(sKeyName, sKeyValue);									
			return;
		}
		
		// Takes effect on the tables only at loadConfigurationFromFile's rebuild, where it applies
		// to all four lists.
		if ( sKeyName.equalsIgnoreCase("PssExtListSeparator")) { 			
			pageIdentificationtSeperator = sKeyValue;			
			DumpIniParam(sKeyName, sKeyValue);									
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase("PssIgnoreFiles") ||
		     sKeyName.equalsIgnoreCase("ignore_files") ) { 
				ignoreFiles = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);																
				return;
		}

		if ( sKeyName.equalsIgnoreCase("PssIgnoreConfFile")) {
			ignoreConfFile = getBoolean(sKeyValue);
			DumpIniParam(sKeyName, sKeyValue);
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "PssURLEncodingName" ) ) {
			encoding = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);
			return;
		}				
			
		if ( sKeyName.equalsIgnoreCase( "PssUseURLEncoding" ) ) {				
			doURLTranslation = getBoolean(sKeyValue);
			DumpIniParam(sKeyName, sKeyValue);
			return;
		}				
		
		// A value other than client or server leaves the method unchanged, though the key is still
		// logged.
		if ( sKeyName.equalsIgnoreCase( "user_def1_collection_method" ) ) {	
			if ( sKeyValue.equalsIgnoreCase("client") ) {
				customCollectedField1Method = I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE;
			}
			else if ( sKeyValue.equalsIgnoreCase("server") ) {
				customCollectedField1Method = I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE;
			}

			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase( "user_def2_collection_method" ) ) {
			if ( sKeyValue.equalsIgnoreCase("client") ) {
				customCollectedField2Method = I4WebConst.CUSTOM_COLLECTION_CLIENT_SIDE;
			}
			else if ( sKeyValue.equalsIgnoreCase("server") ) {
				customCollectedField2Method = I4WebConst.CUSTOM_COLLECTION_SERVER_SIDE;
			}

			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}		

		// The key name fixes the source type and the value names the item. When several
		// user_def1_* keys are given, the last one processed decides both.
		if ( sKeyName.equalsIgnoreCase( "user_def1_cookie_name" ) ) {
			customCollectedField1Type = I4WebConst.CUSTOM_COLLECTION_COOKIE;
			customCollectedField1Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def1_parameter_name" ) ) {	
			customCollectedField1Type = I4WebConst.CUSTOM_COLLECTION_PARAM;
			customCollectedField1Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def1_req_header" ) ) {	
			customCollectedField1Type = I4WebConst.CUSTOM_COLLECTION_REQ_HEADER;
			customCollectedField1Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def2_cookie_name" ) ) {	
			customCollectedField2Type = I4WebConst.CUSTOM_COLLECTION_COOKIE;
			customCollectedField2Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase( "user_def2_parameter_name" ) ) {	
			customCollectedField2Type = I4WebConst.CUSTOM_COLLECTION_PARAM;
			customCollectedField2Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def2_req_header" ) ) {	
			customCollectedField2Type = I4WebConst.CUSTOM_COLLECTION_REQ_HEADER;
			customCollectedField2Key = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase( "user_def_ip_cookie_name" ) ) {
			customCollectedClientIpType = I4WebConst.CUSTOM_COLLECTION_COOKIE;
			customCollectedClientIpKey = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def_ip_parameter_name" ) ) {	
			customCollectedClientIpType = I4WebConst.CUSTOM_COLLECTION_PARAM;
			customCollectedClientIpKey = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if ( sKeyName.equalsIgnoreCase( "user_def_ip_req_header" ) ) {	
			customCollectedClientIpType = I4WebConst.CUSTOM_COLLECTION_REQ_HEADER;
			customCollectedClientIpKey = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		// user collection settings
		if ( sKeyName.equalsIgnoreCase( "method" ) ) {	
			try {
				parseUserCollectionSettings(sKeyValue);
			} catch (Exception ex) {
				// Resetting to the defaults keeps userCollectionMode from staying at -1, which
				// convertUserCollectionNumToStr could not index.
				Utils.log("error", "Init : Error parsing user collection settings:" +ex.getMessage() + ", using default settings");
				setUserCollectionDefaults();
			}
			return;
		}		
		
		if ( sKeyName.equalsIgnoreCase( "serverType" ) ) {	
			// Only this exact server type, ignoring case, turns on the SAP handling.
			if ("SAP WAS J2EE".equalsIgnoreCase(sKeyValue)) {
				isSapJ2ee = true;
			}
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase( "application" ) ) {	
			if ("Siebel".equalsIgnoreCase(sKeyValue)) {
				isSiebelApp = true;
			}
			else if ("PeopleSoft".equalsIgnoreCase(sKeyValue)) {
				isPeoplesoftApp = true;
			}
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}
		
		if ( sKeyName.equalsIgnoreCase( "applicationVersion" ) ) {	
			appVersion = sKeyValue;
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}		
		
		if (sKeyName.equalsIgnoreCase( "PssAuthIpsList" ) ) {
			authorizedIps = "," + sKeyValue + ",";
			return;
		}
		
		if (sKeyName.equalsIgnoreCase( "PssWebgarden" ) ) {
			isWebgarden = getBoolean(sKeyValue);
			DumpIniParam(sKeyName, sKeyValue);				
			return;
		}

		if (sKeyName.equalsIgnoreCase( "PssWebgardenSampling" ) ) {
			// For example, "2500" gives 2500, while "2s" gives WEB_GARDEN_SAMPLING_INTERVAL.
			webgardenSampling = getInt(sKeyValue, WEB_GARDEN_SAMPLING_INTERVAL);
			return;
		}

		if (sKeyName.equalsIgnoreCase( "PssFilterDoCollectorSettings" ) ) {
			doCollectionSettings = getBoolean(sKeyValue);
			return;
		}

		if (sKeyName.equalsIgnoreCase( "PssFilterDoDataPatterns" ) ) {
			doDataPatterns = getBoolean(sKeyValue);
			return;
		}

		if (sKeyName.equalsIgnoreCase( "PssSmartLinkStcEnabled" ) ) {
			isSmartlinkStcEnabled = getBoolean(sKeyValue);
			return;
		}
		
		if (sKeyName.equalsIgnoreCase( "PssSmartLinkStcDetailed" ) ) {
			// "D" selects detailed coloring and "S" simple coloring.
			smartLinkColoringPrefix = getBoolean(sKeyValue) ? "D" : "S";
			return;
		}
		
		if (sKeyName.equalsIgnoreCase( "PssFilterDoLocations" ) ) {
			doLocations = getBoolean(sKeyValue);
			return;
		}
		
		if (sKeyName.equalsIgnoreCase( "PssSTSEnabled" ) ) {
			isSTSEnabled = getBoolean(sKeyValue);			
			return;
		}
		
	}


    /**
     * Auto mode, with an invalid type and no key, so no custom user source is used.
     */
    private void setUserCollectionDefaults() {
		userCollectionMode = I4WebConst.USER_COLLECTION_MODE_AUTO;
		customCollectedUserType = I4WebConst.CUSTOM_COLLECTION_INVALID;
		customCollectedUserKey = null;
	}

	/**
	 * Expects a valid index; -1 or a number past the end of the array throws.
	 */
	public static final String convertUserCollectionNumToStr(int num) {
		return BaseConstants.USER_COLLECTION_MODE[num];
	}
	
	/**
	 * A mode's number is its position in the array. The first case-insensitive match wins, and -1
	 * means unknown.
	 */
	public static final int convertUserCollectionToNum(final String userCollectionStr) {
		for (int i=0; i < BaseConstants.USER_COLLECTION_MODE.length; i++) {
			if (BaseConstants.USER_COLLECTION_MODE[i].equalsIgnoreCase(userCollectionStr)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 *	Parse the user collection method settings string
	 * 
	 * @param userCollectionSettingsString
	 * @throws Exception on any problem parsing the string
	 */
	private void parseUserCollectionSettings(final String userCollectionSettingsString) throws Exception {

		// A null or empty string leaves the current user collection settings unchanged. Otherwise
		// the string is split on "|"; the first part names the mode, and the user-defined mode
		// also needs a type and a key.
		if  (userCollectionSettingsString == null || "".equals(userCollectionSettingsString) ) {
			return;
		}
		
		// split the string to variables array
			String[] varaibles = userCollectionSettingsString.split("\\|");
			
		// convert the first variable to the method number
			userCollectionMode = convertUserCollectionToNum(varaibles[0]);
			// Throwing here leaves userCollectionMode at -1 until the caller's catch resets it.
			if (userCollectionMode == -1) {
				throw new Exception("illegal user collection method - '" + varaibles[0] + "', in string '" + userCollectionSettingsString + "'");
			}
			
			Utils.log("info", "Init : Setting user collection method to '" + varaibles[0] + "'");
			// check the custom user mode variables
			if (I4WebConst.USER_COLLECTION_MODE_USER_DEFINED == userCollectionMode) {
				// check number of input variables respecting the method parameters
				if (varaibles.length != 3) {
					// Exactly three parts are needed. For example, a user-defined mode name
					// followed by |cookie-name|LOGIN sets the cookie type and the key LOGIN.
					// Ending the string with |cookie-name| yields only two parts, because split
					// drops trailing empty strings, so it throws.
					throw new Exception("illegal 'user defined server' method - not enough parameters in '" + userCollectionSettingsString + "'");
				}
				
	            // set user customCollectedUserType according to the value of varaibles[1]
				String type = varaibles[1];
				// The type name must be one of cookie-name, req-header-name or parameter-name.
				customCollectedUserType = customCollectionTypeAsNum(type);
				if (customCollectedUserType == I4WebConst.CUSTOM_COLLECTION_INVALID) {
					throw new Exception("Invalid custom user collection type - '" + type + "'");
	            }
	            
	            // set user collection key as the varaibles[2]
				customCollectedUserKey = varaibles[2];
	            
	            Utils.log("info", "Init 'user defined server' method: type=" + type + ", collect=" + customCollectedUserKey);
			}
	    }


	/**
	 * Only "1" or "true", in any case, gives true; "yes" or "on" give false. Callers pass non-null
	 * values only, because SetCfgParamFromKey drops nulls first.
	 */
	private static boolean getBoolean(final String sKeyValue) {
		return (sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true"));
	}
	
	/**
	 * Only a NumberFormatException is turned into the default.
	 */
	private static int getInt(final String sKeyValue, final int defVal) {
		try {
			return Integer.parseInt( sKeyValue );
		} catch (final NumberFormatException ex) {
			return defVal; 
		}
	}
		
	private void DumpIniParam(String key, String value) {
		Utils.log("info","Init : Setting '" + key + "' to '" + value +"'");                						
	}

	public boolean isAuthorizedIp(final String ip) {
		if (authorizedIps == null) {
			return true;
		}
		
		return ip.equals("127.0.0.1") || authorizedIps.indexOf("," + ip + ",") >= 0;  
	}


	/**
	 * Object.clone makes a shallow copy, so the copy shares the tables, lists, managers and
	 * collectorSettings with the source. collectorSettings still reads i3Root from the source.
	 */
	public I4WebFilterConfiguration makeCopy() {
		try {					
			return (I4WebFilterConfiguration)clone();
		} catch (final CloneNotSupportedException ex) {
			return null;
		}
	}
	
	/**
	 * Tables built from the list strings by setConfigurationDefaults (extensions) and by
	 * loadConfigurationFromFile (all four). returnUriType reads them.
	 */
	private String[] componentExtArray;
	private String[] pageExtArray;
	private Pattern[] pagePatternsArray;
	private Pattern[] componentPatternsArray;
	public	LinkedList listIgnoreFilesList;
	
	
	
	
	/**
	 * The check name picks one table. An unknown name or a null table gives NO_MATCH. Patterns use
	 * find, so they match anywhere in the URI unless anchored; for example, "dispatcher" matches
	 * "/x/dispatcher/y".
	 */
	public final int returnUriType(final String checkName, final String uri) {
	    if ("component-extension-list".equals(checkName)) {
    		if (componentExtArray != null) {
    			for (int i=0; i < componentExtArray.length; i++) {
    				if (Utils.endsWithExtension(uri, componentExtArray[i])) {
    					return I4WebConst.COMPONENT_URI;
    				}
    			}
    		}
	    } else if ("page-extension-list".equals(checkName)) {
			if (pageExtArray != null) {
				for (int i=0; i < pageExtArray.length; i++) {
					if (Utils.endsWithExtension(uri, pageExtArray[i])) {
						return I4WebConst.PAGE_URI;
					}
				}
			}

		} else if ("page-patterns-list".equals(checkName)) {
			if (pagePatternsArray != null) {
				for (int i=0; i < pagePatternsArray.length; i++) {
					Matcher matcher = pagePatternsArray[i].matcher(uri);
					if (matcher.find()) {
						return I4WebConst.PAGE_URI;
					}
				}
			}
			
		} else if ("component-patterns-list".equals(checkName)) {
			if (componentPatternsArray != null) {
				for (int i=0; i < componentPatternsArray.length; i++) {
					Matcher matcher = componentPatternsArray[i].matcher(uri);
					if (matcher.find()) {
						return I4WebConst.COMPONENT_URI;
					}
				}
			}
			
		}
	    
	    return I4WebConst.NO_MATCH;
	}
    

	/**
	 * A null URI is not a page. Any query string is cut off first, so "/a/b.jsp?x=1" is checked as
	 * "/a/b.jsp".
	 */
	public final boolean isPage(String uri) {
		if (uri == null) {
			return false;
		}
		
		final int queryStringIndex = uri.indexOf("?");
		if (queryStringIndex != -1) {
			uri = uri.substring(0, queryStringIndex);
		}
		
		int uriType = I4WebConst.NO_MATCH;
		// The loop header calls returnUriType after each pass and stops at the first check that
		// gives a non-zero answer, so pageCheckOrder sets priority. A URI matching both a page and
		// a component list is classed by whichever list comes first. This needs pageCheckOrder to
		// be set, which loadConfigurationFromFile, even without a file, or a PageCheckOrder key
		// does; setConfigurationDefaults leaves it null.
		for (int i=0; i < pageCheckOrder.length && uriType == I4WebConst.NO_MATCH; uriType = returnUriType(pageCheckOrder[i++], uri)) { 
		}
		
		if (uriType == I4WebConst.PAGE_URI) {
			return true;
		} else if (uriType == I4WebConst.COMPONENT_URI) {
			return false;
		}
		
		// When no check decides, a dot after the last slash marks a file and so not a page. For
		// example, "/app/logo.png" has its dot at 9 and last slash at 4, so it gives false;
		// "/v1.2/home" has its dot at 3 and last slash at 5, so it gives true; "/app/home" has no
		// dot and gives true.
		int dotPtr = uri.lastIndexOf('.');
		int sepPtr = uri.lastIndexOf('/');
		if (dotPtr > sepPtr) {	// file name.extension
			return false;
		}
		else {
			return true;
		}
	}

	
	public void setSmartlinkEnabled() {
		// Can only turn smart-link coloring off, never on, so it belongs after all loaders have
		// run.
		isSmartlinkStcEnabled = isSmartlinkStcEnabled && doCollectionSettings && doDataPatterns;
		
		if (Utils.bDebug) {
			Utils.log("info", "isSmartlinkStcEnabled=" + isSmartlinkStcEnabled + "(doCollectionSettings=" + doCollectionSettings + ", doDataPatterns=" + doDataPatterns + ")");
		}
	}


	public void loagUuidJs() {
		// With client-side correlation management off, uuidJs keeps its current value.
		if (!clientSideManageCorrelation) {
			return;
		}
		
		// Relies on i3Root ending in a separator. The result is i3Root, then the agents directory
		// for instanceIdStr, then i4web_pss_uuid.js.
		final String fileName = i3Root + I4WebConst.instanceAgentsDir(instanceIdStr) + "i4web_pss_uuid.js";
		
		try {
			uuidJs = new UuidJs(fileName, "var I4Web_md5=\"@@md5@@\"; var I4Web_md5_value=\"@@id@@\";");
			Utils.log("info", "Read the following uuid js: '" + uuidJs.toString() + "'");				
		} catch (final Exception ex) {
			// A read failure is logged and uuidJs keeps its previous value.
			Utils.log("error", "Unable to read uuid js '" + fileName + "' : " + ex.getMessage());
		}
	}
}
