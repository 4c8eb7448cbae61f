/*
 * Declares the contract for filter configuration read from XML: whether the filter is enabled, URL
 * and content-type include/exclude rules, per-user-agent settings, IP authorization, character
 * encodings, parsing and accumulation limits, logging and instance identity. Implementations
 * answer per-request questions from an HttpServletRequest.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

public interface IConfXml
{
    /**
     * Takes the global XML path and a factory for private log files, and may throw any Exception,
     * so callers must handle a failed load.
     */
    void readXml(String globaleXmlPath, ILogFileFactory privateLogFileFactory) throws Exception;

    String toString();

    RequestSettings getSettingsForUserAgent(HttpServletRequest rq);

    boolean isIPIncluded(HttpServletRequest req);

    RequestContext shouldProcessUrl(String requestContentType, HttpServletRequest req);

    boolean isFilterEnabled();

    void createAndPrintXml(Writer writer);

    String[] getCharEncInclude();

    boolean isSecondScriptExpected();

    boolean canHandleJsFiles();

    RequestSettings[] getUserAgents();

    String[] getExcluedeUrls();

    String[] getIncludeUrlSuffix();

    String[] getIncludeUrlPrefix();

    boolean shouldIgnoreContentTypeUrl(String url);

    String getJsMimeType();

    String getPrologString();

    boolean isStrictServletApi();

    FilterLogger getGlobalLog();

    String getInstanceId();

    public void setInstanceId(String ii) ;

    public int getWebgardenSamplingInterval() ;

    long[] getAuthorizedIps();

    boolean isJsInstrumentation();

    boolean isInstNoContentType();

    int getMaxParsingBytes();

    boolean getAccumulateOnParsing();

    String getAccumulateOnParsingIgnoreFlush();
}
