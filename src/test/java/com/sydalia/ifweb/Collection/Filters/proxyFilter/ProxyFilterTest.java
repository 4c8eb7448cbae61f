/*
 * Tests the proxy filter in two ways: under Jetty a fixed instance loads the real filter, and with
 * a cluster name on WebSphere or WebLogic, init runs the install script until the real filter
 * appears. Each test gets its own copied install tree, with the install script taken from stubs/,
 * and a new InstanceInstaller singleton put in place by reflection. Server-specific facts come
 * from faked FilterConfig, ServletContext and MBean objects plus system properties. After each
 * test the proxy is destroyed and those properties are cleared, so no server identity leaks into
 * the next test.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration;
import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebJ2eeFilter;
import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebServerNameGetter;
import com.sydalia.ifweb.Collection.Filters.pssFilter.JvmNameUpdater;
import com.sydalia.ifweb.Fake;
import com.sydalia.ifweb.RecordCollector;
import com.sydalia.ifweb.WebApp;

/**
 * The proxy filters: a fixed instance under Jetty, and the cluster install on WebSphere and
 * WebLogic, which the test's FilterConfig and ServletContext stand for, with the stand-in
 * installer of stubs/ in the install tree.
 */
public class ProxyFilterTest {

    /**
     * Install tree copied for this test; the space test renames it and points this field at the
     * new path.
     */
    private File root;
    private CollectionProxyFilter proxy;

