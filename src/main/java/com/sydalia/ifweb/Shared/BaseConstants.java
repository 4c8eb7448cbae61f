/*
 * Holds the constants shared across the web agent code: configuration section and key names,
 * default numbers for the report queue and reconnection, user-collection and server-type codes
 * with their display strings, and relative install paths. Every directory path is built with
 * File.separator when the class initializes and ends in a separator, so a file or directory name
 * can be appended directly. The instance* methods extend the instances directory with a
 * caller-supplied instance id. The integer user-collection mode codes 0 to 12 are also indexes
 * into USER_COLLECTION_MODE, so the two must change together.
 */
package com.sydalia.ifweb.Shared;

import java.io.File;

public class BaseConstants
{
	/**
	 * Operation system types.
	 */
	public static boolean IS_OS_WINDOWS  = (System.getProperty("os.name").toLowerCase().indexOf("win") != -1);
	/**
	 * The separator of the running platform, e.g. "\r\n" on Windows and "\n" on Unix-like systems,
	 * read once at class load.
	 */
	public static final String NEW_LINE_STR = System.getProperty("line.separator");
	
	/**
	 * A plain int with no conversion; any code that reads or writes this length field must use the
	 * same width.
	 */
	public static final int INPUT_RECORD_LENGTH_NUM_OF_BYTES = 5;
	
	public static final int DEFAULT_WEB_COLLECTOR_PORT =  20999;

	public static final String RECORD_VERSION = "1.0";
	
	public static final String INIT_LOG_VAR = "PssInitLog";
	public static final String PSS_WEB_SECTION_NAME = "web";
	public static final String PSS_COLLECTION_SETTINGS_SECTION_NAME = "CollectionSettings";
	public static final String PSS_DATA_PATTERN_SECTION_NAME = "DataPatterns";
	public static final String PSS_USER_COLLECTION_SECTION_NAME = "UserCollection";
	/**
	 * Section names are exact strings, so this value must keep its spelling exactly as it stands.
	 */
	public static final String PSS_PAGE_IDENTIFICATION_SECTION_NAME = "PageIndetification";

	
	/**
	 * The names down to the collector settings are plain keys. Only their text matters, and each
	 * must match the key used in the settings source exactly.
	 */
	public static final String SERVER_TYPE_TXT = "serverType";
	public static final String AGENT_REAL_NAME_TXT = "realName";
	public static final String PSS_FILTER_TRACE_TXT = "PssFilterTrace";
	public static final String PSS_INSTANCE_NAME_TXT = "PssInstanceName";
	public static final String PSS_I3_ROOT_TXT = "PssI3Root";
	public static final String PSS_CLUSTER_NAME_TXT = "PssClusterName";
	public static final String PSS_INSTANCE_ID_TXT = "PssInstanceID";
	public static final String PSS_SESSION_COOKIE_TXT = "PssSessionCookieName";
	public static final String PSS_MAX_I4W_COOKIE_SIZE_TXT = "PssMaxI4WCookieSize";
	public static final String PSS_CORRELATION_MODE_TXT = "PssCorrelationMode";
	public static final String PSS_HAS_CLIENT_SIDE_TXT = "PssHasClientSide";
	public static final String PSS_CLIENT_SIDE_USING_WCC_TXT = "PssClientSideUsingWCC";
	public static final String PSS_COMP_EXT_LIST_TXT = "PssCompExtList";
	public static final String PSS_PAGE_EXT_LIST_TXT = "PssExtList";
	public static final String PSS_PAGE_PATTERNS_LIST_TXT = "PagePatternsList";
	public static final String PSS_COMP_PATTERNS_LIST_TXT = "CompPatternsList";
	public static final String PSS_PAGE_CHECK_ORDER_TXT = "PageCheckOrder";
	public static final String PSS_EXT_LIST_SEPARATOR_TXT = "PssExtListSeparator";
	public static final String PSS_IGNORE_CONF_FILE_TXT = "PssIgnoreConfFile";
	public static final String PCS_SHM_DIR_TXT = "pcs_shm_dir";
	public static final String PSS_IGNORE_FILES_TXT = "PssIgnoreFiles";
	public static final String PSS_FILTER_USE_ENCODING_TXT = "PssUseURLEncoding";
	public static final String PSS_FILTER_ENCODING_NAME_TXT = "PssURLEncodingName";
	public static final String PSS_RES_HEADERS_LIST_TXT = "PssHeadersList";
	/**
	 * Unlike most keys around it, this one and the web_* keys below use lowercase with
	 * underscores, so the key style differs from the Pss-prefixed camel case.
	 */
	public static final String PSS_IIS_INSTANCE_NUM_TXT = "iis_instance_number";
	public static final String PSS_WEB_WEBGARDEN = "PssWebgarden";
	public static final String PSS_WEB_WEBGARDEN_SAMPLING = "PssWebgardenSampling";
	public static final String WEB_PARAMETER_DELIMITERS = "web_parameter_delimiters";
	public static final String WEB_CUT_PARAMETERS = "web_cut_parameters";
	public static final String WEB_COLLECT_POST_PARAMS = "collect_post_parameters";
	public static final String PSS_AUTHORIZED_IPS = "PssAuthIpsList";
	public static final String PSS_PRIVATE_LOG = "PssPrivateLog";
	public static final String PSS_WEBSERVER_LOG = "PssWebServerLog";
	public static final String PSS_I3_LOG = "PssI3Log";
	public static final String PSS_SMARTLINK_STC_ENABLED = "PssSmartLinkStcEnabled";
	public static final String PSS_SMARTLINK_STC_DETAILED = "PssSmartLinkStcDetailed";
	public static final String PSS_APPLICATION = "application";
	public static final String PSS_APPLICATION_VERSION = "applicationVersion";
	
