package weblogic.management.runtime;

/**
 * Stand-in for the WebLogic server's runtime MBean of a server, which Maven Central does not
 * serve: only the members that the proxy filter calls. Compiled with the project, never packaged.
 */
public interface ServerRuntimeMBean extends RuntimeMBean {

    /** @return the plain listen port */
    int getListenPort();

    /** @return whether the SSL port listens */
    boolean isSSLListenPortEnabled();

    /** @return the SSL listen port */
    int getSSLListenPort();
}
