/*
 * Records a move of message blobs to another storage volume in the redo log and replays it. The
 * constructor with arguments is used when logging, and the no-argument one is used before
 * deserializeData fills the fields from a log entry. serializeData and deserializeData must read
 * and write the same fields in the same order, with the version gates matching. redo looks up the
 * mailbox by its logged id and hands the item list and destination volume to a new BlobMover.
 */
package com.lorlanix.cs.redolog.op;

import com.lorlanix.cs.hsm.BlobMover;
import com.lorlanix.cs.hsm.MovedItemInfo;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.MailboxOperation;
import com.lorlanix.cs.redolog.RedoLogInput;
import com.lorlanix.cs.redolog.RedoLogOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class MoveBlobs extends RedoableOp {

    /**
     * Upper bound on the item count, checked both when writing and when reading, so a bad count
     * cannot size a huge list.
     */
    private static final int MAX_ITEMS = 1000000;
    private short mDestVolumeId;
    /**
     * Set by the argument constructor or by deserializeData, and must be set before
     * getPrintableData or serializeData runs.
     */
    private Collection<MovedItemInfo> mItemList;

    public MoveBlobs() {
        super(MailboxOperation.MoveBlobs);
    }

    public MoveBlobs(int mailboxId,
                     short destVolumeId,
                     Collection<MovedItemInfo> items) {
        this();
        setMailboxId(mailboxId);
        mDestVolumeId = destVolumeId;
        mItemList = items;
    }

    /**
     * Produces text such as "destVol=3, numItems=2, items={" followed by each item's toString on
     * its own line and a closing brace.
     */
    protected String getPrintableData() {
        StringBuffer sb = new StringBuffer("destVol=");
        sb.append(mDestVolumeId);
        sb.append(", numItems=").append(mItemList.size());
        sb.append(", items={\n");
        for (MovedItemInfo item : mItemList) sb.append(item).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Each entry is written as int id, short volume, int mod content and UTF digest, then the
     * dumpster flag when the version is at least 1.30 and the revision flag when it is at least
     * 1.35.
     */
    protected void serializeData(RedoLogOutput out) throws IOException {
        out.writeShort(mDestVolumeId);
        int numItems = mItemList.size();
        if (numItems > MAX_ITEMS)
            throw new IOException("Item list longer than max of " + MAX_ITEMS);

        out.writeInt(numItems);
        for (MovedItemInfo item : mItemList) {
            out.writeInt(item.getId());
            out.writeShort(item.getVolumeId());
            out.writeInt(item.getModContent());
            out.writeUTF(item.getBlobDigest());
            if (getVersion().atLeast(1, 30))
                out.writeBoolean(item.fromDumpster());
            if (getVersion().atLeast(1, 35))
                out.writeBoolean(item.fromRevision());
        }
    }

    protected void deserializeData(RedoLogInput in) throws IOException {
        mDestVolumeId = in.readShort();
        int numItems = in.readInt();
        // The check runs before allocation, so an oversized count fails here instead of in the
        // ArrayList constructor.
        if (numItems > MAX_ITEMS)
            throw new IOException("Item list longer than max of " + MAX_ITEMS);

        mItemList = new ArrayList<>(numItems);
        for (int i = 0; i < numItems; i++) {
            int id = in.readInt();
            short vol = in.readShort();
            int rev = in.readInt();
            String digest = in.readUTF();
            // Entries from versions before 1.30 or 1.35 carry no flag, so it stays false.
            boolean fromDumpster = false;
            if (getVersion().atLeast(1, 30))
                fromDumpster = in.readBoolean();
            boolean fromRevision = false;
            if (getVersion().atLeast(1, 35))
                fromRevision = in.readBoolean();
            MovedItemInfo item = new MovedItemInfo(id, vol, rev, digest, fromDumpster, fromRevision);
            mItemList.add(item);
        }
    }

    @Override
    public void redo() throws Exception {
        Mailbox mbox = MailboxManager.getInstance().getMailboxById(getMailboxId());
        BlobMover mover = new BlobMover();
        // The unlogged-replay flag is passed through, so the mover can tell a replay from a live
        // move.
        mover.moveBlobs(mbox, mItemList, mDestVolumeId, getUnloggedReplay());
    }
}
