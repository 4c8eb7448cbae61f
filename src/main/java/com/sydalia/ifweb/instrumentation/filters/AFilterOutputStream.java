/*
 * Wraps the response's servlet output stream so subclasses can insert script bytes into the body
 * while keeping the declared content length consistent. Each write helper aimed at the wrapped
 * stream first runs a one-time hook: on the first write only, it adds the subclass's
 * getLenToAddToContentLen() delta to the declared length when one is set. Subclasses must
 * therefore settle that delta before their first write reaches the wrapped stream. The script
 * insertion routine splits a buffer at an index and writes the first part, the script bytes and
 * the remainder, either as three writes or as one combined array. close only records the request,
 * and closePostFactum carries it out later.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public abstract class AFilterOutputStream extends ServletOutputStream implements IFilterOutputStream {
	protected int m_totalBytesWritten = 0;
	protected final FilterLogger m_log;
	protected final OutputStream m_streamRef;
	protected final ResponseWrapper m_response;
	protected boolean m_closeAsked = false;
	/**
	 * True until the first helper write aims at the wrapped stream; it drives both the one-time
	 * length update and isCommitted.
	 */
	private boolean m_firstWrite = true;
	protected String m_instrumentAtTag;
	protected boolean m_instrumentAfterTag;
	
	AFilterOutputStream(ServletOutputStream out,ResponseWrapper responseWrapper,FilterLogger log){
		m_streamRef = out;
		m_response = responseWrapper;
		m_log = log;
	}
	
	/**
	 * Delta added to the declared content length on the first write. It is read only once, so
	 * changing it after that write has no effect.
	 */
	abstract int getLenToAddToContentLen();
	
    /**
     * Returns the number of bytes written, which is len plus the script length.
     */
    protected int writeFirstScriptToStream(byte [] buf, int off, int len,int firstScriptInsertionIndex, byte [] firstScriptBytes,String charEnc,boolean writeInOnePart) throws IOException {
    	updateContentLengthIfNecessary();
    	return writeFirstScriptToStream(m_log,m_streamRef,buf,off,len,firstScriptInsertionIndex,firstScriptBytes,charEnc,writeInOnePart);
    }
	
    private void updateContentLengthIfNecessary(){
    	if(m_firstWrite){ // update the content length header only the first time we write to the stream
    		m_firstWrite = false;
    		
            int contentLengthToWrite = m_response.getContentLength();
            // Example: a declared length of 1000 with a delta of 120 becomes 1120.
            if (contentLengthToWrite != -1) {// original CL exists
            	int contentLenToAdd = getLenToAddToContentLen();

            	if (m_log.isFineEnabled()){
            		m_log.fine("logic", "AFilterOutputStream", "first write - changing content length: orig=" + contentLengthToWrite + ", change=" + contentLenToAdd + ", newVal=" + (contentLengthToWrite+contentLenToAdd));
            	}
            	m_response.setContentLengthOnResponse(contentLengthToWrite + contentLenToAdd);
            }
    	}
    }

    protected void writeToStream(int b) throws IOException {
    	updateContentLengthIfNecessary();
    	m_streamRef.write(b);
    }
	
    protected void writeToStream(byte [] b) throws IOException {
    	updateContentLengthIfNecessary();
    	m_streamRef.write(b);
    }
    
    /**
     * Only raises the declared length, never lowers it: a declared 500 with 800 bytes to write
     * becomes 800, while 800 or more is left unchanged.
     */
    protected void validateContentLength(int numOfBytesToBeWritten) throws IOException {
        int contentLengthToWrite = m_response.getContentLength();
        // we won't update the CL if the original CL is -1
        if (contentLengthToWrite!= -1 && contentLengthToWrite < numOfBytesToBeWritten) {
           	if (m_log.isFineEnabled()){
        		m_log.fine("logic", "AFilterOutputStream", "validateContentLength - set content length is smaller than written bytes (not including instrumentation). Changing content length: orig=" + contentLengthToWrite + ", newVal=" + numOfBytesToBeWritten);
        	}
           	
           	m_response.setContentLength(numOfBytesToBeWritten);
        }
    }
	
    protected void writeToStream(byte [] b,int off,int len) throws IOException {
    	updateContentLengthIfNecessary();
    	m_streamRef.write(b,off,len);
    }
    
    public void writeToStream(ByteArrayOutputStream byteStream) throws IOException{
    	updateContentLengthIfNecessary();
    	byteStream.writeTo(m_streamRef);
    }

    protected void writeToStream(OutputStream stream,byte [] b) throws IOException {
	    	// The length hook runs only when the target is the wrapped stream itself; writes to
	    	// any other stream, such as a compressor or a memory buffer, leave it untouched.
	    	if(stream == m_streamRef)
	    		updateContentLengthIfNecessary();
	    	
	    	stream.write(b);
    }

    public void writeFirstScriptToStream(OutputStream stream,byte [] buf, int off, int len,int firstScriptInsertionIndex, byte [] firstScriptBytes,String charEnc,boolean writeInOnePart) throws IOException {
		if(stream == m_streamRef)
			updateContentLengthIfNecessary();
		
    	writeFirstScriptToStream(m_log,stream,buf, off, len, firstScriptInsertionIndex, firstScriptBytes,charEnc,writeInOnePart);
    }
    
    /**
     * Example with off=0, len=10, an insertion index of 4 and 3 script bytes: part one is
     * buf[0..4), part two is the 6 bytes from index 4, and the one-part array holds 13 bytes as
     * part one, script, part two. Both modes return 13. The insertion index is absolute in buf,
     * not relative to off.
     */
    private static int writeFirstScriptToStream(FilterLogger log,OutputStream stream,byte [] buf, int off, int len,int firstScriptInsertionIndex, byte [] firstScriptBytes,String charEnc,boolean writeInOnePart) throws IOException {
    	byte [] b = writeInOnePart ? new byte[len+firstScriptBytes.length] : null;    	
    	// An index equal to off gives an empty first part, so the script bytes are written first.
    	int firstPartLen = firstScriptInsertionIndex-off;
    	if(firstPartLen > 0){
	    	if(writeInOnePart){
	    		System.arraycopy(buf,off,b,0,firstPartLen);
	    	}
	    	else{
	           	if (log.isFineEnabled()){
	        		log.fine("logic", "writeFirstScriptToStream", "writing part 1, from " + off + " till " + firstScriptInsertionIndex );
	            	log.dump("writeFirstScriptToStream",buf,off,firstPartLen,charEnc);
	           	}
	    		stream.write(buf,off,firstPartLen);
	    	}
    	}
    	
    	int secondPartLen = len - firstPartLen;
    	if(writeInOnePart){
    		System.arraycopy(firstScriptBytes,0,b,firstPartLen,firstScriptBytes.length);
    		if(secondPartLen > 0)
    			System.arraycopy(buf,firstScriptInsertionIndex,b,firstPartLen+firstScriptBytes.length,secondPartLen);
    		
           	if (log.isFineEnabled()){
           		log.fine("logic", "writeFirstScriptToStream", "writing instrumented buffer in one part." );
    			log.dump("writeFirstScriptToStream",b,charEnc);
           	}
    		// In one-part mode the target stream receives a single write containing the whole
    		// instrumented buffer.
    		stream.write(b);
    		return b.length;
    	}

       	if (log.isFineEnabled()){
       		log.fine("logic", "writeFirstScriptToStream", "writing header bytes." );
			log.dump("writeFirstScriptToStream",firstScriptBytes,charEnc);
    		if(secondPartLen > 0){
               	log.fine("logic", "writeFirstScriptToStream", "writing part 2, from " + firstScriptInsertionIndex + " till the end - " + (len+off));
            	log.dump("writeFirstScriptToStream",buf,firstScriptInsertionIndex,secondPartLen,charEnc);
    		}
       	}
		stream.write(firstScriptBytes);
    	if(secondPartLen > 0)
    		stream.write(buf,firstScriptInsertionIndex,secondPartLen);
    	
    	return firstScriptBytes.length+len;
    }

    /**
     * Reports committed once a helper write has run the first-write length update, because the
     * header can no longer change after that point.
     */
    public boolean isCommitted(){
    	if (m_log.isFineEnabled()){
            m_log.fine("logic", "AFilterOutputStream", "isCommitted = " + !m_firstWrite);
        }
        return !m_firstWrite;
    }

    /**
     * Leaves the wrapped stream open, so instrumented bytes can still be written after the
     * application closes its stream.
     */
    public void close() throws IOException {
    	if (m_log.isFineEnabled()){
            m_log.fine("logic", "AFilterOutputStream", "close");
    	}
        m_closeAsked=true;
    }
    
    public void closePostFactum() throws IOException {
    	if(m_closeAsked){
        	if (m_log.isFineEnabled()){
                m_log.fine("logic", "AFilterOutputStream", "close asked previously - closing stream ref");
        	}
	        // Acts only if close was requested earlier; otherwise the wrapped stream stays open.
	        m_streamRef.close();
    	}
    }

    public void flush() throws IOException {
    	if (m_log.isFineEnabled())
            m_log.fine("logic", "AFilterOutputStream", "flush");
            
        m_streamRef.flush();
    }
    
    public int getTotalBytesWritten(){
    	return m_totalBytesWritten;
    }
    
    public boolean isStreamUsingAccumulation(){
    	return false;
    }
    
    public void setInstrumentAtTag(String instrumentAtTag){
    	m_instrumentAtTag = instrumentAtTag;
    }    
    
	public void setInstrumentAfterTag(boolean instrumentAfterTag){
		m_instrumentAfterTag = instrumentAfterTag;
	}
}
