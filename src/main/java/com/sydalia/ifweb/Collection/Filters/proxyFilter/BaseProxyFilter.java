package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Proxy filter that loads the real filter class by name from a class loader given by
 * InstanceInstaller and delegates to it. Until loading succeeds, requests pass straight down the
 * chain.
 */
public class BaseProxyFilter implements Filter {

    protected FilterConfig config;
    /**
     * Volatile because the installer thread may set it through RealFilterLoader while request
     * threads read it in doFilter.
     */
    protected volatile Filter realFilter;
    protected String i3root = null;
    protected String instanceID = null;

    protected String realFilterClassName;
    protected String logPrefix;

    protected SimpleLogger log;

    public BaseProxyFilter(String realFilterClassName, String logPrefix) {
        this.realFilterClassName = realFilterClassName;
        this.logPrefix = logPrefix;
    }


    /**
     * Calls init reflectively with the current config. getDeclaredMethod finds only a method
     * declared on the real filter's own class, not an inherited one.
     */
    private void invokeInitMethod(Object filter) throws Exception {
        Class[] params = {FilterConfig.class};
        Method initMethod = filter.getClass().getDeclaredMethod("init", params);
        Object[] initParams = {config};
        initMethod.invoke(filter, initParams);
    }

    /**
     * Any failure in the real filter's destroy is printed and swallowed, so shutdown of this
     * filter carries on.
     */
    private void invokeDestroyMethod(Object filter) {
        try {
            Method destroyMethod = filter.getClass().getDeclaredMethod("destroy", null);
            destroyMethod.invoke(filter, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void loadFilterJar(ClassLoader classLoader) throws Exception {
        Class filterClass = Class.forName(realFilterClassName, true, classLoader);

        Filter filter = (Filter) filterClass.newInstance();

        invokeInitMethod(filter);
        // Set only after init has succeeded, so doFilter never reaches a filter that is not yet
        // initialised.
        realFilter = filter;
        log.info("filter loaded successfully.");

    }


    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        if (realFilter != null) {
            realFilter.doFilter(req, res, fc);
        } else {
            //let the app work, just skip this filter
            fc.doFilter(req, res);
        }
    }

    public FilterConfig getFilterConfig() {
        return config;
    }

    /**
     * Just runs init. A ServletException is printed, not rethrown.
     */
    public void setFilterConfig(FilterConfig cfg) {
        try {
            init(cfg);
        } catch (ServletException e) {
            // should not happen
            e.printStackTrace();
        }
    }


    //init current context, get real filter
    public void init(FilterConfig cfg) throws ServletException {
        config = cfg;

        // The logger must exist before the system properties are read, because that step logs.
        log = SimpleLogger.getLogger(cfg, logPrefix);

        log.info("init");

//		Read the system property for I3Root and instanceid first
        loadConfigurationFromSystemProperties();

//		If not found, search the init parameters ...
        if (i3root == null)
            i3root = config.getInitParameter("PssI3Root");

//		If not found, then this is a serious error
        if (i3root == null) {
            log.error("i3 root is null, filter will be disabled.");
            // Returning here leaves realFilter null, so every request bypasses the real filter.
            return;
        }

//		Now, pick up the InstanceID if the user provided one
        if (instanceID == null)
            instanceID = config.getInitParameter("PssInstanceID");

        // if instance ID is null, we'll use the "cluster install" mechanism ...

        if (instanceID == null) {
            // With no instance id, loading waits for the shared cluster install. RealFilterLoader
            // runs on the installer thread, or at once on this thread if the install has already
            // finished.
            InstanceInstaller.get().addInstallationListener(i3root, cfg, new RealFilterLoader());
        } else {
            try {
                loadFilterJar(InstanceInstaller.get().getClassLoader(instanceID, i3root));
            } catch (Throwable e) {
                log.error("failed to load filter: ", e);
            }
        }


    }

    private class RealFilterLoader implements InstanceInstaller.IInstallationListener {

        public void installationComplete(int instanceId, ClassLoader classLoader) {
            try {
                // the installer's instance id overrides our config
                String strInstanceId = String.valueOf(instanceId);
                ProxyFilterConfig newConfig = new ProxyFilterConfig(config, strInstanceId);
                // Replaced before loadFilterJar, so the real filter's init receives the config
                // carrying the installer's id.
                config = newConfig;
                loadFilterJar(classLoader);
            } catch (Throwable e) {
                log.error("failed to load filter: ", e);
            }
        }
    }

    public void destroy() {
        log.info("destroy");
        if (realFilter != null) {
            invokeDestroyMethod(realFilter);
        }
    }

//	Look for "system properties" first - which will over-ride other settings
    public void loadConfigurationFromSystemProperties() {
        String instanceIdProp = null;
        String i3rootProp = null;

        try {
            instanceIdProp = System.getProperty("PssInstanceID");
            i3rootProp = System.getProperty("PssI3Root");
        } catch (Exception e) {
//			log a message that we could not get the system properties ...
//			maybe the system does not allow access to them.
            log.error("Init : Exception reading the system properties for instanceId and I3Root.", e);
        }

        // An empty property counts as unset and leaves the field as it was.
        if (instanceIdProp != null && instanceIdProp.length() > 0) {
            instanceID = instanceIdProp;
            log.info("Init : took the PssInstanceID from the sysProperty: " + instanceIdProp);
        }

        if (i3rootProp != null && i3rootProp.length() > 0) {
            i3root = i3rootProp;
            log.info("Init : took the PssI3Root from the sysProperty: " + i3rootProp);
        }
    }
}
