/*
 * Moves the blobs of one mailbox's items from their source volumes to a single destination volume,
 * copying each item on a fixed thread pool. moveBlobs gets candidate items from BlobMoverHelper
 * and walks them in batches of batchSize. Within a batch it submits groups of at most
 * parallelismLevel moveBlob tasks and waits for each group before starting the next. moveBlob
 * buffers the old blob, writes it to the destination and then, locked on the shared
 * BlobMoverStatus, either flags an abort at the byte limit or counts the bytes and calls
 * BlobMoverHelper.deleteOldBlobs to repoint the item and remove the old copy. The abort flag is
 * read only after a batch has finished.
 */
package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.hsm.BlobMovementStatus;
import com.lorlanix.cs.hsm.BlobMoverStatus;
import com.lorlanix.cs.hsm.MovedItemInfo;
import com.lorlanix.cs.hsm.Status;
import com.lorlanix.cs.hsm.util.BlobMoverHelper;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StagedBlob;
import com.lorlanix.cs.store.StoreManager;
import com.lorlanix.cs.store.file.FileBlobStore;
import com.lorlanix.cs.store.helper.ClassHelper;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;
import com.lorlanix.storemanagers.store.GenericStoreManager;
import com.lorlanix.storemanagers.storeprofile.StoreProfileProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class LorlanixBlobMoverImpl implements LorlanixBlobMover {

    /**
     * Sets both the pool size and the largest group of tasks submitted at once. It is read once
     * from local config and falls back to 5 when the configured value is not positive.
     */
    private final int parallelismLevel;
    /**
     * Created once per instance and reused across moveBlobs calls, so its counters build up on one
     * mover. Worker tasks change it only while synchronized on it.
     */
    private BlobMoverStatus status;
    /**
     * Number of items per batch; the abort flag is checked once per batch.
     */
    private int batchSize;

    public LorlanixBlobMoverImpl() {
        this.parallelismLevel = BlobMoverHelper.getParallelismLevel();
        this.status = new BlobMoverStatus();
    }

    @Override
    public BlobMoverStatus getStatus() {
        // Returns the live object rather than a snapshot, so a caller polling it sees counters
        // change while a move runs.
        return status;
    }

    @Override
    public void setBatchSize(int size){
        this.batchSize = size;
    }

    @Override
    public BlobMoverStatus moveBlobs(String query, Set<MailItem.Type> types,
                                     List<Short> srcVolumeIds, short dstVolumeId, Long maxBytes,
                                     int mboxId, String accountId) throws ServiceException {

        // Returns early with status but no items moved when the account is not local or the
        // mailbox lookup throws ServiceException. By then the destination id, query and any byte
        // limit are already recorded, and the finally block still shuts the pool down.
        Log.hsm.trace("parallelismLevel: %s", parallelismLevel);

        status.setDestVolumeId(dstVolumeId);
        // A null maxBytes leaves the limit already held by status unchanged.
        if (maxBytes != null) {
            status.setMaxBytes(maxBytes);
        }
        ExecutorService executorService = Executors.newFixedThreadPool(parallelismLevel);

        // create different store manager based on dst volume type
        Log.hsm.trace("dstVolumeId: %d", dstVolumeId);
        // Resolved once and captured by every task, unlike the source store manager, which is
        // resolved per item.
        StoreManager dstStoreManager = StoreManager.getReaderSMInstance(dstVolumeId);
        Log.hsm.trace("dstStoreManager: %s", dstStoreManager.getClass().getSimpleName());
        Mailbox mbox;
        try {
            // Swaps the logging context to this mailbox and, once it is loaded, its account name,
            // so that worker and helper log lines carry it.
            LorlanixLog.removeAccountFromContext();
            LorlanixLog.addMboxToContext(mboxId);
            status.setQuery(query);
            Account account = null;

            try {
                // A ServiceException thrown by the locality check itself is caught below and also
                // ends the run quietly.
                if (!BlobMoverHelper.isLocalMailbox(accountId)) {
                    Log.hsm.debug(String.format("account ID %s is not local", accountId));
                    return status;
                }
                mbox = MailboxManager.getInstance().getMailboxById(mboxId);
                account = mbox.getAccount();
            } catch (ServiceException e) {
                return status;
            }
            LorlanixLog.addAccountNameToContext(account.getName());
            List<MovedItemInfo> itemsForMovements = BlobMoverHelper.findSuitableItemsForMovements(query, types, srcVolumeIds, mbox);
            // Example: 23 items with batchSize 10 produce batches [0,10), [10,20) and [20,23); the
            // last index is clamped to totalSize.
            int totalSize = itemsForMovements.size();
            int toIndex;
            for (int fromIndex = 0; fromIndex < totalSize; fromIndex = toIndex) {
                toIndex = fromIndex + batchSize;
                if (toIndex > totalSize) {
                    toIndex = totalSize;
                }
                List<MovedItemInfo> subList = itemsForMovements.subList(fromIndex, toIndex);
                Collection<MovedItemInfo> batchInfos = Collections.unmodifiableCollection(subList);

                // Each pass of this loop submits one group of tasks and then waits for all of
                // them. With parallelismLevel 5, a batch of 10 runs as two groups of 5.
                for (Iterator<MovedItemInfo> itemInfoIterator = batchInfos.iterator(); itemInfoIterator.hasNext(); ) {
                    List<Future<BlobMovementStatus>> futureList = new ArrayList<>();
                    for (int count = 0; count < parallelismLevel && itemInfoIterator.hasNext(); count++) {
                        MovedItemInfo movedItemInfo = itemInfoIterator.next();
                        short srcVolumeId = movedItemInfo.getVolumeId();
                        // Looked up per item because items in one batch can sit on different
                        // source volumes.
                        StoreManager srcStoreManager = StoreManager.getReaderSMInstance(srcVolumeId);
                        futureList.add(executorService.submit(() -> {

                            final BlobMovementStatus blobMoved = moveBlob(dstVolumeId, dstStoreManager,
                                    srcVolumeId, srcStoreManager, mbox, movedItemInfo);
                            return blobMoved;
                        }));
                    }

                    // Results are read in submission order. moveBlob catches its own IO and
                    // service exceptions, so an ExecutionException here comes from any other
                    // failure inside a task. The first such failure ends the whole run with a
                    // ServiceException, and the remaining futures of the group are not read.
                    try {
                        for (Future<BlobMovementStatus> future : futureList) {
                            BlobMovementStatus blobMovementStatus = future.get();
                            Log.hsm.debug("ItemId: %s, movement Status: %s, from vol:%s to dest vol:%s", blobMovementStatus.getMovedItemInfo().getId(),
                                    blobMovementStatus.getStatus(), blobMovementStatus.getMovedItemInfo().getVolumeId(), dstVolumeId);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        Log.hsm.warn("error while getting thread result");
                        if (e instanceof InterruptedException) {
                            // Restores the interrupt flag that the blocking get cleared, so code
                            // up the stack can still see the interrupt.
                            Thread.currentThread().interrupt();
                        }
                        status.setError(e);
                        throw ServiceException.FAILURE("error while getting thread result", e);
                    }
                }
                // Only a task that hit the byte limit sets this flag. Groups later in the same
                // batch still run, and each of their items is checked against the limit on its
                // own.
                if (status.shouldAbort()) {
                    status.setWasAborted(true);
                    Log.hsm.warn("Aborting BlobMover session");
                    break;
                }

            }
            // Runs after the last batch, including when the loop stopped on an abort.
            mbox.purge(MailItem.Type.UNKNOWN);
        } finally {
            // shutdown stops new submissions but does not wait for tasks that are still running.
            BlobMoverHelper.shutDownQuietly(executorService);
        }
        return status;
    }

    /**
     * Reports SUCCESS only when the blob fit under the byte limit and deleteOldBlobs returned
     * true. A null content stream, a failed read or write, or a ServiceException all leave the
     * result at FAIL.
     */
    private BlobMovementStatus moveBlob(short dstVolumeId, StoreManager dstStoreManager, Short srcVolumeId, StoreManager srcStoreManager, Mailbox mbox, MovedItemInfo info) {
        BlobMovementStatus blobMovementStatus = new BlobMovementStatus(info, Status.FAIL);
        byte[] oldBlobBytes;
        long oldBlobActualSize;
        InputStream oldBlobInputStream;
        StagedBlob newBlob;

        Log.hsm.trace(String.format("moving mail item: %s", info));

        try {
            // The final true argument is passed to getMailboxBlob; the returned MailboxBlob is
            // later handed to deleteOldBlobs.
            MailboxBlob oldMessageBlob = srcStoreManager.getMailboxBlob(mbox, info.getId(),
                    info.getModContent(), info.getLocator(), true);
            // Get old blob
            oldBlobInputStream = srcStoreManager.getContent(oldMessageBlob);

            Log.hsm.trace("old blob: %s", oldBlobInputStream);
            if (oldBlobInputStream == null) return blobMovementStatus;

            try {
                // The whole blob is buffered so its exact length is known before writing. Two of
                // the destination routes take that size up front, and it drives the byte limit.
                oldBlobBytes = IOUtils.toByteArray(oldBlobInputStream);
            } finally {
                IOUtils.closeQuietly(oldBlobInputStream);
            }
            oldBlobActualSize = oldBlobBytes.length;
            // The original stream is already consumed and closed, so the write reads from the
            // buffered copy instead.
            oldBlobInputStream = new ByteArrayInputStream(oldBlobBytes);

            String locator;

            // Put blob in new volume
            try {
                // The route depends on the destination type. For FileBlobStore the blob is stored
                // under the destination volume and the locator is that volume id as text. For
                // GenericStoreManager the locator is whatever its write returns. Any other store
                // stages the blob and uses the staged locator.
                if (dstStoreManager instanceof FileBlobStore) {
                    ((FileBlobStore) dstStoreManager).storeIncoming(oldBlobInputStream, true, mbox,
                            info.getId(), info.getModContent(), dstVolumeId);
                    locator = Short.toString(dstVolumeId);
                } else if (dstStoreManager instanceof GenericStoreManager) {
                    locator = ((GenericStoreManager) dstStoreManager).writeStreamToStore(oldBlobInputStream,
                            oldBlobActualSize, mbox, dstVolumeId);
                } else {
                    newBlob = dstStoreManager.stage(oldBlobInputStream, oldBlobActualSize, mbox);
                    locator = newBlob.getLocator();
                }
                Log.hsm.trace(String.format("new blob locator: %s", locator));
                // Locking on the shared status makes the limit check and the byte increment one
                // step across all tasks. Example: with 900 bytes moved and a 1000 limit, a
                // 200-byte blob gives 1100 > 1000, so the abort is flagged and the item stays
                // FAIL. A 100-byte blob is counted, because 1000 is not greater than 1000.
                synchronized (status) {
                    if (status.getNumBytesMoved() + oldBlobActualSize > status.getMaxBytes()) {
                        Log.hsm.info(String.format("exceeded limit of %s bytes", status.getMaxBytes()));
                        status.setShouldAbort(true);
                    } else {
                        // if the old blob is successfully deleted, we use the output locator in the DB.
                        // otherwise, this may have changed to the old location, and we don't know about
                        // these unused blobs to delete them.
                        status.incrementNumBytesMoved(oldBlobActualSize);
                        // Bytes are already counted at this point, so a false return still adds to
                        // the bytes moved but not to the moved-item count.
                        if (BlobMoverHelper.deleteOldBlobs(srcStoreManager, mbox, info, oldMessageBlob, locator)) {
                            status.incrementNumMoved(1);
                            blobMovementStatus.setStatus(Status.SUCCESS);
                        }
                    }
                }

            } catch (IOException e) {
                // A write failure is logged and the item stays FAIL. The source blob is untouched
                // at this point.
                Log.hsm.error(String.format("unable to put blob for item %s to volume %s",
                        info.getId(), dstVolumeId), e);
            }

        } catch (IOException | ServiceException e) {
            // Covers failures to locate or read the source blob, and ServiceException from any
            // later step.
            Log.hsm.error(String.format("unable to get blob for item %s from volume %s",
                    info.getId(), srcVolumeId), e);
        }
        return blobMovementStatus;
    }

    /**
     * For external storeManager, we need to prepare for the StoreManager before calling StoreManager interfaces
     * 1) dynamic load of the class.
     * 2) some storemanager requires StoreProfile for initializing
     * 3) StoreManager.startup call
     *
     * @param dstVolId - target or destination volume ID
     * @throws ServiceException - if there is general error occurred.
     */
    protected StoreManager prepareExternalStoreManager(short dstVolId) throws ServiceException {
        StoreManager storeManager = null;
        // The store manager class name comes from the destination volume's record.
        Volume volume = VolumeManager.getInstance().getVolume(dstVolId);
        String className = volume.getStoreManagerClass();

        try {
            LorlanixLog.store.debug("loading Store Manager: %s for %s", className, dstVolId);
            // The class is loaded reflectively, so loader failures arrive as
            // ReflectiveOperationException and are rethrown as ServiceException.
            storeManager = (StoreManager) ClassHelper.getLorlanixClassInstanceBy(className);

            LorlanixLog.store.debug("StoreManager loaded, starting up");
            // Only a GenericStoreManager gets the store profile for dstVolId, and it is set before
            // startup. Every loaded class then has startup called.
            if (storeManager instanceof GenericStoreManager) {
                StoreProfileProvider storeProfileProvider = new StoreProfileProvider();
                ((GenericStoreManager) storeManager).setCurrentStoreProfile(storeProfileProvider.getStoreProfile(dstVolId));
                Log.hsm.trace(String.format("dstStoreManager: %s", storeManager));
            }
            storeManager.startup();
        } catch (ReflectiveOperationException e) {
            String msg = "error while loading StoreManager class: " + className;
            LorlanixLog.store.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        } catch (IOException e) {
            String msg = "error while StoreManager.startup() for class: " + className;
            LorlanixLog.store.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        } catch (Exception e) {
            String msg = "error while loading StoreManager for class: " + className;
            throw ServiceException.FAILURE(msg, e);
        }

        return storeManager;
    }


}
