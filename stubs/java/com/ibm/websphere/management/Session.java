package com.ibm.websphere.management;

/**
 * Stand-in for the WebSphere server's configuration session, which Maven Central does not serve.
 * Compiled with the project, never packaged.
 */
public class Session {
}
