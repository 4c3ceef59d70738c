// Stand-in for the host server's redo log reader.
package com.lorlanix.cs.redolog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads each value through a DataInputStream, so values must be read in the order they were
 * written.
 */
public class RedoLogInput {

    private final DataInputStream in;

    public RedoLogInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }
}
