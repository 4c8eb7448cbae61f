package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.IniManager;

import java.io.Writer;

/**
 * handles ini configuration files. <br/>
 * see <code>ConfBase</code> for the settings being filled.
 */
public class ConfIni extends ConfBase {

    /*
     * data structure for holding the ini file in memory
     */
    private IniManager iniManager;

    /**
     * reads the settings from confFileName, falling back to defaults if it cannot be read
     */
    public void readXml(String confFileName, ILogFileFactory logFactory) throws Exception {
        // A failed load is only logged. Reading goes on, so each lookup below can fall back to its
        // own default.
        iniManager = new IniManager();
        try {
            iniManager.loadFromFile(confFileName);
        } catch (Exception e) {
            ErrorDB.warn("Error reading from ini file, using default settings", e);
        }

        // Must run before RequestSettings is built, which takes m_privateLog, m_stdoutLog and
        // m_enableFilter as read here.
        fillGlobalSettings(logFactory);

        int acc = accStrToInt(getStringGlobalValue("accumulation", "default"));
        boolean parsing = getBooleanGlobalValue("parsing", false);

        String instrumentAtTagStr = getStringGlobalValue("instrument-at-tag", "html");
        // An empty or missing value means "after". Any other value than "after" (in any case)
        // places the instrumentation before the tag.
        boolean instrumentAfterTag = getStringGlobalValue("instrument-at-tag-position", "after").equalsIgnoreCase("after");
        
        // Ini files give a single "default" entry, with no per-user-agent settings.
        m_userAgentConf = new RequestSettings[1];
        m_userAgentConf[0] = new RequestSettings("default", acc, m_privateLog, m_stdoutLog, m_enableFilter, parsing, false, logFactory, instrumentAtTagStr, instrumentAfterTag);
        // Released once reading is done, so the value getters below cannot be called after this
        // point.
        iniManager = null;
    }

    /**
     * reads global filter settings, such as logging
     * @param logFactory used instead of the default factory created when the log was first initialized
     */
    private void fillGlobalSettings(ILogFileFactory logFactory) {
        // These two messages still go to the old logger, because the logger is only rebuilt once
        // both flags have been read.
        m_privateLog = getBooleanGlobalValue("private-log", m_privateLog);
        m_log.config("init", "ConfIni", new StringBuffer().append("Updating Private Log to ").append(m_privateLog).toString());
        m_stdoutLog = getBooleanGlobalValue("stdout-log", m_stdoutLog);
        m_log.config("init", "ConfIni", new StringBuffer().append("Updating Stdout Log to ").append(m_stdoutLog).toString());

        // recreate the logger with the parameters we just read 
        m_log = new FilterLogger(logFactory, m_privateLog, m_stdoutLog);
        m_enableFilter = getBooleanGlobalValue("enable", m_enableFilter);
        m_handleJsFiles = getBooleanGlobalValue("handle-js", m_handleJsFiles);
        m_strictServletApi = getBooleanGlobalValue("strict-servlet-api", m_strictServletApi);
        m_jsMimeType = getStringGlobalValue("js-mime-type", m_jsMimeType);
        m_prologStr = getStringGlobalValue("prolog-string", m_prologStr);
        m_instanceId = getStringGlobalValue("instance-id", m_instanceId);
        m_maxParsingBytes = getIntGlobalValue("max-parsing-bytes", m_maxParsingBytes);
        m_accumulateOnParsing = getBooleanGlobalValue("accumulate-on-parsing", m_accumulateOnParsing);
        m_accumulateOnParsingIgnoreFlush = getStringGlobalValue("accumulate-on-parsing-ignore-flush", m_accumulateOnParsingIgnoreFlush);
    }

    /**
     * looks up a "global" (in dynamic-inst Section) value in the ini file
     * defVal is returned if the value is not specified or empty
     */
    private String getStringGlobalValue(String key, String defVal) {
        String val = iniManager.getKeyValue("dynamic-inst", key);

        // An empty value counts as unspecified.
        return (val == null) ? defVal : val.equals("") ? defVal : val;
    }

    /**
     * looks up a "global" (in dynamic-inst Section) value in the ini file
     * parsed as integer; defVal is returned if the value is not specified or not a number
     */
    private int getIntGlobalValue(String key, int defVal) {
        String val = iniManager.getKeyValue("dynamic-inst", key);
        try {
            // An empty or padded value such as " 5" makes parseInt throw, so defVal is returned.
            return (val == null) ? defVal : Integer.parseInt(val);
        } catch (NumberFormatException ne) {
            return defVal;
        }
    }

    /**
     * defVal applies only when the key is missing. An empty or unrecognised value gives false, and
     * only "true" in any case gives true.
     */
    private boolean getBooleanGlobalValue(String key, boolean defVal) {
        String val = iniManager.getKeyValue("dynamic-inst", key);
        return (val == null) ? defVal : Boolean.valueOf(val).booleanValue();
    }

    public void createAndPrintXml(Writer sw) {
    }
}
