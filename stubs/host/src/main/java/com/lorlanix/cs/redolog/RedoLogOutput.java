// Stand-in for the host server's redo log writer: the fields of an operation as binary data.
package com.lorlanix.cs.redolog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RedoLogOutput {

    private final DataOutputStream out;

    public RedoLogOutput(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeShort(short v) throws IOException {
        out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeUTF(String v) throws IOException {
        out.writeUTF(v);
    }
}
