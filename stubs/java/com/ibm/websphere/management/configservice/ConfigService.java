package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;

/**
 * Stand-in for the WebSphere server's configuration service, which Maven Central does not serve:
 * only the members that the proxy filter calls. Compiled with the project, never packaged.
 */
public interface ConfigService {

    /** @return the configuration objects that the containment path names */
    ObjectName[] resolve(Session session, String containmentPath) throws Exception;

    /** @return the configuration objects below scope that match pattern */
    ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws Exception;

    /** @return the named attribute of a configuration object */
    Object getAttribute(Session session, ObjectName object, String name) throws Exception;

    /** Ends the session. */
    void discard(Session session) throws Exception;
}
