/*
 * Process-wide singleton that runs the cluster install script at most once, on a background
 * thread. The script's output is parsed as an instance id, and a URLClassLoader is built over
 * psww_filter.jar in that instance's lib directory. Listeners registered while the install runs
 * are queued and called once the loader exists. Later ones are called right away if it exists, or
 * ignored after a failed install. The queue and the loader creation in fireListeners share the
 * lock on the listeners list.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.FilterConfig;

public class InstanceInstaller {

    private static InstanceInstaller me = new InstanceInstaller();

    private final LinkedList listeners = new LinkedList();

    /**
     * Stays -1 until the script output is parsed; volatile because the install thread writes it.
     */
    private volatile int instanceId = -1;
    /**
     * Set when the install thread starts and never reset, so later callers only queue their
     * listener.
     */
    private Runnable installRunner;
    private boolean completedWithError = false;
    private String i3root;
    private String clusterName;
    private WebserverInfo serverInfo;
    private URLClassLoader classLoader;
    private SimpleLogger log;

    public static InstanceInstaller get() {
        return me;
    }

    private InstanceInstaller() {

    }

    /**
     * Stores the root and validates every input the install command needs. It returns false on an
     * empty root, a missing cluster name init parameter, a server-info failure or a null JVM id.
     * In that case nothing is started.
     */
    private boolean setParameters(String i3root, FilterConfig config) {
        log = SimpleLogger.getLogger(config, "precise instance installer");
        this.i3root = i3root;
        if (i3root == null || i3root.equals("")) {
            log.error("i3 root is null, filter will be disabled.");
            return false;
        }

        clusterName = config.getInitParameter(Constants.PSS_CLUSTER_NAME_TXT);
        if (clusterName == null) {
            log.error("cluster name is null, filter will be disabled.");
            return false;
        }

        try {
            serverInfo = WebserverInfo.getWebserverInfo(config, log);
        } catch (Exception e) {
            log.error("cannot create server info, filter will be disabled.", e);
            return false;
        }

        if (serverInfo.getJvmId() == null) {
            log.error("JVM name is null, filter will be disabled.");
            return false;
        }
        return true;
    }


    /**
     * The caller's own callback may run on this thread, if the loader already exists, or later on
     * the install thread.
     */
    public void addInstallationListener(String i3root, FilterConfig config, IInstallationListener listener) {
        synchronized (listeners) {
            if (classLoader != null) { //install complete, no need to wait for it anymore
                listener.installationComplete(instanceId, classLoader);
            } else if (!completedWithError) {

                if (installRunner == null) {
                    // On failed validation the listener is not queued and installRunner stays
                    // null, so the next call tries again.
                    if (setParameters(i3root, config)) {
                        listeners.add(listener);
                        installRunner = new InstallRunner();
                        new Thread(installRunner).start();
                    }

                } else {
                    listeners.add(listener);
                }
            }
        }
    }


    /**
     * For example, root "/opt/i3" and id "7" on Unix give
     * /opt/i3/products/www/instances/7/lib/psww_filter.jar. The parent loader is this class's
     * loader.
     */
    private void createClassLoader(String i3root, String instanceId) throws MalformedURLException {
        String path = new StringBuffer(Constants.instanceLibDir(instanceId)).append("psww_filter.jar").toString();
        File filterJar = new File(i3root, path);
        URL[] urls = {filterJar.toURL()};
        classLoader = new URLClassLoader(urls, getClass().getClassLoader());
    }

    private class InstallRunner implements Runnable {
        public void run() {


            String command = new StringBuffer(Constants.I4W_INSTALL_DIR).append("psww_cluster_install").toString();
            command = new File(i3root, command).getAbsolutePath();
            if (Constants.IS_OS_WINDOWS) {
                command = new StringBuffer(command).append(".bat").toString();
            } else {
                command = new StringBuffer(command).append(".sh").toString();
            }
            // On Unix, e.g.: <i3root>/products/www/install/psww_cluster_install.sh cluster jvmId
            // ports contextRoot, each one argument. Ports and context root are added only when
            // non-null.
            ArrayList cmdArgs = new ArrayList();
            cmdArgs.add(command);
            cmdArgs.add(clusterName);
            cmdArgs.add(serverInfo.getJvmId());

            // Ports and context root are passed only when present, so the script may get two,
            // three or four arguments.
            String ports = portsToString(serverInfo.getListeningPorts());
            if (ports != null) {
                cmdArgs.add(ports);
            }
            String contextRoot = serverInfo.getContextRoot();
            if (contextRoot != null) {
                cmdArgs.add(contextRoot);
            }

            log.info(new StringBuffer("Running command: ").append(cmdArgs).toString());
            String result = "";
            try {
                // Runs with the root as working directory; the trimmed output must be a whole
                // integer, so "Error" or any other text throws NumberFormatException into the
                // branch below.
                result = CmdRun.runCommandLine((String[]) cmdArgs.toArray(new String[cmdArgs.size()]), i3root);
                log.info(new StringBuffer("installation result: ").append(result).toString());
                instanceId = Integer.parseInt(result);
            } catch (Exception e) {
                // After this, addInstallationListener ignores new listeners, and queued ones are
                // dropped without a callback.
                completedWithError = true;
                removeListeners();
                if (result.equalsIgnoreCase("Error")) {
                    log.error("installation finished with error, check web.clusterInstall.trc in Precise logs directory.");
                } else {
                    log.error("installation finished with error: ", e);
                }
                return;
            }

            fireListeners();
        }
    }


    public interface IInstallationListener {
        void installationComplete(int instanceId, ClassLoader classLoader);
    }


    /**
     * Creating the loader inside the lock means a concurrent addInstallationListener either queues
     * first and is called here, or sees the loader and calls itself. Each listener is removed
     * after its callback runs.
     */
    private void fireListeners() {
        synchronized (listeners) {
            try {
                createClassLoader(i3root, String.valueOf(instanceId));
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    IInstallationListener listener = (IInstallationListener) it.next();
                    listener.installationComplete(instanceId, classLoader);
                    it.remove();
                }
            } catch (MalformedURLException e) {
                // On a bad jar URL, queued listeners are dropped without being called.
                listeners.clear();
            }
        }

    }

    /**
     * For example, ports 80 (plain) and 443 (SSL) give
     * "port=80;ssl=false;ip=ALL||port=443;ssl=true;ip=ALL". setLength cuts the last "||"; null or
     * empty input returns null.
     */
    private static String portsToString(WebserverInfo.Port[] listeningPorts) {
        if (listeningPorts == null || listeningPorts.length == 0) return null;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < listeningPorts.length; i++) {
            result.append("port=").append(listeningPorts[i].port).append(";ssl=").append(listeningPorts[i].isSSL).append(";ip=ALL||");
        }
        result.setLength(result.length() - 2);
        return result.toString();
    }

    private void removeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Locks on this object, not on the listeners list. The first successful call fixes the loader,
     * and later calls return it whatever their arguments are.
     */
    public synchronized ClassLoader getClassLoader(String strInstanceId, String i3root) throws Exception {
        if (classLoader == null) createClassLoader(i3root, strInstanceId);
        return classLoader;
    }
}
