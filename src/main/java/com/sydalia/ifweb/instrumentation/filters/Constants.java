/*
 * Shared constants for the response filter: HTTP header names and values, gzip and deflate sizes,
 * log file names, script names, management actions and the HTML template for management responses.
 * Several groups are plain int codes in small ranges, and these ranges overlap between groups. A
 * value from one group must not be compared with a constant from another.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.BaseConstants;

/**
 * Constants class, contains all the necessary constants used by the
 * Instrumentation Filter code.
 */
public class Constants extends BaseConstants {
    /**
     * New line string for outputting text.
     */
    public static final String NEW_LINE_STR = System.getProperty("line.separator");
    /**
     * PSS instrumentation filter prefix for log messages.
     */
    public static final String FILTER_NAMMING = "Precise I4web Instrumentation Filter";
    /**
     * Ends with a colon and a space, so the message text can follow it directly on the same line.
     */
    public static final String FILTER_STDOUT_PREFIX = "[Precise I4web Instrumentation Filter]: ";
    /**
     * filter attribute name flag for nested filter requests.
     */
    public static final String PSSFILTER_ATTRIB_FLAG = "J2EEINSTRFILTER_NESTED";

    public static final String INSTANCE_NAME_VAR = "PssInstanceName";
    public static final String I3ROOT_VAR = "PssI3Root";
    public static final String INSTANCE_ID_VAR = "PssInstanceID";

    /**
     * Values for Parsing parameter of Instrumentation settings.
     */
    public static final int INSTR_METHOD_NO_PARSING = 0;
    /**
     * The choice is between 0 and 1, so any other int is not one of these parsing values.
     */
    public static final int INSTR_METHOD_PARSING = 1;

    /**
     * These values are not interchangeable with the buffer types below: 2 here means force
     * accumulation, but ACC_STREAM is 0 and TRANSPARENT_STREAM is 2, and only the on-the-fly value
     * 1 matches in both groups.
     */
    public static final int INSTR_STREAM_METHOD_FORCE_ACCUMULATION = 2;
    public static final int INSTR_STREAM_METHOD_ON_THE_FLY_IF_POSSIBLE = 1;
    public static final int INSTR_STREAM_METHOD_NO_ACCUMULATION = 0;
    /**
     * buffer types constants
     */
    public static final int ACC_STREAM = 0; // buffer everything
    public static final int ON_THE_FLY_STREAM = 1; // don't buffer everything, try to instrument on the fly.
    public static final int TRANSPARENT_STREAM = 2; // make sure all written bytes are passed directly to the client.
    /*
     * Http header 'global' constants.
     */
    public static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Header names are the standard HTTP spellings; the HEADER_VALUE_ entries below are the values
     * compared against Content-Encoding and Content-Type.
     */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_VALUE_GZIP = "gzip";
    public static final String HEADER_VALUE_DEFLATE = "deflate";
    public static final String HEADER_VALUE_TEXT_HTML = "text/html";
    public static final String HEADER_VALUE_TEXT_JAVASCRIPT = "text/javascript";
    public static final String HEADER_VALUE_APPLICATION_X_JAVASCRIPT = "application/x-javascript";
    /**
     * -1 lies outside the 0-based ranges of the int codes in this class.
     */
    public static final int UN_DEFINED = -1;
    // gzip header and trailer sizes (RFC 1952)
    public static final int GZIP_HEADER_SIZE = 10;
    public static final int GZIP_TRAILER_SIZE = 8;
    /**
     * The unzip buffer is four times the compressed read buffer: 8192 against 2048.
     */
    public static final int GZIP_READ_ZIP_BUF_SIZE = 2048;
    public static final int GZIP_READ_UNZIP_BUF_SIZE = 8192;
    /**
     * A shift of 4 multiplies by 16, so 2048 << 4 gives 32768.
     */
    public static final int GZIP_COMPRATION_RATIO_SHIFT_LEFT = 4; //shifting left the buffer size is equivalent to the zip buffer size * ratio
    /**
     * Deflate header offsets and sizes
     */
    public static final int BLOCK_HEADER_SIZE = 5;
    /**
     * Gzip header constants (see RFC 1952).
     */
    public static final int GZIP_HEADER_FLG_BYTE_INDEX = 3;
    /**
     * In RFC 1952 the FLG byte follows ID1, ID2 and CM, so it has index 3. When its FHCRC bit
     * (0x2) is set, a 2-byte header CRC16 follows the optional header fields, and this must be
     * skipped or accounted for when the header is walked.
     */
    public static final int GZIP_CRC16_SIZE = 2;
    public static final int GZIP_FHCRC_BIT = 0x2;

