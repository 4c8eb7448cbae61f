package com.sydalia.ifweb.instrumentation.filters;

/**
 * This is the class which holds I4W version.
 **/
public class I4WVersion
{
	
	
    /**
     * The single product version constant; the class has nothing else.
     */
    public static final String I4W_PRODCUT_VERSION = "9.0.0.1290 (05/14/2012)";
}
