package com.ibm.websphere.management.configservice;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Stand-in for the WebSphere server's configuration helper, which Maven Central does not serve:
 * only the members that the proxy filter calls. Compiled with the project, never packaged.
 */
public class ConfigServiceHelper {

    /**
     * @param scope ignored
     * @param type a configuration type, such as "HTTPTransport"
     * @return a pattern that matches configuration objects of that type
     */
    public static ObjectName createObjectName(ObjectName scope, String type) throws MalformedObjectNameException {
        return new ObjectName("*:type=" + type + ",*");
    }

    /**
     * @return the value of the attribute named name in the list, or null
     */
    public static Object getAttributeValue(AttributeList list, String name) {
        for (Iterator it = list.iterator(); it.hasNext();) {
            Attribute attribute = (Attribute) it.next();
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }
}
