package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

/**
 * 
 * This is THE impl of an OutputStream.<br> it Filters the data sent to the client by inserting code into the HTML flow.<br>
 * OnTheFlyInstFilterOutputStream implements a very basic "parser" that looks for the appearence of the instrumentation tag.<br>
 * It uses it to insert two (maybe one or none) bytes sequences of code to the original HTML using the streaming semantics.<br>
 * Additionaly, cheks if the content should be instrumented by a fast HTML check on the first buffer.<br>
 * If it was unable to find a place to add the code, it writes the buffers to the stream unchanged.<br>
 * On each write tries to look for ">" after the tag in order to insert code in the appropriate place.<br>
 *  
 * ResponseWrapper will need to know how many bytes will we add to content-length.<br>
 * The getLenToAddToContentLen() method, based on the filter mode, will return the total number of bytes to be added.<br>
 * This class will write the padding bytes to the OutputStream it was given, therefor, must be the streamRef in the AFilterOutputStream.<br> 
 *
 */
public class OnTheFlyInstFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {
	/**A temp array used only at write(int b)*/
	private final byte[] m_singleByteArr = new byte[1];
	
	/**
	 * Holds the bytes of earlier buffers in which no insertion point was found. While it is null,
	 * the current buffer is the first one scanned, and only then does the HTML fast check run. It
	 * is passed as lastBytes to getFirstScriptInsertionIndex and cleared once the point is found.
	 */
	private FinalBytesDepot m_finalBytes = null;
	/**
	 * Collects the leading bytes over several writes until CharEncByteSet.BOM_SIZE bytes exist to
	 * read a UTF-16 BOM. It is null before the first short write and after the BOM is resolved.
	 */
	private BytesDepot m_UTF16BomBytesDepot = null;
	private boolean m_firstScriptWritten = false;
	private final boolean m_insertSecondScript;
	private final boolean m_useParsing;
	private final int m_maxParsingBytes;
	private final boolean m_partialParsing;
	private final boolean m_accumulateOnParsing;
	private final String m_accumulateOnParsingIgnoreFlush;
	/**Holds the custom text we should look for when the application calls flush()*/
	private String m_customTextToHonorFlushIfFound = "<script,<SCRIPT,<Script";
	/** delimiter used to split the custom texts if more than one specified.*/
	private String m_customTextToHonorFlushDelimiter = ",";
	
	/**when this is true we will write the unchanged buffer directly to the OutputStream, won't try to instrument*/
	private boolean m_dontInstrument = false;
	/**this stores the file's char encoding and bytes*/
	private CharEncByteSet m_charEncByteSet;
	/**holds the padding bytes in case this is utf16 and no BOM was found, also if char-set isn't known*/
	private byte[] zeroPadBytes = null;
	/** the value 'm_lenAddedToCL' is the number of bytes by which ResponseWrapper enlarges the contentLength. 
	 * this value is set when responseWrapper calls getLenToAddToContentLen().*/
	private int m_lenAddedToCL = 0;
	
	/**accumulation buffer holding the bytes written while looking for the insertion position*/
	private ByteArrayOutputStream m_accStream = new ByteArrayOutputStream();
	
	/**used when data is constructed of several buffers - the tag was found, only its closing is searched*/
	private boolean m_findOnlyTagClosing = false;
	
