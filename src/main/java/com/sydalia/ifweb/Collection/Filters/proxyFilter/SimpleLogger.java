package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import javax.servlet.FilterConfig;

/**
 * Prints the proxy filter's messages to standard output, each behind "[prefix]: ". Safe to use
 * from the installer thread.
 */
public class SimpleLogger {

    private final String prefix;

    private SimpleLogger(String prefix) {
        this.prefix = "[" + prefix + "]: ";
    }

    /**
     * @return a logger printing behind the prefix; never null
     */
    public static SimpleLogger getLogger(FilterConfig config, String prefix) {
        return new SimpleLogger(prefix);
    }

    public void info(String msg) {
        System.out.println(prefix + msg);
    }

    public void error(String msg) {
        System.out.println(prefix + "Error: " + msg);
    }

    /**
     * Prints the message, which may be null, and the exception's stack trace.
     */
    public void error(String msg, Throwable e) {
        error((msg == null ? "" : msg + " ") + e);
        e.printStackTrace(System.out);
    }
}
