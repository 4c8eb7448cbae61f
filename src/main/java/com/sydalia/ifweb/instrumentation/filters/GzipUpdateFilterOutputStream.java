package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

/**
 *  This class is an output filter stream for Gzip compressed content.
 *  It assumes the base java gzip compression format according to
 *  java.util.zip.GZIPOutputStream.
 *
 *  the format of data being streamed into the filter when compressed:
 *   1) Gzip Header (10 bytes or more if flags are set)
 *   2) Gzip Payload (Deflate Block)
 *   3) Gzip Trailer (8 bytes: 4 for crc + 4 for size)
 *   Where  content-length = 1 + 2 + 3
 *
 *  Task of filter: check total bytes written against length.
 *  write compressed firstScript block after Gzip Header
 *
 */
public class GzipUpdateFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream
{
	/**
	 * Reused by write(int) so single bytes take the same path as array writes without a new array
	 * per call.
	 */
	private final byte[] m_singleByteArr = new byte[1];
    private final CompBlockData m_scriptBlocks; //this is the compressed first script

    private boolean m_firstScriptWritten = false;
    private final FinalBytesDepot m_finalBytes;

    /**
     * Starts at the fixed 10-byte gzip header and is raised by 2 once the FLG byte shows FHCRC.
     * The script block is inserted at this offset.
     */
    private int  m_gzipHeaderSize  = Constants.GZIP_HEADER_SIZE;
    private boolean m_fhcrcBitFound = false;
    /**
     * Stays 0 until getLenToAddToContentLen() is called. It then holds the script length, so the
     * last-write check counts the bytes added to the content length.
     */
    private int m_lenAddedToCl = 0;

    public GzipUpdateFilterOutputStream(ResponseWrapper resp, FilterLogger log,
                                        CompBlockData scriptBlocks)
    throws IOException
    {
        super(resp.getOriginalOutputStream(), resp, log);

        m_scriptBlocks = scriptBlocks;

        // depot holds the 8 gzip trailer bytes
        m_finalBytes = new FinalBytesDepot(Constants.GZIP_TRAILER_SIZE);
    }

