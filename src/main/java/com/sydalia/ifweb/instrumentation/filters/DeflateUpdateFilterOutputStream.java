package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

/**
 * Pass through stream that also inserts the first script block into the
 * beginning of the stream.
 */
public class DeflateUpdateFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {

    /**
     * buffer for writing a single byte through the array write
     */
    private final byte[] m_singleByteArr = new byte[1];
    /**
     * Set only once. Just the first write carries the script block.
     */
    private boolean m_firstScriptWritten = false;
    private final CompBlockData m_scriptBlocks;

    /**
     * create an output stream that inserts the first script block into the returned data body
     * 
     * @param resp the originating reponse, whose original output stream is written to
     * @param log a stream to write messages to
     * @param scriptBlocks the compressed script blocks to insert
     * @throws IOException if the stream cannot be created
     */
    public DeflateUpdateFilterOutputStream(ResponseWrapper resp, FilterLogger log, CompBlockData scriptBlocks) throws IOException {
        super(resp.getOriginalOutputStream(), resp, log);
        m_scriptBlocks = scriptBlocks;
    }

    /**
     * Returns true when this call wrote the buffer together with the script block. Returns false
     * when the caller still has to write it.
     */
    private boolean instrumentForFirstScript(byte[] buf, int off, int len) throws IOException {
        if (m_firstScriptWritten) {
            return false;
        }

        // The flag is set before writing, so a write that throws is never retried with a second
        // script block.
        m_firstScriptWritten = true;
        m_totalBytesWritten += super.writeFirstScriptToStream(buf, off, len, 0, m_scriptBlocks.m_firstScriptZipBlock, null, InstanceContext.isOracleServer());

        return true;
    }

    /**
     * The body grows by exactly the size of the inserted compressed block, and Content-Length must
     * grow by the same amount.
     */
    public int getLenToAddToContentLen() {
        return m_scriptBlocks.m_firstScriptZipBlock.length;
    }

    public void write(int b) throws IOException {
        if (m_log.isFineEnabled()) {
            m_log.dump("DeflateUpdateFilterOutputStream", b);
        }
        // One array is reused for every single-byte write on this instance.
        m_singleByteArr[0] = (byte) b;
        write(m_singleByteArr, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /*
     * write some consequent bytes of the body. the first script block is
     * written together with the first buffer.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (m_log.isFineEnabled()) {
            m_log.dumpWithHeader("DeflateUpdateFilterOutputStream", b, off, len);
        }
        // The very first call, even a single byte, is written by instrumentForFirstScript together
        // with the script block.
        if (!instrumentForFirstScript(b, off, len)) {
            // the first script was already written,
            // just write the original buffer
            super.writeToStream(b, off, len);
            m_totalBytesWritten += len;
            if (m_log.isFineEnabled()) {
                m_log.fine("logic", "DeflateUpdateFilterOutputStream", "Written the original unchanged buffer.");
            }
        }
    }

    public void finishInstrumentation() throws IOException {
    }
}
