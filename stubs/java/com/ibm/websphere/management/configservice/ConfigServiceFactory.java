package com.ibm.websphere.management.configservice;

/**
 * Stand-in for the WebSphere server's configuration service factory, which Maven Central does not
 * serve. Compiled with the project, never packaged. Outside a WebSphere server there is no
 * configuration service.
 */
public class ConfigServiceFactory {

    /**
     * @return null: no configuration service runs outside a WebSphere server
     */
    public static ConfigService getConfigService() {
        return null;
    }
}
