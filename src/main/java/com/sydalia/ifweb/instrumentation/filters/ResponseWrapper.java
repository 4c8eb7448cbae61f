/*
 * Wraps an HTTP servlet response so the body can be routed through a filter stream, which may
 * insert script content into the page. It does this while mirroring the status, content type,
 * content length and Content-Encoding that the application sets. getOutputStream and getWriter
 * hand out one shared DeferredFilterOutputStream, or a FilterPrintWriter over it, instead of the
 * container's stream. getAppropriateOutputStream later uses the mirrored state to pick a dump,
 * transparent, accumulating, GZIP or Deflate update, or on-the-fly stream. The caller ends the
 * request with announceChainEnd, which runs finishInstrumentation, and finishResponse, which
 * closes and drops the local writer and stream.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class ResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * -1 means no length is held locally. It is reset to -1 after setContentLength forwards the
	 * value directly, so setContentLengthIfNecessary does not send it a second time.
	 */
	private int m_contentLength = -1;
	/**
	 * -1 means setStatus was never called; shouldInstrument treats -1 the same as 200.
	 */
	private int m_status = -1;
	private String m_contentType = null;
	/**
	 * Raw Content-Encoding header text. addHeader appends to it, and getContentEncodig maps it to
	 * a constant.
	 */
	private String m_contentEncodingStr = null;
	private final FilterLogger m_log;
	/**
	 * Created lazily by initOutputStream and shared by getOutputStream and getWriter, so both
	 * views write into the same stream; finishResponse sets it back to null.
	 */
	private DeferredFilterOutputStream m_stream = null;
	private FilterPrintWriter m_writer = null;
	/**
	 * Set when the status is not 200, or when getAppropriateOutputStream falls back to a dump or
	 * transparent stream. It makes announceChainEnd skip instrumentation and affects whether
	 * flushBuffer reaches the container.
	 */
	private boolean m_ignore;
	/**
	 * Sticky: once a non-text content type has been seen, this stays true for the life of the
	 * wrapper, even if a later type is text or reset() is called.
	 */
	private boolean m_contentTypeNotTextHtml = false;
    /**
     * Not final, because shouldInstrument switches it on when instrumentation is forced for a
     * non-text type.
     */
    private boolean m_useParsing;
    private final  int m_maxParsingBytes;
    private final   boolean m_accumulateOnParsing; 
    private final String m_accumulateOnParsingIgnoreFlush;
    private final boolean m_insertSecondScript;
    /**
     * Accumulation mode from the request settings; shouldInstrument may overwrite it with
     * INSTR_STREAM_METHOD_FORCE_ACCUMULATION.
     */
    private int m_instStreamMethod;
    private final boolean m_enableInstrumentation;
    private final boolean m_strictServletApi;
    private final boolean m_instNoContentType;
    private final boolean m_enableJsInstrumentation;
    private final boolean m_forceInstrumentation;
    /**
     * Added at most once: addI4WebCookie sets this to null after adding it.
     */
    private Cookie m_instanceIdCookie;
    private final IByteSetProvider m_ByteSetProvider;
    private final boolean m_shouldInstrumentBySuffixInclude;
    /**
     * Set once an AccFilterOutputStream is handed out; from then on flushBuffer never flushes the
     * container response.
     */
    private boolean m_usedAccStream = false;
    private String m_requestURI;
    private String m_instrumentAtTag;
    private boolean m_instrumentAfterTag;
	
	/**
	 * Only copies per-request and per-instance settings into fields; no stream is allocated until
	 * getOutputStream or getWriter is called.
	 */
	public ResponseWrapper(HttpServletResponse theResponse, RequestSettings reqSettings, 
			boolean forceInstrumentation, InstanceStartSettings settings, 
			IByteSetProvider encodingByteSetProvider, 
			boolean shouldInstrumentBySuffixInclude, 
			FilterLogger log, String requestURI) 
	{
		super(theResponse);
		m_useParsing = reqSettings.m_useParsing;
	    m_maxParsingBytes = settings.m_maxParsingBytes;
	    m_accumulateOnParsing = settings.m_accumulateOnParsing;
	    m_accumulateOnParsingIgnoreFlush = settings.m_accumulateOnParsingIgnoreFlush;
	    m_insertSecondScript = reqSettings.m_insertSecondScript;
	    m_instStreamMethod = reqSettings.m_accumulationMode;
	    m_enableInstrumentation = reqSettings.m_enableFilter;
	    m_forceInstrumentation = forceInstrumentation;
	    m_enableJsInstrumentation = settings.m_enableJsInstrumentation;
	    m_strictServletApi = settings.m_strictServletApi;
	    m_instNoContentType = settings.m_instNoContentType;
		m_log = log;
		m_ByteSetProvider = encodingByteSetProvider;
		m_shouldInstrumentBySuffixInclude = shouldInstrumentBySuffixInclude;
		m_instanceIdCookie = settings.m_instanceIdCookie;
		m_requestURI = requestURI;
		m_instrumentAtTag = reqSettings.m_instrumentAtTag;
		m_instrumentAfterTag = reqSettings.m_instrumentAfterTag;
		
	}
	
	/* Overridden servlet API methods */
	public void setContentLength(int theLength) {
	    // Forwards the length to the container only when the length was accepted locally,
	    // instrumentation is already ignored (for example after setStatus(304)) and no local
	    // stream exists yet. Example: after setStatus(404), setContentLength(120) reaches the
	    // container and the local copy returns to -1. In every other case the value is only held
	    // locally.
	    boolean shouldContinue = setLocalContentLength(theLength);
		if ((shouldContinue) && (m_ignore) && (m_stream == null)) {
			setContentLengthOnResponse(theLength);
			m_contentLength = -1;
	    }
	}
	/**
	 * Returns whether the length was recorded, so setContentLength knows whether to go on and
	 * forward it.
	 */
	private boolean setLocalContentLength( int theLength) {
	    if (super.isCommitted()) {
	    	m_log.fine("logic", "ResponseWrapper", "WARNING: setContentLength("+theLength+") - original response is already comitted, ignoring this set");                
	    	return false;
	    } 
	    // Refuses only when no length was recorded before; once a length is held, it may still be
	    // overwritten after the local stream has committed.
	    if ((m_stream != null) && (m_contentLength == -1) && (m_stream.isCommitted())) {
	    	m_log.fine("logic", "ResponseWrapper", "WARNING: setContentLength("+theLength+") - local stream is already comitted, ignoring this set");                
	    	return false;
	    }
	    if (m_log.isFineEnabled()) 
	    	m_log.fine("logic", "ResponseWrapper", "setLocalContentLength "+theLength);
	    m_contentLength = theLength;
	    return true;
	}
	
	/**
	 * Does nothing once the container response is committed; otherwise it keeps the local copy in
	 * step with the value sent to the container.
	 */
	protected void setContentLengthOnResponse(int theLength) {
		if (super.isCommitted()) {
	    	m_log.fine("logic", "ResponseWrapper", "WARNING: setContentLengthOnResponse("+theLength+") - original response is already comitted, ignoring this set");                
	    	return;
	    }
		m_contentLength = theLength;
	    if (m_log.isFineEnabled()) 
	    	m_log.fine("logic", "ResponseWrapper", "super.setContentLength "+theLength);
	    super.setContentLength(theLength);
	}

	/**
	 * Used on the path where getWriter bypasses instrumentation, so that a length held back
	 * earlier still reaches the container.
	 */
	private void setContentLengthIfNecessary() {
	    if (m_contentLength != -1) {
	        if (m_log.isFineEnabled()) 
	        	m_log.fine("logic", "ResponseWrapper", "setting content length "+m_contentLength+" on response");                
	        setContentLengthOnResponse(m_contentLength);
	    }
	}
	/**
	 * The local copy is updated before forwarding, so shouldInstrument sees the new type; the
	 * container always receives the type unchanged.
	 */
	public void setContentType(String theType) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setContentType "+theType);                
        setLocalContentType(theType);
        super.setContentType(theType);
	}
	/**
	 * m_contentType is always replaced, but the non-text flag is only ever raised. Example:
	 * "image/png" followed by "text/html" leaves the flag true while m_contentType becomes
	 * "text/html".
	 */
	private void setLocalContentType(String contentType) {
	    if ((!m_contentTypeNotTextHtml) && (!Utils.isTextContentType(contentType))) {
	        if (m_log.isFineEnabled()) 
	        	m_log.fine("logic", "ResponseWrapper", "content type '" + contentType + "' does not include '" + "text/html" + "'. ignoring request");
	        m_contentTypeNotTextHtml = true;
	    }
	    m_contentType = contentType;
	}
	
	/**
	 * Never returns the container's stream: it always returns the deferred stream, creating it on
	 * the first call and reusing it afterwards. With the strict servlet API flag, a prior
	 * getWriter call causes an IllegalStateException; without it, only a warning is logged.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "getOutputStream");
        if (m_writer != null) {
	        if (m_strictServletApi) {
	            throw new IllegalStateException("strict servlet API: cannot call getOutputStream() " +
	                    "after getWriter()");
	        } else {
	            if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "Warning - getOutputStream() called after getWriter(). strict api is false");
	        }
        } 
        if (m_stream == null) 
	        	initOutputStream();                	            
        return m_stream;
	}
       
	private void initOutputStream() throws IOException {	
     if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "allocating new stream");
        m_stream = new DeferredFilterOutputStream(this, m_log);     
	}
	      
	/**
	 * Unlike getOutputStream, this checks shouldInstrument, but only when a content type is
	 * already known. Example: a type of "application/pdf" with status 200 and no forcing returns
	 * the container's writer after flushing any held length. When no type is known yet, the
	 * filtered writer is returned and the decision is left to getAppropriateOutputStream.
	 */
	public PrintWriter getWriter() throws IOException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "getWriter");                
	    if ((m_contentType != null) && (!shouldInstrument())) {
	        m_log.fine("logic", "ResponseWrapper", "returning original PrintWriter, " + 
	                "contentType=" + m_contentType + ", status code=" + m_status + ", ignored=" + m_ignore);
	        setContentLengthIfNecessary();                
	        return super.getWriter();
	    }                 
	    if (m_writer == null) {
	        m_log.fine("logic", "ResponseWrapper", "allocating new writer");                
	        // If getOutputStream came first and the API is not strict, the writer wraps that same
	        // stream, so bytes from both views land in one place.
	        if (m_stream != null) {
	            if (m_strictServletApi) {
	                throw new IllegalStateException("strict servlet API: cannot call getWriter() " +
	                "after getOutputStream()");
	            } else {
	                if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "Warning - getWriter() called after getOutputStream(). strict api is false");
	                    
	            }
	        } else {
	            initOutputStream();
	        }
	        // The container's character encoding is read now, so a later setCharacterEncoding does
	        // not change this writer's encoding.
	        String charEnc = super.getCharacterEncoding();
	        if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "charEnc="+charEnc);
	        if (charEnc != null) {
	            m_writer = new FilterPrintWriter(
	                    new OutputStreamWriter(m_stream, charEnc), false, m_log);
	        } else {
	            m_writer = new FilterPrintWriter(m_stream, false, m_log);
	        }
	    }        
	    return m_writer;
	}
	   
	/**
	 * The header is forwarded first and then mirrored for the three tracked names. A non-numeric
	 * Content-Length value throws NumberFormatException from Integer.parseInt after the container
	 * already holds the header.
	 */
	public void setHeader(String name, String value) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setHeader "+name+"="+value);                
        super.setHeader(name, value);
        if ("Content-Encoding".equalsIgnoreCase(name)) {
            m_contentEncodingStr = value;
        } else if ("Content-Type".equalsIgnoreCase(name)) {
	            setLocalContentType(value);
        } else if ("Content-Length".equalsIgnoreCase(name)) {
	            setLocalContentLength(Integer.parseInt(value));                
        }    
	}
	/**
	 * Added values are appended with no separator. Example: "gzip" and then "deflate" gives
	 * "gzipdeflate", which getContentEncodig maps to GZIP because gzip is tested first.
	 * Content-Type values are concatenated the same way before the text check.
	 */
	public void addHeader(String name, String value) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "addHeader "+name+"="+value);                
        super.addHeader(name, value);
        if ("Content-Encoding".equalsIgnoreCase(name)) {
            m_contentEncodingStr =  (m_contentEncodingStr == null ? value : m_contentEncodingStr+value);
        } else if ("Content-Type".equalsIgnoreCase(name)) {
            setLocalContentType((m_contentType == null ? value : m_contentType+value));
        }
	}
	/**
	 * Only Content-Length is mirrored here, using the same committed checks as setContentLength
	 * but without forwarding again, since super already did.
	 */
	public void setIntHeader(String name, int value) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setIntHeader "+name+"="+value);                
        super.setIntHeader(name, value);                
        if ("Content-Length".equalsIgnoreCase(name)) {
            setLocalContentLength(value);
        }
	}
	/**
	 * Nothing is mirrored locally for added integer headers.
	 */
	public void addIntHeader(String name, int value) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "addIntHeader "+name+"="+value);                
        super.addIntHeader(name, value);
	}
	/**
	 * The status is recorded before checkStatus, so shouldInstrument sees it on its next call.
	 */
	public void setStatus(int sc) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setStatus "+sc);                
        m_status = sc;
	    super.setStatus(sc);
	    checkStatus(sc);
	}
	public void setStatus(int sc, String sm) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setStatus "+sc+" "+sm);                
	    m_status = sc;                
	    super.setStatus(sc, sm);
	    checkStatus(sc);
	}
	/**
	 * Any status other than 200, for example 201 or 302, marks the response as ignored.
	 */
	private void checkStatus(int status) {
	    if (status != HttpServletResponse.SC_OK) {
	        //Only instument the page if the status code is 200 (SC_OK)
	        m_ignore = true;
	    }
	    if (status == HttpServletResponse.SC_NOT_MODIFIED) {
	        //no html content, let's add i4web cookie now (otherwise later will not be called.
	        addI4WebCookie();                
	    }                
	}
	
	//****** Overridden mainly for logging *****
	public void setBufferSize(int bufferSize) throws IllegalStateException {
	    // Pass-through for the remaining servlet calls: each one only logs and delegates to the
	    // wrapped response.
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setBufferSize "+bufferSize);                
	    super.setBufferSize(bufferSize);                
	}            
	public int getBufferSize() throws IllegalStateException {
	    int bufferSize = super.getBufferSize();
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "getBufferSize ("+bufferSize+")");                
        return bufferSize;
	}

	/**
	 * Clears the mirrored encoding, length, type and status after the container reset. m_ignore,
	 * the non-text flag, the stream and the writer are kept.
	 */
	public void reset() throws IllegalStateException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "reset");                
        super.reset();
        m_contentEncodingStr = null;
        m_contentLength = -1;
        m_contentType = null;        
        m_status = -1;        
	}
	/**
	 * Only the container's buffer is reset; anything already written into m_stream or m_writer is
	 * not touched.
	 */
	public void resetBuffer() {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "resetBuffer");                
        super.resetBuffer();            
	}
	/**
	 * addI4WebCookie also goes through here, so the instance cookie is logged like application
	 * cookies.
	 */
	public void addCookie(Cookie cookie) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "addCookie "+cookie.getName());                
        super.addCookie(cookie);            
	}
	public boolean containsHeader(String name) {
	    boolean containsHeader = super.containsHeader(name);
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "containsHeader "+name+" = "+containsHeader);                
        return containsHeader;
	}
	public String encodeURL(String url) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "encodeURL "+url);                
	    return super.encodeURL(url);
	}
	public String encodeRedirectURL(String url){
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "encodeRedirectURL "+url);                
	    return super.encodeRedirectURL(url);
	}
	public String encodeUrl(String url) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "encodeUrl "+url);                
	    return super.encodeUrl(url);
	}
	public String encodeRedirectUrl(String url){
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "encodeRedirectUrl "+url);                
	    return super.encodeRedirectUrl(url);
	}
	
	public void sendError(int sc, String msg) throws IOException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "sendError "+sc+", "+msg);                
	    super.sendError(sc, msg);
	}
	public void sendError(int sc) throws IOException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "sendError "+sc);                
	    super.sendError(sc);
	}
	public void sendRedirect(String location) throws IOException {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "sendRedirect "+location);                
	    super.sendRedirect(location);
	}
	public void setDateHeader(String name, long date) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setDateHeader "+name+"="+date);                
	    super.setDateHeader(name, date);
	}
	
	public void addDateHeader(String name, long date) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "addDateHeader "+name+"="+date);                
	    super.addDateHeader(name, date);
	}
	
	public void setLocale(Locale loc) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setLocale "+loc.toString());                
	    super.setLocale(loc);
	}
	
	public Locale getLocale() {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "getLocale");                
	    return super.getLocale();
	}
	
	/**
	 * Local data is always flushed first. The container flush is skipped when an accumulating
	 * stream was allocated, or when the response is not ignored and the deferred stream reports
	 * accumulation. Since && binds tighter than ||, the second case needs all three of those
	 * conditions.
	 */
	public void flushBuffer() throws IOException {
	    boolean commited = super.isCommitted();
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "flushBuffer "+(commited ? ", response is already commited." : ""));                
	    flushLocal();
	    if ((m_usedAccStream) || (!m_ignore) && (m_stream != null) && (m_stream.isStreamUsingAccumulation())) {
	    	if (m_log.isFineEnabled()) 
	    		m_log.fine("logic", "ResponseWrapper", "using Accumulative stream, so ignoring this flushBuffer call");
	    }
	    else {
	    	super.flushBuffer();    
	    }  	                    
	}
	//overridden for logging
	public ServletResponse getResponse() {
		// Logs the response's toString(), so a null wrapped response would fail here.
		ServletResponse ret = super.getResponse();
	    if (m_log.isFineEnabled()) 
	    	m_log.fine("logic", "ResponseWrapper", "getResponse() called !, returned "+ret.toString());
		return ret;
	}
	//overridden for logging
	public void setResponse(ServletResponse response) {
	    if (m_log.isFineEnabled()) 
        	m_log.fine("logic", "ResponseWrapper", "setResponse("+response.toString()+") called !");
		super.setResponse(response);
	}

	//****** Methods beyond the servlet API ********
	
	   public void flushLocal() throws IOException {
		   if (m_log.isFineEnabled()) 
	        	m_log.fine("logic", "ResponseWrapper", "flushLocal");
           if (m_writer != null) m_writer.flush();
		   if (m_stream != null) m_stream.flush();
	   }
	   /**
	    * Closes the writer, then the stream, and sets each to null, so a second call does nothing.
	    * Any Throwable from closing is logged and swallowed. Timing is logged only when startTime
	    * is positive: for example, startTime 1000 and a clock reading of 1250 gives
	    * timeTaken=250ms.
	    */
	   public void finishResponse(long startTime) {
		if (m_log.isFineEnabled()) 
	    	m_log.fine("logic", "ResponseWrapper", "finishResponse");		
	    try {
	        if (m_writer != null) {
	            if (m_log.isFineEnabled()) 
	            	m_log.fine("logic", "ResponseWrapper", "calling close writer post factum");                
	            m_writer.closePostFactum();
	            m_writer = null;
	        }
	        if (m_stream != null) {
	            if (m_log.isFineEnabled()) 
	            	m_log.fine("logic", "ResponseWrapper", "calling close outputstream post factum");                
	            m_stream.closePostFactum();                        
	            m_stream = null;
	        }
	    } catch (Throwable t) {
	    	m_log.fine("logic", "ResponseWrapper", "WARN - Exception when closing wrapper stream", t);
	    }                
	    
	    if (m_log.isFineEnabled()) {
	    	if (startTime > 0) {
	    		long timeTaken = System.currentTimeMillis() - startTime; 
	    		m_log.fine("logic", "ResponseWrapper", "finishResponse ended, timeTaken="+timeTaken+"ms");
	    	}
	    	else m_log.fine("logic", "ResponseWrapper", "finishResponse ended");
	    }
	   }
	   /**
	    * -1 when no length is held, including after setContentLength forwarded the value directly.
	    */
	   public int getContentLength() {
		   return m_contentLength;
	   }
	   
	   /**
	    * Matches by substring. Example: null gives EMPTY, "x-gzip" gives GZIP, "deflate" gives
	    * DEFLATE, and "br" gives UNKNOWN. When both names appear, GZIP wins.
	    */
	   public int getContentEncodig() {
	        if (m_contentEncodingStr == null) {
	            return Constants.CONTENT_ENCODIG_EMPTY;
	        } else { 
	            if (m_contentEncodingStr.indexOf("gzip") != -1) {
	            	return Constants.CONTENT_ENCODIG_GZIP;
	            }
	            else if (m_contentEncodingStr.indexOf("deflate") != -1) {
	            	return Constants.CONTENT_ENCODIG_DEFLATE;
	            }
		        return Constants.CONTENT_ENCODIG_UNKNOWN;	            
	        }
	   }
	    
	   /**
	    * Bypasses the deferred stream and returns the container's own stream; the filter streams
	    * built below write to it.
	    */
	   public ServletOutputStream getOriginalOutputStream() throws IOException {
		   ServletOutputStream ret =  super.getOutputStream();
		   if (m_log.isFineEnabled()) {
		    	m_log.fine("logic", "ResponseWrapper", "getOriginalOutputStream() called, rturning "+ret.toString());
			}		    
		   return super.getOutputStream();
	    }
	   
	  //****  Instrument Stream decision methods ****
	    
	    private boolean shouldInstrument() {
	        boolean shouldInstrument = false;
	        if ((m_status == -1) || (m_status == HttpServletResponse.SC_OK)) {
	            if ((!m_contentTypeNotTextHtml) && (m_contentType != null)) {
	                shouldInstrument = true;
	            } else {
	                if (m_enableJsInstrumentation) {
	                    if (Utils.isJavascript(m_contentType, m_requestURI)) { //*.js
	                        shouldInstrument = true;
	                    }
	                }
	                if (!shouldInstrument) {
	                    if (m_forceInstrumentation) {
	                        shouldInstrument = true; 
	                        // Side effects: switching parsing on and the mode to forced
	                        // accumulation makes getFilterServletOutputStream take its
	                        // accumulating branch for this response.
	                        m_useParsing = true;
	                        m_instStreamMethod = Constants.INSTR_STREAM_METHOD_FORCE_ACCUMULATION;
	                        if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "content type '" + m_contentType + "' does not include '" + "text/html" + "'. Switching to accum&parsing due to forceInstrumentation flag.");
	                    } else if (m_contentType == null) {
	                        if (InstanceContext.isSuneOneServer()) {
	                            shouldInstrument = m_shouldInstrumentBySuffixInclude;
	                        } else {
	                            shouldInstrument = m_instNoContentType;
	                        }
	                    }
	                }
	            }
	        }
	        if (m_log.isFineEnabled()) {
	            m_log.fine("logic", "ResponseWrapper:shouldInstrument", 
	                    "m_contentTypeNotTextHtml=" + m_contentTypeNotTextHtml + 
	                    ", m_status=" + m_status + ", contentType='" + m_contentType + "'" + 
	                    ", forceInstrumentation='" + m_forceInstrumentation +
	                    "', shouldInstrumentBySuffixInclude=" + m_shouldInstrumentBySuffixInclude + 
	                    ", sunone=" + InstanceContext.isSuneOneServer() + 
	                    ", inst no content type =" + m_instNoContentType +
	                    " : shouldInstrument=" + shouldInstrument);
	        }
	        return shouldInstrument;
	    }
	    
	    /**
	     * Adds the cookie only when instrumentation is enabled, and at most once per wrapper.
	     */
	    private void addI4WebCookie() {
	        if ((m_instanceIdCookie != null) && (m_enableInstrumentation)) {
	            addCookie(m_instanceIdCookie);
	            m_instanceIdCookie = null; 
	        }
	    }

	    /**
	     * When instrumentation is wanted but disabled for this request, a dump stream is used.
	     * When the encoding is not UNKNOWN and a byte set exists for the character encoding, an
	     * instrumenting stream gets the cookie and tag settings. Any other outcome, including a
	     * null result from getFilterServletOutputStream, falls through to a transparent stream and
	     * marks the response as ignored.
	     */
	    public IFilterOutputStream getAppropriateOutputStream() throws IOException {
		    //allocate and return an appropriate filter output stream
	        if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "First write - asking wrapper for appropriate handler stream");
	    	if (shouldInstrument()) {
	    	    int ce = getContentEncodig();
	    	    if (!m_enableInstrumentation) { //dump
	                if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "Allocating dump stream - Instrumentation for UA is disabled & private log is enabled.");                
	                m_ignore = true;// for instrumentation
	                // Compressed bodies are not decoded as text here, so the dump stream gets no
	                // character encoding for them.
	                String charEnc = Utils.isCompressedContentEncoding(ce) ? null : getCharacterEncoding();
	                return new DumpFilterOutputStream(getOriginalOutputStream(), charEnc, this, m_log);
	            }
                // Only none, gzip and deflate can be instrumented.
                if (ce != Constants.CONTENT_ENCODIG_UNKNOWN) { // known content encoding
	                String charEnc = getCharacterEncoding();
	                CharEncByteSet charEncByteSet = m_ByteSetProvider.getCharEncByteSet(charEnc, m_useParsing); 
	                if (charEncByteSet != null) {
	                    if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "response charEnc="+charEnc+", charEncByteSet="+charEncByteSet.m_charEnc+", charEnc matching Prefixs="+Utils.objectArrayToString(charEncByteSet.m_charEncNamesPrefix));
                        if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "First write - asking wrapper for instrumenting stream");                    
	                    // Example: with m_useParsing false, a missing content type on a server
	                    // other than SunOne still turns parsing on, while "text/html" leaves it
	                    // off.
	                    boolean useParsing = (m_useParsing ? true : (m_contentType == null) && (!InstanceContext.isSuneOneServer()));
	                    IFilterOutputStream result = getFilterServletOutputStream(charEncByteSet, ce, useParsing);
	                    if (result != null) {
	                        // The instance cookie is added only once an instrumenting stream is
	                        // actually returned.
	                        addI4WebCookie();
	                        result.setInstrumentAtTag(m_instrumentAtTag);
	                        result.setInstrumentAfterTag(m_instrumentAfterTag);
	                        return result;
	                    }    
	                } else {
	                    if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "unrecognized character encoding - '"+charEnc+"'");
	                }
	            } else {
	            	m_log.fine("logic", "ResponseWrapper", "Can't instrument - unknown contentEncodig="+m_contentEncodingStr);
	            }
	    	}
	        if (m_log.isFineEnabled()) m_log.fine("logic", "ResponseWrapper", "First write - returning original outputStream.");                   
            // Marking the response as ignored makes announceChainEnd skip finishInstrumentation
            // and lets flushBuffer reach the container.
            m_ignore = true;// for instrumentation
            return new TransparentFilterOutputStream(getOriginalOutputStream(), this,
	                FilterLogger.stubLogger);        
	    }
	    
	    /**
	     * Accumulation is chosen when it is forced, when the body is compressed and needs parsing
	     * or a second script, or whenever JavaScript instrumentation is on. In that case, mode
	     * NO_ACCUMULATION returns null instead. Example: GZIP with no parsing, no second script,
	     * no JavaScript and no forcing gives the GZIP update stream; the same with parsing gives
	     * an accumulating stream.
	     */
	    private IFilterOutputStream getFilterServletOutputStream(CharEncByteSet charEncByteSet, int ce, boolean useParsing) throws IOException {
	        if ((m_instStreamMethod == Constants.INSTR_STREAM_METHOD_FORCE_ACCUMULATION) || ((Utils.isCompressedContentEncoding(ce)) && ((useParsing) || (m_insertSecondScript))) || (m_enableJsInstrumentation)) { //accumulation
	            if (m_instStreamMethod == Constants.INSTR_STREAM_METHOD_NO_ACCUMULATION) {
	            	if (m_log.isFineEnabled()) 
	            		m_log.fine("logic", "ResponseWrapper", 
	            				"Can't instrument, contentEncodig="+ce+"("+m_contentEncodingStr+")"+", contentLength="+m_contentLength+", instStreamMethod="+Utils.accIntToStr(m_instStreamMethod)+", parsing="+useParsing+", secondScript="+m_insertSecondScript);
	                return null;
	            } else {
	            	if (m_log.isFineEnabled()) 
	            		m_log.fine("logic", "ResponseWrapper", 
	            				"Allocating accumulative stream, accumulation method="+Utils.accIntToStr(m_instStreamMethod)+", ce="+ce+"("+m_contentEncodingStr+"), parsing="+useParsing+", max parsing bytes="+m_maxParsingBytes+", secondScript="+m_insertSecondScript+", contentLength="+m_contentLength);                
	            	// Recorded so that flushBuffer stops flushing the container while the body is
	            	// being accumulated.
	            	m_usedAccStream = true;
	                return new AccFilterOutputStream(this, m_log, useParsing, m_maxParsingBytes, m_insertSecondScript, charEncByteSet, m_enableJsInstrumentation);
	            } 
	        } else if (ce == Constants.CONTENT_ENCODIG_GZIP) {
	            if (m_log.isFineEnabled()) 
	            	m_log.fine("logic", "ResponseWrapper", "Allocating 'on-the-fly GZIP Update' stream");                    
	            return new GzipUpdateFilterOutputStream(this, m_log, m_ByteSetProvider.getScriptBlocksByteSet(useParsing));
	        } else if (ce == Constants.CONTENT_ENCODIG_DEFLATE) {
	            if (m_log.isFineEnabled()) 
	            	m_log.fine("logic", "ResponseWrapper", "Allocating 'on-the-fly Deflate Update' stream");                    
	            return new DeflateUpdateFilterOutputStream(this, m_log, m_ByteSetProvider.getScriptBlocksByteSet(useParsing));
	        } else {
	            if (m_log.isFineEnabled()) 
	            	m_log.fine("logic", "ResponseWrapper", "Allocating 'on the fly' stream");                    
	            return new OnTheFlyInstFilterOutputStream(this, m_log, useParsing, m_maxParsingBytes, m_accumulateOnParsing, m_accumulateOnParsingIgnoreFlush, m_insertSecondScript, charEncByteSet);
	        }
	    }
	    
	    /**
	     * finishInstrumentation runs only for a response that is not ignored and whose deferred
	     * stream exists and has written at least one byte; an empty body is left untouched.
	     */
	    public void announceChainEnd() throws IOException {  
	        if ((!m_ignore) && (m_stream != null) && (m_stream.getTotalBytesWritten() > 0)) {
	            m_stream.finishInstrumentation();
	        } else {
	            if (m_log.isFineEnabled()) {
	                m_log.fine("logic", "ResponseWrapper", "skipping instrumentation at the end: ignored="+m_ignore+", bytesWritten="+(m_stream == null ? 0 : m_stream.getTotalBytesWritten()));
	            }
	        }
	     }

		public String getRequestURI() {
			return m_requestURI;
		}

		/**
		 * Returns the last type recorded, which can be a concatenation made by addHeader, or null
		 * after reset().
		 */
		public String getSavedContentType() {
			return m_contentType;
		}    
}
