package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * The proxy's filter config as the real filter sees it: the same, except that PssInstanceID
 * answers the instance id the cluster installer gave, and is listed among the parameter names.
 */
public class ProxyFilterConfig implements FilterConfig {

    private final FilterConfig config;
    private final String instanceId;

    public ProxyFilterConfig(FilterConfig config, String instanceId) {
        this.config = config;
        this.instanceId = instanceId;
    }

    public String getFilterName() {
        return config.getFilterName();
    }

    public ServletContext getServletContext() {
        return config.getServletContext();
    }

    public String getInitParameter(String name) {
        return Constants.PSS_INSTANCE_ID_TXT.equals(name) ? instanceId : config.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        List names = Collections.list(config.getInitParameterNames());
        if (!names.contains(Constants.PSS_INSTANCE_ID_TXT)) {
            names.add(Constants.PSS_INSTANCE_ID_TXT);
        }
        return Collections.enumeration(names);
    }
}
