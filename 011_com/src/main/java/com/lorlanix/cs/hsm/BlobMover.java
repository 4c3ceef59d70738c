/*
 * One BlobMoverStatus is shared by every call on this mover, so its counts, byte limit and abort
 * flag carry over between mailboxes and calls. The mailbox-level moveBlobs uses findItems to
 * select items through the index and the database. The per-mailbox moveBlobs walks those items in
 * batches, and moveBlob moves each one. Under the mailbox lock, moveBlob writes the new copy,
 * repoints the row, commits, and only then deletes the old blob.
 */
package com.lorlanix.cs.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.hsm.blobmover.LorlanixBlobMover;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.file.FileBlobStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves blobs between internal (file) volumes: for each mailbox, the items that the query and
 * types select and whose blobs sit on a source volume are copied to the destination volume, their
 * rows point at it, and the old blobs are deleted. The session stops at the next item once it is
 * asked to abort or the next blob would take it past the byte limit.
 */
public class BlobMover implements LorlanixBlobMover {

    private final BlobMoverStatus status = new BlobMoverStatus();
    /**
     * Items are processed in slices of this size; the default is 1000.
     */
    private int batchSize = 1000;

    @Override
    public BlobMoverStatus getStatus() {
        return status;
    }

    @Override
    public void setBatchSize(int size) {
        batchSize = size;
    }

    /**
     * Moves the blobs of the mailbox mboxId, or of every mailbox when mboxId is 0; only then does
     * the session end here, since a caller that passes mailboxes one by one ends it itself.
     */
    @Override
    public BlobMoverStatus moveBlobs(String query, Set<MailItem.Type> types, List<Short> srcVolumeIds,
            short dstVolumeId, Long maxBytes, int mboxId, String accountId) throws ServiceException {
        status.setDestVolumeId(dstVolumeId);
        status.setQuery(query);
        // When maxBytes is null, the status keeps whatever limit it already holds.
        if (maxBytes != null) {
            status.setMaxBytes(maxBytes);
        }
        // An mboxId above 0 selects that one mailbox; 0 or below selects every mailbox id on the
        // server.
        int[] mboxIds = mboxId > 0 ? new int[] { mboxId } : MailboxManager.getInstance().getMailboxIds();
        // The total and the set of mailboxes still to move are registered only for a whole-server
        // run.
        if (mboxId <= 0) {
            Set<Integer> all = new HashSet<>();
            for (int id : mboxIds) {
                all.add(id);
            }
            status.setTotalMailboxes(mboxIds.length);
            status.addMailboxToMove(all);
        }
        try {
            for (int id : mboxIds) {
                // This is checked before each mailbox, so after an abort the remaining mailboxes
                // are not even looked up.
                if (stopping()) {
                    break;
                }
                Mailbox mbox = MailboxManager.getInstance().getMailboxById(id);
                moveBlobs(mbox, findItems(mbox, query, types, srcVolumeIds), dstVolumeId, false);
                // The inner call returns normally when it stops, so a mailbox whose walk was cut
                // short is recorded here too.
                status.addMovedMailboxId(id);
            }
        } finally {
            // This runs in finally, so a whole-server run gets its end date even when a mailbox
            // throws.
            if (mboxId <= 0) {
                status.setEndDate();
            }
        }
        return status;
    }

    /**
     * Moves the blobs of the given items of the mailbox to the destination volume, in batches.
     */
    public void moveBlobs(Mailbox mbox, Collection<MovedItemInfo> items, short destVolumeId, boolean unloggedReplay)
            throws ServiceException {
        // The items are copied to a list so subList can slice them; with 2500 items the slices are
        // 0–1000, 1000–2000 and 2000–2500.
        List<MovedItemInfo> list = new ArrayList<>(items);
        for (int from = 0; from < list.size() && !stopping(); from += batchSize) {
            for (MovedItemInfo info : list.subList(from, Math.min(from + batchSize, list.size()))) {
                // This per-item check lets an abort set by the byte limit take effect in the
                // middle of a batch.
                if (stopping()) {
                    break;
                }
                moveBlob(mbox, info, destVolumeId);
            }
        }
        // The purge runs once per call, and also after a stop.
        mbox.purge(MailItem.Type.UNKNOWN);
    }

