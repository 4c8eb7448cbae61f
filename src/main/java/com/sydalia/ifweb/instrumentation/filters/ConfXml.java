/*
 * Loads the filter's configuration from an XML file into the settings inherited from ConfBase, and
 * can write the current settings back out as XML. readXml parses the file and checks the root
 * element. fillSettings then walks the root's children and passes each recognised tag either to
 * getBool/getInt for a scalar value or to one of the fill methods, which validate a list of child
 * elements and store it as an array. Structural errors raise ConfigurationException, while
 * unreadable scalar text just keeps the earlier value. createAndPrintXml rebuilds a tree of the
 * same shape from the stored fields and prints it. The logger is replaced at the end of
 * fillSettings, so messages logged while reading go to the logger that existed before.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The m_ fields read and written here are not declared in this class, so they come from ConfBase.
 * Their values before readXml act as the defaults that unreadable scalar settings fall back to.
 */
public class ConfXml extends ConfBase {
		
	/**
	 * Thrown for content that cannot be accepted, such as a wrong root element, an unknown child
	 * in a list, a blank pattern or missing attributes. readXml passes it on to its caller.
	 */
	public static class ConfigurationException extends Exception{

		private static final long serialVersionUID = 1L;
		public ConfigurationException(String error){
			super(error);
		}
	}	
	/**
	 * Entry point for loading. The final log line runs after fillSettings, so it is written
	 * through the logger that fillSettings built from the freshly read log flags.
	 */
	public void readXml(String confFileName,ILogFileFactory logFactory) throws Exception{
		m_log.config("init","ConfXml","Reading settings from " + confFileName);
		XMLNode root = XMLNode.parseXML(confFileName);
		String rootText = root.getName();
		// The root name check is exact and case-sensitive, unlike the child tags, which
		// fillSettings matches ignoring case.
		if(!"dynamic-inst".equals(rootText))
			throw new ConfigurationException("Unrecognized root element '" + rootText + "', root element must be '" + "dynamic-inst" +"'");
		fillSettings(root,logFactory);		
		m_log.config("init","ConfXml","The following settings have been read:"+Constants.NEW_LINE_STR + this.toString());
	}
	
	private void fillAllowedIps(XMLNode root){
		
	}
	
	/**
	 * Only sampling-interval is read under webgarden and other children are ignored. A non-numeric
	 * value keeps the current interval.
	 */
	private void fillWebGardenSettings(XMLNode webgardenElem){
		for(Iterator iterator = webgardenElem.getChildren().iterator(); iterator.hasNext();){
			XMLNode child = (XMLNode)iterator.next();
			if(child.getName().equals("sampling-interval")){
				m_webgardenSamplingInterval = getInt(child,m_webgardenSamplingInterval);
			}
		}
	}
	
	/**
	 * Returns defValue unless Utils.isValidBool accepts the text. Accepted text gives true only
	 * when it equals "true" ignoring case, so "TRUE" gives true and any other accepted form gives
	 * false.
	 */
	private static boolean getBool(XMLNode node, boolean defValue){
		String text = node.text;
		
		if(!Utils.isValidBool(text))
			return defValue;
		
		return ("true".equalsIgnoreCase(text));
	}
	
	/**
	 * Falls back to defValue whenever Integer.parseInt throws NumberFormatException, which covers
	 * "12a", an empty string and a null text. For example, "250" gives 250, while "250ms" leaves
	 * the old value.
	 */
	private static int getInt(XMLNode node, int defValue){
		String text = node.text;
		
		try{
			return Integer.parseInt(text);
		}catch(NumberFormatException ex){
			return defValue;
		}
	}
	
