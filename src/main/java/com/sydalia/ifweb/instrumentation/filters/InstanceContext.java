/*
 * Keeps one shared context per instrumentation instance id. The static getInstanceContext looks
 * the id up case-insensitively and builds and caches the context on first request. The constructor
 * records process-wide server facts once, checks the instance directory, reads the initial
 * settings and starts a RestartFileManager that watches the instance's status file. That manager
 * calls back fileCreated, fileDeleted and fileUpdated to start, stop or restart instrumentation,
 * and a start loads fresh settings and sets m_started, which gates getCurrentStartSettings and
 * getGlobalLog. Filters register their servlet contexts here, and when the count drops to zero the
 * context closes its log, stops monitoring and leaves the map.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.PidJNI;
import com.sydalia.ifweb.Shared.RestartFileManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Acts as the listener registered with its own RestartFileManager in the constructor, so changes
 * to the status file drive start and stop.
 */
public class InstanceContext implements ILogFileFactory, RestartFileManager.FileListener {

    /**
     * Marker in the template that receives the details table when the template has no '<!--
     * !AddOns! -->' placeholder; see the end of getManagementResponseStr.
     */
    private static final String ADD_ONS_COMMENT = "<!-- AddOns -->";

	/**
	 * Maps lower-cased instance id to its context. It is a plain HashMap, so every access shown
	 * runs under the InstanceContext class lock: getInstanceContext is static synchronized and
	 * destroyInstanceContext synchronizes on InstanceContext.class.
	 */
	private static final HashMap instancesContextMap;
    
    /**
     * Process-wide values filled by the first constructor that finds serverInfo null; once it is
     * non-null, serverType, servletApiVer and pid are taken as already set and later contexts
     * reuse them.
     */
    static String serverInfo = null;
    static String servletApiVer;
    /**
     * Compared with the Constants server type codes by isSapServer, isOracleServer and
     * isSuneOneServer.
     */
    static int serverType;
    /**
     * Both paths are filled by the static initializer before any context exists, and are only
     * printed in the startup banner.
     */
    static String workingDir;
    static String jarPath;
    
    /**
     * Counters shared by all instances, changed only through the static synchronized increment and
     * decrease methods, which hold the class lock.
     */
    static int totalinitializedFilterCount = 0;
    static int totalFilterCount = 0;
    /**
     * Process id as text, or 'NA_' followed by a random number from 0 to 98 when PidJNI gives no
     * instance; it becomes part of the private log file name.
     */
    static String pid;
    
      
    // -------------------------------------- members -------------------------------------------
    private String m_i3InstancePath;
    private final InitParams m_initParams;
    
    /**
     * Points to Instrument.stat in the instance etc directory; its existence decides whether a
     * start proceeds, and RestartFileManager watches it for create, delete and update events.
     */
    private final File m_startFileHandle;
    /**
     * Settings from the latest load. A stop does not clear them, so getSettingsNoStartCheck can
     * still show them while stopped; volatile so reads outside the lock see the newest object.
     */
    private volatile InstanceStartSettings m_instanceStartSettings = null;
    /**
     * True only after a load that found the filter enabled, and cleared by stopNoSync; it gates
     * getGlobalLog and getCurrentStartSettings.
     */
    private volatile boolean m_started = false;
    
    private final String m_managementTplFileName;
    /**
     * Time of the last successful start or stop, shown on the management page; it stays null until
     * one of them happens.
     */
    private String m_filterStatusChangeTime;

    /**
     * Number of registered filters, guarded by the instance lock; reaching zero on unregister
     * destroys this context.
     */
    private int m_numberOfFilters = 0;
    /**
     * Servlet contexts of registered filters, guarded by its own monitor so the management page
     * can walk it while filters register or unregister.
     */
    private LinkedList m_servletContextList = new LinkedList();
    private final ServletContext m_context;
    private final RestartFileManager m_webgardenManagementThread;
	/**
	 * Settings read during construction; getSettingsNoStartCheck returns them until a later load
	 * replaces m_instanceStartSettings.
	 */
	private final InstanceStartSettings m_initSettings;
	/**
	 * Starts as the logger of the initial settings, is replaced on every load and becomes
	 * FilterLogger.stubLogger on stop, so it is never left null after construction.
	 */
	private volatile FilterLogger m_globalLog = null;
	/**
	 * Created once by initPrivateLog and kept for the life of the context; stop and destroy close
	 * it, and getPrivateLogFileInstance or a later load reopens it.
	 */
	private PrivateLogFile m_logFile = null;

