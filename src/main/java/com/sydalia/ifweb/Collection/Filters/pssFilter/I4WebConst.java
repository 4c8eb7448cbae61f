/*
 * Collects the filter's shared constants: log levels, return codes, request attribute names,
 * header names, INI section names, default lists for classifying requests, cookie defaults and
 * text templates for a generated script. The class has no methods and no instance state, and every
 * field is public static final. Because it extends BaseConstants, the static members of that class
 * can also be reached through I4WebConst.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Shared.BaseConstants;

public class I4WebConst extends BaseConstants {

	public static final String LEVEL_INFO = "info";
	public static final String LEVEL_ERROR = "error";

	/**
	 * Three distinct return codes, with zero for the OK case.
	 */
	public static final int PCS_RC_OK = 0;
	public static final int PCS_RC_FILE_NOT_FOUND = 1;
	public static final int PCS_RC_ACCESS_DENIED = 2;


	public static final String FILTER_ATTRIB_FLAG	= "i4wFilter_flag";
	public static final String FILTER_ATTRIB_UUID_MAP	= "i4wFilter_uuid_map";

	public static final String FILTER_I4WEB_PREFIX	= "/i4web_";
	public static final String FILTER_LOG_FILE_NAME = "j2eeServerSideFilter.log";

	public static final String HEADER_LAST_MODIFIED = "Last-Modified";
	public static final String HEADER_REFERER = "Referer";

	/**
	 * Custom collection modes as distinct ints, with zero for none; the string spellings client,
	 * server and both are separate constants further down.
	 */
	public static final int CUSTOM_COLLECTION_SERVER_SIDE = 1;
	public static final int CUSTOM_COLLECTION_CLIENT_SIDE = 2;
	public static final int CUSTOM_COLLECTION_NON = 0;

	public static final String INI_WEB_SECTION = "web";
	public static final String INI_GENERAL_SECTION = "general";
	public static final String INI_CORRELATION_SECTION = "correlation";
	public static final String COLLECTOR_CLASS = "com.sydalia.ifweb.Collection.Filters.pssFilter.collector.Collector";

	public static final int WEB_MAX_I4W_COOKIE_SIZE = 4096;
	public static final String I4W_DEFAULT_SESSION_COOKIE_NAME = "JSESSIONID";
	public static final String I4W_DEFAULT_I4W_COOKIE_NAME = "I4Web_uuid";
	/**
	 * Comma-separated defaults that match I4W_DEFAULT_LIST_SEP; entries are bare names such as
	 * html or jsp, with no leading dot, and the page list also holds IScript names.
	 */
	public static final String I4W_DEFAULT_EXT_LIST = "html,swe,asp,aspx,htm,jsp,php,gbl,cfm,pl,php3,do,IScript_PT_NAV_PAGELET,IScript_AppHP,IScript_UniHeader_Frame,IScript_PT_NAV_INFRAME,";
	public static final String I4W_DEFAULT_COMPONENT_EXT_LIST = "gif,js,css,xml,jpg,jpeg";
	/**
	 * Each entry is a regular expression anchored with ^ and $ and wrapped in .*, so it has to
	 * match the whole tested string; entries are separated by commas.
	 */
	public static final String I4W_DEFAULT_SAP_PAGE_PATTENRS_LIST = "^.*/irj/servlet/prt/portal/.*$,^.*/webdynpro/dispatcher/.*$";
	public static final String I4W_DEFAULT_SAP_COMP_PATTENRS_LIST = "^.*veritas_i4t_agents.*$,^.*UserPhotoRenderer$,^.*xfbuilder$";
	/**
	 * Both check orders hold the same three list names; the SAP order tries component patterns
	 * before page patterns, while the default order tries page patterns first.
	 */
	public static final String[] I4W_DEFAULT_PAGE_CHECK_ORDER = {"page-extension-list","page-patterns-list","component-patterns-list"};
	public static final String[] I4W_DEFAULT_SAP_PAGE_CHECK_ORDER = {"page-extension-list","component-patterns-list","page-patterns-list"};
	public static final String I4W_DEFAULT_LIST_SEP = ",";
	public static final String I4W_DEFAULT_PARAMETER_DELIMITERS = "?";
	/**
	 * Unlike the comma-separated lists above, these header names are separated by semicolons.
	 */
	public static final String I4W_INITIAL_RES_HEADERS_LIST = "Date;Server;Content-Length;Content-Type;Set-Cookie;Last-Modified;Accept-Ranges";

	public static final int PSS_CUSTOM_FIELD_MAX_FIELDS = 3;
	public static final String PSS_JAR_FILTER_NAME = "psww_serverside_filter.jar";

	public static final int WEB_MAX_RES_ITERATIONS = 15;

	public static final String DEFAULT_REFERER_REMOVE_STRING= ";jsessionid";

	public static final String PSS_FILTER_TRACE_OLD_TXT = "IsDebug";
	public static final String PSS_SESSION_COOKIE_OLD_TXT = "full_session_name";
	public static final String PSS_IGNORE_FILES_OLD_TXT = "ignore_files";
	public static final String PSS_PIPE_NAME_TXT = "PssPipeName";
	public static final String PSS_WEB_DISABLE_CORRELATION_TXT = "web_disable_correlation";

	public static final String RESTART_FILE_DIR_VAR_OLD = "RestartFileDir";
	public static final String RESTART_FILE_DIR_VAR = "PssRestartFilesPath";

	/**
	 * Field numbers 1 to 3; the client IP number has the same value as
	 * PSS_CUSTOM_FIELD_MAX_FIELDS.
	 */
	public static final int CUSTOM_COLLECTION_FILED_1_NUMBER = 1;
	public static final int CUSTOM_COLLECTION_FILED_2_NUMBER = 2;
	public static final int CUSTOM_COLLECTION_CLIENT_IP_NUMBER = 3;

	public static final String CUSTOM_COLLECTION_CLIENT	= "client";
	public static final String CUSTOM_COLLECTION_SERVER	= "server";
	public static final String CUSTOM_COLLECTION_BOTH = "both";

 	// Minitor txt of type Web:
	public static final String ATTR_NAME_SMARTLINK_STC_COLORING_WEB = "I4WebColoring";

	// Minitor txt of other types:
	public static final String ATTR_NAME_SMARTLINK_STC_COLORING_OTHER = "i3_header";

	/**
	 * Three distinct classification results, with zero meaning that neither a page nor a component
	 * matched.
	 */
	public static final int NO_MATCH = 0;
	public static final int PAGE_URI = 1;
	public static final int COMPONENT_URI = 2;

	public static final String CORRELATION_UUID_COMMAND = "pss_uuid";

	public static final String CORRELATION_UUID_JS_NAME = "i4web_pss_uuid";
	/**
	 * Evaluates to i4web_pss_uuid.js.
	 */
	public static final String CORRELATION_UUID_JS_FULL_NAME = CORRELATION_UUID_JS_NAME + ".js";
	public static final String JS_FILE_MD5_VAL_STRING_TO_REPLACE = "@@id@@";
	public static final String JS_FILE_MD5_STRING_TO_REPLACE = "@@md5@@";
	public static final String CORRELATION_UUID_FALLBACK_CONTENT ="var I4Web_md5=\"" + JS_FILE_MD5_STRING_TO_REPLACE + "\"; var I4Web_md5_value=\"" + JS_FILE_MD5_VAL_STRING_TO_REPLACE + "\";";

	public static final String HEADER_VALUE_TEXT_HTML = "text/html";
	public static final String HEADER_VALUE_IMAGE_GIF = "image/gif";
	public static final String HEADER_VALUE_APPLICATION_X_JAVASCRIPT = "application/x-javascript";

	public static final String JS_PREFIX_SEARCH_STR = "pssift_s";
}