    /**
     * Constants to indicate whether or not the content encoding was
     * used to encode the response.
     */
    public static final int CONTENT_ENCODIG_EMPTY = 0;
    /**
     * The four codes are distinct ints (0, 1, 2, 8), so each response falls into exactly one of
     * them.
     */
    public static final int CONTENT_ENCODIG_GZIP = 1;
    public static final int CONTENT_ENCODIG_DEFLATE = 2;
    public static final int CONTENT_ENCODIG_UNKNOWN = 8;
    /**
     * class name of XML specific configuration class handler
     */
    public static final String CONF_XML_CLASS_NAME = "com.sydalia.ifweb.instrumentation.filters.ConfXml";
    /**
     * class name of log wrapper specific configuration handler.
     */
    public static final String I3_LOG_WRAPPER_IMPL_CLASS_NAME = "com.sydalia.ifweb.instrumentation.filters.I3LogWrapperImpl";
    /*
     * Logging File Related Constants
     */
    public static final String TIME_FORMAT = "yy-MM-dd HH:mm:ss.SSS";
    /**
     * placeholder message ID
     */
    public static final String MSG_ID_STUB = "-1";
    /**
     * Joining prefix, optional private marker and suffix in order gives names such as
     * web.instrument.log and web.instrument.private.log under the logs directory.
     */
    public static final String LOG_RELATIVE_PATH = "logs";
    public static final String LOG_FILE_NAME_PREFIX = "web.instrument";
    public static final String LOG_FILE_NAME_PRIVATE = ".private";
    public static final String LOG_FILE_NAME_SUFFIX = ".log";
    /*
     * Constants for representation of boolean values.
     */
    public static final String TRUE = "true";
    /**
     * Lower-case spellings, matching what Boolean.toString produces for boolean values.
     */
    public static final String FALSE = "false";
    /*
     * Values used to convert a certain special char into its HTML encoded representation.
     */
    public static final String HTML_GREATER_SIGN = "&gt;";
    /**
     * Entity forms of > and <, for putting text into HTML output without it being read as markup.
     */
    public static final String HTML_LESSER_SIGN = "&lt;";
    /*
     * Scripts and related constants
     */
    public static final String JS_FIRST_SCRIPT = "pssift_s1.js";
    /**
     * Both script names start with JS_PREFIX_SEARCH_STR and differ only in the single character
     * after it ('1' or '2').
     */
    public static final String JS_SECOND_SCRIPT = "pssift_s2.js";
    public static final String JS_PREFIX_SEARCH_STR = "pssift_s";
    /**
     * "pssift_s" has 8 characters, so this length is 8.
     */
    public static final int JS_PREFIX_SEARCH_STR_LEN = JS_PREFIX_SEARCH_STR.length();
    public static final String JS_SUFFIX_SEARCH_STR = ".js";
    public static final String JS_ALTERNATIVE_SUFFIX_SEARCH_STR = ".djs";
    /**
     * The 1 counts the single character after the prefix. Max: 8 + 1 + 4 (".djs") = 13, as in
     * "pssift_s1.djs". Min: 8 + 1 + 3 (".js") = 12, as in "pssift_s1.js". A name outside 12..13
     * characters cannot match either form.
     */
    public static final int JS_MAX_LEN = JS_PREFIX_SEARCH_STR.length() + 1 + Math.max(JS_SUFFIX_SEARCH_STR.length(), JS_ALTERNATIVE_SUFFIX_SEARCH_STR.length());
    public static final int JS_MIN_LEN = JS_PREFIX_SEARCH_STR.length() + 1 + Math.min(JS_SUFFIX_SEARCH_STR.length(), JS_ALTERNATIVE_SUFFIX_SEARCH_STR.length());
    /**
     * possible JS request types.
     */
    public static final int NOT_JS_REQUEST = 0;
    /**
     * NOT_JS_REQUEST is 0, so a default-initialized int reads as "not a script request".
     */
    public static final int FIRST_JS_REQUEST = 1;
    public static final int SECOND_JS_REQUEST = 2;
    /**
     * Constants used while handling If-Modified-Since
     */
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    /**
     * Standard HTTP header names for conditional GET handling.
     */
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    /*
     * Management Related Constants.
     */
    public static final String MANAGEMENT_URI_PREFIX = "www_instrument";
    /**
     * A management call is a URI containing MANAGEMENT_URI_PREFIX with a query parameter named by
     * MANAGEMENT_URI_ACTION_PARAM, whose value is one of the four action strings, as in
     * ?action=stop.
     */
    public static final String MANAGEMENT_URI_ACTION_PARAM = "action";
    public static final String MANAGEMENT_URI_ACTION_START = "start";
    public static final String MANAGEMENT_URI_ACTION_STOP = "stop";
    public static final String MANAGEMENT_URI_ACTION_RESUME = "resume";
    public static final String MANAGEMENT_URI_ACTION_STATUS = "status";
    /**
     * Initial Start State of the Filter Handling
     */
    public static final int START_STATE_INIT = 0;
    /**
     * Three start modes numbered 0..2; 0 is the default value of an int field.
     */
    public static final int START_STATE_FORCE = 1;
    public static final int START_STATE_CHECK_START_FILE = 2;
    /*
     * Management Fallback Response HTML File Content
     */
    public static final String MANAGEMENT_PLACEHOLDER_CALLING_URL = "!Calling url!";
    /**
     * Except the calling-URL marker above, every placeholder is an HTML comment, so one that is
     * left unreplaced does not show in the rendered page. Replacing one means searching for the
     * exact string, including its spaces and exclamation marks.
     */
    public static final String MANAGEMENT_PLACEHOLDER_STATUS = "<!-- !Filter Status! -->";
    public static final String MANAGEMENT_PLACEHOLDER_STATUS_TIME = "<!-- !Status Time! -->";
    public static final String MANAGEMENT_PLACEHOLDER_MACHINE_NAME = "<!-- !Machine Name! -->";
    public static final String MANAGEMENT_PLACEHOLDER_I3_ROOT = "<!-- !I3 Root! -->";
    public static final String MANAGEMENT_PLACEHOLDER_INSTANCE_NAME = "<!-- !Instance Name! -->";
    public static final String MANAGEMENT_PLACEHOLDER_INSTANCE_ID = "<!-- !Instance Id! -->";
    public static final String MANAGEMENT_PLACEHOLDER_SERVER_INFO = "<!-- !Server Info! -->";
    public static final String MANAGEMENT_PLACEHOLDER_FILTER_SETTINGS = "<!-- !Filter Settings! -->";
    public static final String MANAGEMENT_PLACEHOLDER_ERROR_STR = "<!-- !Error Str! -->";
    public static final String MANAGEMENT_PLACEHOLDER_ADDONS = "<!-- !AddOns! -->";
    public static final String MANAGEMENT_PLACEHOLDER_FILTER_VERSION = "<!-- !Filter Version! -->";
    public static final String MANAGEMENT_PLACEHOLDER_PID = "<!-- !Process PID! -->";
    public static final String MANAGEMENT_PLACEHOLDER_WORKING_DIR = "<!-- !Work Dir! -->";
    public static final String MANAGEMENT_PLACEHOLDER_WEBGARDEN = "<!-- !WebGarden Status! -->";
    public static final String MANAGEMENT_PLACEHOLDER_DETAILED_STATUS_BUTTON = "<!-- !Detailed Status Button! -->";
    /**
     * Built by concatenation at class load. It expands to a button whose click loads
     * ?action=status&details=true.
     */
    public static final String MANAGEMENT_DETAILED_STATUS_BUTTON =
            "<input type=\"button\" VALUE=\"Detailed status\" onClick= parent.location='?"
            + MANAGEMENT_URI_ACTION_PARAM
            + "="
            + MANAGEMENT_URI_ACTION_STATUS
            + "&details=true'>";
    /**
     * Plain text message, not HTML, for a management request refused while another thread holds
     * the management handling.
     */
    public static final String BUSY_MSG = "Instrumentation filter is busy handling management request from another thread. Please try again later";
    /**
     * The Start, Stop and Status buttons build the same ?action=... queries from the constants
     * above. The management-state marker appears here as a literal with no matching constant. Only
     * the placeholders that appear in this string can be filled in when it is used.
     */
    public static final String MANAGEMENT_RESPONSE_FALLBACK =
            "<html><head><title> Precise for Web Dynamic Instrumentation Management Console </title>"
            +"<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache \"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">"
            +"</head><body><h1> Precise Dynamic Instrumentation Management Console </h1><p><p>Response for '"
            +MANAGEMENT_PLACEHOLDER_CALLING_URL
            +"':</p><p style=\"color : red \">(Using fallback management response)<br/>"
            +MANAGEMENT_PLACEHOLDER_ERROR_STR
            +" </p><p>"
            +"<!-- !Filter Managment State! -->"
            +"</p><p>"
            +MANAGEMENT_PLACEHOLDER_FILTER_SETTINGS
            +"</p>"
            +"<form> "
            +"<input type=\"button\" VALUE=\"Start\" onClick= parent.location='?"
            +MANAGEMENT_URI_ACTION_PARAM
            +"="
            +MANAGEMENT_URI_ACTION_START
            +"'> "
            +"<input type=\"button\" VALUE=\"Stop\" onClick= parent.location='?"
            +MANAGEMENT_URI_ACTION_PARAM
            +"="
            +MANAGEMENT_URI_ACTION_STOP
            +"'> "
            +"<input type=\"button\" VALUE=\"Status\" onClick= parent.location='?"
            +MANAGEMENT_URI_ACTION_PARAM
            +"="
            +MANAGEMENT_URI_ACTION_STATUS
            +"'>"
            +"</form>"
            +"\t<table>"
            +"\t<tr>"
            +"\t\t<td><h2> Filter Status: </h2></td>"
            +"\t\t<td><h2> "
            +MANAGEMENT_PLACEHOLDER_STATUS
            +" </h2></td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Filter Last Status Change Time:  </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_STATUS_TIME
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Process PID:  </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_PID
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Filter Version:  </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_FILTER_VERSION
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Machine Name:  </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_MACHINE_NAME
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Server Info: </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_SERVER_INFO
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Instance Name: </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_INSTANCE_NAME
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> I3 Root: </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_I3_ROOT
            +" </td>"
            +"\t</tr>"
            +"\t<tr>"
            +"\t\t<td><b> Working Directory: </b></td>"
            +"\t\t<td> "
            +MANAGEMENT_PLACEHOLDER_WORKING_DIR
            +" </td>"
            +"\t</tr>"
            +"\t"
            +MANAGEMENT_PLACEHOLDER_ADDONS +
            "\t</table>" +
            "</p>"
            + "<br/></body></html>";

    /**
     * server type constants
     */
    public static final int SERVER_TYPE_GENERIC = 0;
    /**
     * Each SERVER_TYPE_ value is an index into SERVER_TYPE_IDENTIFIER_STRINGS, so the order of the
     * constants and the order of the array entries must change together.
     */
    public static final int SERVER_TYPE_SAP = 1;
    public static final int SERVER_TYPE_ORACLE = 2;
    public static final int SERVER_TYPE_SUNE_ONE = 3;
    /**
     * Four entries, indexed 0..3 by the SERVER_TYPE_ constants above.
     */
    public static final String[] SERVER_TYPE_IDENTIFIER_STRINGS = {"Generic", "SAP J2EE Engine", "Oracle", "Sun ONE"};

    /**
     * Cookie name used for the instance id; cookie names are matched exactly.
     */
    public static final String INSTANCE_ID_COOKIE_NAME = "I4WEB_IID";
    
}