    /**
     * Returns the private log file of this instance, creating it on first use.
     * @return PrivateLogFile - the private log file, open and ready for write.
     */
    public synchronized PrivateLogFile getPrivateLogFileInstance() {
        // Creates the file object only on the first call; the open below runs on every call.
        initPrivateLog();
        if(m_logFile != null) {
            m_logFile.open();
        } 
        return m_logFile;
    }

    public synchronized FilterLogger getGlobalLog() {
        // Returns null while stopped, even though m_globalLog itself then holds the initial or
        // stub logger.
        return m_started ? m_instanceStartSettings.getGlobalLog() : null;
    }
    
    private synchronized void initPrivateLog() {
        // The early return keeps a single private log file per context, so the timestamp in its
        // name is the time of first use.
        if(m_logFile != null) {
            return;
        }
        String logDir = m_initParams.getI3Root() + File.separator + "logs";
        try {
            // A missing or read-only logs directory only records a warning; the log file object is
            // still created with the same name.
            checkLogPath(logDir);
        } catch (InitWarningException ex) {
            ErrorDB.warn("Caugth exception while trying to verify logs directory:", 
                         ex , m_context.toString(), m_initParams.getInstanceIdStr());
        }
        
        // Spaces become underscores, and colons and dots become hyphens, so the time is usable in
        // a file name: a time text such as 12 05:07:09.123 becomes 12_05-07-09-123.
        String timeStr = Utils.strReplace(FilterLogger.getTime(), " ", "_");
        timeStr= Utils.strReplace(timeStr, ":", "-");
        timeStr= Utils.strReplace(timeStr, ".", "-");
        // Name pattern is web.instrument.private.<instance id>.<time>.<pid>.log inside the logs
        // directory under the I3 root.
        String fullPrivateLogFileName = logDir + File.separator + "web.instrument" + 
                                        ".private" + "." +
                                        m_initParams.getInstanceIdStr() + "." +
                                        timeStr + "." + pid +
                                        ".log";
        
        m_logFile = new PrivateLogFile(fullPrivateLogFileName);
    }

    /**
     * Returns normally only for an existing, writable directory; a read-only directory and a
     * missing path or plain file each raise their own warning text.
     */
    private static void checkLogPath(String logDirName) throws InitWarningException {
        File logDir = new File(logDirName); 
        if (logDir.exists() && logDir.isDirectory()) {
            if (! logDir.canWrite()) {
                throw new InitWarningException("The logs directory '" + logDirName + "' does not have " + 
                                                "write permission to write.");
            } else { // logDir is ok
                return;
            }
        } 
        
        throw new InitWarningException("The logs directory '" + logDirName + "' does not exist or " + 
                                        "is not a directory."); 
    }
    

    static {
        // Runs once when the class loads; jarPath is found by looking for either of the two jar
        // file names.
        workingDir = System.getProperty("user.dir");
        jarPath = Utils.getJARPath(new String[] {Constants.JAR_FILE_NAME, Constants.JAR_FILE_NAME_V87} );
        instancesContextMap = new HashMap();
	}
    
