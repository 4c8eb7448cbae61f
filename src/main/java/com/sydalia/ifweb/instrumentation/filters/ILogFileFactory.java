/*
 * Supplies PrivateLogFile instances; IConfXml.readXml receives one as a parameter.
 */
package com.sydalia.ifweb.instrumentation.filters;

public interface ILogFileFactory
{
    public PrivateLogFile getPrivateLogFileInstance();
}
