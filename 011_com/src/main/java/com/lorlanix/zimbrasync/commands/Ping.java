/*
 * Handles the ActiveSync Ping command: it reads a heartbeat interval and folder list from the
 * WBXML request, falls back to PingCache for whatever the request omits, clamps the interval, and
 * loads a sync state for each monitored folder. If a folder already has changes, it answers at
 * once with status 2. Otherwise it stores itself on the servlet request, registers a SyncListener
 * and suspends the continuation for the heartbeat interval. When the request is dispatched again,
 * process takes its second branch and decides the outcome from the listener. The public hasChanges
 * overload tests incoming modifications against the same folderInfoList, and encodeResponse writes
 * the status plus either the changed folder ids or the corrected interval.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.util.TypedIdList;
import com.lorlanix.cs.servlet.continuation.ResumeContinuationListener;
import com.lorlanix.cs.stats.LorlanixPerf;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of the ActiveSync <Ping> Command
 */

public class Ping extends LorlanixSyncCommand implements SyncListenerIface  {

    /**
     * Null until process decides to suspend; the resumed pass asserts it is set and reads its
     * listening, cancelled and pruned flags.
     */
    private SyncListener listener;
    /**
     * In seconds, as process multiplies it by 1000 for the listener and the suspend timeout. Comes
     * from the request or from PingCache, then is clamped by isValidHeartbeatInterval.
     */
    private int heartbeatInterval;
    /**
     * Set by parseRequest; when false, process reads the interval from PingCache instead.
     */
    private boolean isHeartbeatInReq = false;
    /**
     * Set only when at least one valid Folder was parsed; when false, process loads the folders
     * from PingCache.
     */
    private boolean isFoldersInReq = false;

    /**
     * Working record for one monitored folder. hasChanges is set by either change check and read
     * by encodeResponse to choose which ids to report.
     */
    private static class FolderInfo {
        int folderId;
        MailItem.Type type;
        CollectionSync.CollectionClass collectionClass;
        SyncState syncState;
        boolean hasChanges = false;
        /**
         * Also set when the folder lookup fails with NO_SUCH_FOLDER. Such folders get no sync
         * state and are left out of folderInfoList.
         */
        boolean isMountpoint = false;

        public String toString() {
            return type.name() + ":" + folderId + (isMountpoint ? "(mountpoint)" : "");
        }
    }

    /**
     * Holds only folders resolved as non-mountpoints with a loaded sync state, in the iteration
     * order of subscribingFolders.
     */
    private final List<FolderInfo> folderInfoList = new ArrayList<FolderInfo>();

    /**
     * Keyed by folder id, so a repeated Id in the request keeps the last Class. It can contain
     * mountpoints and missing folders that never reach folderInfoList.
     */
    private final Map<Integer, CollectionSync.CollectionClass> subscribingFolders = new HashMap<Integer, CollectionSync.CollectionClass>();