    /**
     * Create a new instance context for a new Instance.
     * @param initParams - The filter's init params.
     * @param context - The filter's ServletContext.
     */
    private InstanceContext(InitParams initParams, ServletContext context) throws Exception {
        // The constructor is reached only from getInstanceContext, which holds the class lock, so
        // the one-time fill of the static server fields below cannot run twice at once.
        m_initParams = initParams;
        m_context = context;
        String i3Root = m_initParams.getI3Root();
        String instanceIdStr = m_initParams.getInstanceIdStr();
        
        if (serverInfo == null){

            serverInfo = context.getServerInfo();
            serverType = Utils.determineServerType(serverInfo);
            // Joins the container's major and minor servlet version, e.g. 2 and 5 give "2.5".
            servletApiVer = context.getMajorVersion() + "." +  context.getMinorVersion();
            PidJNI pidJni = PidJNI.getInstance(i3Root, instanceIdStr);
            if ( pidJni != null ){
                pid = String.valueOf(pidJni.getPid()); 
            } else {
                // nextInt(99) yields 0 to 98, so a pid such as "NA_42" marks that the real process
                // id was not found.
                pid = "NA_" + (new Random()).nextInt(99);
                FilterLogger.printOut("Unable to retrieve pid (i3root='" + i3Root + "'), setting pid to '" + pid);
                ErrorDB.warn("Unable to retrieve pid (i3root='" + i3Root + "'), setting pid to '" + pid + "'");
            }
        } 
        
        FilterLogger.printOut("--------------------------------------------------------------");
        FilterLogger.printOut("----------- Precise for Web Instrumentation Filter -----------");
        FilterLogger.printOut("--------------------------------------------------------------");
        
        FilterLogger.printOut("Instance '" + instanceIdStr + "' Initilaizing...");
        FilterLogger.printOut("Init params: " + m_initParams.toString() );
        
        FilterLogger.printOut( "Checking configuration path ..." );
        // Throws IllegalArgumentException when the instance directory is missing, which ends
        // construction before anything is stored in the map.
        initConfigurationPath(i3Root, instanceIdStr );
        
        // Status file path
        String instanceEtcDir = i3Root + File.separator + Constants.instanceEtcDir(instanceIdStr);
        // The etc directory text is joined straight onto the file names, so these paths rely on
        // that value ending with a separator.
        String instrDynStatusFileName = instanceEtcDir + "Instrument.stat";
        m_startFileHandle = new File(instrDynStatusFileName);
        m_managementTplFileName = instanceEtcDir + Constants.MANAGEMENT_TEMPLATE_FILE_NAME;
        
        FilterLogger.printOut("Configuration path found at: '" + m_i3InstancePath + "'");
        
        // Print startup messages
        FilterLogger.printOut( "InstanceContext: initialized:");
        FilterLogger.printOut( "Java Servlet API version = " + servletApiVer);            
        FilterLogger.printOut( "server info : '" + serverInfo + "'"); 
        FilterLogger.printOut( "Server type = " + Utils.serverTypeIntToString(serverType));
        FilterLogger.printOut( "Context name = " + context.getServletContextName());
        FilterLogger.printOut( "working dir = '" + workingDir + "'");
        FilterLogger.printOut( "context.toString() = " + context.toString());
        FilterLogger.printOut( "JVM classpath = '" + System.getProperty("java.class.path") + "'");
        FilterLogger.printOut( "Instrument Jar path = '" + jarPath + "'");
        FilterLogger.printOut( "status file path = '" + instrDynStatusFileName + "'");
        FilterLogger.printOut("--------------------------------------------------------------");
        FilterLogger.printOut( "Reading xml file at initialization..."); 
        
        // The initial settings are read before any logger exists; m_globalLog comes from their
        // configuration xml and is used by every later step.
        m_initSettings = new InstanceStartSettings(m_i3InstancePath, m_context, this);
        IConfXml initConfXml = m_initSettings.getConfXml();
		m_globalLog = initConfXml.getGlobalLog();	
		m_globalLog.config("init", 
                           "InstanceContext", 
                           "Instance " + instanceIdStr  + 
                           "(" + m_initParams.getInstanceName() + ")" +  
                           " in version " + "9.0.0.1269 (01/16/2012)" + 
                           " initializing...");
        m_globalLog.config("init", "InstanceContext", "Generating initial start settings...");
        
        // Monitoring starts only after m_globalLog is set, because the start, stop and restart
        // callbacks log through it; the sampling interval comes from the configuration xml.
        m_webgardenManagementThread = new RestartFileManager();
        m_webgardenManagementThread.setFile(m_startFileHandle);
        m_webgardenManagementThread.addListener(this);
        m_webgardenManagementThread.startMonitoring("DI_RestartManager", initConfXml.getWebgardenSamplingInterval());
       
        m_globalLog.config("init", "InstanceContext", "Instance " + m_initParams.getInstanceIdStr()  + 
                           "(" + m_initParams.getInstanceName() + ") initialized successfully.");
       
    }
    
