// Stand-in for the host server's growable byte buffer: written as a stream, then read back as one.
package com.lorlanix.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BigByteBuffer extends ByteArrayOutputStream {

    /** Ends the writing; what was written is then read with getInputStream. */
    public void doneWriting() {
    }

    public int length() {
        return size();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

    /** Lets go of what was written. */
    public void destroy() {
        reset();
        buf = new byte[0];
    }
}