	public static final String SMARTLINK_STC_COLORING_PREFIX_STANDARD = "S";
	public static final String SMARTLINK_STC_COLORING_PREFIX_DETAILED = "D";
	
	/**
	 * The reconnect timeouts are named in milliseconds while the buffer flush timeout is named in
	 * seconds, so values must be supplied in those units.
	 */
	public static final String PSS_REPORT_THREAD_PROCESS_INTERVAL_MS = "PssReportThreadProcessIntervalMs";
	public static final String PSS_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS = "PssReportThreadLongReconnectTimeoutMs";
	public static final String PSS_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS = "PssReportThreadShortReconnectTimeoutMs";
	public static final String PSS_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS = "PssReportThreadBufferFlushTimeoutSeconds";
	public static final String PSS_REPORT_THREAD_SHORT_RECONNECT_TRIES = "PssReportThreadShortReconnectTries";
	public static final String PSS_NUM_OF_BUFFERS_IN_QUEUE = "PssNumOfBuffersInQueue";
	public static final String PSS_QUEUE_SINGLE_BUFFER_SIZE = "PssQueueSingleBufferSize";

	
	public static final String PSS_COLLECTOR_IP = "PssCollectorIp";
	public static final String PSS_COLLECTOR_PORT = "PssCollectorPort";
	public static final String PSS_COLLECTOR_PORT_FILE = "PssCollectorPortFile";
	
	/**
	 * Defaults for the queue keys above: 10 buffers of 100 × 1024 = 102,400 each, i.e. 1,024,000
	 * across a full queue.
	 */
	public static final int DEFAULT_NUM_OF_BUFFERS_IN_QUEUE = 10;
	public static final int DEFAULT_QUEUE_SINGLE_BUFFER_SIZE = 100 * 1024;
	
	/**
	 * The flush timeout is in seconds (1 s), unlike the millisecond reconnect timeouts below it.
	 */
	public static final int DEFAULT_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS = 1;
	/**
	 * 15 × 1000 = 15,000 ms, fifteen times the 1,000 ms short timeout. Together with 3 short
	 * tries, this gives the two reconnect delays their defaults.
	 */
	public static final int DEFAULT_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS = 15 * 1000;
	public static final int DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS = 1000;
	public static final int DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TRIES = 3;