    /**
     * Called only from startNoSync under the instance lock. The private log is reopened only if it
     * was already created; this method never creates it.
     */
    private synchronized void loadCurrentSettings() throws Exception {
        if(m_logFile != null) {
            m_logFile.resetStatus();
        }
        
        // reopen the private log if private logging is enabled
        if(m_globalLog.isPrivateLogEnabled() && (m_logFile != null) ) {
            m_logFile.open();
        }

        // The new settings and logger are published before the enabled check, so a disabled
        // configuration still replaces them while m_started stays false; startNoSync then deletes
        // the start file and rethrows.
        InstanceStartSettings tmp = new InstanceStartSettings(m_i3InstancePath, this, m_context);
        m_instanceStartSettings = tmp;
        m_globalLog = m_instanceStartSettings.getGlobalLog();        
        if(! m_instanceStartSettings.m_filterEnabled ) { // filter is disabled.
            throw new Exception("Filter is disabled by configuration file, aborting start.");
        }
        
        // Set last, so getCurrentStartSettings never returns settings from a load that threw.
        m_started = true;
    }
    
    public InstanceStartSettings getCurrentStartSettings() {
        return m_started ? m_instanceStartSettings : null;
    }
    
    public InstanceStartSettings getSettingsNoStartCheck() {
        // Prefers the last loaded settings and falls back to the construction-time ones; the
        // result is non-null once the constructor has finished.
        return m_instanceStartSettings != null ? m_instanceStartSettings : m_initSettings;
    }
    
    // ------------------------------------ private methods -------------------------------------
    /**
     * Verifies that the instanceDirName is an existing directory. In case of error, throws IllegalArgumentException
     * @param i3Root - The Instrumentation root, base dir of instances directories.
     * @param instanceId - The ID of THIS instance.
     */
    private void initConfigurationPath( String i3Root, String instanceId) {
        // Precondition for construction: i3Root plus the instance directory name must already
        // exist as a directory.
        m_i3InstancePath = i3Root + File.separator + Constants.instanceDir( instanceId );
        File confDir = new File( m_i3InstancePath );
        if (confDir.exists() && confDir.isDirectory()) {
            return;
        } else {
            throw new IllegalArgumentException( "The directory '" + m_i3InstancePath + "' does not exist or is not a directory." );
        }
    }
    
    // ----------------------------------- Static methods ---------------------------------------
    public static synchronized InstanceContext getInstanceContext(InitParams initParams, ServletContext context) throws Exception{

        // Lower-casing makes ids such as "Inst1" and "inst1" share one context; a caller that
        // finds an existing entry has its own initParams and servlet context ignored.
        String key = initParams.getInstanceIdStr().toLowerCase();
       
        if ( instancesContextMap.containsKey(key) ){

            return (InstanceContext)instancesContextMap.get(key);
        
        } else {
            
            // If the constructor throws, nothing is stored, so the next call for the same id tries
            // to build it again.
            InstanceContext newInstanceContext = new InstanceContext(initParams, context);
            instancesContextMap.put(key, newInstanceContext);
            return newInstanceContext;
        } 
        
    }

    
    
    // ---------------------------------- public methods ----------------------------------------  
    

    //----------------------------------------------------------------------------------------
    public static boolean isSapServer() {
        return serverType == Constants.SERVER_TYPE_SAP;
    }

    //----------------------------------------------------------------------------------------
    public static boolean isOracleServer() {
        return serverType == Constants.SERVER_TYPE_ORACLE;
    }
    
    //----------------------------------------------------------------------------------------
    public static boolean isSuneOneServer() {
    	return serverType == Constants.SERVER_TYPE_SUNE_ONE;
    }   
   
    
   
    private synchronized void incrementInstanceFiltersCount(){
        m_numberOfFilters++;
    }
    
    private synchronized void decreaseInstanceFiltersCount(){
        m_numberOfFilters--;
          
        // Only the step from one to zero destroys the context; a decrement past zero does not
        // trigger it again.
        if ( m_numberOfFilters == 0 ){
            destroyInstanceContext();
        }
    }
     

    /**
     * Reached from decreaseInstanceFiltersCount while holding the instance lock, then takes the
     * class lock so removal from the map follows the same locking as getInstanceContext.
     */
    private void destroyInstanceContext(){
        // 1.  Remove me from the contexts map
        // 2.  Destroy this Instance context
        synchronized (InstanceContext.class) {
            m_globalLog.config("init", "InstanceContext", 
                        "Number of active filter = 0 -> Destroying Instance '" 
                        + m_initParams.getInstanceIdStr() + "' Context.");            			
            if (m_logFile != null) {
                m_globalLog.config("init", "InstanceContext", "Closing private log file.");
                m_logFile.close();
            }
            stopWebgardenThread();
            String key = m_initParams.getInstanceIdStr().toLowerCase();
            // After removal, a later getInstanceContext with this id builds a fresh context,
            // running the full constructor again.
            instancesContextMap.remove(key);
        }
    }
    
