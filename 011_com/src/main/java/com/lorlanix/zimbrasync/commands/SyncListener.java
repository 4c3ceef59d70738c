package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.mailbox.BaseItemInfo;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailItem.Type;
import com.lorlanix.cs.servlet.continuation.ResumeContinuationListener;
import com.lorlanix.cs.session.PendingLocalModifications;
import com.lorlanix.cs.session.PendingModifications;
import com.lorlanix.cs.session.PendingModifications.Change;
import com.lorlanix.cs.session.PendingModifications.ModificationKey;
import com.lorlanix.cs.session.Session;
import com.lorlanix.cs.session.SessionCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Auxiliary class to enable "push synchronization" feature.
 * Once installed in the mailbox, it keeps the suspended continuation handle and
 * waits for a mailbox event that signals changes that are of interest for the Sync client.
 * When such event gets posted EAS request processing thread is resumed.
 * see {@link ResumeContinuationListener}
 */
public class SyncListener extends Session {
    // keeps mapping from account:device key to current SyncListener session ID.
    private static Map<String, String/*session-id*/> deviceSessionMap = new ConcurrentHashMap<String, String>();

    /**
     * Command that decides which changes matter and which mailbox and folders are watched.
     */
    private SyncListenerIface cmd;
    private ResumeContinuationListener continuationResume;
    private String acctDeviceKey; // account:device key into deviceSessionMap
    private int timeToLive;
    /**
     * Volatile because notifyPendingChanges reads it without taking this object's lock.
     */
    private volatile boolean isCancelled;
    private boolean isPruned;
    private boolean hasChanges;
    private volatile boolean isListening = true;
    /**
     * Created each time changes are found and counted down by doneBlocking; resumeListening waits
     * on it.
     */
    private CountDownLatch keepWaiting = null;     
    private Lock deviceLock;
    
    /**
     * Cancels whichever listener is currently mapped to the key, if any. A key with no mapping, or
     * whose session has left the cache, does nothing.
     */
    public void cancelOutstandingListener(String accountId, String key) {
        SyncListener listener = getListener(accountId, key);
        if (listener != null)
            listener.cancel(); // will unregister itself from session cache
    }

    /**
     * The map holds only session ids, so the listener is fetched back through SessionCache.
     * Returns null for a null key, an unmapped key, or a session the cache no longer holds.
     */
    public static SyncListener getListener(String accountId, String key) {
        if (key != null && deviceSessionMap.containsKey(key)) {
            String sessionId = deviceSessionMap.get(key);
            if (sessionId != null)
                return (SyncListener)SessionCache.lookup(sessionId, accountId);
        }
        return null; // SyncListener wasn't found
    }

    public synchronized void stopListening() {
        LorlanixLog.sync.debug("SyncListener stops listening ...");
        this.isListening = false;
    }
    