	/**
	 * The two user-defined field sets are parallel: each key differs only in the digit 1 or 2, so
	 * a change to one set usually has to be mirrored in the other.
	 */
	public static final String USER_DEFINED1_COLLECTION_METHOD = "user_def1_collection_method";
	public static final String USER_DEFINED1_COOKIE_NAME = "user_def1_cookie_name";
	public static final String USER_DEFINED1_REQ_HEADER= "user_def1_req_header";
	public static final String USER_DEFINED1_PARAMETER_NAME= "user_def1_parameter_name";
	public static final String USER_DEFINED1_DOM_ELEMENT= "user_def1_dom_element";
	public static final String USER_DEFINED1_CUSTOM_FUNC_FILE_PATH= "user_def1_custom_func_file_name";
	public static final String USER_DEFINED1_CUSTOM_FUNC_NAME= "user_def1_custom_func_name";
	public static final String USER_DEFINED1_DISPLAY_STRING = "user_def1_display_string";
	
	public static final String USER_DEFINED2_COLLECTION_METHOD = "user_def2_collection_method";
	public static final String USER_DEFINED2_COOKIE_NAME = "user_def2_cookie_name";
	public static final String USER_DEFINED2_REQ_HEADER= "user_def2_req_header";
	public static final String USER_DEFINED2_PARAMETER_NAME= "user_def2_parameter_name";
	public static final String USER_DEFINED2_DOM_ELEMENT= "user_def2_dom_element";
	public static final String USER_DEFINED2_CUSTOM_FUNC_FILE_PATH= "user_def2_custom_func_file_name";
	public static final String USER_DEFINED2_CUSTOM_FUNC_NAME= "user_def2_custom_func_name";
	public static final String USER_DEFINED2_DISPLAY_STRING = "user_def2_display_string";
	
	/**
	 * The client IP variant has only the cookie, header and parameter keys, without the method,
	 * DOM element, custom function or display string keys of the two sets above.
	 */
	public static final String USER_DEFINED_CLIENT_IP_COOKIE_NAME= "user_def_ip_cookie_name";
	public static final String USER_DEFINED_CLIENT_IP_REQ_HEADER= "user_def_ip_req_header";
	public static final String USER_DEFINED_CLIENT_IP_PARAMETER_NAME= "user_def_ip_parameter_name";
	
	/**
	 * Numeric custom-collection kinds; -1 marks an unset or unknown kind and sits outside the
	 * valid range 1 to 3.
	 */
	public static final int CUSTOM_COLLECTION_INVALID = -1;
	public static final int CUSTOM_COLLECTION_PARAM = 1;
	public static final int CUSTOM_COLLECTION_REQ_HEADER = 2;
	public static final int CUSTOM_COLLECTION_COOKIE = 3;
	
	public static final int INVALID_INSTANCE_ID = -1;
	
	public static final String URL_PARAM_URL = "U";
	
	
	
	/**
	 * Plain-text status messages; the two HTML constants below wrap the first two in html tags.
	 */
	public static final String DATA_RECEIVED_SUCCESS_STR = "Data received successfully";
	public static final String DATA_RECEIVED_ERROR_STR = "Data error";
	public static final String DATA_RECEIVED_COLLECTOR_ERROR_STR = "Collector is not initialized";
	
	/**
	 * Concatenation of compile-time constants, giving "<html>Data received successfully</html>".
	 * The collector error message has no HTML form here.
	 */
	public static final String DATA_RECEIVED_SUCCESS_STR_HTML = "<html>" + DATA_RECEIVED_SUCCESS_STR + "</html>";
	
	public static final String DATA_RECEIVED_ERROR_STR_HTML = "<html>" + DATA_RECEIVED_ERROR_STR + "</html>";
	
	/**
	 * Relative "etc" plus the platform separator, e.g. "etc/" on Unix and "etc\" on Windows; other
	 * paths append it under an instance or the instances directory.
	 */
	public static final String ETC_DIR = new StringBuffer().append("etc").
	append(File.separator).toString();
	
	public static final String JS_AGENTS_DIR = "veritas_i4t_agents";
	
	public static final String JS_FILE = "pssift_s1.js";
	
	//I4W
	public static final String I4W_DIR_PATH = new StringBuffer().append("products").
	append(File.separator).append("www").append(File.separator).toString();

	/**
	 * Gives "products/www/instances/" on Unix; instanceDir appends an instance id to it.
	 */
	public static final String I4W_INSTANCES_DIR = new StringBuffer().append(I4W_DIR_PATH).
	append("instances").append(File.separator).toString();

	public static final String I4W_CONF_DIR = new StringBuffer().append(I4W_DIR_PATH).append("conf").
	append(File.separator).toString();
	
