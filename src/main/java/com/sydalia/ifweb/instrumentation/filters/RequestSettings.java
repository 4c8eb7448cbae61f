package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

/**
 * This is an holder class for configuration data
 * 
 * It will decide the behavour of all objects that hold a reference to it.
 *
 */
public class RequestSettings {
	
	public final String m_name;
	public final boolean m_enableFilter;
	public final boolean m_useParsing;
	/**
	 * Shown by toString through Utils.accIntToStr. The default constructor uses 1.
	 */
	public final int m_accumulationMode;
	public final boolean m_usePrivateLog;
	public final boolean m_stdoutLog;
	public final boolean m_insertSecondScript;
	
	/**
     * 	the HTML tag to check on - default is "html"
     */
	public final String m_instrumentAtTag;
	
	/**true to instrument after the tag, false to instrument at its beginning*/
    public final boolean m_instrumentAfterTag;
    
	private final FilterLogger m_logger;
	
	/**
	 * The default Constructor. getter setters are not needed - public final members.
	 */
	public RequestSettings(){
		m_name = "Default";
		m_enableFilter = true;
		m_useParsing = false;
		m_accumulationMode = Constants.INSTR_STREAM_METHOD_ON_THE_FLY_IF_POSSIBLE;
		m_usePrivateLog = false;
		m_stdoutLog = false;
		m_insertSecondScript = false;
		// By default the code is inserted after the "html" tag, and no second script is added.
		m_instrumentAtTag = "html";
		m_instrumentAfterTag = true;
		m_logger = null;
	}
	
	/**
	 * @param name
	 * 		The name that be used to mark this set in the log file
	 * @param acc
	 * 		the accumulation mode of this configuration set
	 * @param usePrivateLog
	 * 		should we use the private log
	 * @param stdoutLog
	 * 		should we log to stdout
	 * @param enable
	 * 		is set enabled
	 * @param parsing
	 * 		use parsing?
	 * @param secondScript
	 * 		insert second script?
	 * @param logFactory
	 * 		the objects who's job is to know where the logs should be saved.
	 * @param instrumentAtTag
	 * 		the HTML tag to check on
	 * @param instrumentAfterTag
	 * 		instrument after the tag?
	 */
	public RequestSettings(String name, int acc, boolean usePrivateLog, boolean stdoutLog, boolean enable, boolean parsing,
							boolean secondScript, ILogFileFactory logFactory, String instrumentAtTag, boolean instrumentAfterTag) throws IOException{
		m_name = name;
		m_accumulationMode = acc;
		m_usePrivateLog = usePrivateLog;
		m_stdoutLog = stdoutLog;
		m_enableFilter = enable;
		m_useParsing = parsing;
		m_insertSecondScript = secondScript;
		m_instrumentAtTag = instrumentAtTag;
		m_instrumentAfterTag = instrumentAfterTag;
		// Each settings set gets its own FilterLogger, built from the factory and the two log
		// flags. The constructor can therefore throw IOException.
		m_logger = new FilterLogger(logFactory, m_usePrivateLog, m_stdoutLog);
	}

	public String toString(){
		// Lists every field except the logger, with the accumulation mode shown both as text and
		// as its number.
		return new StringBuffer().append("name").append("=").append(m_name)
					.append(", ")
					.append("enable").append("=").append(m_enableFilter)
					.append(", ")
					.append("parsing").append("=").append(m_useParsing)
					.append(", ")
					.append("accumulation").append("=").append(Utils.accIntToStr(m_accumulationMode))
					.append("(").append(m_accumulationMode).append(")")
					.append(", ")
					.append("private log").append("=").append(m_usePrivateLog)
					.append(", ")
					.append("stdout log=").append(m_stdoutLog)
					.append(", ")
					.append("second script=").append(m_insertSecondScript)
					.append(", ")
					.append("instrument at tag=").append(m_instrumentAtTag)
					.append(", ")
					.append("instrument after tag=").append(m_instrumentAfterTag)
					.toString();
	}

	/**
	 * @return the logger of this configuration.
	 */
	public FilterLogger getLogger() {
		return m_logger;
	}
}