    /**
     * Stops the monitoring of the Webgarden Management Thread.
     */
    public void stopWebgardenThread(){
    	
    	if(m_webgardenManagementThread == null){
    		return;
    	}
    	
    	m_webgardenManagementThread.stopMonitoring();    	
    }
       
    /**
     * @return int -The number of filters SERVICED by THIS instance context.
     */
    public synchronized int getFilterCount(){
        return m_numberOfFilters;
    }
    
 
    /**
     * Starts instrumention...
     */
    public void start(int affector) throws Exception{
        
        // The work happens in the synchronized startNoSync, so starts, stops and restarts from the
        // monitor thread and from requests run one at a time.
        startNoSync(affector);
    }
    
    
    private synchronized void startNoSync(int affector) throws java.io.IOException, Exception{
    	
        // A repeated start is a no-op and keeps the earlier status change time.
        if (m_started){
	    	return;
        }

        ErrorDB.clearUnPinedMessages();
        
        // Whether the start file exists decides the path: load directly, create it first when
        // forced, or stay stopped.
        boolean startFileExists = Utils.isFileExist(m_startFileHandle);
        try{
            if(startFileExists) {
                loadCurrentSettings();
            } else {     
                // Only START_STATE_FORCE creates a missing start file; the file callbacks pass
                // START_STATE_CHECK_START_FILE, so they never start without the file.
                if (affector == Constants.START_STATE_FORCE) {
                    m_webgardenManagementThread.createRestartFile();
                    startFileExists = true;
                    loadCurrentSettings();
                } else {
                    if (m_globalLog.isConfigEnabled()) {
                        m_globalLog.config("init", "InstanceContext", "Unable to find the 'start file' - '" + 
                            m_startFileHandle.getAbsolutePath() + "'. instance stopped");
                    }
                    return;
                }
            } 
        } catch(Exception e) {
            // On a failed load, the start file is deleted so the status file no longer marks the
            // instance as started; the exception still reaches the caller.
            if(startFileExists) {
                // cleanup: load settings failed - delete the status file
                m_webgardenManagementThread.deleteRestartFile();
            }
            throw e;
        }
        
        // Recorded only after a successful load; the no-start-file return above leaves the
        // previous time in place.
        m_filterStatusChangeTime = FilterLogger.getTime();
        
    }
   
  
    /**
     * Stops instrumentation.
     */
    public void stop() throws Exception {
    	// A plain stop also deletes the start file, while the file callbacks call stop(false)
    	// because the file event has already happened.
    	stop(true);
    }
    
    public void stop(boolean deleteStartFile) throws Exception {    	
    	stopNoSync(deleteStartFile);
    }
   
