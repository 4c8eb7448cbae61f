/*
 * Finds a server name for the running container by checking the lowercased server info string, in
 * order, for WebSphere, WebLogic, Sun ONE and Tomcat. WebSphere and Sun ONE read a servlet context
 * attribute, WebLogic walks up the runtime MBean tree from the web application to its
 * ServerRuntime, and Tomcat or an unrecognised container gives an empty string. Exceptions in the
 * lookups are logged and give an empty string, but a missing WebSphere or Sun ONE attribute gives
 * null.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import weblogic.management.runtime.RuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

public class I4WebServerNameGetter {
    public static String getServerName(FilterConfig filterConfig) {
        ServletContext ctx = filterConfig.getServletContext();
        String serverInfo = ctx.getServerInfo();
        // The order decides mixed strings: server info that contains both websphere and weblogic
        // is handled as WebSphere, and Sun ONE needs both sun and one somewhere in the text.
        if (serverInfo.toLowerCase().indexOf("websphere") != -1)
            return getServerNameWebSphere(filterConfig);
        if (serverInfo.toLowerCase().indexOf("weblogic") != -1)
            return I4WebServerNameGetterWebLogic.getServerNameWebLogic(filterConfig);
        else if (serverInfo.toLowerCase().indexOf("sun") != -1 && serverInfo.toLowerCase().indexOf("one") != -1)
            return getServerNameSunOne(filterConfig);
        else if (serverInfo.toLowerCase().indexOf("tomcat") != -1)
            return getServerNameTomcat(filterConfig);
        else
            return "";
    }

    private static String getServerNameWebSphere(FilterConfig filterConfig) {
        String sAttrName = "com.ibm.websphere.servlet.application.host";
        try {
            ServletContext ctx = filterConfig.getServletContext();
            // Returns null when the attribute is absent; a non-String value throws
            // ClassCastException, which is caught below.
            return (String) ctx.getAttribute(sAttrName);
        } catch (Exception e) {
            Utils.log(I4WebConst.LEVEL_ERROR, "Error getting server name", e);
            return "";
        }
    }

    // Kept in its own class so the WebLogic types are only loaded on WebLogic
    private static class I4WebServerNameGetterWebLogic {
        private static String getServerNameWebLogic(FilterConfig filterConfig) {
            String sAttrName = "weblogic.servlet.WebAppComponentRuntimeMBean";
            try {
                ServletContext ctx = filterConfig.getServletContext();
                WebAppComponentRuntimeMBean mbCompRuntime = (WebAppComponentRuntimeMBean) ctx.getAttribute(sAttrName);
                RuntimeMBean mbRuntime = mbCompRuntime;

                // Climbs through getParent until a node of type ServerRuntime is found; if the
                // attribute is absent, mbRuntime starts as null, the loop is skipped and the
                // result is an empty string.
                while (null != mbRuntime) {
                    String rtType = mbRuntime.getType();

                    if (rtType.equalsIgnoreCase("ServerRuntime")) {
                        return mbRuntime.getName();
                    }

                    mbRuntime = (RuntimeMBean) mbRuntime.getParent();
                }
                return "";
            } catch (Exception e) {
                Utils.log(I4WebConst.LEVEL_ERROR, "Error getting server name", e);
                return "";
            }

        }
    }

    private static String getServerNameSunOne(FilterConfig filterConfig) {
        try {
            return (String) filterConfig.getServletContext().getAttribute("com.sun.web.vsid");
        } catch (Exception e) {
            Utils.log(I4WebConst.LEVEL_ERROR, "Error getting server name", e);
            return "";
        }
    }

    private static String getServerNameTomcat(FilterConfig filterConfig) {
        // Same result as an unrecognised container.
        return "";
    }

}
