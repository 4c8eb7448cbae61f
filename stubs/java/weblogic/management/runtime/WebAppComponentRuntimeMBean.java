package weblogic.management.runtime;

/**
 * Stand-in for the WebLogic server's runtime MBean of a web application, which Maven Central does
 * not serve: only the member that the filters call. Compiled with the project, never packaged.
 */
public interface WebAppComponentRuntimeMBean extends RuntimeMBean {

    /** @return the web application's context root */
    String getContextRoot();
}
