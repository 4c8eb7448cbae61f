package com.ibm.websphere.management.configservice;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;

/**
 * Stand-in for the WebSphere server's configuration service factory, which Maven Central does not
 * serve. Compiled with the project, never packaged. Outside a WebSphere server there is no
 * configuration repository, so the service it answers knows no configuration objects: nothing
 * resolves, nothing matches, and discard ends the session.
 */
public class ConfigServiceFactory {

    /**
     * @return a configuration service that knows no configuration objects
     */
    public static ConfigService getConfigService() {
        return new ConfigService() {
            public ObjectName[] resolve(Session session, String containmentPath) {
                return new ObjectName[0];
            }

            public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) {
                return new ObjectName[0];
            }

            public Object getAttribute(Session session, ObjectName object, String name) throws InstanceNotFoundException {
                throw new InstanceNotFoundException(String.valueOf(object));
            }

            public void discard(Session session) {
                // the session holds nothing
            }
        };
    }
}