    public void resumeListening() {
        CountDownLatch latch;
        synchronized (this) {
            latch = keepWaiting;
        }
        if (latch != null) {
            // wait for the on-going processing to complete
            try {
                // The wait is bounded to 100 ms; listening resumes whether or not the count
                // reached zero.
                latch.await(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        LorlanixLog.sync.debug("SyncListener resumes to be listening ...");
        this.isListening = true;
    }

    private void cancel() {
        //do in synch block to take care of the following scenario: 
        // once cancel is invoked, it might complete right away
        // invoking the MailboxListener to get removed, and then,
        // SyncListener is registered implicitly among other items in the session cache, thus cancel is never really done.
        synchronized (this) {
            continuationResume.getContinuation().complete();
            unregister(); // take this out of list of mailbox listeners too
            // Set only after unregister(), so that unregister's !isCancelled guard still lets it
            // remove the map entry. Any later unregister call, such as one from cleanup, then does
            // nothing.
            isCancelled = true;
        }
    }

    public static String getDeviceSessionMapKey(String accountId, String deviceId) {
        // For example, account "a1" and device "d7" give "a1:d7".
        return (accountId + ":" + deviceId);
    }

    public SyncListener(String accountId, String deviceId, int ttl, ResumeContinuationListener c, SyncListenerIface cmd) throws ServiceException {
        super(accountId, Session.Type.SYNCLISTENER);

        this.acctDeviceKey = getDeviceSessionMapKey(accountId, deviceId);
        this.timeToLive = ttl;
        this.continuationResume = c;
        this.cmd = cmd;

        long start = System.currentTimeMillis();
        try {
            // The per-device lock makes cancelling the old listener and registering this one a
            // single step for each account:device key. If getting the lock throws, deviceLock
            // stays null, nothing is registered, and the constructor still returns normally.
            deviceLock = DeviceSessionCache.getPingLock(acctDeviceKey);
            deviceLock.lock();
            cancelOutstandingListener(accountId, acctDeviceKey);
            register();
        } catch (ExecutionException e) {
            LorlanixLog.sync.error("error getting device lock from cache", e);
        } finally {
            if (deviceLock != null) {
                deviceLock.unlock();
            }
            long stop = System.currentTimeMillis();
            // The time includes the wait for the device lock. Seconds are truncated, so 5999 ms
            // logs as 5.
            if (stop - start > 5000) {
                LorlanixLog.sync.warn("waited too long (%d sec) to cancel a device session", (stop-start) / 1000);
            }
        }
    }

    public boolean isSubscribedFolder(int folderId) {
        return cmd.isSubscribedFolder(folderId);
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isPruned() {
        return isPruned;
    }

    public boolean hasChanges() {
        return this.hasChanges;
    }

    public synchronized void doneBlocking() {
        this.hasChanges = false;
        if (keepWaiting != null) {
            keepWaiting.countDown();
        }
    }

    @Override
    public Session register() throws ServiceException {
        super.register();
        // Overwrites any earlier mapping for the same key, so the newest listener is the one found
        // by getListener.
        deviceSessionMap.put(this.acctDeviceKey, getSessionId());  //have to clear out a previous session, especially stalelock behind cancelled sessions.
        return this;
    }
    @Override
    public Session unregister() {
        if (!isCancelled) {
            super.unregister(); // remove from mailbox listeners
            // only if object in the cache is the same we do remove from the map.
            // this is to avoid the race condition that a new object is just put into the map,
            // which we should not leave out by removing it mistakenly
            if (StringUtil.equal(deviceSessionMap.get(this.acctDeviceKey), getSessionId()))
                deviceSessionMap.remove(this.acctDeviceKey);
        }
        return this;
    }

    @Override
    protected boolean isMailboxListener() {
        return true;
    }

    @Override
    protected boolean isRegisteredInCache() {
        return true;
    }

    /**
      * How long this session may stay idle before it gets pruned from the cache.
      */
    @Override
    protected long getSessionIdleLifetime() {
        return timeToLive;
    }

    @Override
    public void notifyPendingChanges(PendingModifications pms, int changeId, Session source) {
    	// hasChanges means a resume is already pending. Events are ignored until doneBlocking
    	// clears it.
    	if (isCancelled || isPruned || hasChanges)
            return; // skip if nothing interesting is going to happen

        // Checking the type set first avoids walking items for batches with nothing of interest.
        if (!isChangeTypeRelevant(pms.changedTypes))
            return; // skip if change type isn't of interest

        Collection<MailItem> modnew = new ArrayList<MailItem>();
        PendingLocalModifications localPms = (PendingLocalModifications)pms;
        if (localPms.created != null) {
            for (BaseItemInfo item : localPms.created.values()) {
                if(item instanceof MailItem) {
                    if (isChangeTypeRelevant(item) && isInThisMailbox((MailItem)item))
                        modnew.add((MailItem)item);
                }
                else {
                    LorlanixLog.sync.fatal("Unexpected object type in PendingModifications. Expecting MailItem,  but got %s", item.getClass().getName());
                }
            }
        }
        if (localPms.modified != null) {
            for (Change change : localPms.modified.values()) {
                // Modified entries whose value is not a MailItem are skipped without logging,
                // unlike created entries.
                if (change.what instanceof MailItem && isChangeTypeRelevant((MailItem)change.what) && isInThisMailbox((MailItem)change.what))
                    modnew.add((MailItem)change.what);
            }
        }

        Collection<Integer> delete = new ArrayList<Integer>();
        if (localPms.deleted != null) {
            for (Map.Entry<ModificationKey, Change> entry : localPms.deleted.entrySet()) {
                // For deletions the change value holds the item Type, not the item. The mailbox is
                // matched by the account id in the key.
                if (isChangeTypeRelevant((Type)entry.getValue().what) && isInThisMailbox(entry.getKey()))
                    delete.add(entry.getKey().getItemId());
            }
        }

        if (this.cmd.hasChanges(modnew, delete)) {
            this.hasChanges = true;
            // A fresh latch for each batch; doneBlocking counts it down once the request has
            // handled the changes.
            keepWaiting = new CountDownLatch(1);
            continuationResume.resumeIfSuspended();
        }
    }

    private boolean isInThisMailbox(MailItem item) {
        return item.getMailboxId() == cmd.getMailbox().getId();
    }

    private boolean isInThisMailbox(ModificationKey mkey) {
        return cmd.getMailbox().getAccountId().equals(mkey.getAccountId());
    }

    private boolean isChangeTypeRelevant(Set<Type> changeTypes) {
        // True if any of the four synced item types appears in the set.
        return !Collections.disjoint(changeTypes, EnumSet.of(Type.MESSAGE, Type.CONTACT, Type.APPOINTMENT, Type.TASK));
    }

    private boolean isChangeTypeRelevant(BaseItemInfo item) {
        return this.isChangeTypeRelevant(Type.fromCommon(item.getMailItemType()));
    }

    /**
     * Only messages, contacts, appointments and tasks count; every other type returns false.
     */
    private boolean isChangeTypeRelevant(Type type) {
        switch(type) {
        case MESSAGE:
        case CONTACT:
        case APPOINTMENT:
        case TASK:
            return true;
        }
        return false;
    }

    @Override
    protected void cleanup() {
        // Marked pruned first so notifyPendingChanges ignores further events. Resuming lets the
        // suspended request finish; if resuming throws, the listener is taken off the mailbox here
        // instead.
        isPruned = true;
        try {
            continuationResume.resumeIfSuspended();
        } catch (Exception x) {
            LorlanixLog.sync.warn("could not resume continuation %s", this.continuationResume.toString(), x);
            unregister(); // take this out of list of mailbox listeners too
        }
    }

    public boolean isInitial() {
        // With no continuation this is false.
        return this.continuationResume == null ? false : this.continuationResume.getContinuation().isInitial();
    }
    
    public ResumeContinuationListener getResumeListener() {
        return this.continuationResume;
    }
    
    /**
     * By default the listener is listening to any changes (keeping its continuation open waiting for new data).
     * {@link #stopListening()} and {@link #resumeListening()} switch this off and on again.
     */
    public boolean isListening() {
        return isListening;
    }
}