    @Before
    public void newTreeAndInstaller() throws Exception {
        root = WebApp.copyTree();
        File install = new File(root, "products/www/install/psww_cluster_install.sh");
        install.getParentFile().mkdirs();
        // The installer script comes from stubs/ into the tree's install directory and is marked
        // executable so it can be run as a program.
        WebApp.write(install, WebApp.read(new File("stubs/psww_cluster_install.sh")));
        install.setExecutable(true);
        // Replacing the static "me" with an instance from the private no-argument constructor
        // keeps installer state from one test out of the next.
        Constructor fresh = InstanceInstaller.class.getDeclaredConstructor(new Class[0]);
        fresh.setAccessible(true);
        Field me = InstanceInstaller.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, fresh.newInstance(new Object[0]));
    }

    @After
    public void destroy() {
        // Null in tests that never build a proxy, such as the Jetty test.
        if (proxy != null) {
            proxy.destroy();
        }
        // System properties are process-wide, so each server identity a test sets is removed here.
        System.clearProperty(com.ibm.websphere.runtime.ServerName.FULL_NAME_PROPERTY);
        System.clearProperty("was.repository.root");
        System.clearProperty("weblogic.Name");
    }

    @Test
    public void aFixedInstanceLoadsTheRealFilterUnderJetty() throws Exception {
        RecordCollector collector = new RecordCollector(root);
        File log = new File(root, "products/www/instances/1/lib/j2eeServerSideFilter.log");
        WebApp app = WebApp.start(root, "src/test/resources/proxy-web.xml");
        try {
            // Stopping and then starting the filter switches the status page from Off to On.
            assertTrue(app.get("/i4web_stop").contains("Filter is : <b>Off"));
            assertTrue(app.get("/i4web_start").contains("Filter is : <b>On"));
            app.get("/test/page.html");
            // Field 6 of the collected record is the request path.
            assertEquals("/test/page.html", collector.next()[6]);
        } finally {
            app.stop();
            collector.close();
        }
        // The log line is checked only after the app has stopped, because stopping is what ends
        // restart-file monitoring.
        assertTrue(WebApp.read(log).contains("Stopped restart file monitoring"));
    }

    /**
     * The cluster flag controls both the PssClusterName value and whether that name is listed
     * among the init parameter names.
     */
    private FilterConfig config(String serverInfo, Object attribute, boolean cluster) {
        ServletContext context = (ServletContext) Fake.of(ServletContext.class, new Object[] {
            "getServerInfo", serverInfo, "getContextPath", "/shop",
            "getAttribute:weblogic.servlet.WebAppComponentRuntimeMBean", attribute});
        return (FilterConfig) Fake.of(FilterConfig.class, new Object[] {
            "getFilterName", "proxy", "getServletContext", context,
            "getInitParameter:PssI3Root", root.getPath(),
            "getInitParameter:PssClusterName", cluster ? "shop-cluster" : null,
            "getInitParameterNames", cluster ? new String[] {"PssI3Root", "PssClusterName"} : new String[] {"PssI3Root"}});
    }

    /**
     * A WebLogic server "wls1" with plain port 7001 and SSL enabled on 7002, reached as the parent
     * of a web-app MBean for /shop.
     */
    private Object webLogicMBean() {
        ServerRuntimeMBean server = (ServerRuntimeMBean) Fake.of(ServerRuntimeMBean.class, new Object[] {
            "getType", "ServerRuntime", "getName", "wls1", "getListenPort", Integer.valueOf(7001),
            "isSSLListenPortEnabled", Boolean.TRUE, "getSSLListenPort", Integer.valueOf(7002)});
        return Fake.of(WebAppComponentRuntimeMBean.class, new Object[] {
            "getType", "WebAppComponentRuntime", "getParent", server, "getContextRoot", "/shop"});
    }

    private void setWebSphere() throws Exception {
        System.setProperty(com.ibm.websphere.runtime.ServerName.FULL_NAME_PROPERTY, "cell\\node\\server");
        // The temp file is deleted so its unique path can be reused as a directory.
        File was = File.createTempFile("was", "");
        was.delete();
        new File(was, "cells").mkdirs();
        // The cluster entry names server node_server, built from the node and server parts of the
        // full name set above, with one http transport on 9080.
        WebApp.write(new File(was, "cells/plugin-cfg.xml"), "<Config><ServerCluster><Server Name=\"node_server\">"
                + "<Transport Hostname=\"h\" Port=\"9080\" Protocol=\"http\"/></Server></ServerCluster></Config>");
        System.setProperty("was.repository.root", was.getPath());
    }

    /**
     * Starts the proxy and waits for the cluster install to hand it the real filter.
     * @return the lines the installer recorded for the new instance 2
     */
    private String installCluster(FilterConfig config) throws Exception {
        proxy = new CollectionProxyFilter();
        proxy.init(config);
        // Polls for at most 100 × 100 ms = 10 s; if the install never finishes, realFilter stays
        // null and the test fails on the next call.
        for (int i = 0; i < 100 && proxy.realFilter == null; i++) {
            Thread.sleep(100);
        }
        I4WebJ2eeFilter real = (I4WebJ2eeFilter) proxy.realFilter;
        // The installer records the new instance as "2", and both the filter's init parameter and
        // the static instance id must show it.
        assertEquals("2", real.getFilterConfig().getInitParameter("PssInstanceID"));
        assertEquals("2", I4WebJ2eeFilter.getInstanceIdStr());
        return WebApp.read(new File(root, "products/www/instances/2/etc/cluster_install.txt"));
    }

    @Test
    public void aWebSphereClusterInstallGivesTheRealFilterItsInstance() throws Exception {
        setWebSphere();
        // The http transport on 9080 becomes port=9080;ssl=false;ip=ALL.
        assertEquals("cluster=shop-cluster\njvmId=node_server\nports=port=9080;ssl=false;ip=ALL\ncontextRoot=/shop\n",
                installCluster(config("IBM WebSphere Application Server/7.0", null, true)));
    }

    @Test
    public void aWebSphereInstallWithoutPortsGoesOnWithoutThem() throws Exception {
        setWebSphere();
        // Without plugin-cfg.xml no ports are found, yet the install still completes with an empty
        // ports line.
        new File(System.getProperty("was.repository.root"), "cells/plugin-cfg.xml").delete();
        assertEquals("cluster=shop-cluster\njvmId=node_server\nports=\ncontextRoot=/shop\n",
                installCluster(config("IBM WebSphere Application Server/7.0", null, true)));
    }

    @Test
    public void aWebLogicClusterInstallGivesTheRealFilterItsInstance() throws Exception {
        System.setProperty("weblogic.Name", "wls1");
        // Both WebLogic listeners are reported, joined by "||": 7001 without SSL and 7002 with
        // SSL.
        assertEquals("cluster=shop-cluster\njvmId=wls1\nports=port=7001;ssl=false;ip=ALL||port=7002;ssl=true;ip=ALL\ncontextRoot=/shop\n",
                installCluster(config("WebLogic Server 10.3", webLogicMBean(), true)));
    }

    @Test
    public void anInstallRootWithASpaceReachesTheInstaller() throws Exception {
        // Renaming gives the install root a space, and root is updated so installCluster reads the
        // result from the new path.
        File spaced = new File(root.getPath() + " spaced");
        assertTrue(root.renameTo(spaced));
        root = spaced;
        System.setProperty("weblogic.Name", "wls1");
        assertTrue(installCluster(config("WebLogic Server 10.3", webLogicMBean(), true)).startsWith("cluster=shop-cluster\njvmId=wls1\n"));
    }

    @Test
    public void withoutAnInstallRequestsPassStraightDownTheChain() throws Exception {
        // System.out is captured to check the filter's messages and is restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            proxy = new CollectionProxyFilter();
            // Jetty is not a cluster-install server, so init only prints a message and no real
            // filter is set.
            proxy.init(config("jetty/9.4", null, true));
            assertTrue(printed.toString().contains("Unsupported webserver: jetty/9.4"));

            // A fresh tree and installer, whose script only echoes and writes nothing for the new
            // instance, so the install ends with an error.
            newTreeAndInstaller();
            WebApp.write(new File(root, "products/www/install/psww_cluster_install.sh"), "#!/bin/sh\necho installed\n");
            setWebSphere();
            proxy = new CollectionProxyFilter();
            proxy.init(config("IBM WebSphere Application Server/7.0", null, true));
            // Same 10-second polling limit as installCluster, here waiting for the error message
            // instead.
            for (int i = 0; i < 100 && printed.toString().indexOf("installation finished with error") < 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("installation finished with error"));
        assertNull(proxy.realFilter);
        final boolean[] passed = {false};
        // With no real filter, doFilter must hand the request to the chain; null request and
        // response are enough for this check.
        proxy.doFilter(null, null, new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                passed[0] = true;
            }
        });
        assertTrue(passed[0]);
    }

    @Test
    public void theJvmNameReachesTheInstallerAndTheServerNameComesFromWebLogic() throws Exception {
        I4WebFilterConfiguration cfg = new I4WebFilterConfiguration();
        cfg.instanceName = "sample";
        cfg.i3Root = root.getPath();
        File names = new File(root, "products/www/install/jvm_names.txt");
        setWebSphere();
        // Passing false means the config has no cluster name, so only the JVM name update is
        // exercised.
        JvmNameUpdater.updateJvmName(config("IBM WebSphere Application Server/7.0", null, false), cfg);
        // Each update writes one "instanceName=jvmName" line, here the WebSphere name node_server.
        assertTrue(waitFor(names, "sample=node_server\n"));

        System.setProperty("weblogic.Name", "wls1");
        FilterConfig webLogic = config("WebLogic Server 10.3", webLogicMBean(), false);
        JvmNameUpdater.updateJvmName(webLogic, cfg);
        // Updating the same instance name replaces its line instead of adding another.
        assertTrue(waitFor(names, "sample=wls1\n"));
        assertEquals("wls1", I4WebServerNameGetter.getServerName(webLogic));
        cfg.instanceName = "second sample";
        JvmNameUpdater.updateJvmName(webLogic, cfg);
        // A second instance name, which contains a space, adds a line after the first.
        assertTrue(waitFor(names, "sample=wls1\nsecond sample=wls1\n"));
    }

    /**
     * Waits up to 10 s for the file to exist and match the text exactly, returning false instead
     * of failing so callers can assert.
     */
    private static boolean waitFor(File file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists() && WebApp.read(file).equals(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
