package weblogic.management;

/**
 * Stand-in for the WebLogic server's management API, which Maven Central does not serve: only the
 * members that the filters call. Compiled with the project, never packaged; on a WebLogic server
 * the server's own classes are used.
 */
public interface WebLogicMBean {

    /** @return the MBean's name */
    String getName();

    /** @return the MBean's type, such as "ServerRuntime" */
    String getType();

    /** @return the MBean above this one, or null at the top */
    WebLogicMBean getParent();
}
