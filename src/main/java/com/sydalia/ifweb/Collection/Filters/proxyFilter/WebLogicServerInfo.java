/*
 * Reads listening ports and the context root from WebLogic runtime MBeans once, in the
 * constructor. It climbs from the web application's component MBean up to the server runtime
 * MBean. The JVM id comes from a system property.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import javax.servlet.FilterConfig;

import weblogic.management.runtime.RuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

public class WebLogicServerInfo extends WebserverInfo {

    private Port[] ports;
    private String contextRoot;

    public WebLogicServerInfo(FilterConfig filterConfig) throws Exception {

        // Get the RuntimeMBean
        WebAppComponentRuntimeMBean mbCompRuntime =
                (WebAppComponentRuntimeMBean) filterConfig.getServletContext().getAttribute("weblogic.servlet.WebAppComponentRuntimeMBean");
        ServerRuntimeMBean srb = null;

        Object o = mbCompRuntime;

        // Climbs parents until a type equal to "serverruntime", ignoring case; if none is found
        // srb stays null and getListenPort throws, failing construction.
        while (null != o) {
            if (((RuntimeMBean) o).getType().equalsIgnoreCase("serverruntime")) {
                srb = (ServerRuntimeMBean) o;
                break;
            }
            o = ((RuntimeMBean) o).getParent();
        }

        int iPort = srb.getListenPort();
        int iSSLPort = 0;
        // Any failure reading SSL settings leaves 0, so only the plain port is reported.
        try {
            if (srb.isSSLListenPortEnabled()) {
                iSSLPort = srb.getSSLListenPort();
            }
        } catch (Throwable e) {
        }

        // One entry, or two when SSL is on; the plain port always comes first.
        ports = new Port[iSSLPort > 0 ? 2 : 1];

        ports[0] = new Port(String.valueOf(iPort), false);
        if (iSSLPort > 0) {
            ports[1] = new Port(String.valueOf(iSSLPort), true);
        }

        contextRoot = mbCompRuntime.getContextRoot();
    }

    public String getJvmId() {
        return System.getProperty("weblogic.Name");
    }

    public Port[] getListeningPorts() {
        return ports;
    }

    public String getContextRoot() {
        return contextRoot;
    }
}
