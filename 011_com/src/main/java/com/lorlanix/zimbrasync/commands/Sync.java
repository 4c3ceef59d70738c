/*
 * Handles the device Sync command: it parses the wbxml request into one CollectionSync per folder,
 * runs each one, and writes a wbxml reply. On protocol 12.1 and above, process stores each
 * collection's filter and body preferences in a cache keyed by mailbox and device, so that a
 * partial or empty request can be rebuilt from that cache. When no collection has changes and a
 * wait was given, process suspends the servlet request under a SyncListener until a mailbox change
 * or the timeout re-dispatches it. The mailbox reports changes through hasChanges and
 * isSubscribedFolder, which read the same collectionsToSync map that process and encodeResponse
 * use. The call order is parseRequest, then process, then encodeResponse, because each step reads
 * the status, wait, limit and collections that the step before it set.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.servlet.continuation.ResumeContinuationListener;
import com.lorlanix.cs.stats.LorlanixPerf;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncFeatureDisabledException;
import com.lorlanix.zimbrasync.LorlanixSyncShareDisabledException;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

//MS-ASCMD
public class Sync extends LorlanixSyncCommand implements SyncListenerIface, SyncResponseSupport {
    /**
     * Status returned when a partial or empty request arrives but no cached collection set exists,
     * so the client has to send a full request.
     */
    private static final int SYNC_PARTIAL_ERR_STATUS = 13;

    private static final String SYNC_CLASSNAME = Sync.class.getName();
    /**
     * Request attribute key holding the epoch milliseconds at which the request was suspended; the
     * resumed dispatch reads it to compute elapsed seconds.
     */
    private static final String SYNC_WAITING_TIME = SYNC_CLASSNAME + "_waiting_time";

    /**
     * Protocol version text from the request, echoed in a successful response only when the client
     * sent it.
     */
    private String version;
    /**
     * True when the request had a Partial element, either empty or with a nonzero value; a partial
     * request takes its collections' settings from the cache.
     */
    private boolean isPartial=false;
    private int windowSize;
    /**
     * Heartbeat wait from the request, in minutes; 0 means never suspend. Code multiplies it by 60
     * for seconds and by 60000 for milliseconds.
     */
    private int wait;
    /**
     * Bound in minutes returned with status 14 when wait falls outside the allowed range.
     */
    private int limit;
    /**
     * During the first dispatch this holds any listener still registered for the same device
     * session; once this request suspends, it holds this request's new listener, which the resumed
     * dispatch reads.
     */
    private SyncListener listener;

    /**
     * Collections keyed by folder id. Being a HashMap, its iteration order, and so the order in
     * the response and in getCacheKey, is not fixed.
     */
    private final Map<Integer, CollectionSync> collectionsToSync = new HashMap<Integer, CollectionSync>();

    public Sync(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion)
            throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    /**
     * Takes one of three paths: the first dispatch on 12.1 and above, the resumed dispatch after a
     * suspension, or older protocols, which only process each collection. Results stay in status
     * and in the CollectionSync objects for encodeResponse to read.
     */
    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) 
    throws LorlanixSyncException, ServiceException {
        if (protocolVersion.isAtLeast12dot1()) {
            // The attribute is set only when this request suspends, so its absence marks the first
            // dispatch. The resumed dispatch takes the else-if branch below and depends on
            // listener having been set here.
            if (req.getAttribute(SYNC_CLASSNAME) == null) {
                // first time serving the request
                assert(listener == null);
                long startTime = System.currentTimeMillis();
                
                // A wait out of range sets status 14 and limit, and returns before any collection
                // is synced.
                if (wait > 0) {
                    boolean isValidWait = validateWait();
                    if (!isValidWait) {
                        return;
                    }
                }

                // A full request refreshes the cache; a partial or empty one is filled from the
                // cache, which can set status 13 or 12.
                if (!isPartial && !isPayloadEmpty()) {
                    cacheRequest();
                } else {
                    loadCachedRequest();
                }

                // Any error status from parsing or cache loading, such as 12 for an unknown
                // folder, stops here before listeners or collections are touched.
                if (status != 1) {
                    return;
                }

                assert(collectionsToSync.size() > 0);

                // An earlier listener for this account and device session is paused while this
                // request processes its collections, and resumed afterwards.
                listener = SyncListener.getListener(mbox.getAccountId(), SyncListener.getDeviceSessionMapKey(mbox.getAccountId(), deviceId));
                if (listener != null) {
                    listener.stopListening();
                }

                boolean hasChanges = false;
                long start = System.currentTimeMillis();

                // The parallel path needs the local config switch and two or more collections. The
                // pool has one thread per collection, capped at five, so 8 collections get 5
                // threads and 3 get 3.
                if (LC.lorlanix_activesync_parallel_sync_enabled.booleanValue() && collectionsToSync.size() > 1) {
                    CountDownLatch latch = new CountDownLatch(collectionsToSync.size());
                    ExecutorService exec = Executors.newFixedThreadPool(
                            collectionsToSync.size() >= 5 ? 5 : collectionsToSync.size());
                    for (CollectionSync cSync : collectionsToSync.values()) {
                        if (cSync.getStatus() == 1) {
                            exec.submit(new ParallelCollectionSync(cSync, req, syncReq, latch));
                        } else {
                            // Since is not going to be processed,
                            // need to close the latch manually
                            latch.countDown();
                        }
                    }
                    try {
                        // Each submitted task counts down in a finally block and every skipped
                        // collection counts down above, so the count reaches zero once all tasks
                        // end.
                        latch.await(); //wait for collection sync to finish
                    } catch (InterruptedException e) {
                        // On interrupt the flag is restored and the method carries on with
                        // whatever collections finished.
                        Thread.currentThread().interrupt();
                    }
                    exec.shutdown();
                    // Server changes are read only after every task has finished, because each
                    // CollectionSync records them while it processes.
                    for (CollectionSync cSync : collectionsToSync.values()) {
                        if (cSync.getStatus() == 1 && cSync.hasServerSideChanges()) {
                            hasChanges = true;
                        }
                    }
                } else {
                    // In the sequential path, once one collection reports server changes, later
                    // collections are still processed but no longer checked.
                    for (CollectionSync cSync : collectionsToSync.values()) {
                        if (cSync.getStatus() == 1) {
                            cSync.process(req, syncReq);
                            if (!hasChanges) {
                                hasChanges = cSync.hasServerSideChanges();
                            }
                        }
                    }  
                }
                
                long stop = System.currentTimeMillis();

                // Logs when processing the collections took more than five seconds.
                if (stop-start > 5000) {
                    LorlanixLog.sync.warn("waited too long (%d sec) to process request", (stop-start)/1000);
                }

                if (listener != null) {
                    listener.resumeListening();
                }
                
                // Suspends only when no collection has server changes and a wait was given;
                // otherwise encodeResponse runs at once.
                if (!hasChanges && wait > 0) {
                    // suspend request
                    req.setAttribute(SYNC_CLASSNAME, this);
                    req.setAttribute(SYNC_WAITING_TIME, System.currentTimeMillis());

                    ResumeContinuationListener resumeListener = ResumeContinuationListener.getResumableContinuation(req);
                    // Listener timeout in milliseconds, e.g. wait 10 gives 600000.
                    listener = new SyncListener(mbox.getAccountId(), deviceId, wait*60*1000, resumeListener, this);
                    // The cancellation check runs while holding the listener's lock; a listener
                    // already cancelled at this point means the request completes now instead of
                    // suspending.
                    synchronized(listener) {
                        if (!listener.isCancelled()) {
                            LorlanixLog.sync.info("[Sync] (session %s) suspending for %d seconds, isInitial=%s",
                                    listener.getSessionId(), wait*60, Boolean.toString(listener.isInitial()));
                            LorlanixPerf.SYNC_TRACKER.addStat("Sync_before_wait", startTime);
                            resumeListener.suspendAndUndispatch(wait*60*1000);
                        } else {
                            LorlanixLog.sync.info("[Sync] (session %s) canceled before suspending by simoutaneous request, will not suspend.",
                                    listener.getSessionId());
                        }
                    }
                }
            } else if (listener != null) {
                // Suspension start stored on the first dispatch, used below for elapsed and
                // remaining time.
                long start = (Long)req.getAttribute(SYNC_WAITING_TIME);
                
                // A listener still listening means the request resumed through a change,
                // cancellation, pruning or timeout. Only a change triggers more syncing; every
                // case unregisters the listener.
                if (listener.isListening()) {
                    if (listener.hasChanges()) {
                        LorlanixLog.sync.info("[Sync] (session %s) there is change, continuation resumed after %d seconds(targeted %d seconds)",
                                listener.getSessionId(), (System.currentTimeMillis() - start)/1000, wait*60);
                        for (CollectionSync cSync : collectionsToSync.values()) {
                            // Re-syncs only collections with an OK status and no client-side
                            // updates in this request.
                            if (cSync.getStatus() == 1 && !cSync.getSyncState().hasClientSideUpdates()) {
                                cSync.process(req, syncReq);
                            }
                        }
                    } else if (listener.isCancelled()) {
                        LorlanixLog.sync.info("[Sync] (session %s) Pending Sync cancelled by client request after %d seconds (targeted %d seconds)",
                                listener.getSessionId(), (System.currentTimeMillis() - start)/1000, wait*60);
                    } else if (listener.isPruned()) {
                        LorlanixLog.sync.info("[Sync] (session %s) Sync Listener pruned by mailbox after %d seconds (targeted %d seconds)",
                                listener.getSessionId(), (System.currentTimeMillis() - start)/1000, wait*60);
                    } else {
                        LorlanixLog.sync.info("[Sync] (session %s) no change, continuation resumed after %d seconds (targeted %d seconds)",
                                listener.getSessionId(), (System.currentTimeMillis() - start)/1000, wait*60);
                    }
                    // pull down the listener
                    listener.unregister();
                } else {
                    // The listener stopped listening without cancellation or pruning, so the
                    // request goes back to sleep for what is left of the wait. E.g. wait 10 with
                    // 120 s elapsed leaves 480 s, suspended as 480000 ms; Math.max keeps a floor
                    // of 5 ms.
                    long alreadySuspended = (System.currentTimeMillis() - start) / 1000;
                    if (!listener.isCancelled() && !listener.isPruned()) {
                        long remaining = wait * 60 - alreadySuspended;
                        LorlanixLog.sync.info("[Sync] (session %s) ignores change after %d seconds, continues hanging for%s suspending for %d seconds, isInitial=%s",
                                listener.getSessionId(), alreadySuspended, collectionsToSync, remaining, Boolean.toString(listener.isInitial()));
                        // No time left: the listener is unregistered and the request completes.
                        if (remaining <= 0) {
                            listener.unregister();
                        } else {
                            // yet signal that the listener is done blocking
                            listener.doneBlocking();
                            // suspend for the remaining of heartbeat
                            listener.getResumeListener().suspendAndUndispatch(Math.max(5, remaining * 1000));
                        }
                    } else {
                        // the listener was cancelled or pruned
                        LorlanixLog.sync.info("[Sync] (session %s) Listener got %s after %d seconds (targeted %d seconds)",
                                listener.getSessionId(), listener.isCancelled() ? "cancelled" : "pruned",
                                alreadySuspended, wait * 60);
                        listener.unregister();
                    }
                }
            }
        } else {
            // protocol versions below 12.1
            for (CollectionSync cSync : collectionsToSync.values()) {
                // Older protocols skip collections with an error status but still log every
                // collection's keys and change flags.
                if (cSync.getStatus() == 1) {
                    cSync.process(req, syncReq);
                }
                LorlanixLog.sync.info("Folder: %d, C:%s, S:%s, C change: %s, S change: %s",
                        cSync.getFolderId(),
                        cSync.getClientKey(), cSync.getServerKey(),
                        cSync.hasClientSideChanges(), cSync.hasServerSideChanges());
            }
        }
    }

    /**
     * Converts the configured heartbeat bounds from seconds to whole minutes, clamped to 1..59.
     * E.g. a minimum of 300 s gives 5 and one of 30 s gives 0, raised to 1; a maximum of 3600 s
     * gives 60, lowered to 59. Out of range sets status 14 and limit to the bound that was
     * crossed, and returns false.
     */
    private boolean validateWait() {
        int min = LC.lorlanix_activesync_heartbeat_interval_min.intValue()/60 < 1 ? 1 : LC.lorlanix_activesync_heartbeat_interval_min.intValue() / 60;
        int max = LC.lorlanix_activesync_heartbeat_interval_max.intValue()/60 > 59 ? 59 : LC.lorlanix_activesync_heartbeat_interval_max.intValue() / 60;

        if (wait < min) {
            LorlanixLog.sync.warn("wait (%d) is less than min value %d.", wait, min);
            status = 14;
            limit = min;
            return false;
        }

        if (wait > max) {
            LorlanixLog.sync.warn("wait (%d) exceeds max value %d.", wait, max);
            status = 14;
            limit = max;
            return false;
        }

        return true;
    }

    /**
     * Pool task that runs one CollectionSync.process; every task shares the same servlet and sync
     * request objects.
     */
    static class ParallelCollectionSync implements Callable {
        private CollectionSync sync;
        private HttpServletRequest req;
        private SyncRequest syncReq;
        private CountDownLatch latch;

        public ParallelCollectionSync(CollectionSync sync, HttpServletRequest req, SyncRequest syncReq, CountDownLatch latch) {
            this.sync = sync;
            this.req = req;
            this.syncReq = syncReq;
            this.latch = latch;
        }

        @Override
        public Object call() throws Exception {
            try {
                sync.process(req, syncReq);
            } finally {
                // Counting down in finally keeps the latch in step with submitted tasks even when
                // process throws, so the await in process can return.
                latch.countDown();
            }
            return null;
        }
    }

    /**
     * Builds the device session key followed by ":collectionId:clientSyncKey" for each collection,
     * in the map's iteration order.
     */
    public String getCacheKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(SyncListener.getDeviceSessionMapKey(mbox.getAccountId(), deviceId));
        for (CollectionSync sync : collectionsToSync.values()) {
            builder.append(":").append(sync.getCollectionId()).append(":").append(sync.getClientKey().getClientSyncKey());
        }
        return builder.toString();
    }

    /**
     * Reads the top-level Sync children and skips unknown ones. A collection-level error sets
     * status and returns early, leaving the parser mid-document and any later collections unread.
     */
    @Override
    public void parseRequest(BinaryParser parser) 
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("AirSync", "Sync");

        // parser events: 2 = start tag, 3 = end tag
        while (parser.next() == 2 && "AirSync".equals(parser.getNamespace())) {
            if ("Version".equals(parser.getName())) {
                version = parser.nextText();
            } else if ("Partial".equals(parser.getName())) {
                // An empty Partial tag means true; otherwise any nonzero integer does.
                if (parser.isEmptyElementTag()) {
                    isPartial = true;
                    parser.closeTag();
                } else {
                    isPartial = parser.nextIntegerContent() != 0;
                }
            } else if ("WindowSize".equals(parser.getName())) {
                windowSize = parser.nextIntegerContent();
            } else if ("Wait".equals(parser.getName())) {
                wait = parser.nextIntegerContent();
            } else if ("Collections".equals(parser.getName())) {
                // Each child of Collections must be a Collection element, else require throws.
                while (parser.next() == 2) {
                    parser.require(2, "AirSync", "Collection");
                    CollectionSync cSync = null;
                    String syncKey = null, collectionId = null;
                    CollectionSync.CollectionClass cClass = null;
                    int i = 0;
                    String classValue = "";
                    // Reads the collection header until CollectionId. The loop also ends after
                    // three other children (Class, SyncKey or any other), so CollectionId must
                    // come within the first four children.
                    while (parser.next() == 2 && "AirSync".equals(parser.getNamespace())) {
                        if ("CollectionId".equals(parser.getName())) {
                            collectionId = parser.nextText();
                            break;
                        } else if ("Class".equals(parser.getName())) {
                            classValue = parser.nextText();
                        }else if ("SyncKey".equals(parser.getName())) {
                            syncKey = parser.nextText();
                            // an empty SyncKey is treated as a request for an initial sync
                            if (StringUtil.isNullOrEmpty(syncKey)) {
                                LorlanixLog.sync.warn("Empty SyncKey from device assuming intial sync setting to 0");
                                syncKey = "0";
                            }
                        }
                        i++;
                        if (i == 3) {
                            break;
                        }
                    }
                    // A collection with no CollectionId aborts the whole request with an exception
                    // instead of a status.
                    if (collectionId == null) {
                        throw new LorlanixSyncException("Unable to determine collection id");
                    }

                    // Class tag is optional
                    try {
                        // valueOf throws for an empty or unknown name, so an absent Class falls
                        // back to looking up the folder.
                        cClass = CollectionSync.CollectionClass.valueOf(classValue);
                    } catch (Exception e) {
                        // class tag is not included in the request so we determine by looking up the folder.
                        try {
                            cClass = CollectionSync.getCollectionClassByCollectionId(mbox, octxt, collectionId);
                        } catch (MailServiceException mse) {
                            // An unknown folder sets status 12 and ends parsing; any other mail
                            // service error propagates.
                            if (MailServiceException.NO_SUCH_FOLDER.equals(mse.getCode())) {
                            	LorlanixLog.sync.warn("client trying to sync a non-existing folder id: "+collectionId);
                                status = 12;
                                cClass = CollectionSync.CollectionClass.Email; //assign default value
                                return;
                            }
                            throw mse;
                        } catch (LorlanixSyncFeatureDisabledException fde) {
                        	LorlanixLog.sync.warn("feature is disabled");
                        	status = 12;
                            return;
                        }
                    }
                    try {
                        // Integer.parseInt throws NumberFormatException for a non-numeric
                        // collection id, and nothing here catches it.
                        cSync = CollectionSync.createCollectionSync(new CollectionSync.SyncContext(octxt,
                                                                                                   mbox,
                                                                                                   Integer.parseInt(collectionId),
                                                                                                   cClass,
                                                                                                   deviceId, deviceType,
                                                                                                   getProtocolVersion(),
                                                                                                   new SyncKey(syncKey, mbox, Integer.parseInt(collectionId), deviceId)));
                    } catch (LorlanixSyncShareDisabledException zse) {
                        LorlanixLog.sync.warn("shared contact sync is disabled for %s", mbox, zse);
                        status = 12;
                        return;
                    } catch (LorlanixSyncFeatureDisabledException fde) {
                    	LorlanixLog.sync.warn("feature is disabled");
                    	status = 12;
                        return;
                    }catch (InvalidSyncKeyException ie) {
                        LorlanixLog.sync.warn("invalid key for %s", mbox);
                        // An invalid sync key gives status 4 on Windows Mobile devices and 3 on
                        // all others.
                        status = isWindowsMobile() ? 4 : 3;
                        return;
                    }

                    // The CollectionSync reads the rest of its Collection element; the matching
                    // end tag is then required.
                    cSync.parseRequest(parser);

                    parser.require(3, "AirSync", "Collection");
                    // Keyed by folder id, so a repeated collection replaces the earlier one.
                    collectionsToSync.put(cSync.getFolderId(), cSync);
                }
                parser.require(3, "AirSync", "Collections");
            } else {
                parser.skipUnknownElement();
            }
        }
        parser.require(3, "AirSync", "Sync");
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) 
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // Only the OutputStream variant is used, because it may need to write an empty body.
        throw new UnsupportedOperationException();
    }
    
    /**
     * On 12.1 and above with status 1, writes nothing when no collection has anything to report.
     * Otherwise it writes either a status-only error body or the Version and a Collections list.
     */
    @Override
    public void encodeResponse(OutputStream out)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        if (getProtocolVersion().isAtLeast12dot1()) {
            boolean hasChanges = false;
            if (status == 1) {
                for (CollectionSync sync : collectionsToSync.values()) {
                    // A collection counts as changed on a first sync, on client or server changes,
                    // or when its server key differs from the client key as a decimal string, e.g.
                    // server "7" against client key 5.
                    if (sync.isFirstSync() || sync.hasClientSideChanges() 
                            || sync.hasServerSideChanges() || !StringUtil.equal(sync.getServerKey(), ""+sync.getClientKey().getClientSyncKey())) {
                        hasChanges = true;
                    }
                }
                if (!hasChanges) {
                    // No collection encoding will run, so sync states are committed here before
                    // the empty body is returned.
                    for (CollectionSync sync : collectionsToSync.values()) {
                        if (sync.getSyncState() != null) {
                            sync.getSyncState().commit();
                        }
                    }
                    LorlanixLog.sync.debug("returning empty Sync response");
                    return;
                }

            }
        }
        BinarySerializer serializer = new BinarySerializer(out, true);
        serializer.openTag("AirSync", "Sync");

        // Status 14 carries Limit and other non-1 statuses carry Status alone; these apply to
        // every protocol version.
        if (status == 14) {
            serializer.integerElement("AirSync", "Status", status);
            serializer.integerElement("AirSync", "Limit", limit);
            serializer.closeTag();
            return;
        } else if (status != 1) {
            serializer.integerElement("AirSync", "Status", status);
            serializer.closeTag();
            return;
        }
        if (version != null) {
            serializer.textElement("AirSync", "Version", version);
        }
        
        serializer.openTag("AirSync", "Collections");
        for (CollectionSync cSync : collectionsToSync.values()) {
            serializer.openTag("AirSync", "Collection");

            // Class tag only for versions below 12.1
            if (getProtocolVersion().isLowerThan12dot1()) {
                serializer.textElement("AirSync", "Class", cSync.getCollectionClass().name());
            }
            
            cSync.encodeResponse(serializer);
            serializer.closeTag();
        }
        // The first close ends Collections and the second ends Sync.
        serializer.closeTag();
        serializer.closeTag();
    }
    
    /**
     * Builds a CollectionInfo for each requested collection, taking its filter and body
     * preferences from the cache when the request omits them. Only new collections or those whose
     * settings differ are put in toCache. E.g. cached folder 2 with the same settings is left out,
     * while uncached folder 5 is added.
     */
    private void cacheRequest() throws LorlanixSyncException {
        if (collectionsToSync == null || collectionsToSync.isEmpty()) {
            LorlanixLog.sync.debug("no new collections will be added to cache");
            return;
        }
        boolean toUpdate = false;
        // Cache key is mailbox id, ":" and device id, matching loadCachedRequest.
        Set<CollectionInfo> cachedCollections = DeviceSessionCache.getCachedRequest(mbox.getId()+":"+deviceId);
        Map<Integer, CollectionInfo> cachedMap = new HashMap<Integer, CollectionInfo>();
        if (cachedCollections == null) {
            cachedCollections = new HashSet<CollectionInfo>();
        }
        for (CollectionInfo info : cachedCollections) {
            cachedMap.put(info.getCollectionId(), info);
        }
        LorlanixLog.sync.debug("cached collections: %s", cachedCollections);
        LorlanixLog.sync.debug("in request collections: %s", collectionsToSync);
        
        Set<CollectionInfo> toCache = new HashSet<CollectionInfo>();
        for (int collectionId : collectionsToSync.keySet()) {
            CollectionSync sync = collectionsToSync.get(collectionId);

            CollectionSync.FilterType filter = CollectionSync.FilterType.UNSPECIFIED;
            if (sync.hasFilterType()) {
                filter = sync.getFilterType();
            } else {
                CollectionInfo cached = cachedMap.get(collectionId);
                if (cached != null) {
                    filter = cached.getFilter();
                }
            }

            Map<BodyType, BodyPreference> bodyPrefs = new HashMap<BodyType, BodyPreference>();
            if (sync.hasBodyPrefs()) {
                bodyPrefs = sync.getBodyPreferences();
            } else {
                CollectionInfo cached = cachedMap.get(collectionId);
                if (cached != null) {
                    bodyPrefs = cached.getBodyPreferences();
                }
            }

            CollectionInfo inReqInfo = new CollectionInfo(collectionId, sync.getCollectionClass(),
                    sync.getClientKey().getSyncKeyPrefix(), filter, bodyPrefs);
            
            if (cachedMap.containsKey(collectionId)) {
                CollectionInfo cached = cachedMap.get(collectionId);
                
                // Body preferences are compared through their toString forms.
                if (filter != cached.getFilter() || !StringUtil.equal(bodyPrefs.toString(), cached.getBodyPreferences().toString())) {
                    toCache.add(inReqInfo);
                    toUpdate = true;
                }
            } else {
                toCache.add(inReqInfo);
                toUpdate = true;
            }
        }
        // The cache is written only when at least one collection is new or changed.
        if (toUpdate) {
            DeviceSessionCache.cacheRequest(mbox.getId()+":"+deviceId, toCache);
            LorlanixLog.sync.debug("cached collections updated, %s", toCache);
        } else {
            LorlanixLog.sync.debug("cached collections remain, %s", cachedCollections);
        }
    }
    
    /**
     * Completes a partial or empty request from the cache: fills omitted filter and body
     * preferences and rebuilds collections that appear only in the cache.
     */
    private void loadCachedRequest() throws LorlanixSyncException, ServiceException  {
        Set<CollectionInfo> cachedCollections = DeviceSessionCache.getCachedRequest(mbox.getId()+":"+deviceId);
        // No cached set means status 13, asking the client for a full request.
        if (cachedCollections == null || cachedCollections.isEmpty()) {
            LorlanixLog.sync.warn("No valid sync request found in the cache...requesting full version from client");
            status = SYNC_PARTIAL_ERR_STATUS;
            return;
        }
        LorlanixLog.sync.debug("partial Sync request, retrieved %s", cachedCollections);
        Map<Integer, CollectionInfo> cachedCollectionId2Info = new HashMap<Integer, CollectionInfo>();
        for (CollectionInfo info : cachedCollections) {
            cachedCollectionId2Info.put(info.getCollectionId(), info);
        }
        
        // update the collections to sync with what's cached
        for (int collectionId : cachedCollectionId2Info.keySet()) {
            CollectionInfo cachedCollection = cachedCollectionId2Info.get(collectionId);
            // A collection in both the request and the cache takes cached values only for the
            // settings it left out.
            if (collectionsToSync.containsKey(collectionId)) {
                CollectionSync sync = collectionsToSync.get(collectionId);
                // client may omit the filter type
                if (!sync.hasFilterType()) {
                    sync.setFilterType(cachedCollection.getFilter());
                    LorlanixLog.sync.debug("reloaded filter %s", cachedCollection.getFilter());
                }
                
                // client may omit the body preferences
                if (!sync.hasBodyPrefs()) {
                    sync.bodyPreferences = cachedCollection.getBodyPreferences();
                    LorlanixLog.sync.debug("reloaded body pref %s", cachedCollection.getBodyPreferences());
                }

                // This put stores the same object under its own folder id again.
                if (sync.hasFilterType()||sync.hasBodyPrefs()) {
                    collectionsToSync.put(sync.getFolderId(), sync);
                    LorlanixLog.sync.debug("updated collection %s, filter: %s, bodyPref: %s",
                            sync, sync.getFilterType(), sync.getBodyPreferences());
                }
            } else {
                // collection is only in the cache; rebuild it from the cached info
                try {
                    // A collection found only in the cache is rebuilt at its latest client sync
                    // key, formed as the cached prefix plus the key from its SyncState.
                    SyncState syncState = SyncStateCache.getInstance().get(octxt, mbox,
                            deviceId, cachedCollection.getCollectionClass()+":"+cachedCollection.getCollectionId(), false);
                    syncState.setSyncRedoMaxAttemps(getSyncRedoMaxAttempts());
                    CollectionSync cSync = CollectionSync.createCollectionSync(
                            new CollectionSync.SyncContext(octxt,
                                                           mbox,
                                                           cachedCollection.getCollectionId(),
                                                           cachedCollection.getCollectionClass(),
                                                           deviceId, deviceType,
                                                           getProtocolVersion(),
                                                           new SyncKey(cachedCollection.getSyncKeyPrefix()+syncState.getLatestClientSyncKey(), mbox, cachedCollection.getCollectionId(), deviceId)));
                    cSync.setFilterType(cachedCollection.getFilter());
                    cSync.bodyPreferences = cachedCollection.getBodyPreferences();
                    collectionsToSync.put(cSync.getFolderId(), cSync);
                    LorlanixLog.sync.debug("loaded collection %s at syncKey %d", cachedCollection, syncState.getLatestClientSyncKey());                
                } catch (LorlanixSyncShareDisabledException zse) {
                    LorlanixLog.sync.warn("shared contact sync is disabled for %s", mbox, zse);
                    // Status 12 ends loading; cached collections not yet visited are not added.
                    status = 12;
                    return;
                } catch (LorlanixSyncFeatureDisabledException fde) {
                    LorlanixLog.sync.warn("feature is disabled");
                    status = 12;
                    return;
                }
            }
        }
    }

    /**
     * Listener callback that returns true as soon as one created, modified or deleted item
     * concerns a collection of this request.
     */
    @Override
    public boolean hasChanges(Collection<MailItem> modnew, Collection<Integer> delete) {
        // Changes are ignored while the listener is not listening.
        if (!listener.isListening()) {
            return false;
        }
        
        try {
            for (CollectionSync cSync : collectionsToSync.values()) {
                SyncState syncState = cSync.getSyncState();
                
                // check updates/creates
                for (MailItem item : modnew) {
                    // Items on the exception or stuck lists, or changed by this client itself, are
                    // not reported.
                    if (syncState.isOnExceptionList(item.getId()) || syncState.isStuck(item.getId())) {
                        continue;
                    }
                    
                    if (syncState.isItemUpdatedByClient(item)) {
                        continue;
                    }
                    
                    // An item in another folder counts only if it is already on the client, for
                    // example one moved out of this folder.
                    if (item.getFolderId() != cSync.getFolderId()) {
                        if (!syncState.isOnClient(item)) {
                            continue;
                        }
                    }

                    if (CollectionSync.isItemCandidate(item, syncState, syncState.getFilterConfirmed())) {
                        return true;
                    }
                }
                
                // check deletes, ignoring those made by the client
                delete.removeAll(cSync.getSyncState().getClientDeletes());
                // The removeAll above edits the caller's delete collection, so client deletes from
                // each collection stay removed for later collections too.
                for (int itemId : delete) {
                    // Exception-list and stuck checks apply to deletes only in Email collections.
                    if (CollectionSync.CollectionClass.Email == cSync.getCollectionClass()) {
                        if (syncState.isOnExceptionList(itemId) || syncState.isStuck(itemId)) {
                            continue;
                        }
                    }
                    // A failing isOnClient lookup is treated as a change.
                    try {
                        if (syncState.isOnClient(itemId)) {
                            return true;
                        }
                    } catch (Exception e) {
                        // may happen during an IMAP expunge
                        LorlanixLog.sync.debug("could be caused by imap expunge, %s", e.getMessage());
                        return true;
                    }
                }
            }
        } catch (Exception t) {
            // Any other failure is logged and reported as no change.
            LorlanixLog.sync.warn("exception raised when detecting changes", t);
        }
        
        return false;
    }

    /**
     * Keys are folder ids, so this answers only for folders in the current request.
     */
    @Override
    public boolean isSubscribedFolder(int folderId) {
        return collectionsToSync.containsKey(folderId);
    }
}
