package com.sydalia.ifweb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: an object of an interface that answers its methods from name/value pairs (for
 * getInitParameter and getAttribute, from "getInitParameter:NAME" pairs), with null, false, 0 or
 * an empty enumeration otherwise; an array answers an Enumeration anew at each call.
 */
public class Fake implements InvocationHandler {

    private final Map m_answers = new HashMap();

    private Fake(Object[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            m_answers.put(pairs[i], pairs[i + 1]);
        }
    }

    public static Object of(Class type, Object[] pairs) {
        return Proxy.newProxyInstance(Fake.class.getClassLoader(), new Class[] {type}, new Fake(pairs));
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String key = method.getName() + (args != null && args.length == 1 && args[0] instanceof String ? ":" + args[0] : "");
        Object answer = m_answers.containsKey(key) ? m_answers.get(key) : m_answers.get(method.getName());
        Class type = method.getReturnType();
        if (answer instanceof Object[] && type == Enumeration.class) {
            return Collections.enumeration(Arrays.asList((Object[]) answer));
        }
        if (answer != null) {
            return answer;
        }
        if (type == Boolean.TYPE) {
            return Boolean.FALSE;
        }
        if (type == Integer.TYPE) {
            return Integer.valueOf(0);
        }
        if (type == Enumeration.class) {
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        return method.getName().equals("toString") ? "fake " + method.getDeclaringClass().getName() : null;
    }
}