	/**
	 * Tags are compared ignoring case, and unknown tags are skipped without error. A scalar tag
	 * that appears twice is applied twice, so the last one wins. A list tag that appears twice
	 * calls its fill method again, which replaces the stored array when the new list is non-empty.
	 */
	private void fillSettings(XMLNode root, ILogFileFactory logFactory) throws Exception{
		for(Iterator iterator = root.getChildren().iterator(); iterator.hasNext();){
			XMLNode child = (XMLNode)iterator.next();
		
			String qName = child.tagName;
			
			if(qName.equalsIgnoreCase("private-log"))
				m_privateLog = getBool(child,m_privateLog);
			else if(qName.equalsIgnoreCase("stdout-log"))
				m_stdoutLog = getBool(child,m_stdoutLog);
			else if(qName.equalsIgnoreCase("enable"))
				m_enableFilter = getBool(child,m_enableFilter);
			else if(qName.equalsIgnoreCase("js-instrumentation"))
				m_enableJsInstrumentation = getBool(child,m_enableJsInstrumentation);
			else if(qName.equalsIgnoreCase("handle-js"))
				m_handleJsFiles = getBool(child,m_handleJsFiles);
			else if(qName.equalsIgnoreCase("strict-servlet-api"))
				m_strictServletApi = getBool(child,m_strictServletApi);
			else if(qName.equalsIgnoreCase("inst-no-content-type"))
				m_instNoContentType = getBool(child,m_instNoContentType);
			else if(qName.equalsIgnoreCase("js-mime-type"))
				m_jsMimeType = child.text;
			else if(qName.equalsIgnoreCase("prolog-string"))
				m_prologStr = child.text;
			else if(qName.equalsIgnoreCase("instance-id"))
				m_instanceId = child.text;
			else if(qName.equalsIgnoreCase("max-parsing-bytes"))
				m_maxParsingBytes = getInt(child,m_maxParsingBytes);
			else if(qName.equalsIgnoreCase("accumulate-on-parsing"))
				m_accumulateOnParsing = getBool(child,m_accumulateOnParsing);
			else if(qName.equalsIgnoreCase("accumulate-on-parsing-ignore-flush"))
				m_accumulateOnParsingIgnoreFlush = child.text;
			else if(qName.equalsIgnoreCase("webgarden"))
				fillWebGardenSettings(child);
			else if(qName.equalsIgnoreCase("authorized-ips"))
				fillAuthorizedIps(child);
			else if(qName.equalsIgnoreCase("include-char-encoding"))
				fillIncludeEncoding(child);
			else if(qName.equalsIgnoreCase("url-exclude"))
				fillExcludeUrl(child);
			else if(qName.equalsIgnoreCase("url-include"))
				fillIncludeUrl(child);
			else if(qName.equalsIgnoreCase("include-ip"))
				fillIncludeIP(child);
			else if(qName.equalsIgnoreCase("req-header-exclude"))
				fillExcludeRequestHeader(child);
			else if(qName.equalsIgnoreCase("user-agents"))
				fillUserAgents(child,logFactory);
			else if(qName.equalsIgnoreCase("user-agents"))
				fillAllowedIps(child);
			else if(qName.equalsIgnoreCase("url-ignore-content-type"))
				fillIgnoreContentTypeUrl(child);			
		}
		// Built after the loop so it sees the final private-log and stdout-log values, no matter
		// where those tags appear in the file.
		m_log = new FilterLogger(logFactory, m_privateLog, m_stdoutLog);
	}
	
	/**
	 * Builds the authorized address list with the localhost address always in slot 0, followed by
	 * each valid configured address in file order.
	 */
	private void fillAuthorizedIps(XMLNode elem) throws ConfigurationException{
		List encList = elem.getChildren();
		long localhost = 2130706433L; // 127.0.0.1
		// The extra slot leaves room for localhost even when every child is valid.
		long[] authIps = new long[encList.size()+1];
		authIps[0] = localhost;
		
		int count = 1;
		for(Iterator iter = encList.iterator(); iter.hasNext();){
			XMLNode urlElem = (XMLNode)iter.next();
			String ipStr = urlElem.getText();
			if(ipStr != null){
				try {
					long authIp = Utils.convertIPStrToLong(ipStr.trim());
					if(authIp != localhost)
						authIps[count++] = authIp;
				}catch(Exception ex){
					m_log.config("init","ConfXml","Ignoring invalid authorized ip setting - '" + urlElem.getName() + "': " + ipStr);
				}
			}
		}
		// Copying into an array of exactly count entries drops the unused tail left by skipped or
		// invalid children.
		m_authorizedIps = new long[count];
		System.arraycopy(authIps,0,m_authorizedIps,0,count);		
	}
	
