/*
 * Works out which ports this WebSphere server listens on, plus its JVM id and context root, for
 * the proxy filter's WebserverInfo. The constructor reads the cell, node and server names and then
 * tries three sources in order, stopping at the first that yields ports: the cells plugin-cfg.xml,
 * the node's serverindex.xml, and the WebSphere configuration service. The two XML files are read
 * through parseXML with a small SAX handler that collects ports into its own list, and only a
 * non-empty list is copied into the shared ports field.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.runtime.ServerName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.servlet.FilterConfig;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebsphereServerInfo extends WebserverInfo {

	private WebserverInfo.Port[] ports;
	private String jvmID; //	the format is:  nodeName_serverName
	private String serverName;
	private String nodeName;
	private String cellName;
	private String contextRoot;
	private SimpleLogger log;
	
	
	public WebsphereServerInfo(FilterConfig filterConfig, SimpleLogger log) throws Exception {
		this.log = log;
		
		//	Get cell and node names - format of ServerName.getFullName: cellName\\nodeName\\serverName
		String[] fields = ServerName.getFullName().split("\\\\");
		// A full name with fewer than three backslash-separated parts throws
		// ArrayIndexOutOfBoundsException out of the constructor. For example, "c1\n1\s1" gives
		// cell c1, node n1 and server s1.
		cellName = fields[0];
		nodeName = fields[1];
		serverName = fields[2];
		
		//	Find websphere server-related configuration files: try to use was.repository.root system property.
		// if not found, use relative path:  <install root>/config
		String root = System.getProperty("was.repository.root");
		// If user.install.root is also unset, concatenation gives the path "null/config".
		if (root == null)
			root = System.getProperty("user.install.root") + "/config";

		log.info("Cell name: " + cellName + ", node name: " + nodeName + ", server name: " + serverName + ", was.repository.root: " + root);
		
		
		// Same value as PluginCfgHandler's server name, for example node n1 and server s1 give
		// "n1_s1".
		jvmID = nodeName + "_" + serverName;
		
		//	try to get server's listening ports by plugin-cfg.xml
		tryPluginCfgLoad(root);
		// ports stays null unless plugin-cfg.xml yielded at least one port, so the later sources
		// run only when it did not.
		if (ports != null)
		{
			contextRoot = getContextRootFromServletContext(filterConfig);
			return;
		}

		//	try to get server's listening ports by serverIndex.xml
		tryServerIndexLoad(root);
		if (ports == null)
		{
			//	If didn't succeed to retrieve the ports from plugin-cfg.xml or from serverIndex.xml, try looking in other configuration files
			//  using WAS configuration service.
			Session session = new Session();
		    ConfigService cfgService = ConfigServiceFactory.getConfigService();
		    
		    try
		    {
		    	//	get App server's configuration object name
		    	String query = "Node=" + nodeName + ":Server=" + serverName;
		    	// An empty result makes appServers[0] throw, and the catch below handles it like
		    	// any other lookup failure.
		    	ObjectName[] appServers = cfgService.resolve(null, query);
		    	
		    	//	get transport objects with different port names
		    	ObjectName pattern = ConfigServiceHelper.createObjectName(null, "HTTPTransport");
		    	ObjectName[] httpTransports = cfgService.queryConfigObjects(session, appServers[0], pattern, null);
		    	
		    	ports = new Port[httpTransports.length];
		    	
		    	for (int i=0; i<httpTransports.length; i++)
		    	{
		    		//	get port value
		    		AttributeList address = (AttributeList)(cfgService.getAttribute(session, httpTransports[i], "address"));
		    		Object port = ConfigServiceHelper.getAttributeValue(address, "port");
		    		
		    		//	get port security
		    		Object isSSL = cfgService.getAttribute(session, httpTransports[i], "sslEnabled");
		    		
		    		System.out.println("Port is " + port + ". Is secure = " + isSSL);
		    		
		    		// Boolean.valueOf gives true only for the text "true", ignoring case, so any
		    		// other sslEnabled value counts as plain http.
		    		ports[i] = new WebserverInfo.Port(port.toString(), Boolean.valueOf(isSSL.toString()));

		    	}
		    	
		    }
		    catch (Exception e)
		    {
				log.error(e.getMessage(), e);
				// A transport that could not be read leaves no partly filled ports.
				ports = null;
			}

		    
		    // Runs after both success and a caught failure, so the session is discarded either
		    // way.
		    cfgService.discard(session);
		}
	    
	    // Reached both after the config-service lookup and after a successful serverindex.xml
	    // load.
	    contextRoot = getContextRootFromServletContext(filterConfig);
	}
	

	private void tryServerIndexLoad(String root) {
		// serverindex.xml is looked up per node under the cell, so both names must already be set.
		File f = new File(root, "cells/" + cellName + "/nodes/" + nodeName + "/serverindex.xml"); 
		
		if (!f.exists())
		{
			log.info("tryPluginCfgLoad: serverindex.xml not found.");
			return;
		}
		
		ServerIndexHandler serverIndexHandler = new ServerIndexHandler();
		parseXML(f.getAbsolutePath(), serverIndexHandler);
		
		
		// An empty list leaves ports untouched (null at this point), which lets the constructor
		// fall through to the configuration service.
		if (serverIndexHandler.portList.size() > 0)
			ports = (WebserverInfo.Port[])serverIndexHandler.portList.toArray(new WebserverInfo.Port[0]);
		
	}
	
	/**
	 * Tracks whether the parser is inside the serverEntries element whose serverName matches this
	 * server. Within it, an element carrying endPointName names the endpoint, and a later element
	 * with a port attribute gives that endpoint's port.
	 */
	private class ServerIndexHandler extends DefaultHandler {

		private boolean insideServer = false;
		private String lastEndPointName = null;

		ArrayList portList = new ArrayList();
		
		public void startElement(String uri, String localName, 
				String qName, Attributes attributes) throws SAXException {

			if (insideServer)
			{
				String endPointName = attributes.getValue("endPointName");
				// Only endpoints named WC_defaulthost and WC_defaulthost_secure yield ports below.
				// A port under any other endpoint name is ignored.
				if (endPointName != null)
					lastEndPointName = endPointName;
				
				else if (lastEndPointName != null)
				{
					String port = attributes.getValue("port");
					
					if (port != null)
					{
						if (lastEndPointName.equals("WC_defaulthost"))
						{
							portList.add(new WebserverInfo.Port(port, false));
							log.info("found http port: " + port);
						}

						else if (lastEndPointName.equals("WC_defaulthost_secure"))
						{
							portList.add(new WebserverInfo.Port(port, true));
							log.info("found https port: " + port);
						}
					}
				}
			}
			
			else if (qName.equals("serverEntries"))
			{
				String currServer = attributes.getValue("serverName");
				// A missing serverName attribute gives null here, and equals(null) is false, so
				// that entry is skipped.
				insideServer = serverName.equals(currServer);
			}

		}

		public void endElement(String uri, String localName,
				String qName) throws SAXException {
			
			if (qName.equals("serverEntries"))
				insideServer = false;
		}
	}

	private void tryPluginCfgLoad(String root) {
		// Unlike serverindex.xml, this file sits directly under cells and is not tied to a cell
		// name.
		File f = new File(root, "cells/plugin-cfg.xml"); 
		
		if (!f.exists())
		{
			log.info("tryPluginCfgLoad: plugin-cfg.xml not found.");
			return;
		}
		
		PluginCfgHandler pluginCfgHandler = new PluginCfgHandler();
		parseXML(f.getAbsolutePath(), pluginCfgHandler);
		
		
		if (pluginCfgHandler.portList.size() > 0)
			ports = (WebserverInfo.Port[])pluginCfgHandler.portList.toArray(new WebserverInfo.Port[0]);
		
	}

	/**
	 * Collects the ports of elements nested under the Server element whose Name equals
	 * nodeName_serverName. A port counts only when both the Port and Protocol attributes are
	 * present.
	 */
	private class PluginCfgHandler extends DefaultHandler {

		private boolean insideServer = false;
		private String pluginServer = null;

		ArrayList portList = new ArrayList();
		
		public PluginCfgHandler() {
			pluginServer = nodeName + "_" + serverName;
		}
		
		public void startElement(String uri, String localName, 
				String qName, Attributes attributes) throws SAXException {

			if (insideServer)
			{
				String port = attributes.getValue("Port");
				String protocol = attributes.getValue("Protocol");
				
				if ((port != null) && (protocol != null))
				{
					// The protocol match is case-sensitive, and protocols other than http and
					// https are ignored.
					if (protocol.equals("http"))
					{
						portList.add(new WebserverInfo.Port(port, false));
						log.info("found http port: " + port);
					}

					else if (protocol.equals("https"))
					{
						portList.add(new WebserverInfo.Port(port, true));
						log.info("found https port: " + port);
					}
				}
			}
			
			else if (qName.equals("Server"))
			{
				String currServer = attributes.getValue("Name");
				insideServer = pluginServer.equals(currServer);
			}

		}

		public void endElement(String uri, String localName,
				String qName) throws SAXException {
			
			// Leaving the matching Server element stops collection, so transports of other servers
			// listed later are not picked up.
			if (qName.equals("Server"))
				insideServer = false;
		}
	}

	/**
	 * Parse, configuration and IO errors are printed rather than thrown. The handler keeps
	 * whatever ports it gathered before the error, and the caller still uses them if the list is
	 * non-empty.
	 */
	private void parseXML(String confFileName, DefaultHandler handler) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			//	do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(confFileName, handler);

		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Collection.Filters.proxyFilter.WebserverInfo#getJvmId()
	 */
	public String getJvmId() {
		// Set in the constructor before any port lookup, so it is non-null even when no ports were
		// found.
		return jvmID;	
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Collection.Filters.proxyFilter.WebserverInfo#getListeningPorts()
	 */
	public WebserverInfo.Port[] getListeningPorts() {
		// Null when none of the three sources produced ports.
		return ports;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Collection.Filters.proxyFilter.WebserverInfo#getContextRoot()
	 */
	public String getContextRoot() {
		return contextRoot;
	}

}