    private synchronized void stopNoSync(boolean deleteStatFile) throws java.io.IOException {
        // Stopping an instance that is not started does nothing, so its start file is left
        // untouched.
        if ( ! m_started )
        return;
        
        // The file is deleted while m_started is still true, before the flag is cleared.
        if(deleteStatFile){
        	m_webgardenManagementThread.deleteRestartFile();
        }
        
    	m_started = false;
    	
    	m_filterStatusChangeTime = FilterLogger.getTime();

    	if (m_globalLog.isConfigEnabled()) {
            m_globalLog.config("init", "InstanceContext", "[Precise I4web Instrumentation Filter]: Stopped");
    	}
        // The private log is closed on stop; loadCurrentSettings reopens it on the next successful
        // start path.
        if(m_logFile != null) {
            m_logFile.close();
        }                
        // Switches to the stub logger, so logging calls made while stopped still have a non-null
        // logger.
        m_globalLog = FilterLogger.stubLogger;
        
    }

        
    /**
     * Builds the console page by replacing placeholders in the template one after another; a
     * placeholder missing from the template is simply not filled.
     */
    public String getManagementResponseStr(HttpServletRequest req, String errorStr, Exception ex, String strRequestURL) {
        String str = getManagementResponseTemplate();
        // A read error already falls back to the built-in template, so this branch is taken only
        // when the file read itself yields null.
        if (str == null) {
            return "Got an empty response.";
        }
        
        // ******************** server dynamic (run-time) status data ******************************** 
        // 1. filter status
        String status = m_started ? "On" : "Off";
        // The calling URL is HTML-escaped before insertion, because it comes from the request.
        str = Utils.strReplace(str, "!Calling url!", escapeHtml(strRequestURL));
        str = Utils.strReplace(str, "<!-- !Filter Status! -->", status);
        str = Utils.strReplace(str, "<!-- !Status Time! -->", m_filterStatusChangeTime);
        // 2. filter static data
        str = ManagementResponseHelper.fillStaticInstanceDataInString(str);
        str = Utils.strReplace(str, "<!-- !Instance Name! -->", m_initParams.getInstanceName()); 
        str = Utils.strReplace(str, "<!-- !Instance Id! -->", m_initParams.getInstanceIdStr());
        str = Utils.strReplace(str, "<!-- !I3 Root! -->", m_initParams.getI3Root());       
        
        // settings and xml file
        String settingsStr = Utils.strReplace(getSettingsNoStartCheck().toString(), 
                                              Constants.NEW_LINE_STR, 
                                              "<br/>" + Constants.NEW_LINE_STR);
        
        // The configuration xml is wrapped in an HTML comment, so it shows only in the page source
        // and its tags are not rendered.
        String xmlFile = "<!-- " + getSettingsNoStartCheck().getConfigurationFile() + Constants.NEW_LINE_STR + 
        				 getSettingsNoStartCheck().getConfXmlFileAsString() + Constants.NEW_LINE_STR + 
        				 "-->" + Constants.NEW_LINE_STR;
        
        str = Utils.strReplace(str, "<!-- !Filter Settings! -->", settingsStr + Constants.NEW_LINE_STR + xmlFile);
        
        // status button
        str = Utils.strReplace(str, "<!-- !Detailed Status Button! -->" , "<input type=\"button\" VALUE=\"Detailed status\" onClick= parent.location='?action=status&details=true'>");
                
        // ******************** Error string ********************************
        errorStr = errorStr == null ? "" : errorStr + "<br/>";
        // For errorStr "bad" and an exception, the text becomes "bad<br/>: " plus the escaped
        // exception text and another "<br/>", before newlines are converted and ErrorDB's HTML is
        // appended.
        if (ex != null) {
            errorStr += (": " + escapeHtml(Utils.exceptionToString(ex)) + "<br/>");
        }
        
        errorStr = Utils.newLineToBR(errorStr);
        errorStr += ErrorDB.toHtmlString();
        
        // ******************** Replace Error String with real code *******************************
        str = Utils.strReplace(str, "<!-- !Error Str! -->", errorStr);
        
        boolean addonsPlaceholderExists = false;
        // The assignment sits in the left operand, so the placeholder flag is set whether or not
        // details is requested; details=true builds the section even without that placeholder.
        if ( (addonsPlaceholderExists = str.indexOf("<!-- !AddOns! -->") != -1) || 
             "true".equalsIgnoreCase(req.getParameter("details"))) {

            StringBuffer sb = new StringBuffer(16 * 1024);
            // Static instances info
            sb.append(ManagementResponseHelper.getStaticInstancesDataAsHtmlTable());
            
            // Number of filters on this instance
            ManagementResponseHelper.addToHtmlTableRow(sb, "Initialized Instrumentation Filters in Current Instance", m_numberOfFilters);
            
            // Classpath classes of sys classLdr
            ManagementResponseHelper.addToHtmlTableRow(sb, "Custom Class Loader", ManagementResponseHelper.getClassloaderClasspath(ClassLoader.getSystemClassLoader()));
            
            
            // add filter (for every servlet context) parameters status.      
            sb.append("<tr><td colSpan=2> ----- Instrumentation filters info --------------------------------------------------------------------- </td></tr>");
            
            // Iterates under the list's monitor so register and unregister cannot change the list
            // mid-walk; the filter number starts at 1.
            synchronized (m_servletContextList) {
                int i = 1;
    			Iterator iter = m_servletContextList.iterator();    			
    			while(iter.hasNext()) {
                    sb.append("<tr><td colSpan=2> ---- Filter no. " + ( i++ ) + " ---- </td></tr>");
                    ServletContext sevletContext = (ServletContext)iter.next();
                    
                    ManagementResponseHelper.addToHtmlTableRow(sb, "Servlet context", sevletContext.toString());
                    
                    // add servlet context attributes
                    try {
                        Enumeration e = sevletContext.getAttributeNames();
                        List keyList = Utils.list(e);                    
                        // Attribute names are sorted so the rows appear in a stable order across
                        // requests.
                        Collections.sort(keyList);
                        Enumeration sortedEnum = Collections.enumeration(keyList);
                        while (sortedEnum.hasMoreElements()) {
                         
                            String attrName = (String)sortedEnum.nextElement();
                            Object attrValue = sevletContext.getAttribute(attrName);
                            ManagementResponseHelper.addToHtmlTableRow(sb, attrName, attrValue != null ? attrValue.toString() : "null");
                        }
                        
                    } catch (Exception e) {
                        // A failure reading one context's attributes is logged and the loop
                        // continues with the next filter.
                        m_globalLog.config("init", "InstanceContext", "Error while retrieving servlet context attributes.", e);
                    }
                    
    			}
       
            }
            
            try {
                sb.append(ManagementResponseHelper.getAdditionalData(req));
            } catch (Exception e) {
                m_globalLog.config("init", "InstanceContext", "Error while retrieving request / java system properties.", e);
                // Errors here add a short message to the page instead of failing the whole
                // response.
                sb.append("Error while retrieving request / java system properties.");
            }
            // If an addons placehodler exists - push the data into it.
            if(addonsPlaceholderExists) {
                str = Utils.strReplace(str, "<!-- !AddOns! -->", sb.toString());
            } else { // push the Addons data to the normal placeholder
                str = Utils.strReplace(str, ADD_ONS_COMMENT, sb.toString());
            }
          
            
        }
        return str;
    }
    
   
    /**
     * Null passes through as null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // Extra capacity of 16 leaves room for a few entity expansions before the buffer must
        // grow.
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped too, so the result is usable inside single-quoted
                // attribute values.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The template file is read on every call, so edits to it show up on the next page request
     * without a restart.
     */
    private String getManagementResponseTemplate() {
        String resStr = null;
        try {
            resStr = Utils.readFileToString(m_managementTplFileName);
        } catch(IOException ex) {
            if (m_globalLog.isConfigEnabled()) {
                m_globalLog.config("init", "InstanceContext", "Unable to read the file '" + 
                        m_managementTplFileName + "', using fallback", ex);
            }
        
           // The fallback uses the same placeholders as the template file, including the AddOns
           // row, so getManagementResponseStr fills it the same way.
           resStr = "<html><head><title> Precise for Web Dynamic Instrumentation Management Console </title>" + 
                    "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache \">" + 
                    "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></head><body>" + 
                    "<h1> Precise Dynamic Instrumentation Management Console </h1><p><p>Response for " + "'!Calling url!':</p>" + 
                    "<p style=\"color : red \">(Using fallback management response)<br/>" + 
                    "<!-- !Error Str! --> </p><p><!-- !Filter Managment State! --></p><p><!-- !Filter Settings! --></p>" + 
                    "<form> <input type=\"button\" VALUE=\"Start\" onClick= parent.location='?action=start'> <input type=\"button\" VALUE=\"Stop\" onClick= parent.location='?action=stop'> <input type=\"button\" VALUE=\"Status\" onClick= parent.location='?action=status'></form>" +
  		  			"\t<table>" +
		  			"\t<tr>" + 
		    		"\t\t<td><h2> Filter Status: </h2></td>" + 
		    		"\t\t<td><h2> <!-- !Filter Status! --> </h2></td>" + 
		  			"\t</tr>" + 
		  		    "\t<tr>" + 
		    		"\t\t<td><b> Filter Last Status Change Time:  </b></td>" + 
		    		"\t\t<td> <!-- !Status Time! --> </td>" + 
		  		    "\t</tr>" + 
         		    "\t<tr>" + 
				    "\t\t<td><b> Process PID:  </b></td>" + 
				    "\t\t<td> <!-- !Process PID! --> </td>" + 
				    "\t</tr>" + 
		  		    "\t<tr>" + 
  		    		"\t\t<td><b> Filter Version:  </b></td>" + 
  		    		"\t\t<td> <!-- !Filter Version! --> </td>" + 
		  		    "\t</tr>" + 
		  			"\t<tr>" +  
		  			"\t\t<td><b> Machine Name:  </b></td>" + 
		  			"\t\t<td> <!-- !Machine Name! --> </td>" + 
		  			"\t</tr>" + 
		  			"\t<tr>" + 
		  		    "\t\t<td><b> Server Info: </b></td>" + 
		  		    "\t\t<td> <!-- !Server Info! --> </td>" + 
		  			"\t</tr>" + 
		  		    "\t<tr>" + 
		  		    "\t\t<td><b> Instance Name: </b></td>" + 
		  		    "\t\t<td> <!-- !Instance Name! --> </td>" + 
		  			"\t</tr>" + 
		  		    "\t<tr>" + 
		  			"\t\t<td><b> I3 Root: </b></td>" + 
		  		    "\t\t<td> <!-- !I3 Root! --> </td>" + 
		  		    "\t</tr>" + 
		  		    "\t<tr>" + 
		  			"\t\t<td><b> Working Directory: </b></td>" +
		  		    "\t\t<td> <!-- !Work Dir! --> </td>" + 
		  		    "\t</tr>" +
		  		    "\t<!-- !AddOns! -->" +		  			
		  		    "\t</table>" +
 
                    "</p><br/></body></html>"
                    
                    ;
        }
        
        return resStr;
        
    }    
    
