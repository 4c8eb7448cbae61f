package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that sends instrumentation data about requests to I/F engine
 **/
public final class  J2eeInstrFilter implements Filter
{
	private FilterConfig 		m_config = null;
	private ServletContext 		m_servletContext;
	private InstanceContext		m_instanceContext = null;
	private String				m_instanceIdStr = null;
	private String				m_filterName;

	//a flag to be thrown when init is finished normally - as opposed to abnormally
	private boolean				m_initialized = false;
	//a flag to indicate that the J2eeInstrFilter object has been destroyed.
	private boolean				m_destroyed = false;

	/**
	 * Return the filter configuration object for this filter.
	 */
	public FilterConfig getFilterConfig()
	{
		return m_config;
	}


	/**
	 * Init method for this filter.
	 **/
	public void init(FilterConfig filterConfig)
	{
		// Locks on the class rather than the instance because the total counters in
		// InstanceContext are static and one instance context can be shared by several filters.
		// Init and destroy of all filters of this class are serialized.
		synchronized(getClass())
		{
			//if we re-init, then we are no longer a filter that has been destroyed
			m_destroyed = false;

			//Only the first call on this object initializes instrumentation
			//(init can be called several times before destroy)
			if (m_config == null)
			{
				InstanceContext.incrementTotalFiltersCount();

				try
				{
					FilterLogger.setInitLog(filterConfig);
					// Every pin is matched by an unpin on both the success path and the failure
					// path below.
					ErrorDB.pinFutureMessages();

					m_filterName = filterConfig.getFilterName();
					FilterLogger.printOut("Initializing Filter " + m_filterName + " version " + "9.0.0.1269 (01/16/2012)" + "...");
					// m_config is assigned only after the log setup and message pinning have
					// succeeded. A failure before this point lets a later init call run the whole
					// setup again.
					m_config = filterConfig;
					m_servletContext = filterConfig.getServletContext();

					//get init params.  A validation warning is logged but does not stop initialization
					InitParams initParams = new InitParams(filterConfig);
					m_instanceIdStr = initParams.getInstanceIdStr();

					try
					{
						initParams.validate();
					}
					catch(InitWarningException ex1)
					{
						ErrorDB.warn("Exception trying to validate initialization parameters:", ex1, m_servletContext.toString(), m_instanceIdStr);
					}

					m_instanceContext = InstanceContext.getInstanceContext(initParams, m_servletContext);
					m_instanceContext.registerFilter(m_servletContext);

					FilterLogger.printOut(m_filterName + " - initialization finished successfully.");
					FilterLogger.printOut("instrument filters alive = " + m_instanceContext.getFilterCount() +
								", servlet context=" + m_servletContext + ", this=" + toString());

					// This is set before starting the instance context. A failed start(0) still
					// leaves the filter initialized, so the management URL stays reachable and can
					// retry with action=start.
					m_initialized = true;
					InstanceContext.incrementTotalInitializedFiltersCount();
					ErrorDB.unPinFutureMessages();

					try
					{
						m_instanceContext.start(Constants.START_STATE_INIT);
					}
					catch(Exception ex)
					{
						ErrorDB.error(m_filterName + ": Unable to start.", ex, m_servletContext.toString(), m_instanceIdStr);
						FilterLogger.printOut(m_filterName + ": Unable to start.", ex);
					}

				}
				catch (Throwable ex)
				{

					ErrorDB.error("Error in filter init", ex, m_servletContext == null ? null : m_servletContext.toString(), m_instanceIdStr);
					FilterLogger.printOut(m_filterName + ": Error in filter init:", ex);
					ErrorDB.unPinFutureMessages();
				}
			}
		}
	}

	/**
	 * Update the filter counters and unregister this filter from its instance context.
	 */
	public synchronized void destroy()
	{
		synchronized(getClass())
		{
			// Repeated destroy calls are no-ops, so the counters are decremented only once per
			// destroy.
			if (m_destroyed)
				return; //if this filter has been destroyed - return

			if (m_servletContext != null)
				ErrorDB.clear(m_servletContext.toString());

			//first - decrement the filter from the running filter count as this filter is about to be destroyed
			InstanceContext.decreaseTotalFilterCount();

			//if this filter has been initialized - decrement the count for initialized filters
			if (m_initialized)
				InstanceContext.decreaseTotalInitializedFilterCount();

			if (m_instanceContext != null)
			{
				FilterLogger globalLog = m_instanceContext.getGlobalLog();

				String logMessage = getClass().getName() + ": Destroying " + m_filterName +
									" filter on servlet context '" + m_servletContext + "'.";
				if (globalLog != null)
					globalLog.config("init", "J2eeInstrFilter", logMessage);
				else
					FilterLogger.printOut(logMessage);

				m_instanceContext.unregisterFilter(m_servletContext);
			}

			//now mark this filter as destroyed
			m_destroyed = true;
			// m_config is cleared, so a later init call initializes, counts and registers this
			// filter again.
			m_config = null;
			m_initialized = false;
		}
	}

