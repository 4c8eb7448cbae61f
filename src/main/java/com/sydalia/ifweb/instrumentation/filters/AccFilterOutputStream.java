/*
 * Holds back the whole response body in memory, then rewrites it in one pass before anything
 * reaches the client. The write and flush overrides only touch the in-memory buffer.
 * finishInstrumentation must be called once the body is complete: it decompresses gzip or deflate
 * bodies and picks a writer. That writer either rewrites a JavaScript file, inserts header bytes
 * at a tag position found by parsing, or inserts them at the start of the body (past any BOM)
 * without parsing, optionally after rewriting embedded scripts. The writer also appends footer
 * bytes when enabled and recompresses if needed. m_lenToAddToCL is set before the first write to
 * the wrapped stream, so the base class's first-write hook applies the right delta.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class AccFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {
	
	private final ByteArrayOutputStream m_accStream;
	private final boolean m_useParsing;
	/**
	 * -1 means no limit; any other value caps how many decompressed bytes the tag search scans.
	 */
	private final int m_maxParsingBytes;
	private final boolean m_partialParsing;
	private final boolean m_insertSecondScript;
	private final boolean m_enableJsInstrumentation;
	/**
	 * May be replaced in finishInstrumentation by a byte set resolved from the body's BOM.
	 */
	private CharEncByteSet m_charEncByteSet;
	/**
	 * Stays 0 on every early exit, so the first-write hook leaves the declared length unchanged
	 * when the body is sent as received.
	 */
	private int m_lenToAddToCL = 0;
	
	public AccFilterOutputStream(ResponseWrapper wrapper,FilterLogger log,boolean useParsing,int maxParsingBytes,boolean insertSecondScript,CharEncByteSet charEncByteSet, boolean enableJsInstrumentation) throws IOException {
		super(wrapper.getOriginalOutputStream(),wrapper,log);
		int cl = wrapper.getContentLength();
		// Preallocates the buffer to the declared length when it is positive; otherwise the buffer
		// starts at the default size and grows.
		m_accStream = cl>0 ? new ByteArrayOutputStream(cl) : new ByteArrayOutputStream();
		m_useParsing = useParsing;
		m_maxParsingBytes = maxParsingBytes;
		m_partialParsing = m_maxParsingBytes != -1;
		m_insertSecondScript = insertSecondScript;
		m_charEncByteSet = charEncByteSet;	 	
		m_enableJsInstrumentation = enableJsInstrumentation;
	}
	
	/**
	 * The order is: fix the declared length, decompress, resolve the UTF-16 byte set from the
	 * decompressed bytes, choose a writer, recompress and write. Every early exit sends the
	 * buffered bytes exactly as received.
	 */
	public void finishInstrumentation() throws IOException {
		int firstScriptInsertionIndex = 0;

    	byte [] htmlData = m_accStream.toByteArray();
		if (m_log.isFineEnabled()){
			m_log.fine("logic", "AccFilterOutputStream", "Finishing Acumulative Stream Process");
    		m_log.fine("logic", "AccFilterOutputStream", "original html data len = " + htmlData.length);
    		m_log.fine("logic", "AccFilterOutputStream", "Buffer size:"+ m_response.getBufferSize());
    		m_log.fine("logic", "AccFilterOutputStream", "original buffer:");
    		m_log.finest("dump", "AccFilterOutputStream", new String(htmlData,m_response.getCharacterEncoding()));
			
			if(Utils.isCompressedContentEncoding(m_response.getContentEncodig()))
				m_log.finest("dumpX", "AccFilterOutputStream", Utils.byteArrayToStr(htmlData));
		}

		// Runs before any bytes are forwarded, so a declared length smaller than the buffered body
		// is raised first.
		super.validateContentLength(htmlData.length);

    	int ce = m_response.getContentEncodig();
    	// The declared encoding picks gunzip, inflate, or no transformation; the raw htmlData is
    	// kept for the unchanged-output exits.
    	byte [] unzippedHtmlData = ce== Constants.CONTENT_ENCODIG_GZIP ? Utils.unzipData(htmlData) : (ce==Constants.CONTENT_ENCODIG_DEFLATE ? Utils.inflateData(htmlData) : htmlData);
									
		if(m_charEncByteSet.m_emptyUTF16ByteSet){
			// The BOM is read from the decompressed bytes, not the raw buffer, so compressed
			// bodies are resolved correctly.
			m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(unzippedHtmlData,0,m_useParsing,m_log);
			
			if(m_charEncByteSet == null){
				// Can't find the right char set
				if (m_log.isFineEnabled())
					m_log.fine("logic", "AccFilterOutputStream", "Unable to find the right char set, skipping instrumentation.");
				super.writeToStream(htmlData);
				m_streamRef.flush();
				return;				
			}
			else{
				// Moves insertion past the BOM so the header follows it. Only the non-parsing HTML
				// branch uses this index, because the parsing branch overwrites it and the
				// JavaScript branch ignores it.
				firstScriptInsertionIndex=CharEncByteSet.BOM_SIZE;
			}
		}
		
    	if (m_log.isFinestEnabled() && Utils.isCompressedContentEncoding(ce))
    		m_log.finest("dump", "AccFilterOutputStream", "unzippedHtmlData:" + Constants.NEW_LINE_STR + new String(unzippedHtmlData,m_response.getCharacterEncoding()));

    	IInstrumentationStreamWriter instrumentationStreamWriter = null;
    	
    	if (Utils.isJavascript(m_response.getSavedContentType(), m_response.getRequestURI())) {
    		// JS - instrument js files if js instrumentation is enabled
    		if (!m_enableJsInstrumentation) {
    			// JS instrumentation is disabled
    			super.writeToStream(htmlData);
    			
    			return;
    		}
    		
    		String script = new String(unzippedHtmlData, m_response.getCharacterEncoding());
    		String uri = m_response.getRequestURI();
    		byte[] instrumentedJS = new JSInstrumentation(uri).instrument(script).getBytes(m_response.getCharacterEncoding());
    		
    		// The delta is the size of the rewritten script minus the decompressed original. For
    		// example, 5000 bytes rewritten to 5400 gives 400.
    		instrumentationStreamWriter = new JavascriptInstrumentationStreamWriter(instrumentedJS, instrumentedJS.length - unzippedHtmlData.length);
    	} else if (m_useParsing) {
    		int bytesToParse = unzippedHtmlData.length;
        	if(m_partialParsing){
        		// Example: a 20000-byte body with a limit of 4096 scans only the first 4096 bytes.
        		bytesToParse = Math.min(bytesToParse, m_maxParsingBytes);
        		if (m_log.isFineEnabled()){
    				m_log.fine("logic", "AccFilterOutputStream", "Partial parsing. parsing only the first " + bytesToParse + " bytes.");
        		}
        	}
    		firstScriptInsertionIndex = Utils.getFirstScriptInsertionIndex(null,unzippedHtmlData,0,bytesToParse,m_instrumentAtTag,m_instrumentAfterTag,m_charEncByteSet);
    		// -1 means the tag start was not found within the scanned range.
    		if(firstScriptInsertionIndex == -1){
    			if (m_log.isFineEnabled()){
    				m_log.fine("logic", "AccFilterOutputStream", "Unable to locate '<" + m_instrumentAtTag + "' tag, aborting instrumentation");
    			}
    			super.writeToStream(htmlData);
    			return;
    		}
    		
    		// An index past the scanned range while bytes remain means the tag opened inside the
    		// range but its closing bracket lay beyond it. The search then resumes from the cut to
    		// the end of the data.
    		if(firstScriptInsertionIndex > bytesToParse && bytesToParse < unzippedHtmlData.length){
        		// head tag was located on the first 'maxParsingBytes' bytes of the original bytes.
			    // in case its closing bracket was not located within them, we need to continue parsing and look for the closing bracket
    			firstScriptInsertionIndex = Utils.findClosingTagCharIndex(unzippedHtmlData, m_charEncByteSet.closingTagCharBytes, bytesToParse, unzippedHtmlData.length);
    			// A result past the end of the data is treated as no closing bracket found.
    			if(firstScriptInsertionIndex > unzippedHtmlData.length){
    	    		// the closing bracket of the tag was not located
        			if (m_log.isFineEnabled()){
        				m_log.fine("logic", "AccFilterOutputStream", "located '<" + m_instrumentAtTag + "' tag in current buffer, but not the tag closing. Writing unchanged buffer");
        			}
        			super.writeToStream(htmlData);
        			return;
    			}
    		}
    		
	         if (m_log.isFineEnabled()){
	        	 m_log.fine("logic", "AccFilterOutputStream", "end of <html> / <head> located at index=" + firstScriptInsertionIndex);
	         }
	         
	         instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex, unzippedHtmlData);
    	} else {
    		// html instrumentation, with js instrumentation if enabled
    		if (m_enableJsInstrumentation) {
            	// js instrumentation is enabled, will be done before html header insertion
        		String script = new String(unzippedHtmlData, m_response.getCharacterEncoding());
        		String uri = m_response.getRequestURI();
        		byte[] instrumentedJS = new JSHTMLInstrumentation(uri).instrument(script).getBytes(m_response.getCharacterEncoding());
        		int addToCl = instrumentedJS.length - unzippedHtmlData.length;
        		
        		// The header goes at index 0, or past the BOM, of the rewritten document. addToCl
        		// carries the growth from the rewrite so the writer's delta covers both changes.
        		instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex, instrumentedJS, addToCl);
    		} else
    			instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex, unzippedHtmlData);    			
    	}
             
        if(Utils.isCompressedContentEncoding(ce)){
        	Deflater def = null;
        	DeflaterOutputStream compressStream = null;
	        // temp instrumented data is now also compressed at this stage, update CL before writing to stream:
        	try{
        		int origContentLength = m_response.getContentLength();
    	        // With no declared length there is no header to correct, so the compressor writes
    	        // straight to the wrapped stream.
    	        if(origContentLength == -1){
    	         	if (m_log.isFineEnabled()){
    	        		m_log.fine("logic", "AccFilterOutputStream", "re-compressing instrumented data directly to stream, unzippedHtmlData len=" + unzippedHtmlData.length);
    	         	}
    				BufferedOutputStream bos = null;
    	        	// Encoding 1 selects gzip. Any other compressed encoding uses a Deflater with
    	        	// nowrap set, which produces raw deflate data without the zlib header and
    	        	// checksum.
    	        	if(ce==1){
    	        		bos = new BufferedOutputStream(m_streamRef);
        				compressStream = new GZIPOutputStream(bos);
    	        	}
    	        	else{
    	        		def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    	        		compressStream = new DeflaterOutputStream(m_streamRef,def);
    	        	}
    	         	
    	        	// The target is the compressor, not the wrapped stream, so the base
    	        	// first-write length hook does not run on this path.
    	        	instrumentationStreamWriter.doWriteToStream(compressStream, InstanceContext.isOracleServer());
    	         	compressStream.finish();
    	         	if(bos!=null)
    	         		bos.flush();
    	        }
    	        else{
    				// re-compress instrumented html to a temp byte array in order to update the content length
    	         	if (m_log.isFineEnabled()){
    	        		m_log.fine("logic", "AccFilterOutputStream", "re-compressing instrumented html to byte array in order to update the content length, unzippedHtmlData len=" + unzippedHtmlData.length);
    	         	}
    				// Compressing into memory first is what allows the final compressed size to be
    				// known before any byte is sent.
    				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(htmlData.length);
    				if(ce==1){
    					compressStream = new GZIPOutputStream(byteStream);
    				}
    				else{
    	        		def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    					compressStream = new DeflaterOutputStream(byteStream,def);
    	        	}
    				instrumentationStreamWriter.doWriteToStream(compressStream, false);
    	         	compressStream.finish();
    	            // Example: a declared length of 1000 and a recompressed size of 1100 give a
    	            // delta of 100. The first-write hook in the next call then sets the length to
    	            // 1100, which is the compressed size.
    	            m_lenToAddToCL = byteStream.size() - origContentLength;
    	            
    	            // write instrumented html buffer:
    	         	if (m_log.isFineEnabled()){
    	        		m_log.fine("logic", "AccFilterOutputStream", "writing re-compressed instrumented html, length=" + (origContentLength + m_lenToAddToCL));
    	        		m_log.dump("AccFilterOutputStream", byteStream.toByteArray());
    	         	}
    				super.writeToStream(byteStream);
    	        }
        	}finally{
        		if(compressStream != null){
					compressStream.finish();
					// end releases the Deflater's native memory. The gzip path creates its own
					// internal Deflater, so def stays null there.
					if(def != null)
						def.end();
					compressStream.close();
        		}
        	}
        }
        else{
        	// original response isn't compressed:
        	m_lenToAddToCL = instrumentationStreamWriter.getLenToAddToCL();
        	instrumentationStreamWriter.doWriteToStream(m_streamRef, InstanceContext.isOracleServer());
        }
        m_streamRef.flush();
    }
  
	private class HtmlInstrumentationStreamWriter implements IInstrumentationStreamWriter {
		private int firstScriptInsertionIndex;
		private byte[] unzippedHtmlData;
		private int addToCl = 0;
		
		public HtmlInstrumentationStreamWriter(int firstScriptInsertionIndex, byte[] unzippedHtmlData){
			this.firstScriptInsertionIndex = firstScriptInsertionIndex;
			this.unzippedHtmlData = unzippedHtmlData;
		}

		public HtmlInstrumentationStreamWriter(int firstScriptInsertionIndex, byte[] unzippedHtmlData, int addToCl){
			this.firstScriptInsertionIndex = firstScriptInsertionIndex;
			this.unzippedHtmlData = unzippedHtmlData;
			this.addToCl = addToCl;
		}
		
		public void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException{
			writeToStream(stream, unzippedHtmlData, firstScriptInsertionIndex, writeInOnePart);
		}
		
		public int getLenToAddToCL(){
			// The header size counts toward the delta, plus the footer size when the second script
			// is inserted, plus any growth from a prior script rewrite.
			return m_insertSecondScript ? m_charEncByteSet.m_totalBytesWithFooter + addToCl : m_charEncByteSet.m_totalBytesNoFooter + addToCl;
		}
	}
	
	private class JavascriptInstrumentationStreamWriter implements IInstrumentationStreamWriter {
		private byte[] unzippedScript;
		private int lenToAddToCL;
		
		public JavascriptInstrumentationStreamWriter(byte[] unzippedScript, int lenToAddToCL){
			this.unzippedScript = unzippedScript;
			this.lenToAddToCL = lenToAddToCL;
		}

		/**
		 * Writes the already rewritten script as is, with no header or footer, so writeInOnePart
		 * is ignored.
		 */
		public void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException{
			writeToStream(stream, unzippedScript);
		}
		
		public int getLenToAddToCL(){
			return lenToAddToCL;
		}
	}
	
	private interface IInstrumentationStreamWriter {
		void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException;
		
		int getLenToAddToCL();
	}
	
	public int getLenToAddToContentLen(){
		return m_lenToAddToCL;
	}
	
    /**
     * Total written is buf.length plus the header bytes, plus the footer bytes when enabled. This
     * matches HtmlInstrumentationStreamWriter.getLenToAddToCL when there is no extra rewrite
     * growth.
     */
    private void writeToStream(OutputStream stream,byte [] buf, int firstScriptInsertionIndex,boolean writeInOnePart) throws IOException {
       	super.writeFirstScriptToStream(stream,buf,0,buf.length,firstScriptInsertionIndex,m_charEncByteSet.m_headerBytes,m_charEncByteSet.m_charEnc,writeInOnePart);
        
        if(m_insertSecondScript){
           	if (m_log.isFineEnabled()){
           		m_log.fine("logic", "AccFilterOutputStream", "Writing footer bytes");
    	    	m_log.dump("AccFilterOutputStream",m_charEncByteSet.m_footerBytes,m_charEncByteSet.m_charEnc);
           	}
        	stream.write(m_charEncByteSet.m_footerBytes);
        }
    }
    
    /**
     * Counts buffered bytes as the application wrote them, not the instrumented bytes later sent.
     */
    public final int getTotalBytesWritten(){
    	return m_accStream.size();
    }

    /**
     * Buffered only; nothing reaches the wrapped stream until finishInstrumentation runs.
     */
    public void write(int b) throws IOException {
    	m_accStream.write(b);
    }

    public void write(byte [] b) throws IOException {
    	m_accStream.write(b);
    }

    public void write(byte [] b,int off,int len) throws IOException {
    	m_accStream.write(b,off,len);
    }

    /**
     * Flushes only the memory buffer, so the response stays uncommitted and the length header can
     * still be changed.
     */
    public void flush() throws IOException {
    	m_accStream.flush();
    }

    public boolean isStreamUsingAccumulation(){
    	return true;
    }
}