	public static final String I4W_BIN_DIR = new StringBuffer().append(I4W_DIR_PATH).append("bin").
	append(File.separator).toString();
	
	public static final String I4W_LIB_DIR = new StringBuffer().append(I4W_DIR_PATH).append("lib").
	append(File.separator).toString();
	
	/**
	 * Instances directory plus ETC_DIR, e.g. "products/www/instances/etc/".
	 */
	public static final String I4W_ETC_DIR = new StringBuffer().append(I4W_INSTANCES_DIR).append(ETC_DIR).
	toString();
	
	/**
	 * Traced on Unix: "products/www/instances/etc/data-port-file.txt".
	 */
	public static final String I4W_DEFAULT_PORT_FILE = new StringBuffer().
	append(I4W_ETC_DIR).append("data-port-file.txt").toString();
	
	public static final String I4W_INSTALL_DIR = new StringBuffer().append(I4W_DIR_PATH).append("install").
	append(File.separator).toString();
	
	/**
	 * Nested under the install directory, e.g. "products/www/install/deploy/".
	 */
	public static final String I4W_INSTALL_DEPLOY_DIR = new StringBuffer().append(I4W_INSTALL_DIR).append("deploy").
	append(File.separator).toString();
	


	public static final String PSS_WW_FILTER_CFG_FILE_NAME = "ww_filter.cfg";
	
	public static final String SERVER_SIDE_FILTER_JAR_NAME = "psww_serverside_filter.jar";
	public static final String SERVER_SIDE_FILTER_NAMMING = "I4Web proxy pssFilter";
	/**
	 * Evaluates to "[I4Web proxy pssFilter]: ", a bracketed tag followed by a colon and a space.
	 */
	public static final String SERVER_SIDE_FILTER_STDOUT_PREFIX = "["+SERVER_SIDE_FILTER_NAMMING + "]: ";
	
	public static final String STATS_SERVLET_PARAM_I3_ROOT = "i3Root";
	public static final String STATS_SERVLET_PARAM_INSTANCE_ID = "instanceId";
	
	public static final String I4W_BACKUP_DIR = new StringBuffer().append(I4W_DIR_PATH).append("backup").
	append(File.separator).toString();
	
	/**
	 * Traced on Unix: "products/www/backup/locations.txt", built from the backup directory just
	 * above.
	 */
	public static final String LOCATIONS_CSV_FILE_PATH = new StringBuffer().
	append(I4W_BACKUP_DIR).append("locations.txt").toString();

/***************************************************************************/
	
	//Smart link constants
	
	public static final String SMART_LINK_TYPE_TAC = "TAC";
	
	public static final String SMART_LINK_TYPE_SMT = "SMT";
	
	/**
	 * The value is "PS1", not "PS" as the name might suggest; the value is what takes effect.
	 */
	public static final String SMART_LINK_SUB_TYPE_PS = "PS1";
	
	public static final String SMART_LINK_SUB_TYPE_AUT = "AUT";
	
	public static final String SMART_LINK_SUB_TYPE_JDN = "JDN";
	
/***************************************************************************/
	
	//AppTier types.
	
	public static final String APPTIER_TYPE_PEOPLESOFT = "PST";
	public static final String APPTIER_TYPE_SIEBEL = "SBL";
	public static final String APPTIER_TYPE_WEB = "WEB"; 

/***************************************************************************/    

	//Supported server versions.
	public static final String SERVER_VERSION_APACHE_1_3_x			= "1.3.x",
							  SERVER_VERSION_APACHE_2_0_x			= "2.0.x",
							  SERVER_VERSION_APACHE_2_2_x			= "2.2.x",
							  SERVER_VERSION_WEBLOGIC_8_X			= "8.x",
							  SERVER_VERSION_WEBLOGIC_9_X			= "9.x",
							  SERVER_VERSION_WEBLOGIC_10_X			= "10.x",
							  SERVER_VERSION_WEBSPHERE_5_X			= "5.x",
							  SERVER_VERSION_WEBSPHERE_6_0			= "6.0",
							  SERVER_VERSION_WEBSPHERE_6_1_A_OLD    = "6.1 and above",
							  SERVER_VERSION_WEBSPHERE_6_1_A        = "6.1 - 6.x",
							  SERVER_VERSION_WEBSPHERE_7_X			= "7.x",
							  SERVER_VERSION_ORACLE_AS_VERS      	= "9.0.4.0.1 - 10.1.3";
	
	
	//Supported app pck versions
	public static final String APP_VERSION_PEOPLESOFT_8_5x = "8.5x";
	