	/**
	 * Delegates to init so that configuration through this setter gets the same one-time setup.
	 */
	public void setFilterConfig(FilterConfig cfg)
	{
		init(cfg);
	}

	/**
	 * This is the main method that is called by the servlet container when using the filter.
	 */
	public void doFilter(ServletRequest request,
						 ServletResponse response,
						 FilterChain chain)
			throws IOException, ServletException
	{
		if (!(request instanceof HttpServletRequest))
		{
			//if NOT an HTTP request - do nothing.  (Only instrument HTTP requests...)
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest hreq = (HttpServletRequest)request;
		String uri = hreq.getRequestURI();

		//see if this is the management command (www_instrument)
		if (uri.endsWith("www_instrument"))
		{
			FilterLogger globalLog = (m_instanceContext != null ? m_instanceContext.getGlobalLog() : null);
			//this is the filter status/management URL
			if (!m_initialized)
			{
				//there was an error in init -> the filter did not initialize properly -> send error page
				sendFilterResponse((HttpServletResponse)response,
								   ManagementResponseHelper.getFilterErrorStatus(hreq),
								   globalLog);
			}
			else //we are initialized -> check access and handle the management request
			{
				InstanceStartSettings settings = m_instanceContext.getSettingsNoStartCheck();

				// The caller's address is checked before any action is parsed or run.
				if (!settings.isAuthorizedIp(request.getRemoteAddr()))
				{
					sendFilterResponse((HttpServletResponse)response, "<html><head><title>Access Denied</title></head><body><h1>Access Denied<h1></body></html>", globalLog);
				}
				else
				{
					String strRequestURL = Utils.getUriWithQueryString(uri, hreq);
					if ((globalLog != null) && globalLog.isFineEnabled())
						globalLog.config("URL", "J2eeInstrFilter", "---> Handling management request: '" + strRequestURL + "'");
					handleManageRequest(hreq, (HttpServletResponse)response, strRequestURL, globalLog);
				}
			}
			return;
		}

		//this filter is not initialized.  There's no point proceeding
		if (!m_initialized)
		{
			chain.doFilter(request, response);
			return;
		}

	
		//if we reach this point then we are initialized. Get the current leading settings
		InstanceStartSettings settings = m_instanceContext.getSettingsNoStartCheck();

		//If canHandleJsFiles is set then... if this is a request for our Javascript files handle and send the file
		if (	(settings.m_filterEnabled) 	&&
				(settings.m_canHandleJsFiles) )
		{
			FilterLogger globalLog = settings.getGlobalLog();

			// Only results 1 and 2 are script requests; any other value falls through to normal
			// processing.
			switch (Utils.isFilterJsRequest(uri))
			{
				case Constants.FIRST_JS_REQUEST:
					if (globalLog.isFineEnabled())
					{
						globalLog.fine("URL", "J2eeInstrFilter", "---> Handling first js request: '" + Utils.getUriWithQueryString(uri, hreq) + "'");
					}
					handleScriptRequest(settings.getFirstJsFile(), hreq, (HttpServletResponse)response, globalLog);
					return;

				case Constants.SECOND_JS_REQUEST:
					if (globalLog.isFineEnabled())
					{
						globalLog.fine("URL", "J2eeInstrFilter", "---> Handling second js request: '" + Utils.getUriWithQueryString(uri, hreq) + "'");
					}
					handleScriptRequest(settings.getSecondJsFile(), hreq, (HttpServletResponse)response, globalLog);
					return;
			}
		}


		InstanceStartSettings currentInstanceStartSettings = m_instanceContext.getCurrentStartSettings();

		//determine if you should process the request
		if ( (currentInstanceStartSettings == null) 			  ||
			 (currentInstanceStartSettings.m_filterEnabled == false) )
		{
			chain.doFilter(request, response);
			return;
		}

		RequestContext reqContext = currentInstanceStartSettings.shouldProcessRequest(hreq, uri);
		// A null context means this request is not instrumented and is passed on with the original
		// response.
		if (reqContext != null)
			processRequest((HttpServletResponse)response, chain, reqContext, currentInstanceStartSettings);
		else
			chain.doFilter(request, response);
	}

	/**
	 * Handle the two script requests by sending the in-memory script files to the client,
	 * unless the client's copy is up to date.
	 **/
	private void handleScriptRequest(JsFile jsFile, HttpServletRequest request, HttpServletResponse response, FilterLogger globalLog)
	{
		long    clientModified = 0;
		try
		{
			// Header dates carry whole seconds, so 1000 ms is added to keep a file changed within
			// the same second from being resent. With no header getDateHeader gives -1, making
			// this 999. An unparsable header throws, leaving 0; either way the file is sent.
			clientModified = request.getDateHeader("If-Modified-Since") + 1000; //match precise to seconds.
		}
		catch (Exception e)
		{}

		if (jsFile.m_fileLastModified > clientModified)
		{
			response.setDateHeader("Last-Modified", jsFile.m_fileLastModified);
			writeJsResponse(response, jsFile, globalLog);
		}
		else
		{
			if (globalLog.isFineEnabled())
			{
				globalLog.fine("logic", "J2eeInstrFilter", "Not modified: fileLastModified=" +	jsFile.m_fileLastModified +
													", clientModified=" + clientModified);
			}
			// A 304 carries no body, so nothing is written.
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}

	/**
	 * Writes the JS file to the response
	 **/
	private void writeJsResponse(HttpServletResponse response, JsFile jsFile, FilterLogger globalLog)
	{
		ServletOutputStream os = null;
		PrintWriter pw = null;
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Content-Type", jsFile.m_mimeType);
		try
		{
			// If the output stream cannot be obtained, for instance because a writer was already
			// taken, the fallback below sends the same file as text through the writer.
			os = response.getOutputStream();
			response.setContentLength(jsFile.m_fileBytes.length);
			os.write(jsFile.m_fileBytes);
			os.flush();

			if (globalLog.isFineEnabled())
			{
				globalLog.fine("logic", "J2eeInstrFilter","Sent the file");
			}

		}
		catch (Exception ex)
		{
			// A non-null stream means the failure happened while writing. No fallback is tried,
			// since part of the body may already have gone out.
			if (os != null)
			{
				globalLog.fine("logic", "J2eeInstrFilter", "Error sending js file.", ex);
			}
			else
			{
				if (globalLog.isFineEnabled())
				{
					globalLog.fine("logic", "J2eeInstrFilter", "Warn - Caugth an exception when trying to get output stream from server", ex);
					globalLog.fine("logic", "J2eeInstrFilter", "Trying to get a writer ..." );
				}
				try
				{
					pw = response.getWriter();
					response.setContentLength(jsFile.m_fileStr.length());
					pw.write(jsFile.m_fileStr);
					pw.flush();
				}
				catch (Exception ex2)
				{
					globalLog.fine("logic", "J2eeInstrFilter", "Warn - Error sending js file.", ex2);
				}
				finally
				{
					if (pw != null)
						pw.close();
				}
			}
		}
		finally
		{
			if (os != null)
			{
				try {os.close();} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Dispatch the handling of requests to www_instrument
	 **/
	private void handleManageRequest(	HttpServletRequest req, HttpServletResponse res,
										String strRequestURL, FilterLogger globalLog)
	{
		String errorStr = null;
		Exception exp = null;

		//first see if there are any other parameters for this request
		String action = req.getParameter("action");

		//if we could not find an action from the param list --> try from the request URI (without its query string)
		if (action == null)
		{
			String uri = req.getRequestURI();
			int actionStartIndex = uri.lastIndexOf("/") + 1;
			// Takes the text between the last slash and the one separator character before
			// "www_instrument". For "/app/start.www_instrument" (25 chars): start index = 4 + 1 =
			// 5, end index = 25 - 14 - 1 = 10, and substring(5, 10) is "start".
			int actionEndIndex = uri.length() - "www_instrument".length() - 1;
			if ((actionStartIndex != -1) && (actionEndIndex > 0) && (actionEndIndex > actionStartIndex))
				action = uri.substring(actionStartIndex, actionEndIndex);
		}

		if (action != null)
		{
			if (globalLog != null)
				globalLog.config("init", "J2eeInstrFilter", "Handling a '" + action +"' request");
			try
			{
				if (action.equals("start"))
				{
					m_instanceContext.start(Constants.START_STATE_FORCE);
				}
				else if (action.equals("stop"))
				{
					m_instanceContext.stop();
				}
				else if (action.equals("status"))
				{
					//no need to do anything
				}
				else
				{
					errorStr = "Action '" + action + "' not supported";
				}
			}
			catch (Exception ex)
			{
				errorStr = "Encountered an error while handling a '" + action +"' request";
				exp = ex;
			}
		}

		if (errorStr != null)
		{
			ErrorDB.error(errorStr, exp, m_servletContext.toString(), m_instanceIdStr);
			if (globalLog != null)
				globalLog.error("init", "J2eeInstrFilter", errorStr, "-1", exp);
		}

		String responseStr = m_instanceContext.getManagementResponseStr(req, errorStr, exp, strRequestURL);
		sendFilterResponse(res, responseStr, globalLog);
	}

	/**
	 * Send the filter status page back to the client.
	 **/
	private void sendFilterResponse(HttpServletResponse res, String responseStr, FilterLogger globalLog)
	{
		if (globalLog != null)
			globalLog.config("init", "J2eeInstrFilter", "Sending Status Response");
		res.setDateHeader("Last-Modified", System.currentTimeMillis());
		res.setContentType("text/html");
		res.setContentLength(responseStr.length());
		PrintWriter out = null;
		try
		{
			try 
			{
				out = res.getWriter();
			} 
			catch (IOException ex1) 
			{

				if (globalLog != null)
				{
					globalLog.config	(	"init","J2eeInstrFilter",
											"Warn - Caugth an exception when trying to get writer from server", ex1	);
					globalLog.config("init", "J2eeInstrFilter", "Trying to get an output stream ...");
				}
				// Only an IOException from getWriter leads to this fallback. Any other exception
				// goes to the outer catch and is logged as a warning.
				out = new PrintWriter(res.getOutputStream());
			}
		
			out.print(responseStr);
			out.flush();
			if (globalLog != null)
				globalLog.config("init", "J2eeInstrFilter", "Status Response sent:" + Constants.NEW_LINE_STR + responseStr);
		}
		catch(Exception e)
		{
			if (globalLog != null)
				globalLog.warn("init","J2eeInstrFilter","Error in sendStatusResponse:","-1",e);
		}
		finally
		{
			// Closing the writer, including the one wrapped around the output stream, ends the
			// response body.
			if (out != null)
				out.close();
		}
	}

	/**
	 * Handle an inner request
	 */
    private void processRequest(HttpServletResponse response, FilterChain chain,
								RequestContext reqContext, InstanceStartSettings currentInstanceStartSettings)
    	throws ServletException, IOException
    {
		HttpServletRequest request = reqContext.m_request;
    	RequestSettings reqSettings = reqContext.getRequestSettings();
    	FilterLogger log = reqSettings.getLogger();

		// Computed per request URI and passed to the wrapper.
		boolean forceInstrumentation = currentInstanceStartSettings.getConfXml().shouldIgnoreContentTypeUrl(reqContext.m_requestUri);

		// Stays 0 unless fine logging is enabled; it is handed to finishResponse as the start
		// time.
		long startTime = 0;
		if (log.isFineEnabled())
		{
			startTime = System.currentTimeMillis();
			String strRequestURL = Utils.getUriWithQueryString(reqContext.m_requestUri, request);
			log.fine("URL","J2eeInstrFilter", "----> " + m_filterName + ", Processing " + strRequestURL + "..." );
			log.fine("logic", "J2eeInstrFilter", "Settings for current request: " + Constants.NEW_LINE_STR
													  + reqSettings.toString() );
			log.fine("logic", "J2eeInstrFilter", "request.toString() = " + request.toString() );
			String reqHeaders = Utils.getRequestHeaders(request);
			log.fine("logic", "J2eeInstrFilter", "request headers: " + reqHeaders);
		}

        ResponseWrapper wrapper = new ResponseWrapper(	response,
        												reqSettings,
        												forceInstrumentation,
        												currentInstanceStartSettings,
        												currentInstanceStartSettings,
        												reqContext.isSuffixSpecificIncluded(),
								        				log,request.getRequestURI());

		if (log.isFineEnabled())
		{
			log.fine("logic", "J2eeInstrFilter", "Calling filter chain : " + chain.toString() );
		}

        // Process the request chain
        try
        {
				// Pass on the request and wrapped response
				chain.doFilter(request, wrapper);
				// These two calls run only when the chain completes normally. finishResponse below
				// runs in every case.
				wrapper.flushLocal();
				wrapper.announceChainEnd();
        }
        catch (RuntimeException e)
        {
            // Errors are logged with the query string and rethrown unchanged, so the container
            // still sees the original exception.
            logFilterError(log, request, e);

            throw e;
        }
        catch (IOException e)
        {
            logFilterError(log, request, e);

            throw e;
        }
        catch (ServletException e)
        {
            logFilterError(log, request, e);

            throw e;
        }
        finally
        {
        	wrapper.finishResponse(startTime);
		}
    }

	private static void logFilterError(FilterLogger log, HttpServletRequest request, Throwable e)
	{
		//this will cause the url query string to be logged as well (for errors only)
		String strRequestURL = Utils.getUriWithQueryString(request.getRequestURI(), request);
		log.config("init", "J2eeInstrFilter", "Error while processing '" + strRequestURL + "': ", e);
	}

}
