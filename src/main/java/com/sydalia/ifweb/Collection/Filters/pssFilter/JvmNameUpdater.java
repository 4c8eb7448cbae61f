/*
 * Passes a JVM name to an install script when no PssClusterName init parameter is set and the
 * configuration has both an instance name and a root directory. On WebSphere the name is
 * node_server, taken from the full server name; on WebLogic it is the weblogic.Name system
 * property; on any other container nothing runs. The script is started from the root directory and
 * is not waited for, and any failure is logged without being thrown to the caller.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.ibm.websphere.runtime.ServerName;
import com.sydalia.ifweb.Shared.BaseConstants;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class JvmNameUpdater {
    public static void updateJvmName(FilterConfig filterConfig, I4WebFilterConfiguration i4wCfg) {
        // An explicit cluster name turns off the automatic update completely.
        if (filterConfig.getInitParameter("PssClusterName") != null)
            return;

        String instanceName = i4wCfg.instanceName;
        String i3root = i4wCfg.i3Root;
        if (instanceName == null || i3root == null)
            return;

        String name = getName(filterConfig);
        if (name == null)
            return;

        Process p = null;
        // The script path is I4W_INSTALL_DIR plus psww_cluster_install, resolved against i3root
        // and made absolute, then given .bat on Windows and .sh elsewhere.
        String command = BaseConstants.I4W_INSTALL_DIR + "psww_cluster_install";

        File installer = new File(i3root, command);
        command = installer.getAbsolutePath();
        if (BaseConstants.IS_OS_WINDOWS) {
            command += ".bat";
        } else {
            command += ".sh";
        }
        // With name node1_server1 and instance inst, the arguments are: -jvmName node1_server1 inst
        String[] cmdArray = new String[] {command, "-jvmName", name, instanceName};

        if (Utils.bDebug)
            Utils.log(I4WebConst.LEVEL_INFO, "Precise update JVM name: name='" + name + "', command='" + command + "'");

        try {
            // Runs with i3root as working directory and the inherited environment; the three pipes
            // are closed right away, the process is never waited for and its exit code is never
            // read.
            p = Runtime.getRuntime().exec(cmdArray, null, new File(i3root));
            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        } catch (Throwable e) {
            Utils.log(I4WebConst.LEVEL_ERROR, "Precise update real JVM name exec error: " + e);
        }
    }

    private static String getName(FilterConfig filterConfig) {
        ServletContext ctx = filterConfig.getServletContext();
        String serverInfo = ctx.getServerInfo();
        try {
            if (serverInfo.toLowerCase().indexOf("websphere") != -1)
                return getWebsphereServerInfo(filterConfig);
            else if (serverInfo.toLowerCase().indexOf("weblogic") != -1)
                return getWebLogicServerInfo(filterConfig);
            // Any container other than WebSphere or WebLogic gives null, which makes updateJvmName
            // return without running anything.
            return null;
        } catch (Throwable e) {
            Utils.log(I4WebConst.LEVEL_ERROR, "Precise update real JVM name error: " + e);
            return null;
        }

    }


    private static String getWebLogicServerInfo(FilterConfig filterConfig) {
        return System.getProperty("weblogic.Name");
    }

    private static String getWebsphereServerInfo(FilterConfig filterConfig)
            throws Exception {
        String fields[] = null;
        try {
            // The regex matches a single backslash, so cell1\node1\server1 splits into cell1,
            // node1 and server1 and gives node1_server1.
            fields = ServerName.getFullName().split("\\\\");
        } catch (Throwable e) {
            // If the direct call fails with any Throwable, such as a missing class, the class is
            // loaded through the loader of the FilterConfig implementation and its static
            // getFullName is called by reflection.
            Class cl = filterConfig.getClass();
            ClassLoader classLoader = cl.getClassLoader();
            Class serverNameClass = classLoader.loadClass("com.ibm.websphere.runtime.ServerName");
            Method method = serverNameClass.getDeclaredMethod("getFullName", null);
            String fullName = (String) method.invoke(null, null);
            fields = fullName.split("\\\\");
        }

        // Fewer than three fields throws ArrayIndexOutOfBoundsException, which getName catches,
        // turning the result into null.
        String nodeName = fields[1];
        String serverName = fields[2];
        return (nodeName + "_" + serverName);
    }

}
