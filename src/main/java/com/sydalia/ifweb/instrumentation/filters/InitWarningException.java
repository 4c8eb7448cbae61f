package com.sydalia.ifweb.instrumentation.filters;

/**
 * Exception for warnings during configuration load
 *
 */
public class InitWarningException extends Exception
{
    /**
     * Thrown when PssI3Root exists but cannot be read.
     */
    public InitWarningException(String msg)
    {
        super(msg);
    }
}
