package com.ibm.websphere.runtime;

/**
 * Stand-in for the WebSphere server's runtime naming class, which Maven Central does not serve.
 * Compiled with the project, never packaged. Outside WebSphere the name comes from the system
 * property {@link #FULL_NAME_PROPERTY}.
 */
public class ServerName {

    /** The system property that holds the server's full name, "cell\node\server". */
    public static final String FULL_NAME_PROPERTY = "websphere.server.fullName";

    /**
     * @return the server's full name, "cell\node\server", or null when the property is not set
     */
    public static String getFullName() {
        return System.getProperty(FULL_NAME_PROPERTY);
    }
}