	/**
	 * Each child must be char-enc with non-blank text. Encodings that InstanceStartSettings
	 * already treats as defaults are left out, and the rest are stored upper-cased, without
	 * removing repeats.
	 */
	private void fillIncludeEncoding(XMLNode elem) throws ConfigurationException{
		List encList = elem.getChildren();
		ArrayList includeEnc = new ArrayList(encList.size());
		for(Iterator iter = encList.iterator(); iter.hasNext();){
			XMLNode urlElem = (XMLNode)iter.next();
			if(!"char-enc".equalsIgnoreCase(urlElem.getName()))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("include-char-encoding") + ": " + urlElem.getName());
			String enc = urlElem.getText();
			if((enc == null)||("".equals(enc.trim())))
			    throw new ConfigurationException("Empty " + Utils.getStrAsNode("char-enc") + " pattern");
			String encToAdd = enc.trim();
			if(InstanceStartSettings.isCharEncInDefault(encToAdd))
				continue;//ignore defaults.
			includeEnc.add(encToAdd.toUpperCase());
		}
		int size = includeEnc.size();
		// The field is assigned only when something beyond the defaults was listed, so an
		// all-default or empty list leaves any earlier value in place.
		if(size > 0){
			m_includeEncoding = new String[size];
			includeEnc.toArray(m_includeEncoding);
		}
	}
	
	/**
	 * Each child must be a non-blank suffix. Suffixes already in DEFAULT_EXTENSION_EXCLUDE and
	 * exact repeats are dropped, keeping the first occurrence and file order. The comparison is
	 * case-sensitive, so ".JS" and ".js" are both kept.
	 */
	private void fillExcludeUrl(XMLNode elem) throws ConfigurationException{
		List urlsList = elem.getChildren();
		
		int listSize = urlsList.size();
		if(listSize == 0)
			return;
		
		ArrayList excludeUrls = new ArrayList(listSize);
		
		for(Iterator iter = urlsList.iterator(); iter.hasNext();){
			XMLNode urlElem = (XMLNode)iter.next();
			if(!"suffix".equalsIgnoreCase(urlElem.getName()))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("url-exclude") + ": " + urlElem.getName());
			String url = urlElem.getText();
			if((url == null)||("".equals(url.trim())))
			    throw new ConfigurationException("Empty url-exclude pattern");
			String urlToAdd = url.trim();
			if(Utils.doesStringArrayContainsStr(urlToAdd,DEFAULT_EXTENSION_EXCLUDE))
				continue;//ignore defaults.
			if(excludeUrls.contains(urlToAdd))
				continue; //skip duplicates;
			excludeUrls.add(urlToAdd);
		}
		
		int size = excludeUrls.size();
		if(size > 0){
			m_excludeURLs = new String[size];
			excludeUrls.toArray(m_excludeURLs);
		}
	}
	
	/**
	 * Children are split into prefix and suffix lists by tag name, then trimmed and de-duplicated
	 * within each list while keeping their case. Each array is set only when its list is
	 * non-empty, so a list with only suffixes leaves the prefix array as it was.
	 */
	private void fillIncludeUrl(XMLNode elem) throws ConfigurationException{
		List urlsList = elem.getChildren();
		
		int listSize = urlsList.size();
		if(listSize == 0)
			return;
		
		ArrayList includePrefix = new ArrayList(listSize);
		ArrayList includeSuffix = new ArrayList(listSize);
		
		for(Iterator iter = urlsList.iterator(); iter.hasNext();){
			XMLNode urlElem = (XMLNode)iter.next();
			boolean prefix = "prefix".equalsIgnoreCase(urlElem.getName());
			boolean suffix = "suffix".equalsIgnoreCase(urlElem.getName());
			if((!prefix)&&(!suffix))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("url-include") + ": " + urlElem.getName());
			String url = urlElem.getText();
			if((url == null)||("".equals(url.trim())))
			    throw new ConfigurationException("Empty url-include pattern");
			url = url.trim();
			if(prefix){
				 if(!includePrefix.contains(url))
					 includePrefix.add(url);
			}else{
				 if(!includeSuffix.contains(url))
					 includeSuffix.add(url);	
			}
		}
		int size = includePrefix.size();
		if(size > 0){
			m_includeURLsPrefix = new String[size];
			includePrefix.toArray(m_includeURLsPrefix);
		}
		size = includeSuffix.size();
		if(size > 0){
			m_includeURLsSuffix = new String[size];
			includeSuffix.toArray(m_includeURLsSuffix);
		}
	}
	/**
	 * Shared helper that fills the two caller-supplied lists in place. Unlike fillIncludeUrl, it
	 * lower-cases each pattern before the duplicate check, so "/App" and "/app" collapse into one
	 * entry. nodeStr only names the element in the blank-pattern message.
	 */
	private static void fillPrefixSuffixLists(List urlsList, String nodeStr, ArrayList includePrefix, ArrayList includeSuffix) throws ConfigurationException{
		for(Iterator iter = urlsList.iterator(); iter.hasNext();){
			XMLNode urlElem = (XMLNode)iter.next();
			boolean prefix = "prefix".equalsIgnoreCase(urlElem.getName());
			boolean suffix = "suffix".equalsIgnoreCase(urlElem.getName());
			if((!prefix)&&(!suffix))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("url-include") + ": " + urlElem.getName());
			String url = urlElem.getText();
			if((url == null)||("".equals(url.trim())))
			    throw new ConfigurationException("Empty " + nodeStr + " pattern");
			url = url.trim().toLowerCase();
			if(prefix){
				 if(!includePrefix.contains(url))
					 includePrefix.add(url);
			}else{
				 if(!includeSuffix.contains(url))
					 includeSuffix.add(url);	
			}
		}
	}
	
	private void fillIgnoreContentTypeUrl(XMLNode elem) throws ConfigurationException{
		List urlsList = elem.getChildren();
		
		// An empty child list passes this check, reaches the helper with nothing to add and leaves
		// both arrays unchanged.
		if(urlsList == null)
			return;
		
		int listSize = urlsList.size();
		ArrayList includePrefix = new ArrayList(listSize);
		ArrayList includeSuffix = new ArrayList(listSize);
	
		fillPrefixSuffixLists(urlsList,"url-ignore-content-type",includePrefix,includeSuffix);
		
		int size = includePrefix.size();
		if(size > 0){
			m_ignoreContentTypeURLsPrefix = new String[size];
			includePrefix.toArray(m_ignoreContentTypeURLsPrefix);
		}
		size = includeSuffix.size();
		if(size > 0){
			m_ignoreContentTypeURLsSuffix = new String[size];
			includeSuffix.toArray(m_ignoreContentTypeURLsSuffix);
		}
	}
	
	/**
	 * The array is sized to the number of children and filled in file order. Any child that is not
	 * a range with both from and to attributes aborts the whole read. The address strings are
	 * handed to IPRange without being parsed here.
	 */
	private void fillIncludeIP(XMLNode elem) throws ConfigurationException{
		List ipList = elem.getChildren();
		
		m_includeIPs = new IPRange[ipList.size()];
		
		int i = 0;
		for(Iterator iter = ipList.iterator(); iter.hasNext();){
			XMLNode ipElem = (XMLNode)iter.next();
			if(!"range".equalsIgnoreCase(ipElem.getName()))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("range") + ": " + ipElem.getName());
			String from = ipElem.getAttributeValue("from");
			String to = ipElem.getAttributeValue("to");
			if((from == null)||(to == null))
				throw new ConfigurationException("Expected to find 'from' & 'to'attributes, in " + Utils.getStrAsNode("range"));
			
			m_includeIPs[i++] = new IPRange(from,to);
		}
	}
	
	/**
	 * Each header child must carry both name and value attributes. The list is sorted with
	 * Collections.sort before being stored, which relies on HeaderItem's natural ordering, so the
	 * stored array follows that order rather than file order.
	 */
	private void fillExcludeRequestHeader(XMLNode elem) throws ConfigurationException{
		List xmlHeadersList = elem.getChildren();
		List headersList = new LinkedList();
		
		for(Iterator iter = xmlHeadersList.iterator(); iter.hasNext();){
			XMLNode headerElem = (XMLNode)iter.next();
			if(!"header".equalsIgnoreCase(headerElem.getName()))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("req-header-exclude") + ": " + headerElem.getName());
			String name = headerElem.getAttributeValue("name");
			String val = headerElem.getAttributeValue("value");
			if((name == null)||(val == null))
				throw new ConfigurationException("Expected to find 'name' & 'value'attributes, in " + Utils.getStrAsNode("header"));
			
			headersList.add(new HeaderItem(name,val));
		}
		
		int size = headersList.size();
		if(size > 0){
			Collections.sort(headersList);
			m_excludeRequestHeaders = new HeaderItem[size];
			headersList.toArray(m_excludeRequestHeaders);
		}
	}
	
	/**
	 * Builds one RequestSettings per user-agent child, in file order, and requires the last one to
	 * be named "default".
	 */
	private void fillUserAgents(XMLNode elem, ILogFileFactory logFactory) throws ConfigurationException, IOException{
		List userAgentsList = elem.getChildren();
		
		m_userAgentConf = new RequestSettings[userAgentsList.size()];
		
		int i = 0;
		for(Iterator iter = userAgentsList.iterator(); iter.hasNext();){
			XMLNode userAgentElem = (XMLNode)iter.next();
			if(!"user-agent".equalsIgnoreCase(userAgentElem.getName()))
				throw new ConfigurationException("Unrecognized element in " + Utils.getStrAsNode("user-agents") + ": " + userAgentElem.getName());
			String userAgentName = userAgentElem.getAttributeValue("name");
			if(userAgentName == null)
				throw new ConfigurationException("Expected to find 'name' attribute, in " + Utils.getStrAsNode("user-agent"));
		
			
			XMLNode instrumentAtTagPositionElem = null;
			XMLNode instrumentAtTagElem = null;
			XMLNode secondScriptElem = null;
			XMLNode parsingElem = null;
			XMLNode enableElem = null;
			XMLNode stdoutLogElem = null;
			XMLNode logElem = null;
			XMLNode accElem = null;
			
			// The recognised child tags of each agent are collected first, with the last
			// occurrence winning, so the checks below can see which ones are missing regardless of
			// their order in the file.
			for(Iterator iterator = userAgentElem.getChildren().iterator(); iterator.hasNext();){
				XMLNode child = (XMLNode)iterator.next();
				String qName = child.getName();
				
				if(qName.equalsIgnoreCase("accumulation"))
					accElem = child;
				else if(qName.equalsIgnoreCase("private-log"))
					logElem = child;
				else if(qName.equalsIgnoreCase("stdout-log"))
					stdoutLogElem = child;
				else if(qName.equalsIgnoreCase("enable"))
					enableElem = child;
				else if(qName.equalsIgnoreCase("parsing"))
					parsingElem = child;
				else if(qName.equalsIgnoreCase("second-script"))
					secondScriptElem = child;
				else if(qName.equalsIgnoreCase("instrument-at-tag"))
					instrumentAtTagElem = child;
				else if(qName.equalsIgnoreCase("instrument-at-tag-position"))
					instrumentAtTagPositionElem = child;
			}
			
			// accumulation, private-log, enable, parsing and second-script are required.
			// stdout-log, instrument-at-tag and instrument-at-tag-position are optional and get
			// the defaults assigned just below.
			if((accElem == null)||(logElem == null)||(enableElem == null)||(parsingElem == null)||(secondScriptElem == null))
				throw new ConfigurationException("Expected to find these tags under "+"&lt;"+"user-agent"+" "+"name"+"="+userAgentName+"&gt;"+" : "
						                   +Utils.getStrAsNode("accumulation")+", "+Utils.getStrAsNode("private-log")+", "+Utils.getStrAsNode("enable")+", "+Utils.getStrAsNode("parsing")+", "+Utils.getStrAsNode("second-script"));
		
			String stdoutLogStr = (stdoutLogElem == null ? "false" : stdoutLogElem.getText());
			String accStr = accElem.getText();
			String logStr = logElem.getText().toUpperCase();
			String enableStr = enableElem.getText();
			String parsingStr = parsingElem.getText();
			String secondScriptStr = secondScriptElem.getText();
			String instrumentAtTagStr = (instrumentAtTagElem == null ? "html" : instrumentAtTagElem.getText());
			String instrumentAtTagPositionStr = (instrumentAtTagPositionElem == null ? "after" : instrumentAtTagPositionElem.getText());
			
			// accumulation is the only setting that also accepts the word "default" besides a
			// boolean. accStrToInt turns the accepted text into the mode number passed to
			// RequestSettings.
			if((!Utils.isValidBool(accStr))&&(!accStr.equalsIgnoreCase("default")))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("accumulation"));
			if(!Utils.isValidBool(logStr))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("private-log"));
			if(!Utils.isValidBool(enableStr))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("enable"));
			if(!Utils.isValidBool(parsingStr))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("parsing"));
			if(!Utils.isValidBool(secondScriptStr))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("second-script"));
			if(!Utils.isValidBool(stdoutLogStr))
				throw new ConfigurationException("Illegal value in " + Utils.getStrAsNode("stdout-log"));
		
			int acc = accStrToInt(accStr);
			boolean privateLog = logStr.equalsIgnoreCase("true");
			boolean enable = enableStr.equalsIgnoreCase("true");
			boolean parsing = parsingStr.equalsIgnoreCase("true");
			boolean secondScript = secondScriptStr.equalsIgnoreCase("true");
			boolean stdoutLog = stdoutLogStr.equalsIgnoreCase("true");
			// Only "after", ignoring case, gives true. Any other text, such as "before" or a
			// misspelling, gives false.
			boolean instrumentAfterTag = instrumentAtTagPositionStr.equalsIgnoreCase("after");
			
			// The flag is only ever set here, never cleared, so it ends true if at least one agent
			// enables the second script.
			if(secondScript)
				m_secondScriptExpected = true;
			
			m_userAgentConf[i++] = new RequestSettings(userAgentName,acc,privateLog,stdoutLog,enable,parsing,secondScript,logFactory,instrumentAtTagStr,instrumentAfterTag);
		}
		// Checking i == 0 first covers an empty user-agents element and keeps the index i-1 from
		// going negative. The name check ignores case.
		if((i == 0)||(!m_userAgentConf[i-1].m_name.equalsIgnoreCase("default")))
			throw new ConfigurationException("The last user agent listed in configuration file must be named 'default'");
	}

	/**
	 * Writes the current settings as a dynamic-inst document to sw. m_userAgentConf must already
	 * be set, because its length is read without a null check. Errors while printing are logged
	 * and not thrown.
	 */
	public void createAndPrintXml(Writer sw){
		XMLNode root = new XMLNode("dynamic-inst");
		
		addElemToElem("enable",String.valueOf(m_enableFilter),root);
		addElemToElem("handle-js",String.valueOf(m_handleJsFiles),root);
		addElemToElem("js-mime-type",m_jsMimeType,root);
		addElemToElem("prolog-string",m_prologStr,root);
		addElemToElem("instance-id",m_instanceId,root);
		addElemToElem("strict-servlet-api",String.valueOf(m_strictServletApi),root);
		addElemToElem("inst-no-content-type",String.valueOf(m_instNoContentType),root);
		addElemToElem("private-log",String.valueOf(m_privateLog),root);
		addElemToElem("stdout-log",String.valueOf(m_stdoutLog),root);
		addElemToElem("max-parsing-bytes",String.valueOf(m_maxParsingBytes),root);
		addElemToElem("accumulate-on-parsing",String.valueOf(m_accumulateOnParsing),root);
		addElemToElem("accumulate-on-parsing-ignore-flush",m_accumulateOnParsingIgnoreFlush,root);
		
		XMLNode webGardenElem = new XMLNode("webgarden");
		addElemToElem("sampling-interval",String.valueOf(m_webgardenSamplingInterval),webGardenElem);
		root.addChild(webGardenElem);
		
		XMLNode userAgents = new XMLNode("user-agents");
		
		// Each agent is written with six child elements: private-log, accumulation, parsing,
		// second-script, enable and stdout-log.
		for(int i=0; i < m_userAgentConf.length; i++){
			RequestSettings userAgentSettings = m_userAgentConf[i];
			XMLNode userAgent = new XMLNode("user-agent");
			userAgent.setAttribute("name",userAgentSettings.m_name);
	
			XMLNode stdoutLog = new XMLNode("stdout-log").setText(String.valueOf(userAgentSettings.m_stdoutLog));
			XMLNode privateLog = new XMLNode("private-log").setText(String.valueOf(userAgentSettings.m_usePrivateLog));
			// Utils.accIntToStr turns the stored mode number back into text for the accumulation
			// element.
			XMLNode acc = new XMLNode("accumulation").setText(Utils.accIntToStr(userAgentSettings.m_accumulationMode));
			XMLNode parsing = new XMLNode("parsing").setText(String.valueOf(userAgentSettings.m_useParsing));
			XMLNode secondScript = new XMLNode("second-script").setText(String.valueOf(userAgentSettings.m_insertSecondScript));
			XMLNode enable = new XMLNode("enable").setText(String.valueOf(userAgentSettings.m_enableFilter));
			
			userAgent.addChild(privateLog);
			userAgent.addChild(acc);
			userAgent.addChild(parsing);
			userAgent.addChild(secondScript);
			userAgent.addChild(enable);
			userAgent.addChild(stdoutLog);
			
			userAgents.addChild(userAgent);
		}
		
		root.addChild(userAgents);
		// Optional lists are written only when their array is non-null and non-empty, matching the
		// fill methods, which leave a field unset for an empty list.
		if((m_includeIPs != null)&&(m_includeIPs.length > 0)){
			XMLNode incIP = new XMLNode("include-ip");
			for(int i = 0; i < m_includeIPs.length; i++){
				XMLNode range = new XMLNode("range");
				range.setAttribute("from",m_includeIPs[i].getFrom());
				range.setAttribute("to",m_includeIPs[i].getTo());
				incIP.addChild(range);
			}
			root.addChild(incIP);
		}
		

		if((m_excludeURLs != null)&&(m_excludeURLs.length > 0)){
			XMLNode excIP = new XMLNode("url-exclude");
			for(int i = 0; i < m_excludeURLs.length; i++){
				XMLNode suffix = new XMLNode("suffix");
				suffix.setText(m_excludeURLs[i]);
				excIP.addChild(suffix);
			}
			root.addChild(excIP);
		}
		// Suffixes and prefixes share one url-include element, with suffixes first. The element is
		// added only if at least one of the two arrays has entries.
		XMLNode includeUrl = null;
		if((m_includeURLsSuffix != null)&&(m_includeURLsSuffix.length > 0)){
			includeUrl = new XMLNode("url-include");
			for(int i = 0; i < m_includeURLsSuffix.length; i++){
				XMLNode suffix = new XMLNode("suffix");
				suffix.setText(m_includeURLsSuffix[i]);
				includeUrl.addChild(suffix);
			}
		}
		if((m_includeURLsPrefix != null)&&(m_includeURLsPrefix.length > 0)){
			if(includeUrl == null)
				 includeUrl = new XMLNode("url-include");             
			for(int i = 0; i < m_includeURLsPrefix.length; i++){
				XMLNode prefix = new XMLNode("prefix");
				prefix.setText(m_includeURLsPrefix[i]);
				includeUrl.addChild(prefix);
			}
		}
		if(includeUrl != null)
			root.addChild(includeUrl);
		
		if((m_excludeRequestHeaders != null)&&(m_excludeRequestHeaders.length > 0)){
			XMLNode excludeHeader = new XMLNode("req-header-exclude");
			for(int i = 0; i < m_excludeRequestHeaders.length; i++){
				XMLNode header = new XMLNode("header");
				header.setAttribute("name",m_excludeRequestHeaders[i].m_header);
				header.setAttribute("value",m_excludeRequestHeaders[i].m_value);
				excludeHeader.addChild(header);
			}
			root.addChild(excludeHeader);
		}
		if((m_authorizedIps != null)&&(m_authorizedIps.length > 0)){
			XMLNode excludeHeader = new XMLNode("authorized-ips");
			for(int i = 0; i < m_authorizedIps.length; i++){
				// Children are named ip_1, ip_2 and so on, and fillAuthorizedIps ignores child
				// names, so the output reads back. The localhost entry in slot 0 is written as
				// well and is skipped as a repeat when read again.
				XMLNode authIp = new XMLNode("ip_" + (i+1));
				authIp.setText(Utils.convertIPLongToString(m_authorizedIps[i]));
				excludeHeader.addChild(authIp);
			}
			root.addChild(excludeHeader);
		}
		
		try{
			XMLNode.printXML(root,sw);
		}catch(Throwable ex){
			m_log.config("init","ConfXml","Error writing xml doc.",ex);
		}		
	}

	private static void addElemToElem(String elemName,String elemVal, XMLNode destElem){
		XMLNode elem = new XMLNode(elemName);
		elem.setText(elemVal);
		destElem.addChild(elem);		
	}
	
}