    /**
     * True, and the session marked aborted, once it was asked to stop.
     */
    private boolean stopping() {
        // Every call that sees the abort request also sets wasAborted, so a stop caused by the
        // byte limit is reported as aborted as well.
        if (status.shouldAbort()) {
            status.setWasAborted(true);
            return true;
        }
        return false;
    }

    private void moveBlob(Mailbox mbox, MovedItemInfo info, short destVolumeId) throws ServiceException {
        FileBlobStore store = FileBlobStore.getInstance();
        MailboxBlob oldBlob = store.getMailboxBlob(mbox, info.getId(), info.getModContent(),
                Short.toString(info.getVolumeId()), true);
        // A missing blob is logged and skipped and is not counted.
        if (oldBlob == null) {
            Log.hsm.warn("no blob for %s", info);
            return;
        }
        byte[] content;
        // The whole blob is read into memory because the size check and the rewrite both use the
        // bytes.
        try (InputStream in = store.getContent(oldBlob)) {
            content = in.readAllBytes();
        } catch (IOException e) {
            Log.hsm.error("unable to read blob of " + info, e);
            return;
        }
        // With 900 bytes moved, a limit of 1000 and a 200-byte blob, 1100 > 1000, so abort is set
        // and this blob stays where it is. A blob that lands exactly on the limit passes.
        if (status.getNumBytesMoved() + content.length > status.getMaxBytes()) {
            Log.hsm.info("exceeded limit of %d bytes", status.getMaxBytes());
            status.setShouldAbort(true);
            return;
        }
        DbPool.DbConnection conn = null;
        // The lock covers the write, the row change, the commit and the delete, and the finally
        // block releases it.
        mbox.lock.lock();
        try {
            // The new copy is written first, so the old blob stays valid until the row points at
            // the new one.
            store.storeIncoming(new ByteArrayInputStream(content), true, mbox, info.getId(), info.getModContent(),
                    destVolumeId);
            conn = DbPool.getConnection();
            // A false result means the item changed. The new copy is removed and nothing is
            // committed, so the row and the old blob stay as they were.
            if (!DbBlobMover.alterVolume(conn, mbox, info, destVolumeId)) {
                Log.hsm.warn("item changed while moving, left in place: %s", info);
                store.delete(store.getMailboxBlob(mbox, info.getId(), info.getModContent(),
                        Short.toString(destVolumeId), false));
                return;
            }
            // The commit comes before the old blob is deleted, so the row never points at a blob
            // that is gone.
            conn.commit();
            store.delete(oldBlob);
            MessageCache.purge(info.getBlobDigest());
            status.incrementNumMoved(1);
            status.incrementNumBytesMoved(content.length);
        } catch (IOException e) {
            // An IOException is logged and leaves the counts unchanged; a ServiceException
            // propagates after the finally block runs.
            Log.hsm.error("unable to move blob of " + info, e);
        } finally {
            mbox.lock.release();
            DbPool.quietClose(conn);
        }
    }

    private List<MovedItemInfo> findItems(Mailbox mbox, String query, Set<MailItem.Type> types, List<Short> srcVolumeIds)
            throws ServiceException {
        List<MovedItemInfo> infos = new ArrayList<>();
        // The first pass reads live items and the second reads dumpster items.
        for (boolean fromDumpster : new boolean[] { false, true }) {
            List<Integer> itemIds = new ArrayList<>();
            // The search has no sort and a limit of Integer.MAX_VALUE, so every hit is collected.
            try (LorlanixQueryResults results = mbox.index.search(new OperationContext(mbox), query, types, SortBy.NONE,
                    Integer.MAX_VALUE, fromDumpster)) {
                while (results.hasNext()) {
                    itemIds.add(results.getNext().getItemId());
                }
            }
            DbPool.DbConnection conn = DbPool.getConnection();
            try {
                // The database keeps only those hits whose blobs are on one of the source volumes.
                infos.addAll(DbBlobMover.getItemInfo(conn, mbox, itemIds, srcVolumeIds, fromDumpster));
                // Earlier revisions are added only when the local server enables moving them.
                if (Provisioning.getInstance().getLocalServer().isHsmMovePreviousRevisions()) {
                    infos.addAll(DbBlobMover.getItemsFromRevisions(conn, mbox, itemIds, srcVolumeIds, fromDumpster));
                }
            } finally {
                DbPool.quietClose(conn);
            }
        }
        return infos;
    }
}