	/**
	 * @param resp
	 * 			The ResponseWrapper which created this OutputStream.
	 * @param log
	 * 			The filter logger
	 * @param useParsing
	 *         	true if we wish to parse the data sent to the stream
	 * @param maxParsingBytes
	 * 			The maximum number of bytes we will try to locate a start tag in, -1 for no limit
	 * @param accumulateOnParsing
	 * 			true if we wish to use accumulation on parsing
	 * @param accumulateOnParsingIgnoreFlush
	 * 			specify how to treat a flush() method called by the application
	 * @param insertSecondScript
	 * 			a boolean flag - true if we want a second script to be added to the html
	 * @param charEncByteSet
	 * @throws IOException
	 */
	public OnTheFlyInstFilterOutputStream(ResponseWrapper resp, FilterLogger log, boolean useParsing,
											int maxParsingBytes, boolean accumulateOnParsing, String accumulateOnParsingIgnoreFlush, 
											boolean insertSecondScript, CharEncByteSet charEncByteSet) throws IOException{
		super(resp.getOriginalOutputStream(), resp, log);
		m_charEncByteSet = charEncByteSet;
		m_insertSecondScript = insertSecondScript;
		m_useParsing = useParsing;
		m_maxParsingBytes = maxParsingBytes;
		m_accumulateOnParsing = accumulateOnParsing;
		m_accumulateOnParsingIgnoreFlush = accumulateOnParsingIgnoreFlush;
		//partial parsing is on, if the max-parsing-bytes attribute is other than -1
		m_partialParsing = (m_maxParsingBytes != -1);
	}
		
	/**
	 * writes the first Script to the output stream.<br>
	 * Checks the UTF16 BOM if needed and inserts the correct HeaderBytes according to it.<br>
	 * If parsing is used, the method will look for the instrumentation tag.<br>
	 * @return
	 *        true if we successfully wrote to stream, false otherwise.
	 * @throws IOException
	 */
	private boolean instrumentForFirstScript(byte[] buf, int off, int len) throws IOException{
		// Only one first-script insertion is done per stream. Returning false makes write() pass
		// the buffer on unchanged or accumulate it.
		if (m_firstScriptWritten){
			return false;
		}
		
		if (m_charEncByteSet == null){
			if(m_log.isFineEnabled()) {
				m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "could not find the correct char set to use - skipping buffer processing");
			}
			return false;
		}
		
