// Stand-in for the host server's redo log operation: a mailbox operation that serializes to the
// log with its version and mailbox, reads back from it, and replays.
package com.lorlanix.cs.redolog.op;

import com.lorlanix.cs.mailbox.MailboxOperation;
import com.lorlanix.cs.redolog.RedoLogInput;
import com.lorlanix.cs.redolog.RedoLogOutput;
import com.lorlanix.cs.redolog.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class RedoableOp {

    private final MailboxOperation operation;
    private Version version = Version.LATEST;
    private int mailboxId;
    private boolean unloggedReplay;

    protected RedoableOp(MailboxOperation operation) {
        this.operation = operation;
    }

    public MailboxOperation getOperation() {
        return operation;
    }

    public Version getVersion() {
        return version;
    }

    public int getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(int mailboxId) {
        this.mailboxId = mailboxId;
    }

    /** True when a replay must not be logged again. */
    public boolean getUnloggedReplay() {
        return unloggedReplay;
    }

    public void setUnloggedReplay(boolean unloggedReplay) {
        this.unloggedReplay = unloggedReplay;
    }

    protected abstract String getPrintableData();

    protected abstract void serializeData(RedoLogOutput out) throws IOException;

    protected abstract void deserializeData(RedoLogInput in) throws IOException;

    public abstract void redo() throws Exception;

    /** The operation as the log keeps it: version, mailbox id, then its own data. */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RedoLogOutput out = new RedoLogOutput(bytes);
        out.writeShort((short) version.getMajor());
        out.writeShort((short) version.getMinor());
        out.writeInt(mailboxId);
        serializeData(out);
        return bytes.toByteArray();
    }

    /** Reads what serialize wrote into this operation. */
    public void deserialize(byte[] data) throws IOException {
        RedoLogInput in = new RedoLogInput(new ByteArrayInputStream(data));
        version = new Version(in.readShort(), in.readShort());
        mailboxId = in.readInt();
        deserializeData(in);
    }

    @Override
    public String toString() {
        return operation + " mailbox=" + mailboxId + " " + getPrintableData();
    }
}
