/*
 * Holds the configuration key names, the OS flag and install paths relative to the root directory,
 * built with the platform separator. For example, on Unix instanceLibDir("7") gives
 * "products/www/instances/7/lib/".
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import java.io.File;

public class Constants {

    /**
     * True when os.name contains "win" in any letter case; it chooses between .bat and .sh install
     * scripts.
     */
    public static boolean IS_OS_WINDOWS = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;

    public static final String PSS_I3_ROOT_TXT = "PssI3Root";
    public static final String PSS_CLUSTER_NAME_TXT = "PssClusterName";
    public static final String PSS_INSTANCE_ID_TXT = "PssInstanceID";
    public static final String I4W_DIR_PATH = new StringBuffer("products").append(File.separator).append("www").append(File.separator).toString();
    public static final String I4W_INSTANCES_DIR = new StringBuffer(I4W_DIR_PATH).append("instances").append(File.separator).toString();
    public static final String I4W_INSTALL_DIR = new StringBuffer(I4W_DIR_PATH).append("install").append(File.separator).toString();

    public final static String instanceDir(String instanceId) {
        return new StringBuffer(I4W_INSTANCES_DIR).append(instanceId).append(File.separator).toString();
    }

    public final static String instanceLibDir(String instanceID) {
        return new StringBuffer(instanceDir(instanceID)).append("lib").append(File.separator).toString();
    }
}