	//user collection

	public static final String USER_COLLECTION_METHOD_KEY = "method";
	/**
	 * A regular expression, not a literal: the Java text "\\|" is the regex \|, which matches a
	 * literal pipe. For example, "a|b".split on it yields "a" and "b", whereas an unescaped "|" is
	 * an empty alternation that splits between every character.
	 */
	public static final String USER_COLLECTION_SEPERATOR_REGEXP = "\\|";
	public static final String USER_COLLECTION_MODE_DISABLED_STR = "disabled";
	public static final String USER_COLLECTION_MODE_AUTO_STR = "automatic";
	public static final String USER_COLLECTION_MODE_IIS_STR = "iis";
	public static final String USER_COLLECTION_MODE_J2EE_STR = "j2ee";
	public static final String USER_COLLECTION_MODE_SITEMINDER_STR = "siteminder";
	public static final String USER_COLLECTION_MODE_REMOTE_USER_STR = "remoteuser";
	/**
	 * Mode strings are not uniformly lowercase or single words, e.g. "Forms" and "user defined
	 * server", so any comparison against them must match case and spaces exactly.
	 */
	public static final String USER_COLLECTION_MODE_USER_DEFINED_STR = "user defined server";	
	public static final String USER_COLLECTION_MODE_FORMS_STR = "Forms";
	public static final String USER_COLLECTION_MODE_USER_DEFINED_CLIENT_STR = "user defined client";
	public static final String USER_COLLECTION_MODE_SIEBEL_STR = "siebel";
	public static final String USER_COLLECTION_MODE_ORACLE_APPS_STR = "oracle applications";
	public static final String USER_COLLECTION_MODE_PEOPLESOFT_STR = "peoplesoft";
	public static final String USER_COLLECTION_MODE_SAP_STR = "sap";

	public static final String USER_COLLECTION_TYPE_KEY = "type";
	public static final String USER_COLLECTION_COLLECT_KEY = "collect";
	public static final String USER_COLLECTION_NAME_KEY = "name";

	public static final String USER_COLLECTION_KEY = "user-collection";
	public static final String USER_COLLECTION_RECORDS_KEY = "records";
	public static final String USER_COLLECTION_RECORD_KEY = "record";
	public static final String USER_COLLECTION_URL_KEY = "url";

	public static final String USER_COLLECTION_FORM_NAME_KEY = "formname";
	public static final String USER_COLLECTION_FIELD_NAME_KEY = "fieldname";
	
	/**
	 * Text names for the custom collection kinds, next to the integer codes 1 to 3 declared
	 * earlier; the two groups are separate constants with no link between them in this class.
	 */
	public static final String CUSTOM_COLLECTION_TYPE_COOKIE = "cookie-name";
	public static final String CUSTOM_COLLECTION_TYPE_REQ_HEADER = "req-header-name";
	public static final String CUSTOM_COLLECTION_TYPE_URL_PARAMETER = "parameter-name";
	
	/**
	 * Each code equals the index of its display string in USER_COLLECTION_MODE, e.g.
	 * USER_COLLECTION_MODE[USER_COLLECTION_MODE_FORMS] is element 7, "Forms". Adding or reordering
	 * a mode needs the same change in both places.
	 */
	public static final int USER_COLLECTION_MODE_DISABLED = 0;
	public static final int USER_COLLECTION_MODE_AUTO = 1;
	public static final int USER_COLLECTION_MODE_IIS = 2;
	public static final int USER_COLLECTION_MODE_J2EE = 3;
	public static final int USER_COLLECTION_MODE_SITEMINDER = 4;
	public static final int USER_COLLECTION_MODE_REMOTE_USER = 5;
	public static final int USER_COLLECTION_MODE_USER_DEFINED = 6;
	public static final int USER_COLLECTION_MODE_FORMS = 7;
	public static final int USER_COLLECTION_MODE_USER_DEFINED_CLIENT = 8;
	public static final int USER_COLLECTION_MODE_SIEBEL = 9;
	public static final int USER_COLLECTION_MODE_ORACLE_APPS = 10;
	public static final int USER_COLLECTION_MODE_PEOPLESOFT = 11;
	public static final int USER_COLLECTION_MODE_SAP = 12;

	
	//File names
	public static final String JAR_FILE_NAME_V87             = new StringBuffer().
																append("lib"). 
																append(File.separator).
																append(SERVER_SIDE_FILTER_JAR_NAME).toString(); 
	public static final String JAR_FILE_NAME                  = new StringBuffer().
																append("lib").
																append(File.separator).append("psww_filter.jar").toString();