    /**
     * Uses the list's own monitor rather than the instance lock, matching the iteration in
     * getManagementResponseStr.
     */
    private void addServletContext(ServletContext servletContext) {
    	synchronized(m_servletContextList){
    		m_servletContextList.add(servletContext);
    	}
    }
    
    private void removeServletContext(ServletContext servletContext) {
    	synchronized(m_servletContextList){
    		m_servletContextList.remove(servletContext);    	    	
    	}
    }

	/**
	 * Adding the servlet context and raising the count both happen under the instance lock, so
	 * getFilterCount never sees one without the other.
	 */
	public synchronized void registerFilter(ServletContext m_servletContext) {              	
		addServletContext(m_servletContext);
		incrementInstanceFiltersCount();
    }
	
    public synchronized void unregisterFilter(ServletContext m_servletContext) {    	
    	// The count is lowered first; if it reaches zero the context is destroyed and removed from
    	// the map before this servlet context is taken off the list.
    	decreaseInstanceFiltersCount();
    	removeServletContext(m_servletContext);     	
    }  	

    public static synchronized void incrementTotalInitializedFiltersCount(){
        // Static synchronized, so these counters are guarded by the class lock, the same lock that
        // guards the context map.
        totalinitializedFilterCount++;
    }
	
    public static synchronized void decreaseTotalInitializedFilterCount(){
    	totalinitializedFilterCount--;
    }
    
