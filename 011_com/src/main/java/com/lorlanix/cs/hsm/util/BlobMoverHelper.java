/*
 * Static helpers used by the blob mover. They find candidate items through an index search
 * followed by a database lookup, commit a new locator and then remove the old blob, check whether
 * an account is local, map mailbox ids to account ids, and read the worker count. Each database
 * helper takes its own pooled connection and closes it quietly in finally.
 */
package com.lorlanix.cs.hsm.util;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.db.DbMailbox;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.hsm.MovedItemInfo;
import com.lorlanix.cs.hsm.blobmover.DbLorlanixBlobMover;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StoreManager;
import com.lorlanix.storemanagers.store.GenericStoreManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class BlobMoverHelper {

    /**
     * Worker count used when the local config value is zero or negative.
     */
    public static final int PARALLELISM_LEVEL = 5;


    /**
     * Runs under the mailbox lock: it points the item at the new locator and commits, then deletes
     * the old blob and purges the cached message. Returns false on ServiceException; an
     * IOException propagates. The lock is always released.
     */
    public static boolean deleteOldBlobs(StoreManager srcStoreManager, Mailbox mbox, MovedItemInfo info,
                                         MailboxBlob oldMessageBlob, String locator) throws IOException {
        DbPool.DbConnection conn = null;
        try {
            mbox.lock.lock();
            conn = DbPool.getConnection();

            // Update db
            DbLorlanixBlobMover.alterVolume(conn, mbox, info, locator);
            // The old blob goes only once the new location is committed.
            conn.commit();

            // Delete old blob from old volume
            srcStoreManager.delete(oldMessageBlob);
            // Drops any cached message stored under this blob digest, so later reads load the
            // content again.
            MessageCache.purge(info.getBlobDigest());
        } catch (ServiceException e) {
            // A ServiceException from any step yields false, including one from the delete after
            // the new locator is already committed.
            return false;
        } finally {
            mbox.lock.release();
            DbPool.quietClose(conn);
        }

        return true;
    }

    /**
     * Variant for GenericStoreManager sources that deletes by the item's stored locator rather
     * than by a MailboxBlob. It returns true even when deleteFromStore reports false, because that
     * flag is only logged.
     */
    public static boolean deleteOldBlobs(GenericStoreManager srcStoreManager, Mailbox mbox, MovedItemInfo info,
                                         String newBlob) throws IOException {
        DbPool.DbConnection conn = null;
        try {

            mbox.lock.lock();

            conn = DbPool.getConnection();
            // update db
            DbLorlanixBlobMover.alterVolume(conn, mbox, info, newBlob);
            // The commit comes before the delete, so the item never points at a blob that has
            // already been removed.
            conn.commit();

            // delete old blob from old volume
            boolean deleteFlag = srcStoreManager.deleteFromStore(info.getLocator(), mbox);
            Log.hsm.debug("deleteFlag: %s, locator: %s", deleteFlag, info.getLocator());
            MessageCache.purge(info.getBlobDigest());
        } catch (ServiceException e) {
            return false;
        } finally {
            mbox.lock.release();
            DbPool.quietClose(conn);
        }
        return true;
    }

    public static List<MovedItemInfo> findSuitableItemsForMovements(String query, Set<MailItem.Type> types, List<Short> srcVolumeIds,
                                                                    Mailbox mbox) {

        List<MovedItemInfo> infos = new ArrayList<>();
        // Runs the same query twice, first over live items and then over the dumpster, and appends
        // both passes' results to one list in that order.
        for (boolean fromDumpster : new boolean[]{false, true}) {
            List<Integer> itemIds = new ArrayList<>();
            try {
                try (LorlanixQueryResults results = mbox.index.search(new OperationContext(mbox), query, types, SortBy.NONE, 10000, fromDumpster)) {
                    while (results.hasNext()) {
                        itemIds.add(results.getNext().getItemId());
                    }
                }
            } catch (Exception e) {
                // A failed search skips the database lookup for that pass only; the other pass
                // still runs.
                Log.hsm.debug("failed to get search results");
                continue;
            }
            extractItemsFromDb(srcVolumeIds, mbox, infos, fromDumpster, itemIds);
        }
        return infos;
    }

    private static void extractItemsFromDb(List<Short> sourceVolumeIds, Mailbox mbox, List<MovedItemInfo> itemInfoList, boolean fromDumpster, List<Integer> itemIds) {
        DbPool.DbConnection conn = null;
        try {
            conn = DbPool.getConnection();
            // With no search hits the item lookup is skipped. The revision lookup still runs with
            // the empty id list when the server setting is on.
            if (!itemIds.isEmpty()) {
                itemInfoList.addAll(DbLorlanixBlobMover.getItemInfo(conn, mbox, itemIds,
                        sourceVolumeIds, fromDumpster));
            }
            if (Provisioning.getInstance().getLocalServer().isHsmMovePreviousRevisions()) {
                itemInfoList.addAll(DbLorlanixBlobMover.getItemsFromRevisions(conn, mbox, itemIds,
                        sourceVolumeIds, fromDumpster));
            }
        } catch (ServiceException e) {
           // A database failure is logged only, and the caller keeps whatever infos were added
           // before it.
           Log.hsm.debug("failed to get mail items information");
        } finally {
            DbPool.quietClose(conn);
        }
    }

    /**
     * Inverts the account-to-mailbox map from the database. If two accounts map to one mailbox id,
     * the entry visited later wins.
     */
    public static Map<Integer, String> getAccountIdMap() throws ServiceException {
        Map<Integer, String> mboxToAccount = new HashMap<>();

        DbPool.DbConnection conn = null;

        try {
            conn = DbPool.getConnection();
            Map<String, Integer> accountToMbox = DbMailbox.listMailboxes(conn);
            for (Map.Entry<String, Integer> entry : accountToMbox.entrySet()) {
                mboxToAccount.put(entry.getValue(), entry.getKey());
            }
        } finally {
            DbPool.quietClose(conn);
        }

        return mboxToAccount;
    }

    public static boolean isLocalMailbox(String accountId) throws ServiceException {
        // Null or empty ids and unknown accounts give false. A ServiceException from the
        // provisioning lookup propagates to the caller.
        if (StringUtil.isNullOrEmpty(accountId)) {
            return false;
        }
        Account account = Provisioning.getInstance().get(Key.AccountBy.id, accountId);
        if (account == null) {
            return false;
        }
        return Provisioning.onLocalServer(account);
    }

    /**
     * Shut down executor service. If any exception happen, don't interrupt process.
     *
     * @param executorService - ExecutorService
     */
    public static void shutDownQuietly(ExecutorService executorService) {
        try {
            // Not waiting for tasks here lets the caller return while tasks it already submitted
            // finish on their own.
            executorService.shutdown();
        } catch (Exception exception) {
            Log.hsm.warn("error while shutting down ExecutorService: %s", exception.getCause());
        }
    }

    public static int getParallelismLevel() {
        int lorlanixSmBlobMoverParallelismLevel = LC.lorlanix_sm_blob_mover_parallelism_level.intValue();
        // Example: a configured value of 0 or -3 yields 5, and a value of 8 yields 8.
        lorlanixSmBlobMoverParallelismLevel = LC.lorlanix_sm_blob_mover_parallelism_level.intValue() > 0 ?
                LC.lorlanix_sm_blob_mover_parallelism_level.intValue() :
                PARALLELISM_LEVEL;
        Log.hsm.debug("lorlanix_sm_blob_mover_parallelism_level: %s", lorlanixSmBlobMoverParallelismLevel);
        return lorlanixSmBlobMoverParallelismLevel;
    }
}