	public static final String INSTRUMENT_STAT_FILE_NAME      = "Instrument.stat";
	public static final String INSTRUMENT_XML_FILE_NAME       = "Instrument.xml";
	/**
	 * Unlike the other file names, these two start with the separator, e.g. "/Instrument.ini" on
	 * Unix. Appending them to a directory path that already ends in a separator gives a doubled
	 * one.
	 */
	public static final String INSTRUMENT_INI_FILE_NAME       = new StringBuffer().
																append(File.separator).
																append("Instrument.ini").toString();
	public static final String MANAGEMENT_TEMPLATE_FILE_NAME  = new StringBuffer().
																append(File.separator).
																append("Management.tpl").toString();

	/**
	 * Appends the id unchecked between the instances directory and a trailing separator, e.g. id
	 * "7" gives "products/www/instances/7/" on Unix. A null id is appended as the text "null" by
	 * StringBuffer, and an empty id yields a path with two separators in a row.
	 */
	public static final String instanceDir(String instanceId) {
		return new StringBuffer().append(I4W_INSTANCES_DIR).append(instanceId).append(File.separator).toString();
	}
	
	/**
	 * Builds on instanceDir, e.g. "products/www/instances/7/etc/".
	 */
	public static final String instanceEtcDir(String instanceId) {
		return new StringBuffer().append(instanceDir(instanceId)).append(ETC_DIR).toString();
	}
	
	/**
	 * Produces the same string as instanceJavaScriptDir for any id, e.g.
	 * "products/www/instances/7/veritas_i4t_agents/".
	 */
	public static final String instanceAgentsDir(String instanceId) {
		return new StringBuffer().append(instanceDir(instanceId)).append(JS_AGENTS_DIR).
		append(File.separator).toString();
	}
	
	/**
	 * Instance directory plus "lib" and a separator, e.g. "products/www/instances/7/lib/".
	 */
	public static final String instanceLibDir(String instanceID) {
		return new StringBuffer().append(instanceDir(instanceID)).append("lib").append(File.separator).toString();
	}
	
	/**
	 * Instance directory plus "bin" and a separator, e.g. "products/www/instances/7/bin/".
	 */
	public static final String instanceBinDir(String instanceID) {
		return new StringBuffer().append(instanceDir(instanceID)).append("bin").append(File.separator).toString();
	}
	
	/**
	 * Identical in result to instanceAgentsDir; both join the instance directory with
	 * JS_AGENTS_DIR.
	 */
	public static final String instanceJavaScriptDir(String instanceID) {
		return new StringBuffer().append(instanceDir(instanceID)).append(JS_AGENTS_DIR).
		append(File.separator).toString();
	}
	

	/**
	 * Display strings ordered by the integer mode codes 0 to 12, so the array has 13 entries and a
	 * valid code can index it directly. Any code outside 0 to 12 throws
	 * ArrayIndexOutOfBoundsException. The array is final but its elements can still be replaced.
	 */
	public static final String[] USER_COLLECTION_MODE ={
		USER_COLLECTION_MODE_DISABLED_STR,
		USER_COLLECTION_MODE_AUTO_STR,
		USER_COLLECTION_MODE_IIS_STR,
		USER_COLLECTION_MODE_J2EE_STR,
		USER_COLLECTION_MODE_SITEMINDER_STR,
		USER_COLLECTION_MODE_REMOTE_USER_STR,
		USER_COLLECTION_MODE_USER_DEFINED_STR,
		USER_COLLECTION_MODE_FORMS_STR,
		USER_COLLECTION_MODE_USER_DEFINED_CLIENT_STR,
		USER_COLLECTION_MODE_SIEBEL_STR,
		USER_COLLECTION_MODE_ORACLE_APPS_STR,
		USER_COLLECTION_MODE_PEOPLESOFT_STR,
		USER_COLLECTION_MODE_SAP_STR
	};
	

    
	/**
	 * Server type constants.
	 */
	public static final int INVALID_SERVER_TYPE = -1;
	
