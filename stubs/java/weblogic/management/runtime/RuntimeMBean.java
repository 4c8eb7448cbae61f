package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

/**
 * Stand-in for the WebLogic server's runtime MBean type, which Maven Central does not serve.
 * Compiled with the project, never packaged.
 */
public interface RuntimeMBean extends WebLogicMBean {
}
