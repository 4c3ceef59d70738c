package com.lorlanix.cs.convertd;

import com.lorlanix.common.util.LorlanixLog;

import java.io.ByteArrayOutputStream;

/**
 * A specialized <code>ByteArrayOutputStream</code> that truncates output if
 * it exceeds a specified maximum size. Truncation is indicated by the
 * truncated flag, see {@link #isTruncated()}.
 */
class TruncatingByteArrayOutputStream extends ByteArrayOutputStream {

    private int mMaxSize;
    private boolean mIsTruncated = false;

    static {
        LorlanixLog.convert.info("Using TruncatingByteArrayOutputStream");
    }
        
    /**
     * Creates a new output stream with the specified maximum size in bytes.
     * 
     * @param maxSize max size
     */
    public TruncatingByteArrayOutputStream(int maxSize) {
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize value " + maxSize + " must be >= 0");
        }
        mMaxSize = maxSize;
    }

    /**
     * Checks if the stream content is truncated.
     * 
     * @return truncated flag
     */
    public boolean isTruncated() {
        return mIsTruncated;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    public synchronized void write(byte[] b, int off, int len) {
        if (mIsTruncated) {
            return;
        }
        if (b != null && size() + len > mMaxSize) {
            mIsTruncated = true;
            return;
        }
        super.write(b, off, len);
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(int)
     */
    public synchronized void write(int b) {
        if (mIsTruncated) {
            return;
        }
        if (size() == mMaxSize) {
            mIsTruncated = true;
            return;
        }
        super.write(b);
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#reset()
     */
    public synchronized void reset() {
        mIsTruncated = false;
        super.reset();
    }
    
}
