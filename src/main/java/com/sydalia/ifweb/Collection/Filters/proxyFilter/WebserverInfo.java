/*
 * Abstract view of the hosting server: JVM id, listening ports and context root. The factory picks
 * a subclass by a case-insensitive substring match on the container's server info string, testing
 * for websphere before weblogic. Any other server makes it throw.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import javax.servlet.FilterConfig;

public abstract class WebserverInfo {

    /**
     * The port number is kept as a string.
     */
    public static class Port {
        public String port;
        public boolean isSSL;

        public Port(String port, boolean isSSL) {
            this.port = port;
            this.isSSL = isSSL;
        }
    }

    protected WebserverInfo() {
    }

    public abstract String getJvmId();

    public abstract Port[] getListeningPorts();

    public abstract String getContextRoot();

    public static WebserverInfo getWebserverInfo(FilterConfig filterConfig, SimpleLogger log) throws Exception {
        String serverInfo = filterConfig.getServletContext().getServerInfo();
        if (serverInfo.toLowerCase().indexOf("websphere") != -1) {
            return new WebsphereServerInfo(filterConfig, log);
        } else if (serverInfo.toLowerCase().indexOf("weblogic") != -1) {
            return new WebLogicServerInfo(filterConfig);
        } else {
            throw new Exception(new StringBuffer("Unsupported webserver: ").append(serverInfo).toString());
        }
    }

    /**
     * Returns null instead of failing; catching Throwable also covers errors such as
     * NoSuchMethodError.
     */
    protected static String getContextRootFromServletContext(FilterConfig config) {

        try {
            return config.getServletContext().getContextPath();
        } catch (Throwable e) {
            return null;
        }
    }
}