	/**
	 * Used with INVALID_SERVER_TYPE (-1) for a server type that has no code; there is no array of
	 * type names, so each code is paired with its string only by declaration.
	 */
	public static final String SERVER_TYPE_UNSUPPORTED_STR = "Unsupported";
	
	/**
	 * Server type codes run from 0 to 9 with no gaps, each followed by its display name.
	 */
	public static final int SERVER_TYPE_APACHE = 0;
	public static final String SERVER_TYPE_APACHE_STR = "Apache";	
	
	public static final int SERVER_TYPE_IPLANET = 1;
	public static final String SERVER_TYPE_IPLANET_STR = "iPlanet";	
	
	public static final int SERVER_TYPE_WEBLOGIC = 2;
	public static final String SERVER_TYPE_WEBLOGIC_STR = "WebLogic";
	
	public static final int SERVER_TYPE_WEBSPHERE = 3;
	public static final String SERVER_TYPE_WEBSPHERE_STR = "WebSphere";
	
	public static final int SERVER_TYPE_IIS = 4;
	public static final String SERVER_TYPE_IIS_STR = "IIS";
		
	public static final int SERVER_TYPE_TOMCAT = 5;
	public static final String SERVER_TYPE_TOMCAT_STR = "Tomcat";
	
	public static final int SERVER_TYPE_SUNONE = 6;
	public static final String SERVER_TYPE_SUNONE_STR = "Sun ONE";
	
	public static final int SERVER_TYPE_ORACLE = 7;
	public static final String SERVER_TYPE_ORACLE_STR = "Oracle AS";
	
	public static final int SERVER_TYPE_SAP_J2EE = 8;
	public static final String SERVER_TYPE_SAP_J2EE_STR = "SAP WAS J2EE";
	
	public static final int SERVER_TYPE_SAP_ABAP = 9;
	public static final String SERVER_TYPE_SAP_ABAP_STR = "SAP WAS ABAP";
	

	//Application types.
	public static final String APP_TYPE_SIEBEL       = "Siebel";
	public static final String APP_TYPE_PEOPLESOFT   = "PeopleSoft";
	
	
	// REG elements names
	public static final String REG_COMP_EXT_LIST					= "component-extension-list",
							  REG_PAGE_EXT_LIST                 	= "page-extension-list",
							  REG_PAGE_PATTERNS_LIST            	= "page-patterns-list", 
							  REG_COMP_PATTERNS_LIST            	= "component-patterns-list",
							  REG_CLIENT_SIDE_MANAGE_CORRELATION	= "client-side-manage-correlation",
							  REG_MAX_TIME_TO_KEEP_RECORDS_MS		= "max-time-to-keep-records-ms",
							  REG_ENABLED							= "enabled",
							  REG_MAX_NUMBER_OF_RECORDS				= "max-number-of-records";
	
	/**
	 * 300,000 ms is 300 seconds, i.e. five minutes, paired with a default cap of 200 records.
	 */
	public static final int    DEFAULT_CORRELATION_MAX_TIME_TO_KEEP_RECORDS_MS = 300000,
							   DEFAULT_CORRELATION_MAX_NUMBER_OF_RECORDS       = 200;
	
	/**
	 * WWDYN_RESTART_FILE has the same value as INSTRUMENT_STAT_FILE_NAME, "Instrument.stat", so
	 * both names refer to one file name.
	 */
	public static final String WWWEB_RESTART_FILE = "pss_restart.stat",
	                          WWDYN_RESTART_FILE = "Instrument.stat";
	
	/**
	 * A limit of 255 for application user values and user-defined values alike; both are plain
	 * ints with no unit stated here.
	 */
	public static final int APPLICATION_USER_MAX_SIZE = 255;
	public static final int USER_DEFINED_MAX_SIZE = 255;
	
}