    public Ping(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion);
    }

   /**
    * Tests membership in the full subscription map, including folders that are not monitored.
    */
   public boolean isSubscribedFolder(int folderId) {
        return subscribingFolders.containsKey(folderId);
    }

    /**
     * Checks the sync state of each subscribed non-mountpoint folder for changes.
     * @return true if at least one subscribed folder has changes.
     */
    private boolean hasChanges() {
        boolean found = false;
        try {
            for (FolderInfo fi : folderInfoList) {
                // Mountpoints carry no sync state, so reading it here would fail.
                if (fi.isMountpoint) {
                    continue;
                }
                // Items still pending from an earlier batched sync count as changes before any
                // query runs.
                if (fi.syncState.hasMoreItems()) {
                    fi.hasChanges = true;
                }
                // Restricts the modified-items query to this one folder.
                Set<Integer> vis = new HashSet<Integer>();
                vis.add(fi.folderId);
                // Only a confirmed modseq above zero gives a point to query changes from; with
                // zero the folder can still be flagged by the pending-items check.
                if (fi.syncState.getModSeqConfirmed() > 0) {
                    Pair<List<Integer>,TypedIdList> changes = mbox.getModifiedItems(octxt, fi.syncState.getModSeqConfirmed(), fi.type, vis);
                    if (changes != null) {
                        if (changes.getFirst() != null) {
                            for (int id : changes.getFirst()) {
                                MailItem item;
                                try {
                                    // An id returned by the query may already be gone; it is
                                    // skipped rather than failing the scan.
                                    item = mbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
                                } catch (MailServiceException.NoSuchItemException e) {
                                    continue;
                                }
                                // A modification counts only if the item is not excluded or stuck,
                                // was not changed by this client itself, is in this folder or
                                // already known to the client (for example moved out), and passes
                                // the confirmed filter.
                                if (!fi.syncState.isOnExceptionList(item.getId())
                                    && !fi.syncState.isStuck(item.getId())
                                    && !fi.syncState.isItemUpdatedByClient(item)
                                    && (item.getFolderId() == fi.folderId || fi.syncState.isOnClient(item))
                                    && CollectionSync.isItemCandidate(item, fi.syncState,
                                       fi.syncState.getFilterConfirmed())) {
                                    fi.hasChanges = true;
                                }
                            }
                        }
                        if (changes.getSecond() != null) {
                            // Only ids of this folder's item type are taken from the removal list.
                            List<Integer> removes = changes.getSecond().getIds(fi.type);
                            if (removes != null) {
                                for (int id : removes) {
                                    MailItem item;
                                    try {
                                        // Only ids that still resolve to an item are checked; an
                                        // id that no longer resolves is skipped.
                                        item = mbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
                                    }catch (MailServiceException.NoSuchItemException e) {
                                        continue;
                                    }
                                    // A removal counts only if the client did not delete it itself
                                    // and the item is on the client.
                                    if (!fi.syncState.isOnExceptionList(item.getId())
                                        && !fi.syncState.isStuck(item.getId())
                                        && !fi.syncState.getClientDeletes().contains(item.getId())
                                        && fi.syncState.isOnClient(item)) {
                                        fi.hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // The deleted-item history is consulted only when no direct change was found for
                // this folder.
                if (fi.hasChanges) {
                    found = true;
                } else {
                    /* Check the deleted item versions for the folders too (Dumpster) or mobile tombstone as applicable */
                    try {
                        if (fi.syncState.getModSeqConfirmed() > 0) {
                            // Dumpster takes precedence; tombstones are read only when the
                            // dumpster is disabled.
                            if (mbox.getAccount().isDumpsterEnabled()) {
                                List<Integer> dumpsterItems = mbox.getDumpsterItems(fi.syncState.getModSeqConfirmed(),
                                        fi.folderId, mbox.getAccount().getServer().getPrevFoldersToTrackMax());
                                if (dumpsterItems != null && !dumpsterItems.isEmpty()) {
                                    fi.hasChanges = true;
                                    found = true;
                                }
                            } else if (mbox.getAccount().isMobileTombstoneEnabled()) {
                                Set<MailItem.Type> types = new HashSet<MailItem.Type>();
                                types.add(fi.type);
                                List<Integer> tombstones = mbox.getTombstones(fi.syncState.getModSeqConfirmed(), types);
                                if (tombstones != null && !tombstones.isEmpty()) {
                                    fi.hasChanges = true;
                                    found = true;
                                }
                            }
                        }
                    } catch (MailServiceException e) {
                        // MUST_RESYNC is only logged. Any MailServiceException in this block marks
                        // the folder changed so the client syncs and learns the outcome.
                        if ("mail.MUST_RESYNC".equals(e.getCode())) {
                            LorlanixLog.sync.warn("Client last sync: %d is too old; client must resync",
                                    fi.syncState.getModSeqConfirmed());
                        }
                        /* Some error was thrown while checking the tombstones/deleted item versions - let the client sync */
                        fi.hasChanges = true;
                        found = true;
                    }
                }
            }
        } catch (Exception t) {
            // Any other exception ends the whole scan and reports no changes, though folders
            // flagged earlier keep hasChanges set.
            LorlanixLog.sync.warn("error in Ping monitoring changes", t);
            found = false;
        }
        return found;
    }

    /**
     * Called from mailbox to check if a Ping should be resumed upon a modification.
     * @param mod - newly modified items
     * @param delete - ids of deleted items
     * @return true if at least one subscribed folder has changes.
     */
    public boolean hasChanges(Collection<MailItem> mod, Collection<Integer> delete) {
        // Does nothing unless the listener is still listening, so notifications arriving before
        // registration or after completion return false.
        boolean found = false;
        if (listener.isListening()) {
            try {
                for (FolderInfo folder : folderInfoList) {
                    // The first matching item flags the folder and stops the item loop.
                    for (MailItem item : mod) {
                        if (!folder.syncState.isOnExceptionList(item.getId())
                            && !folder.syncState.isStuck(item.getId())
                            && !folder.syncState.isItemUpdatedByClient(item)
                            && (item.getFolderId() == folder.folderId || folder.syncState.isOnClient(item)
                                || (folder.syncState.needsMaintainHighestId() && folder.syncState.getHighestIdNew() == item.getId()) )
                            && CollectionSync.isItemCandidate(item, folder.syncState,
                               folder.syncState.getFilterConfirmed())) {
                            found = true;
                            folder.hasChanges = true;
                            break;
                        }
                    }
                    // Deletions are examined only for folders that no modification matched.
                    if (!folder.hasChanges) {
                        // This mutates the caller's collection, and the removal carries over to
                        // later folders in the loop. For example, with delete {10, 11} and client
                        // deletes {11}, only 10 is checked here and for the following folders.
                        delete.removeAll(folder.syncState.getClientDeletes());
                        for (int itemId : delete) {
                            if (folder.syncState.isOnExceptionList(itemId)) {
                                continue;
                            }
                            try {
                                // The first deleted id known to the client flags the folder and
                                // ends the scan of deletions.
                                if (folder.syncState.isOnClient(itemId)) {
                                    found = true;
                                    folder.hasChanges = true;
                                    break;
                                }
                            } catch (Exception e) {
                                /*
                                 * The lookup can fail for a deleted item, e.g. after an IMAP expunge;
                                 * report the folder as changed so the client syncs.
                                 */
                                LorlanixLog.sync.debug("could be caused by imap expunge, %s", e.getMessage());
                                found = true;
                                folder.hasChanges = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception t) {
                LorlanixLog.sync.warn("Ping hasChanges hit exception", t);
                // Any failure during the scan returns false.
                found = false;
            }
        }
        return found;
    }

    /**
     * Clamps the interval into the configured range. Out of range, it overwrites heartbeatInterval
     * with the bound, sets status 5 and returns false. For example, with a maximum of 3540, a
     * request for 3600 becomes 3540 and status becomes 5.
     */
    private boolean isValidHeartbeatInterval() {
        if (heartbeatInterval < LC.lorlanix_activesync_heartbeat_interval_min.intValue()) {
            LorlanixLog.sync.warn("Heartbeat interval (%d) is less than min value %d.", heartbeatInterval,
                    LC.lorlanix_activesync_heartbeat_interval_min.intValue());
            status = 5;
            heartbeatInterval = LC.lorlanix_activesync_heartbeat_interval_min.intValue();
            return false;
        } else if (heartbeatInterval > LC.lorlanix_activesync_heartbeat_interval_max.intValue()) {
            LorlanixLog.sync.warn("Heartbeat interval (%d) exceeds max value %d.", heartbeatInterval,
                    LC.lorlanix_activesync_heartbeat_interval_max.intValue());
            status = 5;
            heartbeatInterval = LC.lorlanix_activesync_heartbeat_interval_max.intValue();
            return false;
        }
        return true;
    }

    /**
     * Request attribute key; its presence marks a re-dispatch and its value is this Ping instance.
     */
    private static final String PING_CLASSNAME = Ping.class.getName();
    /**
     * Request attribute key holding the suspend start time in milliseconds.
     */
    private static final String PING_WAITING_TIME = "Class_waiting_time";

    @Override
    public void process(HttpServletRequest req, SyncRequest syncRequest) throws LorlanixSyncException, ServiceException {
        // First pass of this request: nothing suspended yet.
        if (req.getAttribute(PING_CLASSNAME) == null) {
            assert listener == null;
            long startTime = System.currentTimeMillis();

            if (!isHeartbeatInReq) {
                heartbeatInterval = PingCache.getHeartBeatInterval(mbox, octxt, deviceId);
            }
            // Validation runs before the empty-folder check, so a status 5 set here is replaced by
            // status 3 when no folders are known.
            boolean isValidHBI = isValidHeartbeatInterval();

            if (!isFoldersInReq) {
                Map<Integer, String> folders = PingCache.getSubscribingFolders(mbox, octxt, deviceId);
                for (int folderId : folders.keySet()) {
                    subscribingFolders.put(folderId, CollectionSync.CollectionClass.valueOf(folders.get(folderId)));
                }
            }

            boolean isLoadedAllCollection = false;

            // Status 3 asks the client to send its folder list again.
            if (subscribingFolders.isEmpty()) {
                LorlanixLog.sync.info("empty subscribing folders, requesting client to send folders again");
                status = 3;
                return;
            }

            // The cache is written only when the request supplied something, and the already
            // clamped interval is what gets stored.
            if (isHeartbeatInReq || isFoldersInReq) {
                PingCache.update(mbox, octxt, deviceId, heartbeatInterval,
                        isLoadedAllCollection ? null : subscribingFolders);
            }

            // An out-of-range interval ends processing here, and the response then carries status
            // 5 and the corrected interval.
            if (!isValidHBI) {
                return;
            }

            for (Map.Entry<Integer, CollectionSync.CollectionClass> entry : subscribingFolders.entrySet()) {
                FolderInfo fi = new FolderInfo();
                fi.folderId = entry.getKey();
                fi.collectionClass = entry.getValue();
                fi.type = fi.collectionClass.toMailType();
                Folder f;
                try {
                    f = mbox.getFolderById(octxt, fi.folderId);
                    // Mountpoints are not monitored, only marked.
                    if (f instanceof Mountpoint) {
                        fi.isMountpoint = true;
                    }
                } catch (ServiceException x) {
                    // A folder that no longer exists is treated like a mountpoint and skipped. Any
                    // other lookup error aborts the Ping.
                    if ((x instanceof MailServiceException) && MailServiceException.NO_SUCH_FOLDER.equals(x.getCode())) {
                        fi.isMountpoint = true;
                    } else {
                        LorlanixLog.sync.warn("Ping to folder: " + fi.folderId + " failed ", x);
                        throw x;
                    }
                }
                if (!fi.isMountpoint) {
                    try {
                        // Sync states are keyed by "class:folderId". An OutOfSyncException
                        // re-fetches with the extra true argument, after logging a reset.
                        fi.syncState = SyncStateCache.getInstance().get(octxt, mbox, deviceId,
                                fi.collectionClass + ":" + fi.folderId);
                    } catch (OutOfSyncException x) {
                        LorlanixLog.sync.debug("Resetting Sync state");
                        fi.syncState = SyncStateCache.getInstance().get(octxt, mbox, deviceId,
                                fi.collectionClass + ":" + fi.folderId, true);
                    }
                    fi.syncState.setSyncRedoMaxAttemps(getSyncRedoMaxAttempts());
                    folderInfoList.add(fi);
                }
            }

           // Changes already present answer immediately with status 2 and no suspension.
           if (hasChanges()) {
                status = 2;
            } else {
                // Both attributes must be set before suspending so the resumed dispatch finds this
                // instance and the start time.
                req.setAttribute(PING_CLASSNAME, this);
                req.setAttribute(PING_WAITING_TIME, System.currentTimeMillis());
                ResumeContinuationListener continuationResume = ResumeContinuationListener.getResumableContinuation(req);
                listener = new SyncListener(mbox.getAccountId(), deviceId, heartbeatInterval * 1000,
                        continuationResume, this);
                // The cancellation check and the suspend happen under the listener's monitor. If
                // already cancelled, process returns without suspending and status is left
                // unchanged.
                synchronized (listener) {
                    if (!listener.isCancelled()) {
                        LorlanixLog.sync.info(
                                "[Ping] (session %s) for %s suspending for %d seconds, isInitial=%s",
                                listener.getSessionId(), folderInfoList, heartbeatInterval, Boolean.toString(listener.isInitial()));
                        LorlanixPerf.SYNC_TRACKER.addStat("Ping_before_suspend", startTime);
                        // The interval is in seconds and the timeout in milliseconds, so 480
                        // becomes 480000.
                        continuationResume.suspendAndUndispatch(heartbeatInterval * 1000);
                    } else {
                        LorlanixLog.sync.info(
                                "[Ping] (session %s) canceled before suspending by simoutaneous request, will not suspend.",
                                listener.getSessionId());
                    }
                }
            }
        } else {
            // Resumed pass: the same instance was restored from the request attribute.
            assert listener != null;

            long start = (Long)req.getAttribute(PING_WAITING_TIME);
            // While listening, status becomes 2 only when the listener saw changes. Cancelled,
            // pruned or timed-out cases keep the current status. The listener is unregistered in
            // every case.
            if (listener.isListening()) {
                if (listener.hasChanges()) {
                    status = 2;
                    LorlanixLog.sync.info(
                            "[Ping] (session %s) there is change, continuation resumed after %d seconds (targeted %d seconds)",
                            listener.getSessionId(), (System.currentTimeMillis() - start) / 1000L,
                            heartbeatInterval);
                } else if (listener.isCancelled() || listener.isPruned()){
                    LorlanixLog.sync.info(
                            "[Ping] (session %s) Listener got %s after %d seconds (targeted %d seconds)",
                            listener.getSessionId(), listener.isCancelled() ? "cancelled" : "pruned",
                                    (System.currentTimeMillis() - start) / 1000L, heartbeatInterval);
                } else {
                    LorlanixLog.sync.info(
                            "[Ping] (session %s) no change, continuation resumed after %d seconds (targeted %d seconds)",
                            listener.getSessionId(), (System.currentTimeMillis() - start) / 1000L,
                            heartbeatInterval);
                }
                listener.unregister();
            } else {
                long alreadySuspended = (System.currentTimeMillis() - start) / 1000L;
                if (listener.isCancelled() || listener.isPruned()) {
                    LorlanixLog.sync.info(
                            "[Ping] (session %s) Listener got %s after %d seconds (targeted %d seconds)",
                            listener.getSessionId(), listener.isCancelled() ? "cancelled" : "pruned",
                                    alreadySuspended, heartbeatInterval);
                    listener.unregister();
                } else {
                    // Seconds left of the original interval; for example, 480 requested and 300
                    // elapsed leaves 180.
                    long remaining = heartbeatInterval - alreadySuspended;
                    LorlanixLog.sync.info(
                            "[Ping] (session %s) ignores change after %d seconds, continues hanging for%s suspending for %d seconds, isInitial=%s",
                            listener.getSessionId(), alreadySuspended, folderInfoList, remaining, Boolean.toString(listener.isInitial()));
                    // With no time left, the listener is unregistered and the response is sent.
                    if (remaining <= 0) {
                        listener.unregister();
                    } else {
                        listener.doneBlocking();
                        // The re-suspend lasts at least 5 seconds, so 2 remaining seconds still
                        // suspend for 5000 ms.
                        listener.getResumeListener().suspendAndUndispatch(Math.max(5L, remaining) * 1000L);
                    }
                }
            }
        }
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("Ping", "Ping");
        // Each loop runs while next() returns 2, and each level is closed by require(3, ...) on
        // the matching tag.
        while (parser.next() == 2) {
            if (parser.getName().equals("HeartbeatInterval")) {
                heartbeatInterval = parser.nextIntegerContent();
                isHeartbeatInReq = true;
            } else if (parser.getName().equals("Folders")) {
                while (parser.next() == 2) {
                    parser.require(2, "Ping", "Folder");
                    // A Folder is kept only if it has a positive Id and a Class. Otherwise it is
                    // dropped silently and does not set isFoldersInReq.
                    int folderId = 0;
                    String folderClass = null;

                    while (parser.next() == 2) {
                        if ("Id".equals(parser.getName())) {
                            folderId = parser.nextIntegerContent();
                        } else if ("Class".equals(parser.getName())) {
                            folderClass = parser.nextText();
                        } else {
                            // Unknown children of Folder are skipped so parsing stays aligned with
                            // the tag structure.
                            parser.skipUnknownElement();
                        }
                    }
                    parser.require(3, "Ping", "Folder");

                    if (folderClass != null && folderId > 0) {
                        subscribingFolders.put(folderId, CollectionSync.CollectionClass.valueOf(folderClass));
                        isFoldersInReq = true;
                    }
                }
                parser.require(3, "Ping", "Folders");
            } else {
                parser.skipUnknownElement();
            }
        }
        parser.require(3, "Ping", "Ping");
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException,
            ServiceException, IOException {
        /* No response when every listed folder is a changed mountpoint */
        if (status == 2 && checkRemoteFolderFromList()) {
            return;
        }
        serializer.openTag("Ping", "Ping");
        serializer.integerElement("Ping", "Status", status);

        // Only folders flagged by one of the change checks are listed.
        if (status == 2 && subscribingFolders.size() > 0) {
            serializer.openTag("Ping", "Folders");
            for (FolderInfo fi : folderInfoList) {
                if (fi.hasChanges) {
                    serializer.integerElement("Ping", "Folder", fi.folderId);
                }
            }
            serializer.closeTag();
        } else if (status == 5) {
            serializer.integerElement("Ping", "HeartbeatInterval", heartbeatInterval);
        }
        serializer.closeTag();
    }

    /**
     * Returns false at the first entry that is not a changed mountpoint, and true otherwise,
     * including for an empty list.
     */
    private boolean checkRemoteFolderFromList() {
        for(FolderInfo fi: folderInfoList) {
            if(fi.hasChanges && fi.isMountpoint) continue;
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("HBI: ").append(heartbeatInterval);
        // The session id is present only after process has created the listener.
        if (listener != null)
            str.append(", session: ").append(listener.getSessionId());
        return str.toString();
    }
}
