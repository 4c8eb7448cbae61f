/*
 * Servlet filter that records HTTP requests as server records sent to a collector, adds
 * correlation UUIDs and coloring strings, and answers control URLs containing '/i4web_'. doFilter
 * calls doFilterInternal, which either answers or records the request, or returns false so
 * doFilter runs the chain unrecorded. When recording, it runs the chain itself through a response
 * wrapper and sends active and completed records. The static volatile i4wCfg is replaced whole by
 * loadConfiguration, and doFilterInternal reads it once into a local. init must run first; the
 * restart file's presence starts the filter, and file listeners later start, stop or reload it
 * under the class lock.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.end2end.ConfigurationManager.location.LocationManagerNoInfra;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.BaseRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ServerRecord;
import com.sydalia.ifweb.Collection.instancestatistics.StatisticsSender;
import com.sydalia.ifweb.Shared.BaseConstants;
import com.sydalia.ifweb.Shared.RestartFileManager;
import com.sydalia.ifweb.Shared.StdOutLogger;
import com.sydalia.ifweb.Shared.collectionSettings.CollectionSettingsPair;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class I4WebJ2eeFilter implements Filter, RestartFileManager.FileListener {
    /**
     * Configuration shared by all instances and threads. It is volatile so a request that reads it
     * sees a fully built object after loadConfiguration swaps in a new copy. Its isActive flag is
     * also changed in place by startFilter, stopFilter and fileUpdated.
     */
    static volatile I4WebFilterConfiguration i4wCfg;

    /**
     * Set by init and setFilterConfig and cleared by destroy; sendStatusResponse checks it for
     * null before asking the container for server info.
     */
    static FilterConfig filterConfig = null;

    /**
     * Makes init run its setup only once while any instance is up; read and written only inside
     * the class lock in init and destroy.
     */
    static boolean areWeUp = false;

    /**
     * True while the client-side status file is known to exist. Set by startFilter and
     * DynamicInstrStatusFileListener, and read by doFilterInternal to decide whether an active
     * client record is sent.
     */
    static boolean bClientSideRunning = false;

    static String javaVer = "";

    /**
     * Candidate jar names handed to Utils.getJARPath in init; the root directory and instance id
     * are derived from the path it returns.
     */
    static String[] jarNames;

    /**
     * Filled in init from I4WebServerNameGetter, and left empty if that call throws anything,
     * Errors included.
     */
    static String serverIdentifier = "";

    /**
     * Built by createLogFile during init; startFilter reopens the log at this path each time it
     * activates the filter.
     */
    static String logFile;

    /**
     * Watches the restart file. Every filter instance registers as a listener, so creating,
     * updating or deleting the file starts, reloads or stops the filter.
     */
    static RestartFileManager restartFileManager = new RestartFileManager();

    /**
     * Created lazily by startFilter, and only when client side is configured without
     * clientSideUsingWCC; it watches Instrument.stat and is torn down and cleared in destroy.
     */
    static RestartFileManager dynInstStatusFileManager;
    private static DynamicInstrStatusFileListener dynamicInstrStatusFileListener;

    /**
     * Rebuilt from the locations CSV under i3Root on every loadConfiguration and replaced as a
     * whole.
     */
    static LocationManagerNoInfra locations;

    static StatisticsSender statisticsSender;

    /**
     * Status written into a fallback completed record: 500 when the filter chain throws, 200 when
     * only the recording around a finished chain fails.
     */
    final static int RESPONSE_HTTP_STATUS_OK = 200;
    final static int RESPONSE_HTTP_STATUS_SERVER_ERROR = 500;

    // wraps a call to FilterChain.doFilter in order to send the record even if
    // the filter chain failed.
    private void filterChain(ServletRequest req, ServletResponse res, FilterChain fc, ServerRecord i4wRec, boolean activeRecordSent)
            throws IOException, ServletException {
        // Each exception type the chain can throw is caught only to close the pending record, then
        // rethrown unchanged, so the container still sees the original failure. Errors are not
        // caught and pass through without a completed record.
        try {
            fc.doFilter(req, res);
        } catch (IOException io) {
            if (Utils.bDebug)
                Utils.log("error", "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", io);
            // When activeRecordSent is false, as on the unrecorded path where doFilter passes a
            // null record, this call does nothing and the record is never touched.
            sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
            throw io;
        } catch (ServletException se) {
            if (Utils.bDebug)
                Utils.log("error", "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", se);
            sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
            throw se;
        } catch (RuntimeException re) {
            if (Utils.bDebug)
                Utils.log("error", "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", re);
            sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
            throw re;
        }
    }

    // If an active record was sent but no completed one yet, sends a completed
    // server record with the current time and the given status.
    private void sendCompletedRecordIfNeeded(ServerRecord i4wRec, boolean activeRecordSent, boolean completedRecordSent, int responseStatus) {
        try {
            // Only a record whose active part was already sent gets a closing one, and
            // completedRecordSent prevents a second completed record for the same request.
            if (activeRecordSent && !completedRecordSent) {
                i4wRec.endTime = System.currentTimeMillis();
                i4wRec.httpStatus = responseStatus;
                if (Utils.bDebug)
                    Utils.log("info", "sending completed server record on error: " + i4wRec.toString());
                writeRecord(i4wRec);
            }
        } catch (Exception iex2) {
            Utils.log("error", "Exception in writeRecord", iex2);
        }
    }

    /**
     * Feeds only the nested-call debug message; returns null for non-HTTP requests.
     */
    private String getRawURIFromRequest(ServletRequest req) {
        HttpServletRequest httpReq = getHttpRequestObject(req);
        if (httpReq == null)
            return null;
        return httpReq.getRequestURI();
    }
    
    /**
     * Returns true when the chain has already run here or must not run because the filter answered
     * the request itself. Returns false when doFilter should run the chain without a record:
     * nested calls, non-HTTP traffic, a null URI, an inactive filter, an ignored file, or an
     * exception before the chain.
     */
    private boolean doFilterInternal(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException {
        // Captured before any other work, so the arrival time given to the record and to the
        // client-data handler does not include the filter's own processing.
        long reqArrivaleTime = System.currentTimeMillis();
        HttpServletRequest httpReq = null;
        HttpServletResponse httpRes = null;
        ServerRecord i4wRec = null;
        String sUri = null;
        String sQueryStr = null;
        boolean shouldStopFilterChain = false;
        CorrelationHelper correlationHelper = null;
        boolean activeRecordSent = false;
        boolean completedRecordSent = false;
        I4WebFilterConfiguration cfgCopy;
        Cookie[] cookiesArr;
        ServerRecordFiller serverRecordFiller;

        // An exception anywhere in this block, including inside a command handler before
        // shouldStopFilterChain is set, returns false, so the request still reaches the
        // application.
        try {
            // Check if self filter calls nested, it needed to avoid double
            // recording the processing
            if (checkNestedFilter(req)) {
                if (Utils.bDebug)
                    Utils.log("info", "--> Ignoring url - Nested call: " + getRawURIFromRequest(req));
                // checkNestedFilter leaves its flag on the request, so a forward or include that
                // passes through this filter again is handed straight to the chain.
                return false;
            }

            // Check if request is Servlet Request of http type
            httpReq = getHttpRequestObject(req);
            if (httpReq == null)
                return false;

            // Check if response is Servlet Response of http type
            httpRes = getHttpResponseObject(res);
            if (httpRes == null)
                return false;

            // The volatile field is read once, so a reload during this request cannot mix two
            // configurations in the code below.
            cfgCopy = i4wCfg;

            // If translation yields null, the request is passed on unrecorded.
            sUri = Utils.translateString(cfgCopy, getProcessedURI(httpReq));
            if (sUri == null)
                return false;

            // When the container reports no query string, the text after a delimiter in sUri is
            // used instead.
            sQueryStr = Utils.translateString(cfgCopy, getProcessedQueryString(httpReq, sUri));

            // The client URI prefers javax.servlet.forward.request_uri. After a forward it names
            // the URI the client asked for, while sUri names the forward target.
            String clientUri = Utils.translateString(cfgCopy, getProcessedClientURL(httpReq));

            if (Utils.bDebug) {
                // The first character of parameterDelimiters is the separator used whenever URI
                // and query are joined, here only for debug output.
                String sServerUri = ServerRecord.glueUriAndQuery(sUri, cfgCopy.parameterDelimiters.charAt(0), sQueryStr);
                String sClientUri = ServerRecord.glueUriAndQuery(clientUri, cfgCopy.parameterDelimiters.charAt(0), sQueryStr);
                boolean sameUri = sServerUri.equals(sClientUri);
                Utils.log("info", "---> Processing url '" + sServerUri + "', clientUri='"
                        + sClientUri + "', sameUri=" + sameUri + ", session='" + httpReq.getSession(false) + "'...");
            }

            // Read once and reused both for the uuid script request and for the referrer of the
            // active client record.
            String headerReferer = httpReq.getHeader("Referer");

            // Check if need to process a command
            String i4webCmd = getI4WebCommand(sUri);
            // Any URI containing '/i4web_' is a command. Every command branch returns true, so the
            // application never sees the request unless handling it throws. For example,
            // '/app/i4web_trace_on' gives 'trace_on'.
            if (i4webCmd != null) {
                // Both outcomes stop the chain. The script is served only when isActive,
                // isCorrelation and clientSideManageCorrelation are all set; otherwise nothing is
                // written.
                if (i4webCmd.startsWith("pss_uuid")) {
                    if (cfgCopy.isActive && cfgCopy.isCorrelation && cfgCopy.clientSideManageCorrelation) {
                        handleUuidJsRequest(httpReq, httpRes, cfgCopy, headerReferer);
                        shouldStopFilterChain = true;
                        sQueryStr = null;
                        return true;
                    } else {
                        if (Utils.bDebug)
                            Utils.log("info", "Warning - got a uuid js request but filter is not set to handle it. isActive="
                                    + cfgCopy.isActive + ", isCorrelation = " + cfgCopy.isCorrelation + ", clientSideManageCorrelation = " + cfgCopy.clientSideManageCorrelation);
                    }
                    shouldStopFilterChain = true;
                    sQueryStr = null;
                    return true;
                } else if (i4webCmd.startsWith("client_data")) {
                    // client_data needs no IP authorization, unlike every command handled below.
                    handleI4WebClientRequest(reqArrivaleTime, httpReq, httpRes);
                    shouldStopFilterChain = true;
                    sQueryStr = null;
                    return true;
                } else {
                    // any other request needs Authorization
                    if (!cfgCopy.isAuthorizedIp(httpReq.getRemoteAddr())) {
                        // Addresses that isAuthorizedIp rejects get this fixed page for every
                        // remaining command, including statistics, start and stop.
                        sendFilterResponse(httpRes, "<html><head><title>Access Denied</title></head><body><h1>Access Denied<h1></body></html>",
                                "text/html");
                        shouldStopFilterChain = true;
                        sQueryStr = null;
                        return true;
                    }

                    // Statistics are written by StatisticsSender and do not go through
                    // handleI4WebCommand.
                    if (i4webCmd.startsWith("statistics")) {
                        statisticsSender.sendStatistics(httpReq, httpRes);
                        shouldStopFilterChain = true;
                        sQueryStr = null;
                        return true;
                    }

                    // handleI4WebCommand swallows its own errors, and every other command, unknown
                    // ones included, is answered with the status page.
                    handleI4WebCommand(i4webCmd, sQueryStr);
                    sendStatusResponse(httpRes);
                    shouldStopFilterChain = true;
                    sQueryStr = null;
                    return true;

                }
            } // end i4web command

            // check if we are active
            if (!cfgCopy.isActive)
                return shouldStopFilterChain;

            // Like the inactive case just above, an ignored file returns false, so doFilter runs
            // the chain with no record.
            if (Utils.needToIgnoreFile(cfgCopy.listIgnoreFilesList, sUri))
                return shouldStopFilterChain;

            // Form bodies are read only when collectPostParams is set. The content type must equal
            // 'application/x-www-form-urlencoded' ignoring case, so a value with a charset suffix
            // is not read.
            String postParams = null;
            if (cfgCopy.collectPostParams) {
                String contentType = httpReq.getContentType();
                if (contentType != null) {
                    if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
                        postParams = Utils.translateString(cfgCopy, Utils.postParamsToQuesryStr(httpReq));
                    }
                }
            }

            // Get the cookies
            cookiesArr = httpReq.getCookies();

            serverRecordFiller = new ServerRecordFiller();

            // The record is built from the untranslated-case URI and query; the lowercased and
            // processed forms computed next are written into it only after correlation.
            i4wRec = serverRecordFiller.startNewRecord(cfgCopy, reqArrivaleTime, httpReq, httpRes, sUri, clientUri, sQueryStr, postParams, cookiesArr);

            // evaluate isPage only if we are in correlation mode...
            if (cfgCopy.isCorrelation)
                i4wRec.isPage = cfgCopy.isPage(i4wRec.uri);

            // From here on URI and parameters are lowercased, and collected post parameters
            // replace the query string. For example, a POST with query 'X=1' and body 'User=A'
            // continues with 'user=a'.
            sUri = sUri.toLowerCase();
            sQueryStr = postParams != null ? postParams.toLowerCase() : (sQueryStr != null ? sQueryStr.toLowerCase() : null);

            // Apply the collection settings of the record's domain
            if (cfgCopy.doCollectionSettings) {
                // Settings are chosen by the record's domain and can rewrite both parts before
                // they are hashed for coloring and stored in the record.
                CollectionSettingsPair settingsProcessor = cfgCopy.collectionSettingsManager.getSettingsProcessor(i4wRec.domain);
                sUri = settingsProcessor.uriProcessor.processPart(sUri);
                sQueryStr = settingsProcessor.paramsProcessor.processPart(sQueryStr);
            }

            // Data patterns are applied only to the URI, and only after the collection settings.
            if (cfgCopy.doDataPatterns && !cfgCopy.dataPatternsManager.isEmpty()) {
                sUri = cfgCopy.dataPatternsManager.applyPatterns(sUri);
            }

            if (!shouldStopFilterChain) {
                //
                // 1. Handle Correlation Processing - correlation is relevant for
                // both Pages
                // and Components, but only under the context of web client
                // correlation
                //
                if (true == cfgCopy.isCorrelation) {
                    // A CorrelationHelper exists only in correlation mode; the null check after
                    // the chain depends on that.
                    correlationHelper = new CorrelationHelper(httpReq, cfgCopy);
                }

                    i4wRec.trimFields();

                    // Receives the processed URI and query, which feed the coloring hash. Page
                    // correlation reads the record's own fields, which are overwritten only
                    // afterwards.
                    performCorrelationAndSmartlinkColoring(httpReq, httpRes, i4wRec, cfgCopy, sUri, sQueryStr, correlationHelper, cookiesArr, headerReferer);
            }
            // The processed, lowercased forms replace the record's URI and query only after
            // correlation has read the originals.
            i4wRec.uri = sUri;
            i4wRec.queryString = sQueryStr;

            // An active client record requires all of the following: a page, correlation mode, a
            // running client side, STS and Smartlink coloring enabled, and an incoming color on
            // the record.
            if (i4wRec.isPage && cfgCopy.isCorrelation && bClientSideRunning &&
                    cfgCopy.isSTSEnabled && cfgCopy.isSmartlinkStcEnabled) {
                if (i4webCmd == null) // do not send client record for pss files
                {
                    // send an active client record only if there is an incoming color
                    if (i4wRec.hasIncomingColor()) {
                        String referrer = Utils.formatReferrerForCorrelation(cfgCopy, headerReferer);

                        ClientRecord i4wClientRec = ClientRecord.createFromServerRecord(i4wRec, cfgCopy.instanceID, referrer);
                        if (Utils.bDebug)
                            Utils.log("info", "sending active client record: " + i4wClientRec.toString());
                        writeRecord(i4wClientRec);
                    } else {
                        if (Utils.bDebug)
                            Utils.log("info", "Not sending active client record since there is no incoming color: " + i4wRec.toString());
                    }
                }
            }

            // An active server record goes out before the chain only when the record has a current
            // color. activeRecordSent then makes every failure path send a matching completed
            // record with an end time and a status.
            if (cfgCopy.isSTSEnabled && cfgCopy.isSmartlinkStcEnabled) {
                // send an active server record only if there is a current/future color
                // note that incoming color is not checked, only future color is needed
                if (i4wRec.hasCurrentColor()) {
                    if (Utils.bDebug)
                        Utils.log("info", "sending active server record: " + i4wRec.toString());
                    writeRecord(i4wRec);
                    activeRecordSent = true;
                } else {
                    if (Utils.bDebug)
                        Utils.log("info", "Not sending active server record since there is no current color: " + i4wRec.toString());
                }
            }
        } catch (Exception e) {
            // Preparation failures are logged; a completed record follows only if the active one
            // was already sent.
            Utils.log("error", "Exception in doFilterInternal()", e);
            sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, completedRecordSent, RESPONSE_HTTP_STATUS_OK);
            // shouldStopFilterChain is false on every path that reaches this point, so doFilter
            // runs the chain once, without the wrapper.
            return shouldStopFilterChain;
        }

        // Only the recorded path wraps the response. Later code casts httpRes to
        // I4WebHttpServletResponseWrapper to read back headers, and that cast relies on this
        // assignment.
        httpRes = new I4WebHttpServletResponseWrapper(httpRes);
        if (false == shouldStopFilterChain) {
            // If the chain throws, filterChain sends any pending completed record and the
            // exception leaves doFilter, skipping the after-chain block below.
            filterChain(req, httpRes, fc, i4wRec, activeRecordSent);
        }
        if (correlationHelper != null) {
            // Called only in correlation mode, after the chain, with the cookies that were read
            // before it.
            correlationHelper.verifyPageUuidMapWasNotChanged(cookiesArr);
        }

        try {
            // fill the rest of the record after chain
            serverRecordFiller.fillRecordAfterChain(httpReq, httpRes);

            // A debug-only check that compares the Content-Type set by the application with the
            // isPage guess; a missing content type is never reported.
            if (Utils.bDebug && cfgCopy.isCorrelation) {
                String contentTypeStr = ((I4WebHttpServletResponseWrapper) httpRes).i4wGetHeader("Content-Type");
                boolean contentTypeIsHtml = Utils.isHtmlContentType(contentTypeStr);
                if ((contentTypeStr != null) && (contentTypeIsHtml != i4wRec.isPage)) {
                    Utils.log("error", "Warning - page identification mismatch, we thought it was a "
                            + (i4wRec.isPage ? "Page" : "Component")
                            + " while content type indicates that this is a "
                            + (contentTypeIsHtml ? "Page" : "Component") + " ('"
                            + contentTypeStr + "'). This might cause correlation problems, please change page-identification section in registry accordingly. uri='"
                            + sUri + (sQueryStr != null ? ("?" + sQueryStr) : "")
                            + "'...'" + "'");
                }
            }

            if (Utils.bDebug) {
                ((I4WebHttpServletResponseWrapper) httpRes).i4wOutputDebug();

                Utils.log("info", "sending completed server record: " + i4wRec.toString());
            }
            // The same record object that may have gone out as the active record is sent again as
            // the completed one, whether or not an active record was sent.
            writeRecord(i4wRec);
            completedRecordSent = true;

        } catch (Exception e) {
            Utils.log("error", "Exception in doFilterInternal()", e);
            // The chain has already finished, so the fallback completed record carries status 200
            // rather than 500.
            sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, completedRecordSent, RESPONSE_HTTP_STATUS_OK);
            return true;  // the chain was already invoked, so doFilter must not invoke it again
        }
        return true;

    }

    /**
     * Answers the uuid script request using the Referer header, which identifies the page whose
     * UUID is wanted. The caller stops the chain whatever happens here.
     */
    private static void handleUuidJsRequest(HttpServletRequest httpReq, HttpServletResponse httpRes, 
            I4WebFilterConfiguration config, String headerReferer) {
        // responds with the uuid js for the referring page
        // In this method we assume that correlation is turned on
        if (Utils.bDebug)
            Utils.log("info", "Got uuid js request...");
        try {
            CorrelationHelper correlationHelper = new CorrelationHelper(httpReq, config);

            String fullReferer = headerReferer;
            // Without a Referer nothing is written and the response is left empty.
            if (fullReferer == null || fullReferer.equalsIgnoreCase("")) {
                return;
            }
            String sRef = Utils.formatReferrerForCorrelation(config, fullReferer);

            // The referrer is formatted the same way as in component correlation and serves as the
            // key for the cookie lookup.
            correlationHelper.retriveCorrelationParametersForUuidJsRequest(sRef);
            String md5Val = correlationHelper.getMd5Val();
            String md5 = correlationHelper.getMd5Str();

            String uuidJsResponse = "";

            // If either value is missing, the script body stays empty but is still sent with the
            // script content type.
            if (md5 != null && md5Val != null)
                uuidJsResponse = config.uuidJs.getJsContentForResponse(md5, md5Val);

            sendFilterResponse(httpRes, uuidJsResponse, "application/x-javascript");
            if (Utils.bDebug)
                Utils.log("info", "Sent the following: '" + uuidJsResponse + "'");
        } catch (Throwable ex) {
            // Throwable is caught, so even Errors end up as an HTML error page instead of reaching
            // the container.
            String uuidJsResponse = "<html>Error retrieving UUID: '" + ex.getMessage() + "'</html>";
            sendFilterResponse(httpRes, uuidJsResponse, "text/html");
            if (Utils.bDebug)
                Utils.log("error", "Error retrieving UUID: '" + ex.getMessage() + "'");
        }
    }

    // Handles a client data request: builds a client record from the request
    // and sends it to the collector.
    private void handleI4WebClientRequest(long reqArrivaleTime, HttpServletRequest httpReq, HttpServletResponse httpRes)
            throws Exception {

        // Client data may carry a page URL in its parameters. That URL is passed along so the
        // client IP can also be looked up there for custom-collected IPs.
        String alternateUrlToSearchParametersOn = ServletUtils.getUrlFromDataRequestParameters(httpReq,
                i4wCfg.encoding);
        String clientIp = getClientIP(httpReq, alternateUrlToSearchParametersOn);
        ClientRecord r = ClientRecord.createClientRecord(reqArrivaleTime, httpReq, clientIp);
        // error or not send it to collector
        if (r != null) {
            // A valid record gets headers only and no body, typed image/gif. An invalid one gets
            // an HTML error text with the same image/gif type.
            sendEmptyFilterResponse(httpRes, "image/gif");
            if (Utils.bDebug)
                Utils.log("info", "sending completed client record: " + r.toString());
            writeRecord(r);
        } else
            sendFilterResponse(httpRes, "<html>Data error</html>", "image/gif");
    }

 //	 ServletFilter
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        // true means the request was recorded with the chain already run, or fully answered here.
        // false means the chain runs with no record, and the null record given to filterChain is
        // never read because activeRecordSent is false.
        boolean result = doFilterInternal(req, res, fc); 
         if(!result) 
                 filterChain(req, res, fc, null, false);
        }

    /**
     * Works out the page UUID and coloring strings for the record and stores the coloring in the
     * I4WebColoring request attribute. isReqAlreadySmartlinkColored later reads that attribute as
     * a sign the request is already colored. Every failure is swallowed, so recording goes on.
     */
    private void performCorrelationAndSmartlinkColoring(HttpServletRequest req, HttpServletResponse res,
            ServerRecord i4wRec, I4WebFilterConfiguration config, String uriAfterCollectorSettings,
            String queryStringAfterCollectorSettings, CorrelationHelper correlationHelper,
            Cookie[] cookiesArr, String headerReferer) {
        try {
            String sPageUUID = null;
            String activatedBy = "";
            String activatorStr = "";
            String colorHash = null;
            String fullUriAfterCollectorSettings = null;
            // Coloring is skipped when a coloring header or attribute is already present, so a
            // request passing through again keeps its first coloring.
            boolean shouldDoSmartlinkColoring = config.isSmartlinkStcEnabled &&
                    !isReqAlreadySmartlinkColored(req);

            if (shouldDoSmartlinkColoring) {                    
                    fullUriAfterCollectorSettings = uriAfterCollectorSettings;
                    // The hash input is the processed URI, the first delimiter and the processed
                    // query. For example, '/shop/cart' and 'id=7' with '?' first give
                    // '/shop/cart?id=7'; with an empty query the URI is used alone.
                    if (queryStringAfterCollectorSettings != null &&
                            queryStringAfterCollectorSettings.length() > 0)
                        fullUriAfterCollectorSettings += config.parameterDelimiters.charAt(0) +
                                queryStringAfterCollectorSettings;
                    colorHash = getColoringHash(fullUriAfterCollectorSettings,
                        i4wRec.applicationUser, i4wRec.locationID, i4wRec.sapIView);
                    if (Utils.bDebug)
                        Utils.log("info", "colorHash = '" + colorHash + "'");
            }

            if (true == config.isCorrelation) {
                // A page reuses a UUID already found for its own URI, or else creates one and
                // saves it to the response. A component looks up the UUID through its referrer
                // instead.
                if (i4wRec.isPage) {
                    if (Utils.bDebug)
                        Utils.log("info", "This is a Page - '" + i4wRec.uri + "'");

                    String origUri = i4wRec.glueUriAndQuery(config.parameterDelimiters.charAt(0));

                    correlationHelper.retriveCorrelationParameters(origUri, cookiesArr);
                    sPageUUID = correlationHelper.getPageUuidStr();
                    // An existing UUID is not saved again; only the two coloring strings are built
                    // from it.
                    if (sPageUUID != null && !sPageUUID.equalsIgnoreCase("")) {
                        if (Utils.bDebug)
                            Utils.log("info", "UUID '" + sPageUUID + "' already exist in the cookie, not setting");

                        if (shouldDoSmartlinkColoring) {
                            activatedBy = getActivatedByStr(config.smartLinkColoringInstanceIdPrefix,
                                    colorHash, sPageUUID);
                            activatorStr = getActivatorStr(config.smartLinkColoringInstanceIdPrefix,
                                    colorHash, sPageUUID);
                        }
                    } else {
                        // With isPeoplesoft85x, a UUID already held in the helper's map for this
                        // page is reused, and a new one is created only when none is found.
                        if (config.isPeoplesoft85x) {
                            sPageUUID = correlationHelper.getPageUuidStrFromMap();
                            if (sPageUUID != null && !sPageUUID.equalsIgnoreCase("")) {
                                // md5 already exists inside the map, do not set the cookie and the map
                                if (Utils.bDebug)
                                    Utils.log("info", "Note: md5 already exist in the map - got this UUID: '" + sPageUUID + "'");
                            } else {
                                // create uuid
                                sPageUUID = correlationHelper.createPageUUID(Utils.getNumerator(), config.instanceID);
                            }
                        } else {
                            // A new UUID is built from Utils.getNumerator and the configured
                            // instance id.
                            sPageUUID = correlationHelper.createPageUUID(Utils.getNumerator(), config.instanceID);
                        }

						String clientSideStcColoring;
						// With coloring on, the saved value is the activatedBy string, which
						// carries the UUID after ':C#'. With coloring off, the bare UUID is saved.
						if (shouldDoSmartlinkColoring) {
							activatedBy = getActivatedByStr(config.smartLinkColoringInstanceIdPrefix,
									colorHash, sPageUUID);
							activatorStr = getActivatorStr(config.smartLinkColoringInstanceIdPrefix,
									colorHash, sPageUUID);
							clientSideStcColoring = activatedBy;
						} 
						else {
							clientSideStcColoring = sPageUUID;
						}

                        correlationHelper.savePageUUID(res, clientSideStcColoring, true);
                    }
                } else // is a Component
                {
                    // A component without a Referer gets no UUID. When coloring is on, it falls
                    // through to the missing-referrer coloring further below.
                    String fullReferer = req.getHeader("Referer");
                    if (fullReferer != null && !fullReferer.equalsIgnoreCase("")) {
                        if (Utils.bDebug)
                            Utils.log("info", "This is a Component - '" + i4wRec.uri + "'");

                        String sRef = Utils.formatReferrerForCorrelation(config, fullReferer);
                        correlationHelper.retriveCorrelationParameters(sRef, cookiesArr);

                        sPageUUID = correlationHelper.getPageUuidStr();
                        String md5ValFromCookie = correlationHelper.getMd5Val();
                        if (Utils.bDebug && (sPageUUID == null || "".equals(sPageUUID)) && i4wRec.clientUri.indexOf("pssift_s") == -1) {
                            String i4w_Cookie = correlationHelper.getI4wCookie();
                            String md5Str = correlationHelper.getMd5Str();
                            Utils.log("info", "Warning: unable to retrieve page uuid for uri='" + i4wRec.clientUri
                                    + "': " + ", i4w_Cookie='" + i4w_Cookie + "'" + ", Referer='" + sRef + "'"
                                    + ", uuidCookieName='" + md5Str + "'" + ", md5ValFromCookie='"
                                    + md5ValFromCookie + "'" + ", sPageUUID='" + sPageUUID + "'");
                        }

                        // For a component, activatedBy is the value read from the referring page's
                        // cookie rather than a newly built string, and it stays empty when that
                        // value equals the page UUID.
                        if (shouldDoSmartlinkColoring) {
                            // md5ValFromCookie is null when the referring page has no uuid
                            // cookie, and is then treated like an equal value.
                            if (md5ValFromCookie == null || md5ValFromCookie.equals(sPageUUID))
                                activatedBy = ""; // should never happen - in this case
                                                // we do not want to write a smartlink
                                                // coloring string (a missing-referrer
                                                // coloring string will be written
                                                // later)
                            else
                                activatedBy = md5ValFromCookie;
                            activatorStr = getActivatorStr(config.smartLinkColoringInstanceIdPrefix,
                                    colorHash, sPageUUID);
                        }
                    } else {
                        if (Utils.bDebug)
                            Utils.log("error", "Warning - The non-page URI '" + i4wRec.uri + "' has no referrer.");
                    }
                } // end of component handling
            } // end of "if isCorrelation" block

            // special coloring of requests lacking referrers
            if (shouldDoSmartlinkColoring && "".equals(activatedBy) && "".equals(activatorStr)) {
                // When neither string was set, a fresh numerator value takes the place of the
                // UUID, so a request lacking a referrer is still colored.
                activatorStr = getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash,
                        "" + Utils.getNumerator());
            }
            // Assigned even when null, for example for a component without a referrer or when
            // correlation is off.
            i4wRec.pageUUID = sPageUUID;

            // Coloring is written only when it applies and at least one of activatedBy and
            // activatorStr is non-empty.
            if (shouldDoSmartlinkColoring && (activatedBy != null &&
                    !activatedBy.equals("") || activatorStr != null && !activatorStr.equals(""))) {
                i4wRec.stcActivatedBy = config.smartLinkColoringPrefix + activatedBy;
                i4wRec.stcActivator = activatorStr;

                // The attribute value is smartLinkColoringPrefix, activatedBy and activatorStr
                // concatenated with no separator.
                String coloringStr = i4wRec.stcActivatedBy + i4wRec.stcActivator;

                req.setAttribute("I4WebColoring", coloringStr);
                if (Utils.bDebug)
                    Utils.log("info", "Set the following coloring string in req context: '" +
                            coloringStr +
                            "' (URL=" + fullUriAfterCollectorSettings +
                            (i4wRec.sapIView != null ?
                            ("', sapIView='" + i4wRec.sapIView) : "") +
                            "', user='" + i4wRec.applicationUser +
                            "', location='" + i4wRec.locationID + "'");
            }
        } catch (Exception e) {
            if (Utils.bDebug)
                Utils.log("error", "Got exception when performing correlation/smartlink coloring", e);
        }
    }

    /**
     * Returns 'urlHash|', then, when a user or location exists, an indicator of U, L or UL
     * followed by '_' and a hash of their concatenation, then a closing '|'. With neither present
     * the result is 'urlHash||'. Both hashes are String.hashCode values passed through
     * Base64.encodeLong. A non-null modifier is appended to the URI before hashing, so the same
     * URL with different sapIView values gives different hashes.
     */
    protected final static String getColoringHash(String fullUriAfterCollectorSettings,
            String userName, String location, String additionalHashModifier) {
        if (additionalHashModifier != null) {
            fullUriAfterCollectorSettings += additionalHashModifier;
            if (Utils.bDebug)
                Utils.log("info", "Adding an additional hash modifier string '" + additionalHashModifier +
                        "' for SMT hash calculation to the uri '" + fullUriAfterCollectorSettings + "'");
        }

        StringBuffer returnHash = new StringBuffer(fullUriAfterCollectorSettings.length() + 128);
        StringBuffer additionalIdentifiers = new StringBuffer(128);
        String urlHash = Base64.encodeLong(fullUriAfterCollectorSettings.hashCode());
        String prefixIndicator = "";

        // The indicator records which parts were present; for example, a location without a user
        // yields 'L_' before the identifier hash.
        if (userName != null) {
            additionalIdentifiers.append(userName);
            prefixIndicator = "U";
        }

        if (location != null) {
            additionalIdentifiers.append(location);
            prefixIndicator += "L";
        }

        returnHash.append(urlHash).append("|");

        if (additionalIdentifiers.length() > 0) {
            String additionalIdentifiersHash = Base64.encodeLong(additionalIdentifiers.toString().hashCode());

            returnHash.append(prefixIndicator).append("_");
            returnHash.append(additionalIdentifiersHash);
        }

        returnHash.append("|");

        return returnHash.toString();
    }

    /**
     * Joins prefix, hash, '#' and UUID; for example, prefix 'P', hash 'h|U_x|' and UUID 'u1' give
     * 'Ph|U_x|#u1'.
     */
    private final static String getActivatorStr(String smartLinkColoringInstanceIdPrefix,
            String componentHash, String sPageUUID) {
        StringBuffer sb = new StringBuffer(128);
        return sb.append(smartLinkColoringInstanceIdPrefix).append(componentHash).append("#").append(sPageUUID).toString();
    }

    /**
     * Same layout as the activator but with ':C#' before the UUID; the same inputs give
     * 'Ph|U_x|:C#u1'.
     */
    private final static String getActivatedByStr(String smartLinkColoringInstanceIdPrefix,
            String pageHash, String sPageUUID) {
        StringBuffer sb = new StringBuffer(128);
        return sb.append(smartLinkColoringInstanceIdPrefix).append(pageHash).append(":C#").append(sPageUUID).toString();
    }

    /**
     * Checks the i3_header header, then the I4WebColoring header, then the I4WebColoring request
     * attribute; the first non-empty value found counts as already colored.
     */
    private boolean isReqAlreadySmartlinkColored(HttpServletRequest req) {
        String coloringOfOtherTiers = req.getHeader("i3_header");
        if (coloringOfOtherTiers != null && !coloringOfOtherTiers.equals("")) {
            if (Utils.bDebug)
                Utils.log("info", "Request is already Smartlink colored by other tiers - '" +
                        coloringOfOtherTiers + "'");
            return true;
        }

        String coloringOfWebHeader = req.getHeader("I4WebColoring");
        if (coloringOfWebHeader != null && !coloringOfWebHeader.equals("")) {
            if (Utils.bDebug)
                Utils.log("info", "Request is already Smartlink colored by other tiers - '" +
                        coloringOfWebHeader + "'");
            return true;
        }

        Object coloringOfWeb = req.getAttribute("I4WebColoring");
        if (coloringOfWeb != null && !coloringOfWeb.toString().equals("")) {
            if (Utils.bDebug)
                Utils.log("info", "Request is already Smartlink colored by web tier - '" +
                        coloringOfWeb + "'");
            return true;
        }

        return false;
    }

    // check if self filter calls nested, it needed to avoid double recording
    public boolean checkNestedFilter(ServletRequest req) {
        // Only presence matters, never the stored value. The first call also sets the flag, so
        // this must run once per request before any other check.
        String nestFlag = (String) req.getAttribute("i4wFilter_flag");
        if (nestFlag != null) {
            return true;
        }
        req.setAttribute("i4wFilter_flag", "true");
        return false;
    }

    // cast to http request object
    public HttpServletRequest getHttpRequestObject(ServletRequest req) {
        if (req instanceof HttpServletRequest) {
            return (HttpServletRequest) req;
        }
        return null;
    }

    // cast to http response object
    public HttpServletResponse getHttpResponseObject(ServletResponse res) {
        if (res instanceof HttpServletResponse) {
            return (HttpServletResponse) res;
        }
        return null;
    }

    // check if uri include the i4web command pattern
    public String getI4WebCommand(String uri) {
        // Looks for the first occurrence anywhere in the URI and matches case-sensitively, so
        // '/I4WEB_status' is not a command.
        int siteLen = uri.indexOf("/i4web_");
        if (-1 != siteLen) {
            return uri.substring(siteLen + "/i4web_".length());
        }
        return null;
    }

    // on i4web command, translate to filter action
    public void handleI4WebCommand(String sCmd, String params) {
        try {
            if (Utils.bDebug)
                Utils.log("info", "Got i4web command '" + sCmd + "'");

            // 'start' is matched as a prefix, and any text after one following separator character
            // becomes the instance id. For example, 'start_7' gives '7', while 'start' or 'startX'
            // gives an empty id. The query string is passed as the root argument.
            if (sCmd.startsWith("start")) // start/stop will do on/off the
                                            // filter
            {
                String sI3Root = params;
                String sInstanceId = "";
                if (sCmd.length() > "start".length() + 1) {
                    sInstanceId = sCmd.substring("start".length() + 1);
                } else {
                    Utils.log("info", "did not get any instance id in start command.");
                }

                startFilter(sInstanceId, sI3Root);
            } else if (sCmd.equalsIgnoreCase("stop")) {
                // The remaining commands must match the whole string, ignoring case. 'status' only
                // logs here, and the caller then sends the status page.
                stopFilter();
            } else if (sCmd.equalsIgnoreCase("trace_on")) {
                setTraceMode(true);
            } else if (sCmd.equalsIgnoreCase("trace_off")) {
                setTraceMode(false);
            } else if (sCmd.equalsIgnoreCase("status")) {
                if (Utils.bDebug)
                    Utils.log("info", "Sending pss filter status response");
            }
        } catch (Exception e) {
            Utils.log("error", "Error on HandlePssCommand", e);
        }
    }

    /**
     * Init method for this filter
     */
    public void init(FilterConfig servletCfg) throws ServletException {
        // Only one of our own filters can be up at any given time,
        // so we synchronize on the class here.
        synchronized (getClass()) {
            // The listener is added before the areWeUp check, so every instance that gets init is
            // notified of restart-file changes, even though only the first runs the setup below.
            restartFileManager.addListener(this);
            if (areWeUp) {
                return; // If I'm up - don't even init
            } else {
                areWeUp = true;
            }
        }

        try {
            StdOutLogger.setLogStatus(servletCfg);

            Utils.log("info", "Precise filter starting");

            String filterName = servletCfg.getFilterName();
            StdOutLogger.printOut("[I4Web proxy pssFilter]: ", "Initializing Filter " + filterName);

            filterConfig = servletCfg;

            // The fresh configuration is filled in this order: values derived from the jar path,
            // then filter init parameters, then system properties.
            i4wCfg = new I4WebFilterConfiguration();

            // log some global information.
            javaVer = setJavaVer();
            jarNames = new String[] { BaseConstants.JAR_FILE_NAME, BaseConstants.JAR_FILE_NAME_V87 };
            try {
                // Any failure, Errors included, leaves serverIdentifier empty instead of aborting
                // init.
                serverIdentifier = I4WebServerNameGetter.getServerName(filterConfig);
            } catch (Throwable e) {
                Utils.log("error", "Error getting server name", e);
                serverIdentifier = "";
            }
            // get jar pathes to set properties
            String sJARPath = Utils.getJARPath(jarNames);
            // i3Root and instanceIdStr are taken only from the jar location; this step leaves them
            // untouched when no jar path is found.
            if (sJARPath != null && !sJARPath.equals("")) {
                i4wCfg.i3Root = Utils.getI3RootFromFilterPath(sJARPath);
                if (null == i4wCfg.i3Root && Utils.bDebug)
                    Utils.log("info", "Can't get I3 root from JAR path '" + sJARPath + "'.");

                i4wCfg.instanceIdStr = Utils.getInstanceIdFromFilterPath(sJARPath);
                if (null == i4wCfg.instanceIdStr && Utils.bDebug)
                    Utils.log("info", "Can't get instace id from JAR path '" + sJARPath + "'.");
            }

            i4wCfg.loadConfigurationFromFilterConfig(filterConfig);
            // System properties can Override other configuration properties.
            i4wCfg.loadConfigurationFromSystemProperties();

            // Must come after i3Root and instanceIdStr are set, because the log path is built from
            // both.
            createLogFile();
            i4wCfg.setSmartlinkEnabled();

            // the config files are in the instance etc directory
            if (i4wCfg.i3Root != null && !i4wCfg.i3Root.equals("") &&
                    i4wCfg.instanceIdStr != null && !i4wCfg.instanceIdStr.equals("")) {
                // configFilePath is set only when both values are non-empty. loadConfiguration and
                // restartFilePath build their paths from it.
                i4wCfg.configFilePath = i4wCfg.i3Root +
                        I4WebConst.instanceEtcDir(i4wCfg.instanceIdStr);
            }

            statisticsSender = StatisticsSender.getStatisticsSender(servletCfg, i4wCfg.i3Root, i4wCfg.instanceIdStr);

            // the restart file is kept next to the config files
            i4wCfg.restartFileName = restartFilePath();
            // restartFilePath ends with a separator, so pss_restart.stat sits directly in the
            // config directory.
            if (i4wCfg.restartFileName != null) {
                i4wCfg.restartFileName = i4wCfg.restartFileName + "pss_restart.stat";
            }

            File restartFile = new File(i4wCfg.restartFileName);

            restartFileManager.setFile(restartFile);
            // The restart file decides the starting state. If it is present, startFilter activates
            // the filter; if absent, only the configuration is loaded and startFilter is not
            // called.
            if (restartFile.exists()) {
                startFilter();
            } else {
                loadConfiguration();
            }

            JvmNameUpdater.updateJvmName(servletCfg, i4wCfg);

            // Periodic checking of the restart file runs only when isWebgarden is set, with
            // webgardenSampling as its interval.
            if (i4wCfg.isWebgarden)
                restartFileManager.startMonitoring("SS_ServerRestartManager", i4wCfg.webgardenSampling);
            else
                restartFileManager.stopMonitoring();

            StdOutLogger.printOut("[I4Web proxy pssFilter]: ", filterName + " - initialization finished successfully.");

            i4wCfg.Dump();

        } catch (Exception e) {
            // Init failures are logged and swallowed. areWeUp stays true, so a later init on
            // another instance returns early.
            Utils.log("error", "Error while trying to initialize filter.", e);
            return;
        }
    }

    /**
     * Places j2eeServerSideFilter.log in the directory above the last element of i3Root joined
     * with the instance lib directory. For example, with i3Root '/opt/r' and a lib directory of
     * 'inst/lib', '/opt/r/inst/lib' is cut to '/opt/r/inst', giving
     * '/opt/r/inst/j2eeServerSideFilter.log'.
     */
    private void createLogFile() {
        // ++++ Log file ++++
        logFile = i4wCfg.i3Root + File.separatorChar;
        logFile += I4WebConst.instanceLibDir(i4wCfg.instanceIdStr);
        int iSep = logFile.lastIndexOf(File.separatorChar);
        if (iSep != -1) {
            logFile = logFile.substring(0, iSep);
        } else {
            // no separator in the path, use current directory
            logFile = System.getProperty("user.dir");
        }

        if (false == logFile.endsWith(File.separator)) {
            logFile += File.separator;
            logFile += "j2eeServerSideFilter.log";
        } else {
            logFile += "j2eeServerSideFilter.log";
        }
        Utils.initLog(logFile);
        // ---- Log file ----
    }

    /**
     * Returns configFilePath with exactly one trailing separator, or null when configFilePath was
     * never set.
     */
    public static String restartFilePath() {
        String sRestartFilePath = i4wCfg.configFilePath;
        if (sRestartFilePath != null && !sRestartFilePath.endsWith(File.separator)) {
            sRestartFilePath += File.separator;
        }
        return sRestartFilePath;
    }

    /**
     * Destroy method for this filter
     */
    public void destroy() {
        // Under the class lock it shuts down the collector, stops both file monitors and detaches
        // their listeners, and clears areWeUp so a later init sets up again. It then deactivates
        // without deleting the restart file, so the next init starts the filter active.
        synchronized (getClass()) {
            CollectorLoader.destroyCollectorInstance();
            filterConfig = null;
            restartFileManager.stopMonitoring();
            Utils.log("info", "Stopped restart file monitoring");
            restartFileManager.removeListener(this);
            if (dynInstStatusFileManager != null) {
                dynInstStatusFileManager.stopMonitoring();
                Utils.log("info", "Stopped DI status file monitoring");
                dynInstStatusFileManager.removeListener(dynamicInstrStatusFileListener);
                dynInstStatusFileManager = null;
            }
            areWeUp = false;
            stopFilter(false);
            Utils.log("info", "Terminated");
        }
    }

    /**
     * Return the filter configuration object for this filter.
     */
    public FilterConfig getFilterConfig() {
        return (filterConfig);
    }

    /**
     * Set the filter configuration object for this filter.
     * 
     * @param cfg
     *            The filter configuration object
     */
    public void setFilterConfig(FilterConfig cfg) {
        // Stores the config and runs init; any exception is logged only in debug mode.
        try {
            filterConfig = cfg;
            init(cfg);
        } catch (Exception e) {
            if (Utils.bDebug) {
                Utils.log("error", "Error in setFilterConfig", e);
            }
        }
    }

    // ***************** Start Event Methods **************************//
    public void startFilter(String sInstanceId, String sI3Root) {
        // go over the file and reread the configuration
        startFilter();
        // dump the configuration
        i4wCfg.Dump();
    }

    /**
     * Builds the next configuration on a copy: defaults first, then ww_filter.cfg, then the uuid
     * script, and hands collector settings over before publishing it, so requests never see a
     * half-loaded object. Being static synchronized, it shares its lock with startFilter.
     */
    private static synchronized void loadConfiguration() {
        I4WebFilterConfiguration newCfg = i4wCfg.makeCopy();
        newCfg.setConfigurationDefaults();
        newCfg.loadConfigurationFromFile(i4wCfg.configFilePath + File.separator + "ww_filter.cfg");
        newCfg.loagUuidJs();

        CollectorLoader.getCollectorInstance().setNewSettings(newCfg.collectorSettings);

        i4wCfg = newCfg;

        // Locations are reloaded with each configuration and swapped in only once fully built.
        LocationManagerNoInfra newLocations = new LocationManagerNoInfra(new File(newCfg.i3Root,
                I4WebConst.LOCATIONS_CSV_FILE_PATH), new I4WFilterLogger());
        locations = newLocations;
    }

    /**
     * Returns at once if the filter is already active. Otherwise it reloads the configuration,
     * writes the restart file so a later init starts the filter active, sets up client-side
     * monitoring, and only then marks the new configuration active.
     */
    private static synchronized void startFilter() {
        if (i4wCfg.isActive) {
            return;
        }

        // open the log file if not open
        Utils.initLog(logFile);

        loadConfiguration();

        try {
            restartFileManager.createRestartFile();
        } catch (IOException e) {
            Utils.log("error", "Cannot create restart file: " + e.getMessage());
            // In isWebgarden mode, failing to create the restart file leaves the filter inactive;
            // in other modes startup continues.
            if (i4wCfg.isWebgarden)
                return;
        }

        // The status-file manager is created once and later starts only restart its monitoring.
        // Without client side, or with clientSideUsingWCC, bClientSideRunning is forced to false.
        if (i4wCfg.hasClientSide && !i4wCfg.clientSideUsingWCC) {
            if (dynInstStatusFileManager == null) {
                dynInstStatusFileManager = new RestartFileManager();
                String instrDynStatusFileName = getI3Root()
                        + I4WebConst.instanceEtcDir(i4wCfg.instanceIdStr) + "Instrument.stat";
                dynamicInstrStatusFileListener = new DynamicInstrStatusFileListener();
                dynInstStatusFileManager.addListener(dynamicInstrStatusFileListener);
                File f = new File(instrDynStatusFileName);
                dynInstStatusFileManager.setFile(f);
                Utils.log("info", "Started monitoring client-side status file (" + instrDynStatusFileName + ")");
                if (f.exists()) {
                    Utils.log("info", "Client-side is running");
                    bClientSideRunning = true;
                }
            }
            dynInstStatusFileManager.startMonitoring("SS_ClientRestartManager",
                    i4wCfg.webgardenSampling);
        } else {
            bClientSideRunning = false;
            if (dynInstStatusFileManager != null) {
                Utils.log("info", "Stopped monitoring client-side status file (Instrument.stat)");
                dynInstStatusFileManager.stopMonitoring();
            }
        }
        // Set last, on the configuration that loadConfiguration just published.
        i4wCfg.isActive = true;
        Utils.log("info", "Filter started succesfully");
    }

    public void stopFilter() {
        stopFilter(true);
    }

    /**
     * Locks on getClass(), which for this class is the same monitor the static synchronized
     * methods use. destroy and fileDeleted pass false, keeping the restart file; the stop command
     * deletes it. The log is closed outside the lock.
     */
    public void stopFilter(boolean shouldDeleteRestartFile) {
        synchronized (getClass()) {
            if (!i4wCfg.isActive) {
                return;
            }

            i4wCfg.isActive = false;

            if (shouldDeleteRestartFile && restartFileManager != null) {
                restartFileManager.deleteRestartFile();
            }
        }
        // close the log file if open
        Utils.log("info", "Stopped Filter");
        Utils.closeLogIfNeeded();
    }

    public void setTraceMode(boolean traceMode) {
        Utils.setTraceMode(traceMode);
    }

    /**
     * Sends i4wCfg.htmlDump with the container's server info, or with an empty string when
     * filterConfig or its context is missing.
     */
    public void sendStatusResponse(HttpServletResponse res) {
        if (Utils.bDebug) {
            Utils.log("info", "Sending Status Response");
        }
        String sWebServerInfo = "";
        String sResponseMessage = null;

        // try to get the server info from the application server, otherwise
        // leave it empty
        if (filterConfig != null && filterConfig.getServletContext() != null) {
            sWebServerInfo = filterConfig.getServletContext().getServerInfo();
        }

        sResponseMessage = i4wCfg.htmlDump(sWebServerInfo);
        sendFilterResponse(res, sResponseMessage, "text/html");
        if (Utils.bDebug) {
            Utils.log("info", "Status Response sent!");
        }
        return;
    }

    /**
     * Sets Last-Modified, the content type, and a content length equal to the string's character
     * count, then writes the body and closes the stream. Errors are logged only in debug mode.
     */
    private static void sendFilterResponse(HttpServletResponse res, String sResponseMessage, String contentType) {
        try {
            PrintWriter writerOut = null;
            ServletOutputStream outStream = null;
            res.setDateHeader("Last-Modified", System.currentTimeMillis());
            res.setContentType(contentType);
            res.setContentLength(sResponseMessage.length());

            // fall back to the writer if the output stream is not available
            try {
                // The servlet API refuses getOutputStream once getWriter has been used on the
                // response, so the writer serves as the fallback in that case.
                outStream = res.getOutputStream();
            } catch (Exception noWriter) {
                writerOut = res.getWriter();
            }

            if (writerOut != null) {
                writerOut.print(sResponseMessage);
                writerOut.flush();
                writerOut.close();
            } else if (outStream != null) {
                outStream.print(sResponseMessage);
                outStream.flush();
                outStream.close();
            } else {
                if (Utils.bDebug) {
                    Utils.log("error", "Error in sendStatusResponse: Can't get output stream nor writer");
                }
            }
        } catch (Exception e) {
            if (Utils.bDebug) {
                Utils.log("error", "Error in sendStatusResponse", e);
            }
        }
        return;
    }

    /**
     * Sets only the "Last-Modified" and "Content-Type" headers, without
     * writing a response body.
     * 
     * @param res
     */
    private static void sendEmptyFilterResponse(HttpServletResponse res, String contentType) {
        try {
            res.setDateHeader("Last-Modified", System.currentTimeMillis());
            res.setContentType(contentType);
        } catch (Exception e) {
            if (Utils.bDebug) {
                Utils.log("error", "Error in sendEmptyFilterResponse", e);
            }
        }
    }

    /**
     * Returns the request URI cut at the configured parameter delimiter that
     * stripUriFromParameters finds first.
     */
    private static String getProcessedURI(HttpServletRequest req) {
        String uri = req.getRequestURI();
        uri = stripUriFromParameters(uri);
        return uri;
    }

    private static String getProcessedClientURL(HttpServletRequest req) {
        String uri = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (null == uri)
            uri = req.getRequestURI();
        uri = stripUriFromParameters(uri);
        return uri;
    }

    /**
     * Delimiters are tried in configured order, and the first one present wins, not the one
     * earliest in the URI. With delimiters '?;', '/a;b?c' is cut at '?' to give '/a;b'. A match at
     * position 0 leaves the URI whole.
     */
    private static String stripUriFromParameters(String uri) {
        if (uri != null) {
            int iPos = -1;
            for (int i = 0; i < i4wCfg.parameterDelimiters.length(); i++) {
                int pos = uri.indexOf(i4wCfg.parameterDelimiters.charAt(i));
                if (pos != -1) {
                    iPos = pos;
                    break;
                }
            }

            if (iPos > 0)
                uri = uri.substring(0, iPos);
            return uri;
        }
        return uri;
    }

    /**
     * Used only when the container gives no query string. The loop does not stop at a match, so
     * the last configured delimiter present decides: with '?;' and '/a?x;y', '?' gives 'x;y' and
     * then ';' gives 'y'.
     */
    private static String getProcessedQueryString(HttpServletRequest req, String sUri) {
        String result = req.getQueryString();
        if (result == null || result.equals("")) {
            for (int i = 0; i < i4wCfg.parameterDelimiters.length(); i++) {
                int pos = sUri.indexOf(i4wCfg.parameterDelimiters.charAt(i));
                if (pos != -1) {
                    result = sUri.substring(pos + 1);
                }
            }
        }
        return result;
    }

    // get the client IP, on custom collection need to 'go fish' the IP from a
    // custom attribute
    private static String getClientIP(HttpServletRequest httpreq, String alternateUrlToSearchParametersOn) {
        return ServletUtils.getClientIP(httpreq, i4wCfg.customCollectedClientIpType,
                i4wCfg.customCollectedClientIpKey, alternateUrlToSearchParametersOn);
    }

    // return the java version
    public String setJavaVer() {
        try {
            return System.getProperty("java.specification.version", "1.3");
        } catch (Exception ex) {
            return "1.3";
        }
    }

    /**
     * Serializes the record and hands it to the shared collector instance. Exceptions propagate,
     * so every request-path caller wraps this call.
     */
    public void writeRecord(BaseRecord i4wRec) throws Exception {
        CollectorLoader.getCollectorInstance().addData(i4wRec.toByteArray());
    }    

    /**
     * Stops the filter without deleting the restart file, which is already gone.
     */
    public void fileDeleted() {
        stopFilter(false);
    }

    /**
     * Reloads the configuration and marks it active without the restart-file and client-side setup
     * that startFilter does.
     */
    public void fileUpdated() {
        loadConfiguration();
        i4wCfg.isActive = true;
    }

    /**
     * startFilter returns at once if the filter is already active.
     */
    public void fileCreated() {
        startFilter();
    }

    /**
     * Tracks only whether Instrument.stat exists; an update counts as running, just like creation.
     */
    private static class DynamicInstrStatusFileListener implements RestartFileManager.FileListener {

        public void fileDeleted() {
            if (Utils.bDebug)
                Utils.log("info", "Client side stopped");
            bClientSideRunning = false;
        }

        public void fileUpdated() {
            bClientSideRunning = true;
        }

        public void fileCreated() {
            if (Utils.bDebug)
                Utils.log("info", "Client side started");
            bClientSideRunning = true;
        }
    }

    /**
     * @return Returns the i3Root.
     */
    public static String getI3Root() {
        // startFilter builds the Instrument.stat path from this value.
        return i4wCfg.i3Root;
    }

    /**
     * @return Returns the instanceIdStr.
     */
    public static String getInstanceIdStr() {
        return i4wCfg.instanceIdStr;
    }
}