    /*
     * Process the caller's buffer, if the firstScript were not yet processed
     * returns the number of bytes that can be written to the stream.
     */
    private int instrumentForFirstScript(byte[] buf, int off , int len) throws IOException
    {
        // The script is inserted only once. Returning 0 tells write() that nothing was written
        // here.
        if (m_firstScriptWritten)
        {
            return 0;
        }

        // check for FLG byte, FHCRC bit
        if (!m_fhcrcBitFound)
        {
            /*
             * for GZIPOutputStream:  Offset of FLG byte is fixed
             *   note: in normal use case, this will enter ONLY on first write or only the first write that is big enough.
             */
            int flgByteIndex = Constants.GZIP_HEADER_FLG_BYTE_INDEX
                                                          - m_totalBytesWritten  + off;
            // FLG is byte 3 of the stream, and flgByteIndex maps it into buf. Example: off=0 with
            // 2 bytes already written gives index 1, so this write holds FLG only if len > 1.
            if (flgByteIndex < off + len) //means this is a big enough write
            {
                // Set before the bit test, so the FLG byte is examined only once whatever its
                // value.
                m_fhcrcBitFound  = true;

                /*
                Bit0    FLG.FTEXT
                Bit1    FLG.FHCRC      2-byte header CRC follows the header
                Bit2    FLG.FEXTRA
                Bit3    FLG.FNAME
                Bit4    FLG.FCOMMENT
                Bit5    FLG.ENCRYPT
                Bit6    FLG.FRESERVED
                Bit7    FLG.FRESERVED
                */

                if ((buf[flgByteIndex] & Constants.GZIP_FHCRC_BIT) ==
                                             Constants.GZIP_FHCRC_BIT)
                {
                    if (m_log.isFineEnabled())
                    {
                        m_log.fine("logic", "GzipUpdateFilterOutputStream",
                                   new StringBuffer("Flg byte is found on index = ")
                                     .append(flgByteIndex).append(", FLG = ")
                                     .append(Integer.toHexString(buf[flgByteIndex]))
                                     .append(", FHCRC bit is turned ON.").toString());
                    }

                    // FHCRC adds a 2-byte header CRC, so the script goes in at byte 12 instead of
                    // 10.
                    m_gzipHeaderSize += Constants.GZIP_CRC16_SIZE;
                }
                else
                {
                    if (m_log.isFineEnabled())
                    {
                        m_log.fine("logic", "GzipUpdateFilterOutputStream",
                                   new StringBuffer("Flg byte is found on index = ")
                                     .append(flgByteIndex).append(", FLG = ")
                                     .append(Integer.toHexString(buf[flgByteIndex]))
                                     .append(", FHCRC bit is turned off.").toString());
                    }
                }
            }
        }

        /* Here we calc where to start writting the first script within this buffer.
         */
        int firstScriptInsertionIndex = m_gzipHeaderSize  - m_totalBytesWritten + off;

        // Example: header 10, 4 bytes written, off=0, len=3 gives index 6 > 3, so the header is
        // not complete yet. An index equal to off+len still inserts, at the end of this buffer.
        if (firstScriptInsertionIndex > off + len)
        {
            if (m_log.isFineEnabled())
            {
                 m_log.fine("logic", "GzipUpdateFilterOutputStream",
                     new StringBuffer("didn't reach the end of the Gzip header: ")
                       .append(m_totalBytesWritten + len).append(" < ")
                       .append(m_gzipHeaderSize).append(",  firstScriptInsertionIndex=")
                       .append(firstScriptInsertionIndex).append(" > endBufIndex=")
                       .append(off + len).toString());
            }
            // Returning 0 makes write() pass the whole buffer through unchanged and accumulate
            // nothing.
            return 0;
        }
        else
        {
            // From here on, every write() goes through the trailer-accumulation path.
            m_firstScriptWritten = true;

            // first need to check that there is something to accumulate -
            // if the stream is about to be ended by this write - then we should accumulate.
            // in case that equals -1 (chunked) then always accumulate.
            int cl 	= m_response.getContentLength();


            // 3rd parameter to getNumOfBytesToAccumulate()
            int maxLenToAcc = len + off - firstScriptInsertionIndex;
            // maxLenToAcc counts only bytes after the insertion point, so header bytes are never
            // held back. The script length is added because the content length includes it.
            int numOfBytesToAcc 	= getNumOfBytesToAccumulate(
                                                      cl,
                                                      len + m_lenAddedToCl,
                                                      maxLenToAcc);
            // The last numOfBytesToAcc bytes of buf are held back as possible trailer bytes.
            int lenToWrite = len - numOfBytesToAcc;

            if ((numOfBytesToAcc > 0) && (m_log.isFineEnabled()))
            {
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                    new StringBuffer("Num of bytes to accumulate = ").
                    append(numOfBytesToAcc).toString());
            }

            // The total advances by the count writeFirstScriptToStream returns, not by lenToWrite.
            m_totalBytesWritten +=
            super.writeFirstScriptToStream(buf, off ,
                                            lenToWrite,
                                            firstScriptInsertionIndex,
                                            m_scriptBlocks.m_firstScriptZipBlock,
                                            null, InstanceContext.isOracleServer());

            // A nonzero return tells write() that this buffer was already written.
            return lenToWrite;
        }
    }

    public int getLenToAddToContentLen()
    {
        // The caller adds this to the content length. It is also kept for the last-write check
        // above.
        m_lenAddedToCl = m_scriptBlocks.m_firstScriptZipBlock.length;
        return m_lenAddedToCl;
    }

    /*
     * If numOfBytesToAcc > 0 it adds the last several
     * bytes to the accumulator (FinalBytesDepot).  Assuming at this point there are
     * Never more then the footer size (8) to accumulate.
     * When the content length shows the stream is complete it calls instrumentGzipTrailer
     * and fixes crc and size of footer (trailer).
     */
    private void instrumentForSecondScript(byte[] b, int off, int len,
                                           int numOfBytesToAcc) throws IOException
    {
        // Nothing is accumulated before the script has been inserted.
        if (!m_firstScriptWritten)
        {
            return;
        }

        /*
         * Takes last several relevant bytes from the caller's buffer in order to inject them later.
         */
        if (numOfBytesToAcc > 0)
        {
            if (m_log.isFineEnabled())
            {
                // log message in the event this is not last buffer chunk
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                        new StringBuffer("Accumulating the last ").
                        append(numOfBytesToAcc).
                        append(" bytes from the original buffer").toString());
                m_log.finest("logic", "GzipUpdateFilterOutputStream",
                    Utils.byteArrayToStr(b, off + len - numOfBytesToAcc,
                                           numOfBytesToAcc));
            }
            // add the last N bytes.
            m_finalBytes.addByte(b, off + len - numOfBytesToAcc, numOfBytesToAcc);

            // When the content length equals the bytes written plus 8, only the trailer remains,
            // and the depot should now hold all of it. This is checked only on writes that
            // accumulated bytes.
            if (m_response.getContentLength() == (m_totalBytesWritten + Constants.GZIP_TRAILER_SIZE))
            {
               //final chunk was written
               // Fixes the CRC and size
               instrumentGzipTrailer();
            }
        }
        else if (m_log.isFineEnabled())
        {
            m_log.fine("logic", "GzipUpdateFilterOutputStream",
                    "no bytes to Accumulate, skipping the last write check.");
        }
    }

    /*
     * Writes the saved bytes that can no longer be part of the trailer,
     * given that numOfBytesToAcc more bytes are about to be accumulated.
     */
    private void writeAccumulatedBytes(int numOfBytesToAcc) throws IOException
    {
        int numOfBytesInDepot =	m_finalBytes.getSize();
        // The depot keeps at most 8 bytes. Example: 6 saved and 5 incoming gives 3 saved bytes
        // that can no longer be trailer bytes.
        int lenFromSavedBytesToWrite = numOfBytesInDepot + numOfBytesToAcc - Constants.GZIP_TRAILER_SIZE;

        if (lenFromSavedBytesToWrite > 0)
        {
            byte[] part = m_finalBytes.getBytes(lenFromSavedBytesToWrite);

            if (m_log.isFineEnabled())
            {
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                    new StringBuffer("Writing ").
                    append(lenFromSavedBytesToWrite).
                    append(" bytes from ").
                    append(m_finalBytes.getSize()).
                    append(" prev saved bytes.").toString());
                m_log.dump("GzipUpdateFilterOutputStream", part);
            }
            // Saved bytes precede the current buffer in the stream, so they must go out before
            // write() sends any new bytes.
            m_streamRef.write( part);
            m_totalBytesWritten += lenFromSavedBytesToWrite;
        }
    }

    private void instrumentGzipTrailer() throws IOException
    {
        // Per the gzip format, the trailer is the CRC-32 followed by ISIZE, 4 bytes each.
        byte[] gzipTrailer = m_finalBytes.getBytes();

        if (m_log.isFineEnabled())
        {
            m_log.fine("logic", "GzipUpdateFilterOutputStream",
                new StringBuffer("Last write detected. gzip trailer = ").append(
                  (gzipTrailer != null) ? Utils.byteArrayToStr(gzipTrailer) : "null").toString());
        }

        // With fewer than 8 saved bytes nothing is written, and the case is only logged at fine
        // level.
        if ((gzipTrailer != null) && (gzipTrailer.length == Constants.GZIP_TRAILER_SIZE))
        {
            // Fill in the trailer
            long crc =  Zlib.bufToLong(gzipTrailer, 0);
            long size = Zlib.bufToLong(gzipTrailer, 4);

            if (m_log.isFineEnabled()) m_log.fine("logic", "GzipUpdateFilterOutputStream",
                new StringBuffer("data extracted from gzip trailer: crc=")
                  .append(crc).append(", size=").append(size).toString());

            if (m_log.isFineEnabled())
            {
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                   new StringBuffer("running Zlib.crc32_combine(")
                     .append(m_scriptBlocks.m_firstScriptCrc).append(", ")
                     .append(crc).append(", ")
                     .append((int)size).append(") & updating size by ")
                     .append(m_scriptBlocks.m_firstScriptStrLen).toString());
            }

            // The script precedes the original data, so the combined CRC is the script CRC
            // extended over size bytes of data.
            crc  = Zlib.crc32_combine(m_scriptBlocks.m_firstScriptCrc, crc, (int)size);
            // ISIZE is the total uncompressed length. Example: a 100-byte script before 5000 bytes
            // of data gives 5100.
            size = size + m_scriptBlocks.m_firstScriptStrLen;


            if (m_log.isFineEnabled())
            {
                 m_log.fine("logic", "GzipUpdateFilterOutputStream",
                    new StringBuffer("writing processed data to trailer: crc=")
                      .append(crc).append(", size=").append(size).toString());
            }

            Zlib.longToBuf(crc,  gzipTrailer, 0);
            Zlib.longToBuf(size, gzipTrailer, 4);

            if (m_log.isFineEnabled())
            {
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                   "final gzip trailer before writing to stream:");
                m_log.dump("GzipUpdateFilterOutputStream", gzipTrailer);
            }

            // Update the original stream
            m_streamRef.write(gzipTrailer);
        }

        else if (m_log.isFineEnabled())
        {
            m_log.fine("logic", "GzipUpdateFilterOutputStream",
                new StringBuffer("Warn - Gzip trailer is smaller then excpected (")
                  .append((gzipTrailer != null)?gzipTrailer.length:0).append("<")
                  .append(Constants.GZIP_TRAILER_SIZE).append(")").toString());
        }
    }


    public void write(int b) throws IOException
    {
        if (m_log.isFineEnabled())
        {
            m_log.dump("GzipUpdateFilterOutputStream", b);
        }

        m_singleByteArr[0] = (byte)b;
        // Goes through the array path so single-byte writes are also counted and accumulated.
        this.write(m_singleByteArr, 0, 1);
    }

    public void write(byte b[]) throws IOException
    {
        this.write(b, 0, b.length);
    }

    /*
     * NOTES:
     *  - caller assumes that bytes were written only when this method is finished. So if we skip some bytes
     *    (didn't write to original stream) - it expects that later we write them.
     *  - order is critical.
     */
    public void write(byte b[], int off, int len) throws IOException
    {
        if (m_log.isFineEnabled())
        {
            m_log.dumpWithHeader("GzipUpdateFilterOutputStream", b, off, len);
        }

        int numOfBytesWrittenFromBuf = 0;
        int numOfBytesToAcc = 0;

        // Before insertion, instrumentForFirstScript decides the split. After it, the whole buffer
        // is a candidate for the trailer.
        if (m_firstScriptWritten)
        {
            numOfBytesToAcc = getNumOfBytesToAccumulate(m_response.getContentLength(), len, len);

            // Must run before any byte of this buffer is written, to keep stream order.
            writeAccumulatedBytes(numOfBytesToAcc);
        }
        else
        {
            numOfBytesWrittenFromBuf = instrumentForFirstScript(b, off, len);
            // 0 means the buffer was not handled there and is written normally below. Otherwise
            // the unwritten remainder is the accumulated tail.
            numOfBytesToAcc = (numOfBytesWrittenFromBuf == 0) ? 0 : (len - numOfBytesWrittenFromBuf);
        }

        // Skipped when instrumentForFirstScript already wrote this buffer together with the
        // script.
        if (numOfBytesWrittenFromBuf == 0)
        {
            int lenToWrite = len - numOfBytesToAcc;

            if (lenToWrite > 0)
            {
                super.writeToStream(b, off, lenToWrite);
                m_totalBytesWritten += lenToWrite;

                if (m_log.isFineEnabled())
                {
                    m_log.fine("logic", "GzipUpdateFilterOutputStream",
                        new StringBuffer("Written ").append(lenToWrite).
                        append(" bytes from ").append(len).append( ". accumulating the rest.").toString());
                    m_log.fine("logic", "GzipUpdateFilterOutputStream",
                        "Written the following:");
                    m_log.dump("GzipUpdateFilterOutputStream", b, off, lenToWrite);
                }
            }
        }

        //order is critical - must first write to instrument before 2nd script.
        instrumentForSecondScript(b, off, len, numOfBytesToAcc);
    }

    /*
     * This is the main function that treats part of the buffer  needs to be sent
     * to the accumulator (finalBytes) and be written to stream later
     * Algorithm:
     *  - don't accumulate bytes if the content length shows this write can't reach the trailer.
     *	- buffer may include part of last bytes which were already added to this accumulator before
     */
    private int getNumOfBytesToAccumulate(int cl,
                                          int lenNotYetAddedToTotal,
                                          int maxLenToAcc)
    {
        // Example: cl=1000 with 900 written and len=50 gives 958 < 1000, so 0. With len=95, 1003
        // >= 1000 gives min(95, 8) = 8. cl == -1 always accumulates up to 8.
        int numOfBytesToAcc = 0;

        // there is content length and it is beyond (this chunk + total + trailer)
        // means this is not last chunk - so don't accumulate
        if ((cl != -1)  && (cl > m_totalBytesWritten + lenNotYetAddedToTotal + Constants.GZIP_TRAILER_SIZE))
        {
            numOfBytesToAcc = 0;
        }
        else
        {
            // otherwise accumulate the maximum size of foot.
            numOfBytesToAcc =
                Math.min(maxLenToAcc, Constants.GZIP_TRAILER_SIZE);
        }

        return numOfBytesToAcc;
    }

    /*****************************************************************************
     * In case there is no content-length chain MUST end the stream by itself
     * We assume calling filter know how much to write (content-length) but the
     * thing is we want to inject script - so we send extra data - so user must
     * inform us that he wants to stop content handling by using this method
     *****************************************************************************/

    public void finishInstrumentation() throws IOException
    {
        // Doing this last-chunk handling only if the first script was written
        // and there is no content-length (-1)
        if (m_firstScriptWritten && (m_response.getContentLength() == -1))
        {
            // Only used without a content length. With a known length, the trailer is written by
            // the last write().
            if (m_log.isFineEnabled())
            {
                m_log.fine("logic", "GzipUpdateFilterOutputStream",
                    "chainEnded - Instrumenting footer bytes as last chunk");
            }

            try
            {
                instrumentGzipTrailer(); // Writes to original stream before flush
                // The rebuilt trailer must be written before this flush.
                m_streamRef.flush();
            }
            catch(IOException ex)
            {
                // The failure is only logged and is not passed on to the caller.
                m_log.fine("logic", "GzipUpdateFilterOutputStream", "Warn - Unable to write last chunk: ", ex);
            }
        }
    }
}