    public static synchronized void incrementTotalFiltersCount(){
        totalFilterCount++;
    }
	
    public static synchronized void decreaseTotalFilterCount(){
        totalFilterCount--;
    }

	/**
	 * Start request.
	 */	
	public void fileCreated() {
		try {
			// With CHECK_START_FILE the start proceeds only if the status file exists, which it
			// should after a create event.
			start(Constants.START_STATE_CHECK_START_FILE);    
		} catch (Exception e) {
			m_globalLog.config("init", "ManagementStatusThread", "Error while starting filter.", e);
		}
	}

	/**
	 * Stop request.
	 */	
	public void fileDeleted() {
		try {
			// The file is already gone, so the stop must not try to delete it again.
			stop(false);
		} catch (Exception e) {
			m_globalLog.config("init", "ManagementStatusThread", "Error while stopping filter.", e);
		}		
	}

	/**
	 * Restart request.
	 */
	public void fileUpdated() {
        if (m_globalLog.isFineEnabled()) {
            m_globalLog.fine("init", "ManagementStatusThread", "Restarting filter...");
        }
		try {
			// Restart keeps the updated status file by stopping without deletion, then start
			// reloads the settings; if that load fails, startNoSync deletes the file and the
			// instance stays stopped.
			stop(false);    
			start(Constants.START_STATE_CHECK_START_FILE);    
		} catch (Exception e) {
			m_globalLog.config("init", "ManagementStatusThread", "Error while restarting filter.", e);
		}
	}    
}