		if(m_dontInstrument) {
			if(m_log.isFineEnabled()) {
				m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "file was already marked as not for instrumentation, writing unchanged buffer.");
			}
			return false;
		}
		
		// The index is absolute within buf, starting at off. It is moved past the BOM so the
		// header bytes never land in front of it.
		int firstScriptInsertionIndex = off;
		//if BOM must be checked, we check for it.
		if (m_charEncByteSet.m_emptyUTF16ByteSet){
			// The padding is taken from the unresolved UTF-16 set before it is replaced below.
			// instrumentForSecondScript can then still pad if the BOM lookup returns null.
			zeroPadBytes = m_charEncByteSet.getPaddingBytes(m_insertSecondScript);
			// A first buffer holding the whole BOM is resolved at once. Otherwise its bytes go to
			// the depot until enough have arrived.
			if(m_UTF16BomBytesDepot==null && len >= CharEncByteSet.BOM_SIZE){
				m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(buf, off, m_useParsing, m_log);
				// A null set stops all instrumentation. Later calls return at the null check
				// above, and getLenToAddToContentLen returns 0.
				if (m_charEncByteSet == null){
					return false;
				}
				firstScriptInsertionIndex += CharEncByteSet.BOM_SIZE;
			} else {
				//not enough bytes for the BOM yet - save them for later.
				if(m_UTF16BomBytesDepot==null){
					m_UTF16BomBytesDepot = new BytesDepot(CharEncByteSet.BOM_SIZE);
				}
				m_UTF16BomBytesDepot.addByte(buf, off, len);
				if(m_UTF16BomBytesDepot.isFull() == false) {//skip this, we don't have yet enogh 
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "Unable to find all BOM bytes - delaying decesion to next buffer.");
					}
					return false;
				}
				m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(m_UTF16BomBytesDepot.getBytes(), 0, m_useParsing, m_log);
				if (m_charEncByteSet == null){
					return false;
				}
				// Only the bytes of this buffer that completed the BOM are skipped. If the depot
				// already held one byte and needed one more, the index moves to off+1.
				firstScriptInsertionIndex += m_UTF16BomBytesDepot.getNumOfBytesTakenFromLastAdd();
				m_UTF16BomBytesDepot = null;
			}
		}
		// This is first script - we must find where to insert it
		if (m_useParsing){
			// m_totalBytesWritten counts every byte already passed on, so once it reaches the
			// limit the rest of the response is never scanned.
			if(m_partialParsing && m_totalBytesWritten >= m_maxParsingBytes){
				return false; //do not instrument as we passed the max# of bytes we can look at.
			}
			byte[] lastBytes = (m_finalBytes==null) ? null : m_finalBytes.getBytes();
			// Example: with a limit of 1000, 900 bytes already counted and a 300-byte buffer, only
			// the first 100 bytes are scanned.
			int bytesLeftToParse = m_partialParsing ? Math.min(m_maxParsingBytes - m_totalBytesWritten, len) : len;
			if(!m_findOnlyTagClosing && bytesLeftToParse < len && m_log.isFineEnabled()){
				m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer("Partial parsing (")
					.append(m_maxParsingBytes).append(" bytes").append("). parsing only the first ")
					.append(bytesLeftToParse).append(" bytes of the buffer.").toString());
			}
			
			// The HTML fast check runs only on the first scanned buffer. Failing it marks the
			// whole response as not instrumented.
			if (lastBytes == null && !Utils.isHtmlFastCheck(Arrays.copyOfRange(buf, off, off + bytesLeftToParse), bytesLeftToParse, m_charEncByteSet.m_charEnc, m_log, m_response.getRequestURI())){
				firstScriptInsertionIndex = -1;
				m_dontInstrument = true;
				if(m_log.isFineEnabled()) {
					m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "Buffer is not an HTML, will not instrument this file.");
				}
			} else if(m_findOnlyTagClosing) {
				// The tag was found in an earlier buffer, so only its '>' is searched here. A
				// result beyond off+len means it is not in this buffer either.
				firstScriptInsertionIndex = Utils.findClosingTagCharIndex(buf, m_charEncByteSet.closingTagCharBytes, off, off+len);
				if(firstScriptInsertionIndex > off+len){
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "the tag closing (>) was not in current buffer, Writing unchanged buffer");
					}
					if(m_finalBytes == null) {
						m_finalBytes = new FinalBytesDepot();
					}
					m_finalBytes.addByte(buf, off, len);
					return false;
				}
			} else {
				firstScriptInsertionIndex = Utils.getFirstScriptInsertionIndex(lastBytes, buf, off, bytesLeftToParse, m_instrumentAtTag, m_instrumentAfterTag, m_charEncByteSet);
			}
			
			// A result below -1 means the tag is split between buffers. Insertion at the tag's
			// start is then given up, and any accumulated bytes are released with m_dontInstrument
			// set.
			if(m_instrumentAfterTag == false && firstScriptInsertionIndex < -1) {//the tag was splitted
				if(m_log.isFineEnabled()) {
					m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer()
									.append("The tag '<").append(m_instrumentAtTag).append("' is splitted between buffers.")
									.append(" will not instrument this file.").toString());
				}
				firstScriptInsertionIndex = -1;
				if(m_accStream.size() > 0) {//we are using "accumulate" so we must write this first bytes to stream
					writeAccumulatedBytesToStream(false);
				}
				return false;
			}
			if (firstScriptInsertionIndex == -1){
				if(m_log.isFineEnabled()) {
					m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer().append(
										"Unable to locate '<").append(m_instrumentAtTag).append("' tag in current buffer, writing unchanged buffer").toString());
				}
				// When the scanned range reaches the limit, later buffers are passed on without
				// scanning.
				if(m_partialParsing && (bytesLeftToParse + m_totalBytesWritten) >= m_maxParsingBytes){//we can look for tag no more
					m_dontInstrument = true;
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer("Partial parsing (")
							.append(m_maxParsingBytes).append(" bytes").append("). Passed the max parsing bytes value, will not instrument this file.").toString());
					}
				}
				if(m_finalBytes == null) {
					m_finalBytes = new FinalBytesDepot();
				}
				m_finalBytes.addByte(buf, off, len);
				return false;
			}
			//we found the tag
			if(m_findOnlyTagClosing == false && firstScriptInsertionIndex-off > bytesLeftToParse) {//we found tag but not tag closing ('>')
				m_findOnlyTagClosing = true;
				// Short-circuit: if the whole buffer was already scanned, no search is made.
				// Otherwise the assignment replaces the insertion index with the position of '>'.
				if(bytesLeftToParse >= len || (firstScriptInsertionIndex = Utils.findClosingTagCharIndex(buf, m_charEncByteSet.closingTagCharBytes, off+bytesLeftToParse, off+len)) > off+len){
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer("located '<")
								.append(m_instrumentAtTag).append("' tag in current buffer, but not the closing tag. Writing unchanged buffer").toString());
					}
					if(m_finalBytes == null) {
						m_finalBytes = new FinalBytesDepot();
					}
					m_finalBytes.addByte(buf, off, len);
					return false;
				}
			}
			// The earlier bytes are not needed once the insertion point is known.
			m_finalBytes = null;
			if(m_log.isFineEnabled()) {
				m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer(m_instrumentAfterTag ? "End" : "Beginning").append(" of tag '")
									.append(m_instrumentAtTag).append("' located at index=").append(firstScriptInsertionIndex)
									.append(", off=").append(off).append(", len=").append(len).toString());
			}
		}
		
		// Accumulated earlier buffers must go out before this one to keep the original byte order.
		// Passing true leaves instrumentation on.
		if(m_accStream.size() > 0) {//we are no longer using "accumulate" mode 
			writeAccumulatedBytesToStream(true);
		}
		
		// Marked before the write, so even if the write throws, no second insertion is attempted.
		m_firstScriptWritten = true;
		//Saving the number of bytes actually written to stream
		m_totalBytesWritten += super.writeFirstScriptToStream(buf, off, len, firstScriptInsertionIndex,
																m_charEncByteSet.m_headerBytes, m_charEncByteSet.m_charEnc, InstanceContext.isOracleServer());
		return true;
	}
	
	/**
	 * @return how much bytes should we add to the contentLength:<br>
	 * 0 - no char set known, or not instrumenting while accumulating on parsing.<br>
	 * the total bytes without footer - in one script scenario.<br> 
	 * the total bytes with footer - in two scripts scenario.<br>
	 */
	public int getLenToAddToContentLen(){
		// The stored m_lenAddedToCL is what instrumentForSecondScript compares against. Padding is
		// only written when it is non-zero, so this must be the value the wrapper really added.
		if(m_charEncByteSet == null) {//char-encoding was not supplied, we return 0
			return 0;
		}
		if(m_dontInstrument && m_accumulateOnParsing) {
			//if accumulate on parsing is requested, we won't instrument the response.
			return 0;
		}
		m_lenAddedToCL = m_insertSecondScript ? m_charEncByteSet.m_totalBytesWithFooter : m_charEncByteSet.m_totalBytesNoFooter;
		return m_lenAddedToCL;
	}
	
	/**
	 * adds the second script (footer) or the padding bytes to the stream if needed*/
	private void instrumentForSecondScript() throws IOException{
		if (!m_firstScriptWritten){ //special cases only to write.
			// With no first insertion, content length minus the added length equal to the bytes
			// passed on means this was the last write. The promised length is then filled with
			// padding. Example: 500 original bytes plus 40 added gives a length of 540, so 40
			// padding bytes follow byte 500.
			if(m_lenAddedToCL != 0 &&  (m_response.getContentLength() - m_lenAddedToCL) == m_totalBytesWritten) {
				//this is the last write and nothing was instrumented - pad the response to the announced content length
				byte[] padBytes = (m_charEncByteSet == null) ? zeroPadBytes : m_charEncByteSet.getPaddingBytes(m_insertSecondScript);
				if(padBytes != null) {
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "OnTheFlyInstFilterOutputStream", new StringBuffer()
									.append("html / header tag / char encoding not found & this is the last write - adding ")
									.append(m_lenAddedToCL).append(" padding bytes to response:").toString());
						if(m_charEncByteSet == null){
							m_log.dump("OnTheFlyInstFilterOutputStream", padBytes);
						} else {
							m_log.dump("OnTheFlyInstFilterOutputStream", padBytes, m_charEncByteSet.m_charEnc);
							m_log.finest("dumpX", "OnTheFlyInstFilterOutputStream", Utils.byteArrayToStr(padBytes));
						}
					}
					m_streamRef.write(padBytes);
				}
			}
			return;
		}
		//Only if we inserted first script and second script is needed, we might try to insert the footer 
		if(!m_insertSecondScript || m_charEncByteSet == null || m_charEncByteSet.m_emptyUTF16ByteSet) {
			return;
		}
		// Detects the last write by length. A chunked response has length -1 and never matches;
		// finishInstrumentation writes the footer in that case.
		if(m_response.getContentLength() == (m_totalBytesWritten + m_charEncByteSet.m_footerBytes.length)){
			if(m_log.isFineEnabled()){
				m_log.fine("logic", "OnTheFlyInstFilterOutputStream", "Last write - writing footer");
				m_log.dump("OnTheFlyInstFilterOutputStream", m_charEncByteSet.m_footerBytes, m_charEncByteSet.m_charEnc);
			}
			m_streamRef.write(m_charEncByteSet.m_footerBytes);
		}
		
	}

	public void write(int b) throws IOException {
		if (m_log.isFineEnabled()){
			m_log.dump("OnTheFlyInstFilterOutputStream", b);
		}
		m_singleByteArr[0] = (byte)b;
		// Routed through the array form so single bytes go through the same scanning and counting.
		write (m_singleByteArr, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		if (m_log.isFineEnabled()){
			m_log.dumpWithHeader("OnTheFlyFilterServletOutputStream", b, off, len, m_charEncByteSet != null ? m_charEncByteSet.m_charEnc : m_response.getCharacterEncoding());
		}
		// Every write first tries the insertion. On failure the buffer is either held back or
		// written unchanged, and its length is counted either way.
		if(instrumentForFirstScript(b, off, len) == false){
			if (shouldAccumulateBytes(len)){
				//keep a copy of the buffer in the accumulate stream, as the insertion position is still unknown
				m_accStream.write(b, off, len);
				if(m_log.isFineEnabled()){
					m_log.fine("logic", "OnTheFlyFilterServletOutputStream", new StringBuffer("Accumulated buffer. len=").append(len).toString());
				}
			} else {
				//Not accumulating any longer
				if(m_accStream.size() > 0) {//we must write the old bytes first
					writeAccumulatedBytesToStream(true);
					if(m_log.isFineEnabled()){
						m_log.fine("logic", "OnTheFlyFilterServletOutputStream", "Written the accumulated unchanged buffer.");
					}
				}
				//write the new buffer to the stream
				super.writeToStream(b, off, len);//write original to stream
				if(m_log.isFineEnabled()){
					m_log.fine("logic", "OnTheFlyFilterServletOutputStream", "Written the original unchanged buffer.");
				}
			}
			//the bytes are counted here 'as if' they were written to stream, to keep the ref to the content-length
			m_totalBytesWritten += len;
		}
		// Runs after every write, because the last write is recognized only by comparing counts
		// with the content length.
		instrumentForSecondScript();
	}
	
	/**
	 * An auxiliary method used only from inside write()
	 * @param len
	 * 			The length of the unwritten bytes which ARE STILL NOT WRITTEN TO THE ACCUMULATE BUFFER.
	 * 			this parameter makes us check if adding them, we've reached the maxParsingBytes of bytes.
	 * @return
	 * 			true if the bytes should be accumulated, as we didn't locate the script insertion position yet.
	 */
	private boolean shouldAccumulateBytes(int len){
		// Accumulation stops before the parsing limit. With a limit of 1000 and 900 counted, a
		// 100-byte buffer is written out instead, since 900+100 is not below 1000.
		return (m_charEncByteSet != null) && //without a char set nothing is instrumented
				(m_dontInstrument == false) && //we might not want to stream accumulated buffer
				m_firstScriptWritten == false && //we might have located the position for script
				m_useParsing == true &&//we use this mode only if we have parsing and accumulation on parsing is used
				m_accumulateOnParsing == true &&
				(!m_partialParsing || (m_totalBytesWritten + len < m_maxParsingBytes));
	}
	
	/**
	 * Invoked when the response is about to be closed,
	 * Therefor we Also write the footer bytes IF is needed.
	 */
	public void finishInstrumentation() throws IOException{
		// Bytes still held at the end go out unchanged, and the response is marked as not
		// instrumented.
		if(m_accStream.size() > 0){
			writeAccumulatedBytesToStream(false);
			if(m_log.isFineEnabled()){
				m_log.fine("logic", "OnTheFlyFilterServletOutputStream", "Written the accumulated unchanged buffer.");
			}
		}			

		//should be added ONLY for chunked transfer (thus, content-length is -1)
		if (m_response.getContentLength() == -1 && m_insertSecondScript && m_firstScriptWritten){
			if (m_log.isFineEnabled()){
				m_log.fine("logic", "OnTheFlyFilterServletOutputStream", "Chain Ended - Adding footer bytes as last chunk");
				m_log.dump("OnTheFlyFilterServletOutputStream", m_charEncByteSet.m_footerBytes, m_charEncByteSet.m_charEnc);
			}
			try{
				// Errors are only logged here so the response can still be closed.
				m_streamRef.write(m_charEncByteSet.m_footerBytes);
			}catch(IOException ex){
				//log and ignore the exception
				m_log.fine("logic", "OnTheFlyFilterServletOutputStream", "Warn - Unable to write last chunk: ", ex);
			}
		}
	}
	
	/**
	 * Auxiliary method writing the accumulated bytes to the stream and resetting the accumulation buffer.<br>
	 * @param instrumenting
	 * 			false if the file will not be instrumented, in which case it is marked as not for instrumentation.
	 * @throws IOException
	 * 			unable to write or copy buffer
	 */
	private void writeAccumulatedBytesToStream(boolean instrumenting) throws IOException{
		if(!instrumenting) {//no instumentation, no second script as well
			m_dontInstrument = true;
		}
		super.writeToStream(m_accStream.toByteArray());
		m_accStream.reset();
	}

	@Override
	public boolean isStreamUsingAccumulation() {
		//like "shouldAccumulateBytes(int)" but also true while bytes are already accumulated.
		return m_accumulateOnParsing && (m_accStream.size() > 0 || shouldAccumulateBytes(0));
	}
	
	/**
	 * Overridden to control the flushing of the stream.<br>
	 * Flushes the stream with respect to the accumulate-on-parsing 'ignore-flush' mode.<br>
	 * @throws IOException
	 * 			on stream error
	 */
	public void flush() throws IOException {
		// While accumulating, the flush mode decides what happens. "true" ignores the flush.
		// "default" releases the bytes only if a custom text is found. Any other value releases
		// them on every flush. Released bytes go out unchanged, and instrumentation stops.
		if(isStreamUsingAccumulation()){
			if("true".equalsIgnoreCase(m_accumulateOnParsingIgnoreFlush)){
				// Flushing a ByteArrayOutputStream does nothing, so the bytes stay held.
				m_accStream.flush();
			} else if(m_accStream.size() > 0){//we have a flush request from the application, we want to "pass" the buffer back unchanged, if needed
				boolean instrument = true;
				boolean defaultMode = "default".equalsIgnoreCase(m_accumulateOnParsingIgnoreFlush);
				if(defaultMode && !accStreamContainsCustomText()){
					instrument = false;
				}
				if(instrument){
					writeAccumulatedBytesToStream(false);
					if(m_log.isFineEnabled()){
						StringBuffer stringBuffer = new StringBuffer (); 
						stringBuffer.append("Application called flush, ")
									.append("accumulate-on-parsing-ignore-flush"+"=").append(m_accumulateOnParsingIgnoreFlush);
						if(defaultMode){
							stringBuffer.append(" and custom text found in the accumulated buffer");
						}
						stringBuffer.append(". Written the accumulated unchanged buffer and will not instrument.");
						m_log.fine("logic", "OnTheFlyFilterServletOutputStream"
									, stringBuffer.toString());
					}
					//'writeAccumulatedBytesToStream(false)' above, also sets the "m_dontInstrument" value to true.
					super.flush();//OS m_streamRef.flush(), not "m_accStream.flush();"
				} else {
					if(m_log.isFineEnabled()){
						m_log.fine("logic", "OnTheFlyFilterServletOutputStream"
									, "Application called flush, "+"accumulate-on-parsing-ignore-flush"+"=" + "default"
									+ " but custom text wasn't found in the accumulated buffer. ignoring flush.");
					}
					m_accStream.flush();
				}
			}
		} else {
			super.flush();
		}
	}
	
	/**
	 * Used only when using parsing and accumulate with flush-mode=default.<br>
	 * In case this is a flush() call from the application, examines if the accumulated stream 
	 * contains a predefined list of custom texts.<br>
	 * @return
	 * 			true if the content of the accumulated stream contains at least one of the custom texts and we should pass data to client.<br>
	 * 			false if there are no custom texts or none of the texts was located.
	 */
	private boolean accStreamContainsCustomText(){
		if(m_customTextToHonorFlushIfFound == null || m_customTextToHonorFlushIfFound.length() <= 0){
			return false;
		}
		// The texts are encoded in the response charset, or in the one given by a Unicode BOM at
		// the start of the accumulated bytes, and are then matched byte by byte. The default list
		// matches three spellings of "<script".
		final byte[] buf = m_accStream.toByteArray();
		String charset = m_charEncByteSet.m_charEnc;
		String unicodeCharset = Utils.getUnicodeCharsetByBOM(buf, buf.length);
		if(unicodeCharset != null ){
			charset = unicodeCharset;
			if(m_log.isFineEnabled()) {
				m_log.fine("logic", "accStreamContainsCustomText", new StringBuffer("found unicode BOM of ").append(unicodeCharset).append(". Using it.").toString());
			}
		}
		try {
			// String.split takes a regular expression. A delimiter that is not a valid one throws
			// PatternSyntaxException, which is treated below as "not found".
			String[] texts = m_customTextToHonorFlushIfFound.split(m_customTextToHonorFlushDelimiter);
			for(int textsInd=0; textsInd < texts.length; textsInd++){
				String text = texts[textsInd];
				byte[] customTextBytes = null;
				try{	
					customTextBytes = text.getBytes(charset);
				}catch(UnsupportedEncodingException e){//fall back to the default encoding
					if(m_log.isFineEnabled()) {
						m_log.fine("logic", "accStreamContainsCustomText", new StringBuffer("The following encoding is not supported. ").append(charset).append(" trying with default encoding.").toString());
					}				
					// getBytes() without arguments uses the platform default charset.
					customTextBytes = text.getBytes();
				}
				if(customTextBytes != null){
					// The last start tried is buf.length minus the text length. A text longer than
					// the buffer is never matched.
					for(int i=0 ; i < buf.length - customTextBytes.length + 1; i++ ){
						if(Utils.startsWith(buf, i, buf.length, customTextBytes)){
							if(m_log.isFineEnabled()){
								m_log.fine("logic", "accStreamContainsCustomText", new StringBuffer("Custom text '").append(text).append("' found in the accumulated bytes.").toString());
							}
							return true;
						}
					}
				}
			}
		} catch(PatternSyntaxException e){
				StringBuffer stringBuffer = new StringBuffer("Unable to split the string '")
											.append(m_customTextToHonorFlushIfFound)
											.append("'. delimiter is not valid regular expression: '")
											.append(m_customTextToHonorFlushDelimiter)
											.append("'");
	    		if(m_log.isPrivateLogEnabled()){
	    			m_log.warn("logic", "accStreamContainsCustomText", stringBuffer.toString(), "-1");
	    		}
	    	return false;//just skip the search...
		}
		return false;
	}
}
