/*
 * Runs the server side of one folder (collection) in a device Sync request, with subclasses
 * supplying the per-type parsing, applying and encoding of items. parseRequest reads the
 * collection's options and client commands into the per-request lists. process then loads the
 * SyncState for this device and collection, checks the client key, handles blocked devices and
 * disabled folders, and settles the filter and window size. It then applies client deletes,
 * changes and fetches, finds expired and changed server items, resolves conflicts and stores the
 * new key. encodeResponse writes the key, the client results and the server commands, and commits
 * the SyncState, so it must follow process on the same instance.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZMessage;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapFaultException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailItem.Type;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.acl.FolderACL;
import com.lorlanix.cs.mailbox.util.TypedIdList;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.FolderActionRequest;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.FolderActionSelector;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.UnsupportedCollectionClassException;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncFeatureDisabledException;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.MailboxAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.data.SyncServiceException;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * Ordering, hashing and equality use folderId alone, so two instances for the same folder compare
 * equal even if their collection class or sync key differ.
 */
public abstract class CollectionSync extends LorlanixSyncCommand implements Comparable<CollectionSync> {
    
    /**
     * Compared case-insensitively with the message of an exception thrown while encoding a server
     * change for a remote contacts or remote calendar collection; on a match the item is sent as a
     * Delete instead of failing the response.
     */
    private static final String PERM_DENIED = "permission denied: you do not have sufficient permissions";
    
    /**
     * Raw SyncKey text from the request; besides being kept for reference, prepSyncCommand passes
     * it as the string arguments of the throwaway EmailSync it builds for the dummy message.
     */
    private String clientKeyValue;
    /**
     * Parsed key given at construction; it decides first-sync handling and turns the numeric
     * server key from SyncState into the string sent back to the client.
     */
    private final SyncKey clientKey;
    /**
     * String key written into the SyncKey element; encodeResponse writes it only when status is 1.
     */
    private String serverKey;
    /**
     * Folder id as text from the client; parseRequest may overwrite it, which is why process
     * recomputes folderId from it.
     */
    private String collectionId;

    /**
     * <p>
     * Folder id for this collection.
     * </p>
     */
    private int folderId;
    
    /**
     * Orders collections by folder id using the sign of the difference, e.g. folders 257 and 300
     * give -43, so 257 sorts first.
     */
    @Override
    public int compareTo(CollectionSync o) {
        return folderId - o.folderId;
    }
    
    @Override
    public int hashCode() {
        // Agrees with equals, which also compares only folderId.
        return Objects.hashCode(folderId);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof CollectionSync) {
            CollectionSync theOther = (CollectionSync) other;
            return folderId == theOther.folderId;
        }
        
        return false;
    }

    @Override
    public String toString() {
        // Prints folder id and item type, e.g. 257:CONTACT for a contacts collection in folder
        // 257.
        return folderId + ":" + getItemType();
    }
    
    /**
     * Ties each collection class to the mailbox item type it syncs and to the system folder used
     * when the client sends no collection id; both maps hold all four constants.
     */
    public static enum CollectionClass {
        Email, Calendar, Contacts, Tasks;

        private static final Map<CollectionClass, Type> class2type = new HashMap<CollectionClass, Type>();
        private static final Map<CollectionClass, Integer> class2defaultFolder = new HashMap<CollectionClass, Integer>();

        static {
            class2type.put(Email, MailItem.Type.MESSAGE);
            class2type.put(Calendar, MailItem.Type.APPOINTMENT);
            class2type.put(Tasks, MailItem.Type.TASK);
            class2type.put(Contacts, MailItem.Type.CONTACT);

            class2defaultFolder.put(Email, Mailbox.ID_FOLDER_INBOX);
            class2defaultFolder.put(Calendar, Mailbox.ID_FOLDER_CALENDAR);
            class2defaultFolder.put(Tasks, Mailbox.ID_FOLDER_TASKS);
            class2defaultFolder.put(Contacts, Mailbox.ID_FOLDER_CONTACTS);
        }

        public Type toMailType() {
            return class2type.get(this);
        }
        
        /**
         * Unboxes the stored folder id; getFolderId uses it when the collection id is null.
         */
        public int getDefaultFolderId() {
            return class2defaultFolder.get(this);
        }
    }

    /**
     * Reverse of toMailType for the four synced types; every other type, including UNKNOWN,
     * throws, which is why the folder lookup below maps an UNKNOWN view to MESSAGE first.
     */
    public static CollectionClass getCollectionSyncClassByItemType(Type type) throws UnsupportedCollectionClassException {
        switch (type) {
        case MESSAGE: return CollectionClass.Email;
        case APPOINTMENT: return CollectionClass.Calendar;
        case TASK: return CollectionClass.Tasks;
        case CONTACT: return CollectionClass.Contacts;
        default: throw new UnsupportedCollectionClassException("no collection class for " + type);
        }
    }

    /**
     * A non-numeric collection id becomes a LorlanixSyncException.
     */
    public static CollectionClass getCollectionClassByCollectionId(Mailbox mbox, OperationContext octxt, String collectionId) throws LorlanixSyncException, ServiceException {
        int folderId = -1;
        try {
            folderId = Integer.parseInt(collectionId);
        } catch (NumberFormatException x) {
            throw new LorlanixSyncException("Invalid folder id " + collectionId);
        }

        return getCollectionClassByCollectionId(mbox, octxt, folderId);
    }

    /**
     * Infers the collection class based on the folder/remote folder's type.
     */
    public static CollectionClass getCollectionClassByCollectionId(Mailbox mbox, OperationContext octxt, int folderId) throws LorlanixSyncException, ServiceException {
        // A missing folder makes getFolderById throw before any checks run; otherwise the class
        // comes from the folder's default view.
        Folder folder = mbox.getFolderById(octxt, folderId);
        MailItem.Type view = folder.getDefaultView();

        /* check if syncing this folder is enabled */
        if (!SyncUtil.isFeatureEnabled(folder)) {
            throw new LorlanixSyncFeatureDisabledException("Lorlanix Feature disabled for folder type =" + view + " and folder id = " + folderId);
        }

        /* check if owner of folder has revoked permissions and has not sent notification for remote folder */
        if (folder instanceof Mountpoint) {
            // For a mountpoint the remote owner's ACL is queried; if access is gone and sync is
            // still enabled on the folder, a request to disable it is sent. Any exception, such as
            // the remote folder no longer existing, is logged at debug and class lookup continues.
            try {
                Mountpoint mpoint = (Mountpoint)folder;
                FolderACL folderAcl = new FolderACL(octxt, mpoint.getOwnerId(), mpoint.getRemoteId());
                boolean canAccess = folderAcl.canAccess((short) 2);

                if (!canAccess & !folder.isActiveSyncDisabled()) {
                    disableSyncOnFolder(mbox, folder);
                }
            } catch (Exception e) {
                /* This folder is not found on server to update. */
                LorlanixLog.sync.debug("Folder id = %d is not present of server to update.", folder.getId(), e);
            }
        }

        // A folder without a default view is treated as a mail folder, so it syncs as Email.
        if (MailItem.Type.UNKNOWN == view) {
            view = MailItem.Type.MESSAGE;
        }

        return getCollectionSyncClassByItemType(view);
    }

    /**
     * Builds a FolderActionRequest with op disableactivesync for the folder and sends it through
     * SyncSoapUtil as the mailbox's account; a ServiceException is logged and swallowed, so the
     * caller carries on.
     */
    private static void disableSyncOnFolder(Mailbox mbox, Folder folder) {
        LorlanixLog.sync.debug("Disabling sync on folder %d", folder.getId());

        /* convert into FolderActionRequest and generate Element */
        FolderActionSelector action = new FolderActionSelector(String.valueOf(folder.getId()), "disableactivesync");
        FolderActionRequest actionReq =  new FolderActionRequest(action);
        try {
            Element request = JaxbUtil.jaxbToElement(actionReq);
            SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
        } catch (ServiceException se) {
            /* Folder not found on server to update. */
            LorlanixLog.sync.debug("Folder id = %d is not present on server to update", folder.getId(), se);
        }
    }

    /**
     * encodeResponse uses this to end a 16.0+ calendar response early when there are no server
     * changes.
     */
    public boolean isCalendar() {
        return CollectionClass.Calendar == getCollectionClass();
    }
    
    enum Priority {
        LOW(0), NORMAL(1), HIGH(2);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant pairs the numeric FilterType code from the request with a look-back range in
     * days. isRangeLarger and the start methods treat UNSPECIFIED and PAST_ALL as unbounded,
     * whatever their range field holds.
     */
    public static enum FilterType {
        UNKNOWN(-2, 3), 
        UNSPECIFIED(-1, -1), 
        PAST_ALL(0, 300), 
        PAST_ONE_DAY(1, 1), 
        PAST_THREE_DAYS(2, 3), 
        PAST_ONE_WEEK(3, 7), 
        PAST_TWO_WEEK(4, 14), 
        PAST_ONE_MONTH(5, 30), 
        PAST_THREE_MONTH(6, 90), 
        PAST_SIX_MONTH(7, 180);

        private final int value;
        private final int range; // in days
        /**
         * Filled from every constant in the static block, so each code from -2 to 7 maps back to
         * exactly one constant.
         */
        private static final Map<Integer, FilterType> lookup = new HashMap<Integer, FilterType>();

        static {
            for (FilterType type : EnumSet.allOf(FilterType.class)) {
                lookup.put(type.value, type);
            }
        }

        FilterType(int value, int range) {
            this.value = value;
            this.range = range;
        }

        /**
         * A code not in the table is logged and becomes UNKNOWN, whose range of 3 days then bounds
         * the sync, e.g. a request code of 12 gives UNKNOWN.
         */
        public static FilterType lookup(int value) {
            FilterType f = lookup.get(value);
            if (f == null) {
                LorlanixLog.sync.warn("Unknow FilterType in request, %d", value);
                return UNKNOWN;
            } else {
                return f;
            }
        }

        public int getValue() {
            return value;
        }
        
        public int getRangeInDays() {
            return range;
        }
        
        /**
         * Unbounded filters are larger than any bounded one but not larger than each other;
         * bounded ones compare by days. E.g. PAST_ALL vs PAST_ONE_WEEK is true, PAST_ONE_WEEK vs
         * PAST_ALL is false, PAST_ONE_MONTH vs PAST_ONE_WEEK is true since 30 > 7. UNKNOWN counts
         * as bounded at 3 days.
         */
        public boolean isRangeLarger(FilterType theOther) {
            if (this == UNSPECIFIED || this == PAST_ALL) {
                return theOther != UNSPECIFIED && theOther != PAST_ALL;
            } else {
                return theOther == UNSPECIFIED || theOther == PAST_ALL ? false : this.range > theOther.range;
            }
        }

        /**
         * <p>
         * Return the start date for sync period.
         * </p>
         * 
         * @return the date in seconds
         */
        public int getStartInSecond() {
            // Unbounded filters start at second 1 so every dated item qualifies; others start at
            // now minus the range, e.g. PAST_ONE_WEEK subtracts 7 days converted to 604800000 ms
            // and then divides by 1000 to get epoch seconds.
            return (this == UNSPECIFIED || this == PAST_ALL) ? 1 : (int)((System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(getRangeInDays(), TimeUnit.DAYS)) / 1000);
        }
        
        public long getStartInMs() {
            // The same start in milliseconds; unbounded filters return 1000 ms, matching the 1
            // second above.
            return (this == UNSPECIFIED || this == PAST_ALL) ? 1000 : System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(getRangeInDays(), TimeUnit.DAYS);
        }
    }

    /**
     * Maps the MIMETruncation option code to a byte limit; lookup turns any unknown code into
     * _ALL.
     */
    enum MimeTruncation {
        _HEADER_ONLY(0), _4KB(1), _5KB(2), _7KB(3), _10KB(4), _20KB(5), _50KB(6), _100KB(7), _ALL(8);

        private final int value;
        private static final Map<Integer, MimeTruncation> lookup;

        static {
            lookup = new HashMap<Integer, MimeTruncation>();
            for (MimeTruncation truncation : EnumSet.allOf(MimeTruncation.class)) {
                lookup.put(truncation.value, truncation);
            }
        }

        MimeTruncation(int value) {
            this.value = value;
        }

        public static MimeTruncation lookup(int value) {
            MimeTruncation t = lookup.get(value);
            return (t == null) ? _ALL : t;
        }

        /**
         * Switches on the numeric code rather than the constant: e.g. code 3 gives 7 * 1024 = 7168
         * bytes, while code 8 and any other code give SyncUtil.MAX_MESSAGE_SIZE.
         */
        public int getSize() {
            int size;
            switch (value) {
            case 0:
                size = 0;
                break;
            case 1:
                size = 4 * 1024;
                break;
            case 2:
                size = 5 * 1024;
                break;
            case 3:
                size = 7 * 1024;
                break;
            case 4:
                size = 10 * 1024;
                break;
            case 5:
                size = 20 * 1024;
                break;
            case 6:
                size = 50 * 1024;
                break;
            case 7:
                size = 100 * 1024;
                break;
            case 8:
                size = SyncUtil.MAX_MESSAGE_SIZE;
                break;
            default:
                size = SyncUtil.MAX_MESSAGE_SIZE;
                break;
            }
            return size;
        }
    }

    /*
     * sent by MS ActiveSync client
     */
    public static enum Truncation {
        /**
         * Codes 0 to 9 from the Truncation option; lookup turns any unknown code into _ALL, the
         * largest size.
         */
        _HEADER_ONLY(0), _512B(1), _1KB(2), _2KB(3), _5KB(4), _10KB(5), _20KB(6), _50KB(7), _100KB(8), _ALL(9);

        private int value;
        private static final Map<Integer, Truncation> LOOKUP;  

        static { 
            LOOKUP = new HashMap<Integer, Truncation>();  

            for (Truncation truncation : EnumSet.allOf(Truncation.class)) { 
                LOOKUP.put(truncation.value, truncation);
              } 
        }

        Truncation(int value) {
            this.value = value;
        }

        public static Truncation lookup(int value) {
            Truncation t = LOOKUP.get(value);
            return (t == null) ? _ALL : t;
        }

        /*
         * Truncated content size in bytes
         */
        public int getSize() {
            // Byte limit for the code, e.g. code 4 gives 5 * 1024 = 5120 bytes, code 0 gives 0,
            // and code 9 or an unexpected code gives SyncUtil.MAX_MESSAGE_SIZE.
            int size;
            switch (value) {
            case 0:
                size = 0;
                break;

            case 1:
                size = 512;
                break;

            case 2:
                size = 1024;
                break;

            case 3:
                size = 2 * 1024;
                break;

            case 4:
                size = 5 * 1024;
                break;

            case 5:
                size = 10 * 1024;
                break;

            case 6:
                size = 20 * 1024;
                break;

            case 7:
                size = 50 * 1024;
                break;

            case 8:
                size = 100 * 1024;
                break;

            case 9:
                size = SyncUtil.MAX_MESSAGE_SIZE;
                break;

            default:
                size = SyncUtil.MAX_MESSAGE_SIZE;
                break;
            }
            return size;
        }
    }

    /**
     * Conflict option from the request. resolveConflicts acts on the two known values and only
     * logs for UNKNOWN, while findItemsToSync treats every value other than
     * SERVER_OVERRIDES_CLIENT alike.
     */
    enum ConflictResolution {
        UNKNOWN(-1), CLIENT_OVERRIDES_SERVER(0), SERVER_OVERRIDES_CLIENT(1);

        private final int value;
        private static final Map<Integer, ConflictResolution> lookup;

        static {
            lookup = new HashMap<Integer, ConflictResolution>();
            for (ConflictResolution conflict : EnumSet.allOf(ConflictResolution.class)) {
                lookup.put(conflict.value, conflict);
            }
        }

        ConflictResolution(int value) {
            this.value = value;
        }

        /**
         * Unknown codes are logged and become UNKNOWN, so the conflict field never becomes null
         * through parsing.
         */
        public static ConflictResolution lookup(int value) {
            ConflictResolution resolve = lookup.get(value);
            if (resolve == null) {
                LorlanixLog.sync.warn("Unknown conflict resolution: %d", value);
            }
            return resolve == null ? UNKNOWN : resolve;
        }
    }

    /**
     * UNSPECIFIED means no GetChanges element arrived; resolveGetChangesFlag then decides from the
     * protocol version and whether this is a first sync.
     */
    enum GetChanges { UNSPECIFIED, GET, DONT_GET }
    
    /**
     * Defaults to true; an empty DeletesAsMoves element also means true, and an explicit 0 means
     * false.
     */
    private boolean deletesAsMoves = true;
    /**
     * MIMESupport option; a value above 1 makes getTruncationSize also consider mimeTruncation.
     */
    private int mimeSupport = 0;
    /**
     * -1 means the request carried no WindowSize; adjustWindowSize turns -1 or 0 into 25 and caps
     * larger values.
     */
    private int windowSize = -1;
    /**
     * Slots left in this response; adjustWindowSize resets it each request, then findExpiredItems
     * and prepareItems, via fillIntoCurrentChanges, count it down in that order.
     */
    private int availableWindowSize = 0;
    /**
     * Sent as the MoreAvailable element; set from the remaining expire, add/change and delete
     * queues after windowing.
     */
    private boolean hasMore = false;
    private boolean multiPart = false;
    private ConflictResolution conflict = ConflictResolution.SERVER_OVERRIDES_CLIENT;
    private FilterType filterType = FilterType.UNSPECIFIED;
    private Truncation truncation = Truncation._ALL;
    private MimeTruncation mimeTruncation = MimeTruncation._ALL;
    /**
     * True only when the request carried FilterType; estimate then uses the request's filter
     * instead of the confirmed one.
     */
    private boolean hasFilterType = false;
    private boolean hasBodyPrefs = false;
    private int rtfTruncation = -1;
    GetChanges getChanges = GetChanges.UNSPECIFIED;

    protected ConflictResolution getConflict() {
        return conflict;
    }

    /**
     * <p>
     * Whether the client asked for synchronized deletes to go into the Trash folder instead of being permanently deleted.
     * </p> 
     */
    protected boolean isDeletedsAsMoves() {
        return deletesAsMoves;
    }

    protected boolean hasMore() {
        return hasMore;
    }

    protected void setHasMore(boolean b) {
        hasMore = b;
    }

    protected boolean isMultipart() {
        return multiPart;
    }

    protected void setMultipart(boolean b) {
        multiPart = b;
    }

    SyncKey getClientKey() {
        return clientKey;
    }

    String getServerKey() {
        return serverKey;
    }

    public String getCollectionId() {
        return collectionId;
    }
    
    public int getFolderId() {
        return folderId;
    }

    public int getMimeSupport() {
        return mimeSupport;
    }

    void setFilterType(FilterType t) {
        filterType = t;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Null until process loads it from SyncStateCache, which is why encodeResponse checks for null
     * before committing.
     */
    public SyncState getSyncState() {
        return syncState;
    }

   void setLastChangeId(int lastChangeId) {
        this.lastChangeId = lastChangeId;
    }

    public int getLastChangeId() {
        return lastChangeId;
    }

    /**
     * Returns the field itself, so callers see and share the same map; it is null when no
     * BodyPreference was parsed and process did not fill a default.
     */
    public Map<BodyType, BodyPreference> getBodyPreferences() {
        return bodyPreferences;
    }

    public boolean hasFilterType() {
        return hasFilterType;
    }

    public boolean hasBodyPrefs() {
        return hasBodyPrefs;
    }

    /**
     * Per-item result of a client command: status starts at 1 and the processing loops overwrite
     * it with an error code; itemId is the mailbox id, iid the full id when a ServerId was given,
     * and instanceId a recurrence instance, read only from protocol 16.0 on.
     */
    abstract static class AirSyncBase {
        int status = 1;
        int itemId;
        ItemId iid;
        String instanceId;
    }

    /**
     * An Add or Change from the client: verb is the element name, clientId is set only for Add,
     * and send marks an Add carrying an Email2 Send element. The category helpers forward to the
     * subclass's MailboxAppData.
     */
    abstract static class AirSyncCommand extends AirSyncBase {
        String verb;
        String clientId;
        boolean send;

        void addCategories(OperationContext octxt, Mailbox mbox, Object item)
            throws ServiceException {
            getMailboxAppData().addCategories(octxt, mbox, item);
        }

        void saveMailItemCategories(OperationContext octxt, Mailbox mbox, int id, MailItem.Type type)
            throws ServiceException {
            getMailboxAppData().saveMailItemCategories(octxt, mbox, id, type);
        }

        public void parseCategories(BinaryParser parser,
                String nameSpace, String categoryName)
            throws BinaryCodecException, IOException {
            getMailboxAppData().parseCategories(parser, nameSpace, categoryName);
        }

        public void encodeCategories(BinarySerializer serializer,
                String nameSpace, String categoriesName, String categoryName)
            throws BinaryCodecException, IOException {
            getMailboxAppData().encodeCategories(serializer,
                    nameSpace, categoriesName, categoryName);
        }

        
        abstract MailboxAppData getMailboxAppData();
    }

    /**
     * Bundles the inputs of createCollectionSync; collectionId here is the numeric folder id,
     * which is turned back into text for the constructors.
     */
    static class SyncContext {
        int collectionId;
        CollectionClass syncClass;
        OperationContext octxt;
        Mailbox mbox;
        String deviceId;
        String deviceType;
        ProtocolVersion protocolVersion;
        SyncKey clientSyncKey;

        SyncContext(OperationContext octxt, Mailbox mbox, int collectionId, CollectionClass syncClass,
                String deviceId, String deviceType, ProtocolVersion pVersion, SyncKey syncKey) {
            this.octxt = octxt;
            this.mbox = mbox;
            this.collectionId = collectionId;
            this.syncClass = syncClass;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.protocolVersion = pVersion;
            this.clientSyncKey = syncKey;

        }
    }

    /**
     * Chooses the concrete class from the collection class and whether the folder is a mountpoint;
     * Tasks has no mountpoint variant, so a mounted task folder still gets TasksSync. A folder
     * with sync disabled throws before any instance is built.
     */
    static CollectionSync createCollectionSync(SyncContext context) throws LorlanixSyncException, ServiceException {

        Folder folder = context.mbox.getFolderById(context.octxt, context.collectionId);
        if (!SyncUtil.isFeatureEnabled(folder)) {
            throw new LorlanixSyncFeatureDisabledException("Feature disabled");
        }

        switch (context.syncClass) {
        case Email:
            if (folder instanceof Mountpoint) {
                return new RemoteMailSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion,
                        context.clientSyncKey, "" + context.collectionId);
            } else {
                return new EmailSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion, context.clientSyncKey,
                        "" + context.collectionId);
            }
        case Calendar:
            if (folder instanceof Mountpoint) {
                return new RemoteCalendarSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion, context.clientSyncKey,
                        "" + context.collectionId);
            } else {
                return new CalendarSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion, context.clientSyncKey,
                        "" + context.collectionId);
            }
        case Tasks:
            return new TasksSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion, context.clientSyncKey,
                    "" + context.collectionId);
        case Contacts:
            if (folder instanceof Mountpoint) {
                return new RemoteContactsSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion,
                        context.clientSyncKey, "" + context.collectionId);
            } else {
                return new ContactsSync(context.octxt, context.mbox, context.deviceId, context.deviceType, context.protocolVersion, context.clientSyncKey,
                        "" + context.collectionId);
            }
        default:
            throw new UnsupportedCollectionClassException("unknown class");
        }
    }

    /**
     * Returns changed ids and deleted ids for one folder and type since modSequence. For a real
     * sync, changed items are filtered through isItemCandidate and a deleted id is kept only if
     * its item was in this folder at modSequence; for an estimate both lists are returned
     * unfiltered.
     */
    static Pair<List<Integer>, List<Integer>> findModifiedItems(OperationContext octxt, Mailbox mbox, int folderId,
            MailItem.Type type, int modSequence, SyncState syncState, FilterType filterType, boolean isEstimate)
    throws ServiceException {
        Set<Integer> folderIds = new HashSet<Integer>();
        folderIds.add(folderId);
        
        Pair<List<Integer>, TypedIdList> results = null;
        if (filterType != null) {
            // When the confirmed sync-till time is older than the filter's start, that time is
            // passed to the query as an extra argument so a widened filter is honoured, e.g.
            // sync-till 1000 with start 5000 takes this branch.
            if (syncState.getSyncTillConfirmed() < filterType.getStartInSecond()) {
                /*
                 * Sync range is getting larger, try honor the new filter type
                 */
                results = mbox.getModifiedItems(octxt, modSequence, syncState.getSyncTillConfirmed(), type, folderIds);
            } else {
                results = mbox.getModifiedItems(octxt, modSequence, type, folderIds);
            }

        } else {
            results = mbox.getModifiedItems(octxt, modSequence, type, folderIds);
        }

        LorlanixLog.sync.trace("modified items: %s, %s", results.getFirst(), results.getSecond());
        // Copied so the removals below change this list and not the mailbox's result.
        List<Integer> changes = new ArrayList<Integer>(results.getFirst());

        if (!isEstimate) {
            // filter changes and see if they are candidates for syncing
            Iterator<Integer> iter = changes.iterator();
            while (iter.hasNext()) {
                // Loaded with type UNKNOWN so any item type can be tested; a lookup failure
                // propagates out of this method.
                MailItem item = mbox.getItemById(octxt, iter.next(), MailItem.Type.UNKNOWN);
                if (!isItemCandidate(item, syncState, filterType)) {
                    iter.remove();
                }
            }

            List<Integer> deleted = new ArrayList<Integer>();

            // Each tombstoned id is checked against the folder its item had at modSequence, so
            // only ids that were in this folder are reported as deleted.
            for (int id : results.getSecond().getAllIds()) {
                MailItem item = mbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
                int prevFolderId = item.getPrevFolderAtModseq(modSequence);
                if (prevFolderId == folderId) {
                    deleted.add(id);
                }
            }
            
            return new Pair<List<Integer>, List<Integer>>(changes, deleted);
        } else {
            return new Pair<List<Integer>, List<Integer>>(changes, results.getSecond().getAllIds());
        }
    }

    /**
     * Messages qualify when not aimed at a calendar and dated at or after the confirmed cutoff,
     * which is in seconds and scaled to ms, e.g. cutoff 1000 keeps a message dated 1000000 ms.
     * Appointments and tasks qualify with no end time or an end at or after the filter start.
     * Contacts always qualify; other types never do.
     */
    static boolean isItemCandidate(MailItem item, SyncState syncState, FilterType filterType) throws ServiceException {
        switch (item.getType()) {
            case MESSAGE:
                Message msg = (Message)item;

                boolean isCandidate = msg.getCalendarIntendedFor() == null && msg.getDate() >= syncState.getCutoffConfirmed() * 1000L;

                if (!isCandidate) {
                    LorlanixLog.sync.debug(
                            "msg item %d is not a syncing candidate, mod new: %d, mod confirmed: %d",
                            item.getId(), syncState.getModSeqNew(), syncState.getModSeqConfirmed());
                }
                
                return isCandidate;
            case APPOINTMENT:
            case TASK:
               CalendarItem cal = (CalendarItem)item;
               isCandidate = cal.getEndTime() == 0 || cal.getEndTime() >= filterType.getStartInMs();
               if (!isCandidate) {
                  LorlanixLog.sync.debug(
                           "calendar/task item %d is not a syncing candidate, mod new: %d, mod confirmed: %d",
                           item.getId(), syncState.getModSeqNew(), syncState.getModSeqConfirmed());
              }

              return isCandidate;
            case CONTACT:
                return true;
        }

        return false;
    }

    /**
     * A null collection id falls back to the class's default folder; a non-numeric id makes
     * parseInt throw NumberFormatException.
     */
    public static int getFolderId(CollectionClass collectionClass, String collectionId) throws LorlanixSyncException {
        return collectionId == null ?
                collectionClass.getDefaultFolderId() : Integer.parseInt(collectionId);
    }

    /**
     * The ItemId constructors take the numeric id from the ItemId; instanceId stays null when the
     * whole item is deleted.
     */
    static final class AirSyncDelete extends AirSyncBase {
        AirSyncDelete(int id) {
            this.itemId = id;
        }

        AirSyncDelete(ItemId iid) {
            this(iid, null);
        }

        AirSyncDelete(ItemId iid, String instanceId) {
            this.iid = iid;
            this.itemId = iid.getId();
            this.instanceId = instanceId;
        }

        @Override
        public String toString() {
            // A null instanceId prints as empty text.
            return String.format("ItemId=%s, InstanceId=%s", itemId, instanceId == null ? "" : instanceId);
        }
    }

    static final class AirSyncFetch extends AirSyncBase {
        Object data;

        AirSyncFetch(int id) {
            this.itemId = id;
        }
    }

    /**
     * One ItemOperations fetch: the target item, which may be a MailItem, CalendarItemInfo or
     * ZMessage, plus the body preferences and MIME settings to encode it with.
     */
    static final class ItemOperationsFetch extends AirSyncBase {
        Object data;
        Map<BodyType, BodyPreference> bodyPreferences;
        boolean multiPart;
        Object item;
        int mimeSupport;

        ItemOperationsFetch(int id, Map<BodyType, BodyPreference> bodyPreferences,
                boolean multiPart, Object item, int mimeSupport) {
            this.itemId = id;
            this.bodyPreferences = bodyPreferences;
            this.multiPart = multiPart;
            this.item = item;
            this.mimeSupport = mimeSupport;
        }

        /**
         * Mail items map by their type; CalendarItemInfo means Calendar and ZMessage means Email;
         * any other object throws UnsupportedCollectionClassException.
         */
        CollectionClass getItemClass() throws UnsupportedCollectionClassException {
            assert(item != null);
            if (item instanceof MailItem) {
                MailItem mi = (MailItem)item;
                return CollectionSync.getCollectionSyncClassByItemType(mi.getType());
            } else if (item instanceof CalendarItemInfo) {
                return CollectionClass.Calendar;
            } else if (item instanceof ZMessage) {
                return CollectionClass.Email;
            } else {
                throw new UnsupportedCollectionClassException("UnsupportedCollectionClass");
            }
        }
    }

    // per request lists
    private List<AirSyncCommand> clientChanged = new ArrayList<AirSyncCommand>();
    /**
     * Client deletes; processClientChanges removes each one it handles without an exception, so
     * only failed deletes remain to be answered in the response.
     */
    private List<AirSyncDelete>  clientDeleted = new ArrayList<AirSyncDelete>();
    /**
     * Client fetches; every entry stays and is answered, with ApplicationData only when its status
     * is still 1.
     */
    private List<AirSyncFetch>   clientFetchs  = new ArrayList<AirSyncFetch>();

    /**
     * Ids sent as SoftDelete, or Delete for some devices, because they fell out of the filter
     * range; findExpiredItems replaces its contents.
     */
    List<Integer> serverExpired = new ArrayList<Integer>();
    /**
     * Ids sent as Delete in this response, filled from the windowed delete queue and from
     * permission-denied remote items during encoding.
     */
    protected List<Integer> serverDeleted  = new ArrayList<Integer>();
    /**
     * Deletes seen by a find-only pass; resolveConflicts reads them, and they are never encoded.
     */
    protected List<Integer> serverDeletedTmp  = new ArrayList<Integer>();
    /**
     * Ids sent as Add or Change; prepSyncCommand chooses the verb for each one.
     */
    protected List<Integer> serverChanged  = new ArrayList<Integer>();
    /**
     * Changes seen by a find-only pass; resolveConflicts checks only whether it is empty.
     */
    protected List<Integer> serverChangedTmp  = new ArrayList<Integer>();
    /**
     * Ids the server must send as Add whatever the client state: items whose client delete came
     * back with the conversation-error status, and id 255 for the dummy message to a blocked
     * device.
     */
    protected List<Integer> forceServerAdd = new ArrayList<Integer>();

    /**
     * Sum of the four outgoing lists; any nonzero total makes hasServerSideChanges true and adds a
     * Commands element to the response.
     */
    protected int getTotalServerDownloads() { return serverExpired.size() + serverDeleted.size() + serverChanged.size() + forceServerAdd.size(); }

    protected int getAvailbleWindowSize() { return availableWindowSize; }
    protected void setAvailbleWindowSize(int i) { availableWindowSize = i;}

    /**
     * Per-device, per-collection state from SyncStateCache, keyed by class name and folder id,
     * e.g. Email:257.
     */
    private SyncState syncState;
    /**
     * Mailbox change id the new key will record; process starts it at the confirmed modseq and
     * findItemsToSync raises it to the mailbox's last change id.
     */
    private int lastChangeId;

    /**
     * Filled from BodyPreference options keyed by body type, so a repeated type keeps the last one
     * parsed.
     */
    Map<BodyType, BodyPreference> bodyPreferences = null;

    boolean hasServerSideChanges()  { return getTotalServerDownloads() > 0; }
    boolean hasClientSideChanges()  { return (clientDeleted.size() + clientFetchs.size() + clientChanged.size()) > 0; }
    /**
     * Leaves fetches out: fetches alone neither count as client changes for conflict resolution
     * nor make updateSyncState report something to acknowledge.
     */
    boolean hasClientSideChangesOtherThanFetch() { return (clientDeleted.size() + clientChanged.size()) > 0; }
    
    /**
     * Zero or less means no room; a negative value is logged but treated as full.
     */
    boolean isWindowFilled() { 
        if (availableWindowSize < 0) { 
            LorlanixLog.sync.warn("available window size should be 0, not less than 0");
        }
        
        return availableWindowSize <= 0; 
    }

    /*
     * removes any conflicts between client edits and server edits
     */
    private void resolveConflicts() {
        // remove any client edits that were deleted on the server
        if (!serverDeleted.isEmpty() || !serverDeletedTmp.isEmpty()) {
            // Runs after processClientChanges, so the dropped Changes have already been applied;
            // removing them here only removes their response entries when the server deleted the
            // same item in the windowed or find-only list.
            Iterator<AirSyncCommand> i = clientChanged.iterator();
            while (i.hasNext()) {
                AirSyncCommand cmd = i.next();
                if (cmd.verb.equals("Change")) {
                    int itemId = cmd.itemId;
                    if (serverDeleted.contains(itemId)
                            || serverDeletedTmp.contains(itemId)) {
                        i.remove();
                    }
                }
            }
        }
        // For each remaining client delete, the server's change to that item is withheld, and the
        // delete is dropped from the response when the server also deleted it.
        Iterator<AirSyncDelete> i = clientDeleted.iterator();
        while (i.hasNext()) {
            AirSyncDelete cmd = i.next();
            // remove from server modification list if deleted from client
            serverChanged.remove(Integer.valueOf(cmd.itemId));
            if (serverDeleted.contains(Integer.valueOf(cmd.itemId)) || serverDeletedTmp.contains(Integer.valueOf(cmd.itemId))) {
                i.remove();
            }
        }
        // resolve items edited on both sides according to the conflict resolution
        if (!serverChanged.isEmpty() || !serverChangedTmp.isEmpty()) {
            boolean toLog = false;
            // Server wins: a client Change to an item in serverChanged loses its response entry
            // while the server version is still sent; only serverChanged is checked, not
            // serverChangedTmp.
            if (conflict == ConflictResolution.SERVER_OVERRIDES_CLIENT) {
                Iterator<AirSyncCommand> i1 = clientChanged.iterator();
                while (i1.hasNext()) {
                    AirSyncCommand cmd = i1.next();
                    if (cmd.verb.equals("Change")) {
                        int itemId = cmd.itemId;
                        // remove from client modification list if exist at server
                        // side
                        if (serverChanged.contains(itemId)) {
                            i1.remove();
                            toLog = true;
                        }
                    }
                }
                if (toLog) {
                    LorlanixLog.sync.trace(
                            "after resolving conflicts, server overrides client, clientChanges: %s", clientChanged);
                }
            } else if (conflict == ConflictResolution.CLIENT_OVERRIDES_SERVER) {
                // Client wins: the server's change is withheld for every item the client changed,
                // e.g. a client Change to 300 with serverChanged [300, 301] leaves [301].
                Iterator<AirSyncCommand> i1 = clientChanged.iterator();
                while (i1.hasNext()) {
                    AirSyncCommand cmd = i1.next();
                    if (cmd.verb.equals("Change")) {
                        int itemId = cmd.itemId;
                        toLog |= serverChanged.remove(Integer.valueOf(itemId));
                    }
                }
                if (toLog) {
                    LorlanixLog.sync.trace(
                            "after resolving conflicts, client overrides server, serverChanges: %s", serverChanged);
                }
            } else {
                LorlanixLog.sync.warn("did nothing, conflit type is unknown");
            }
        }
    }

    /**
     * getCollectionClass is called here from the base constructor, before subclass fields are
     * initialised, so implementations must not rely on them. folderId is set now so equals and
     * compareTo work before process, which recomputes it after parsing.
     */
    public CollectionSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion, SyncKey syncKey, String collectionId) 
    throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion);
        this.clientKey = syncKey;
        this.collectionId = collectionId;
        try {
            this.folderId = getFolderId(getCollectionClass(), this.collectionId);
        } catch (LorlanixSyncException e) {
            LorlanixLog.sync.warn("failed to get folderId for collection %s", this.collectionId);
        }
    }

    /**
     * <p>
     * Adjust maximum number of synced items in a single response for command.
     * </p>
     * 
     * @throws ServiceException
     */
    private void adjustWindowSize() throws ServiceException {
        // Example: a client window of 100 becomes 25, then 10 for a CalendarSync or subclass, then
        // 5 if the account sets lorlanixSyncWindowSize to 5. In penalty the window is 1 regardless.
        int oldWindowSize = windowSize;

        /*
         * While in penalty, sync one item at a time.
         */
        if (syncState.isInPenalty()) {

            windowSize = 1;

        } else {
            /*
             * Default and maximum window size is 25
             */
            if (windowSize == -1 || windowSize == 0) {
                windowSize = 25;
            }

            if (windowSize > 25) {
                windowSize = 25;
            }

            // calendar sync uses a smaller window
            if (this instanceof CalendarSync) {
                windowSize = windowSize < 10 ? windowSize : 10;
            }

            // The account attribute is read on every request; the default of 0 when unset means no
            // cap.
            int maxWindowSize = mbox.getAccount().getIntAttr("lorlanixSyncWindowSize", 0);
            if (maxWindowSize > 0 && windowSize > maxWindowSize) {
                /*
                 * Provisioned window size caps the requested one
                 */
                windowSize = maxWindowSize;
            }
        }

        // Every request starts with the full window; expiry and the server-change windowing then
        // count it down.
        availableWindowSize = windowSize;

        // Logged only when a client-supplied value was changed, e.g. 100 to 25; an absent value of
        // -1 is never logged.
        if (windowSize != oldWindowSize && oldWindowSize != -1) {
            LorlanixLog.sync.info("window size is adjusted from %d to %d", oldWindowSize, windowSize);
        }
    }
    
    /**
     * <p>
     * Called when an item could not be encoded; does nothing by default.
     * </p>
     */
    protected void skipItem(MailItem item, Exception x) {
    }

    /**
     * <p>
     * check if client sync state is in sync with server
     * </p>
     * 
     * @param clientSyncKey
     * @throws OutOfSyncException
     * @throws ServiceException
     */
    protected boolean checkClientSyncKey(int clientSyncKey) throws OutOfSyncException, ServiceException {
        return syncState.checkClientSyncKey(clientSyncKey, filterType);
    }

    /**
     * Entry point after parseRequest; sets status, serverKey and the outgoing lists that
     * encodeResponse writes. The order is fixed: load state and check the key, handle blocked
     * devices, check the folder, settle filter and window, then apply client changes, find server
     * changes, resolve conflicts and store the new key.
     */
    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException,
            ServiceException {
        // For protocol 12.1 and later the class and folder are removed from the log context at the
        // end and re-added by encodeResponse; below 12.1 they stay after process returns.
        LorlanixLog.addToContext("class", getCollectionClass().name());
    	
        // Recomputed because parseRequest may have changed collectionId after the constructor ran.
        folderId = getFolderId(getCollectionClass(), collectionId);
        LorlanixLog.addToContext("folder", "" + folderId);
    	
        /*
         * if performing an intial sync, create new collection state or grab exiting one associated with sync key.
         * if key=0 don't use cached state
         */
        try {
            // A first-sync key tells the cache not to reuse cached state; the cache key is the
            // class name plus folder id.
            this.syncState = SyncStateCache.getInstance().get(octxt, mbox, deviceId, getCollectionClass() + ":" + this.folderId,
                    clientKey.isFirstSync());
            syncState.setSyncRedoMaxAttemps(this.getSyncRedoMaxAttempts());

            // A false result makes process answer with the last server key and return without
            // applying or finding any changes.
            if (!checkClientSyncKey(clientKey.getClientSyncKey())) {
                serverKey = clientKey.getServerKey(this.syncState.getLastServerSyncKey());
                return;
            }
        } catch (OutOfSyncException x) {
            // The out-of-sync status is 4 when isWindowsMobile is true and 3 otherwise; the
            // response then carries only CollectionId and Status.
            status = isWindowsMobile() ? 4 : 3;
            LorlanixLog.sync.warnQuietly("out of sync", x);
            return;
        }
        /*
         * Block the blacklisted device. Need to check if the device is already in blocked state, and if not, then check whether
         * device is in blacklist 
         */
        if (!Device.getDevice(mbox.getId(), deviceId).isStatusBlocked() && SyncUtil.isDeviceBlocked(Provisioning.getInstance().getDomain(mbox.getAccount()), deviceId, deviceType)) {
            LorlanixLog.sync.debug("Blocking the device - deviceId:%s, deviceType:%s", deviceId, deviceType);
            Device.getDevice(mbox.getId(), deviceId).blockDevice();
        }
        
        // Blocked device cases: inbox before the dummy is sent queues id 255 under a new key; any
        // other folder resets the state and reports a hierarchy change; inbox with a single
        // pending Fetch of 255 falls through to normal processing; inbox otherwise gets a new key
        // with no content.
        if (Device.getDevice(mbox.getId(), deviceId).isStatusBlocked()) {
            LorlanixLog.sync.debug("CollectionSync - Blocked - deviceId:%s - mboxId:%s", deviceId,mbox.getId());
            if ((folderId == Mailbox.ID_FOLDER_INBOX) && !syncState.getBlockEmailSynced()) {
                LorlanixLog.sync.warn("Syncing dummy email");
                // prepSyncCommand recognises id 255 in forceServerAdd on a blocked device and
                // builds the dummy message instead of reading the mailbox.
                forceServerAdd.add(255);
                int newKey = updateSyncState(false);
                serverKey = clientKey.getServerKey(newKey);
                // This return skips the context cleanup at the end of process, so it is done here
                // for 12.1 and later.
                if (getProtocolVersion().isAtLeast12dot1()) {
                    LorlanixLog.removeFromContext("class");
                    LorlanixLog.removeFromContext("folder");
                }
                return;
            } else if ((folderId != Mailbox.ID_FOLDER_INBOX) || !syncState.getBlockEmailSynced()){
                LorlanixLog.sync.warn("Device is blocked. Device must resync.");
                // Resets the collection state to key 0 with the current filter and reports a
                // folder hierarchy change.
                int newSyncKey = syncState.forceUpdateSyncState(0,filterType);
                serverKey = clientKey.getServerKey(newSyncKey);
                status = SyncConstants.STATUS_FOLDER_HIERARCHY_CHANGED;
                return;
            } else if (clientFetchs != null && clientFetchs.size() == 1 && clientFetchs.get(0).itemId == 255) {
                // Fetch is pending - ie. reply back.
            } else {
                // Inbox after the dummy was delivered with no fetch of it pending: the client gets
                // a new key and no content.
                int newKey = updateSyncState(false);
                serverKey = clientKey.getServerKey(newKey);
                status = 1;
                return;
            }
        } else {
            // Clearing the flag means the next time the device is blocked, the dummy message is
            // sent again.
            this.syncState.setBlockEmailSynced(false);
        }

        // check if folder is still valid
        try {
            // the check is skipped for system folders (ids below 256)
            if (folderId >= 256 && mbox.getFolderById(octxt, folderId).isActiveSyncDisabled()) {
                // A user folder with sync disabled ends the request without touching state; the
                // status depends on isWindowsMobile.
                status = isWindowsMobile() ? SyncConstants.STATUS_PROTOCOL_ERROR : SyncConstants.STATUS_OBJECT_NOT_FOUND;
                return;
            }
        } catch (MailServiceException e) {
           // A missing folder is reported as a hierarchy change; any other MailServiceException
           // from the lookup is swallowed and processing continues.
           if ("mail.NO_SUCH_FOLDER".equals(e.getCode())) {
                LorlanixLog.sync.warn("client trying to sync a non-existing folder id: " + collectionId + " with no record in SyncState yet.");
                status = SyncConstants.STATUS_FOLDER_HIERARCHY_CHANGED;
                return;
            }
        }

        // Filter confirmed by the last acknowledged sync; later compared with the final filter to
        // decide whether expiry rescans and whether the new key records a filter change.
        FilterType prevFilterType = syncState.getFilterConfirmed();

        /* Look for previously applied sync filter. Otherwise check cache */
        if (filterType == FilterType.UNSPECIFIED) {
            // Without a filter in the request, devices matched by isIPhoneOrIPodOrIPad always get
            // PAST_ALL. Others reuse the confirmed filter, or, on a non-first sync with none
            // confirmed, the one cached for this folder in DeviceSessionCache under mailbox id and
            // device id, e.g. 12:abc; with no cache hit it stays UNSPECIFIED.
            if (isIPhoneOrIPodOrIPad()) {
                this.filterType = FilterType.PAST_ALL;
                LorlanixLog.sync.debug("used filterType PAST_ALL for iOS devices");
            } else {
                if (!isFirstSync() && prevFilterType == FilterType.UNSPECIFIED) {
                    // check for an applied filter on this folder.
                    String cacheKey = mbox.getId() + ":" + deviceId;
                    Set<CollectionInfo> cachedCollections = DeviceSessionCache.getCachedRequest(cacheKey);
                    if (cachedCollections != null && !cachedCollections.isEmpty()) {
                        for (CollectionInfo info : cachedCollections) {
                            if (info.getCollectionId() == this.folderId) {
                                // use cached one
                                this.filterType = info.getFilter();
                                break;
                            }
                        }
                    }
                } else {
                    // use the previously confirmed filter without checking cache
                    this.filterType = prevFilterType;
                }
                LorlanixLog.sync.debug("restored from previous filterType %s", this.filterType);
            }
        }

        // Must run before expiry and windowing, since both consume availableWindowSize.
        adjustWindowSize();

        // An explicit GetChanges wins; otherwise changes are sent only for protocol 12.1 and later
        // on non-first syncs.
        boolean sendChanges = resolveGetChangesFlag(isFirstSync());
            
        // From 12.1 on body preferences persist in the sync state: preferences from the request
        // replace the stored ones, otherwise the stored ones are used, and if none exist a
        // plain-text preference truncated at 50 * 1024 = 51200 bytes is the default.
        if (getProtocolVersion().isAtLeast12dot1() && !isFirstSync()) {
            if (this.bodyPreferences != null && !this.bodyPreferences.isEmpty()) {
                this.syncState.setBodyPreferences(this.bodyPreferences);
            } else {
                this.bodyPreferences = this.syncState.getBodyPreferences();
                if (this.bodyPreferences == null || this.bodyPreferences.isEmpty()) {
                    LorlanixLog.sync.debug("Setting server default body preference...");
                    this.bodyPreferences = new HashMap<BodyType, BodyPreference>();
                    BodyPreference bp = new BodyPreference();
                    bp.setTruncationSize(MimeTruncation._50KB.getSize());
                    this.bodyPreferences.put(BodyType.PlainText, bp);
                }
            }
        }
        // Captured before processClientChanges, which removes handled deletes and some changes
        // from the lists.
        boolean hasClientChanges = hasClientSideChangesOtherThanFetch();
        int newSyncKey = 0;
        // A first sync applies no client changes and looks up no server items; it only resets the
        // state for the filter and returns the new key.
        if (isFirstSync()) {
            newSyncKey = this.syncState.forceUpdateSyncState(0, this.filterType);
        } else {

            // Starting point for the new key; findItemsToSync raises it when it reads the mailbox.
            this.lastChangeId = syncState.getModSeqConfirmed();

            // expire items that fell out of the filter range
            if (!syncState.isInitialSync() && sendChanges) {
                // Expiry runs only after the initial item scan and only when changes are wanted; a
                // changed filter forces the range rescan.
                findExpiredItems(filterType != prevFilterType);
                hasMore = syncState.getRemainToExpireItems().size() > 0;
            }
            // Client commands are applied even when expirations filled the window, since they use
            // no window slots.
            processClientChanges(sendChanges);

            // When expirations filled the window, server changes are not looked up now; hasMore
            // already tells the client to come back.
            if (!isWindowFilled()) {
                try {
                    // With findOnly true the scan only fills the Tmp lists and the remaining
                    // queues, which the conflict check below then uses.
                    findServerChanges(!sendChanges);
                    if (hasClientChanges) {
                        // Re-read because conflict resolution can empty the client lists.
                        resolveConflicts();
                        hasClientChanges = hasClientSideChangesOtherThanFetch();
                    }
                } catch (ServiceException x) {
                    // A revoked mountpoint or a missing remote account is logged and the request
                    // continues with what was found; a must-resync error ends it with the
                    // out-of-sync status; any other error is rethrown.
                    if (x instanceof SyncServiceException && "sync.PERM_REVOKED".equals(x.getCode())) {
                        LorlanixLog.sync.warn("Mountpoint: Permission has been revoked on remote folder by the owner");
                    } else if (x instanceof SoapFaultException && "account.NO_SUCH_ACCOUNT".equals(x.getCode())){
                        LorlanixLog.sync.warn("Mountpoint: Remote account doesn't not exist");
                    } else if(x instanceof MailServiceException && "mail.MUST_RESYNC".equals(x.getCode())){
                        LorlanixLog.sync.warn("MUST_RESYNC", x);
                        status = isWindowsMobile() ? 4 : 3;
                        return;
                    } else {
                        LorlanixLog.sync.warn(x);
                        throw x;
                    }
                } catch (OutOfSyncException e) {
                    LorlanixLog.sync.warn("Device is out-of-sync");
                    status = isWindowsMobile() ? 4 : 3;
                    return;
                }
            }
            // The modseq is updated when the client changed things but server changes were not
            // sent, or when the filter differs from the confirmed one.
            boolean isUpdatingModseq = hasClientChanges && !sendChanges;
            newSyncKey = updateSyncState(isUpdatingModseq || filterType != syncState.getFilterConfirmed());
        }

        // The string form is built from the client key, so the client gets the key in its own
        // format.
        this.serverKey = clientKey.getServerKey(newSyncKey);
        LorlanixLog.sync.info(
                "Folder[%d], C:%d/%s, S:%d/%s, mod new: %d, mod confirmed: %d, server Exp/AddOrChg/Del: %d/%d/%d, track id: %d",
                folderId, clientKey.getClientSyncKey(), hasClientChanges ? "T" : "F", syncState.getLastServerSyncKey(),
                hasServerSideChanges() ? "T" : "F", syncState.getModSeqNew(),
                syncState.getModSeqConfirmed(), serverExpired.size(), serverChanged.size(), serverDeleted.size(),
                syncState.getHighestIdNew());

        if (getProtocolVersion().isAtLeast12dot1()) {
            LorlanixLog.removeFromContext("class");
            LorlanixLog.removeFromContext("folder");
        }
    }
    
    /**
     * The third argument is true when there are server changes, client changes other than fetches,
     * or the state reports a first sync; SyncState also gets lastChangeId, the filter, hasMore and
     * the modseq flag, and returns the new numeric key.
     */
    protected int updateSyncState(boolean isUpdatingModseq) throws LorlanixSyncException, ServiceException {
        return syncState.updateSyncState(lastChangeId, filterType, hasServerSideChanges() || hasClientSideChangesOtherThanFetch() || syncState.isFirstSync(),
                hasMore, isUpdatingModseq);
    }
    
    /**
     * Process client change/delete/fetch as per WBXML SyncRequest.
     * @param sendChanges 
     */
    private void processClientChanges(boolean sendChanges) {
        // Runs deletes first, then adds and changes, then fetches. Each item is isolated: an
        // unexpected exception sets only that item's status to 3 and the loop moves on.
        if (LorlanixLog.sync.isDebugEnabled()) {
            if (!clientChanged.isEmpty() || !clientDeleted.isEmpty()) {
                LorlanixLog.sync.debug("client change/delete: %d/%d", clientChanged.size(), clientDeleted.size());
            }
        }
        // A delete that succeeds, finds no item, or is denied permission is recorded and removed
        // from the list, so the response lists only deletes that failed with an unexpected
        // exception.
        Iterator<AirSyncDelete> iter = clientDeleted.iterator();
        while (iter.hasNext()) {
            AirSyncDelete asd = iter.next();
            try {
                LorlanixLog.addItemToContext(asd.itemId);
                try {
                    executeClientDelete(asd);
                } catch (MailServiceException.NoSuchItemException x) {
                    // server not update, ignore the error
                    // if processed because of sync redo
                    if (!sendChanges) 
                        LorlanixLog.sync.warnQuietly("Item not found for deletion", x);
                } catch (ServiceException se) {
                    // Permission denied is logged and then handled like a successful delete; every
                    // other code is rethrown to the outer handler.
                    if (se.getCode().equals(ServiceException.PERM_DENIED)) {
                        LorlanixLog.sync.warn("Permission denied to while executing delete on %s", asd.itemId);
                    } else {
                        throw se;
                    }
                }
                // The subclass may set the conversation-error status; the item is then queued in
                // forceServerAdd to restore it on the client instead of being recorded as deleted.
                if (asd.status != SyncConstants.STATUS_ERROR_IN_CONVERSATION) {
                    syncState.addClientDelete(asd.itemId);
                } else {
                    LorlanixLog.sync.warn("Sending back the server data for item: %s", asd.itemId > 0 ? asd.itemId : "");
                    forceServerAdd.add(asd.itemId);
                }
                iter.remove();
            } catch (Exception t) {
                LorlanixLog.sync.warn("Error while processing client delete", t);
                asd.status = 3;
            } finally {
                LorlanixLog.removeItemFromContext(asd.itemId);
            }
        }

        // Adds carry a clientId; Changes carry a server id and are dropped silently when the sync
        // state already lists that item as deleted by the client.
        Iterator<AirSyncCommand> iter1 = clientChanged.iterator();
        while (iter1.hasNext()) {
            AirSyncCommand asc = iter1.next();
            try {
                if (asc.clientId != null) {
                    LorlanixLog.addToContext("clientId", asc.clientId);
                } else {
                    LorlanixLog.addItemToContext(asc.itemId);
                    if (syncState.getClientDeletes()!= null && syncState.getClientDeletes().contains(Integer.valueOf(asc.iid.getId()))) {
                        iter1.remove();
                        continue;
                    }
                }

                // The subclass returns the modseq of its write and only a positive one is recorded
                // as a client change. A missing item is ignored when changes are being sent;
                // otherwise it is rethrown into the outer handler and gets status 3.
                try {
                    int modseq = executeClientChange(asc);

                   if (modseq > 0) {
                        syncState.addClientChange(asc.itemId, modseq);
                    }
                } catch (MailServiceException.NoSuchItemException x) {
                    // server not update, ignore the error
                    // if processed because of sync redo
                    if (!sendChanges) 
                        throw x;
                } 
                // A Change that hit the conversation error leaves the response and its server
                // version is queued in serverChanged; an Add with that error is only logged and
                // still answered.
                if (asc.clientId == null) {
                    assert !asc.verb.equals("Add");
                    if (asc.status == SyncConstants.STATUS_ERROR_IN_CONVERSATION) {
                        LorlanixLog.sync.warn("Sending back the server data for item: %s", asc.itemId > 0 ? asc.itemId : "");
                        serverChanged.add(asc.itemId);
                        iter1.remove();
                    }
                } else {
                    assert asc.verb.equals("Add");
                    if (asc.status == SyncConstants.STATUS_ERROR_IN_CONVERSATION) {
                        LorlanixLog.sync.warn("ClientID %s is not updated on server.", asc.clientId);
                    }
                }
            } catch (Exception t) {
                // don't die on thinkiness
                LorlanixLog.sync.warn("Error while processing client change", t);
                asc.status = 3;
            } finally {
                if (asc.clientId != null) {
                    LorlanixLog.removeFromContext("clientId");
                } else {
                    LorlanixLog.removeItemFromContext(asc.itemId);
                }
            }
        }

        // Fetches stay in the list; a missing item gets status 3, and only status 1 fetches get
        // data in the response.
        for (AirSyncFetch fetch : clientFetchs) {
            try {
                LorlanixLog.addItemToContext(fetch.itemId);

                try {
                    executeClientFetch(fetch);
                } catch (MailServiceException.NoSuchItemException x) {
                    if (!sendChanges) 
                        LorlanixLog.sync.warn("Item not found for fetching", x);
                    fetch.status = 3;
                }
            } catch (Exception t) {
                // don't die on thinkiness
                LorlanixLog.sync.warn("Error while processing client fetch", t);
                fetch.status = 3;
            } finally {
                LorlanixLog.removeItemFromContext(fetch.itemId);
            }
        }
    }

    /**
     * Fills serverChanged and serverDeleted and updates hasMore. In penalty only the stuck batch
     * is resent; otherwise findItemsToSync scans the mailbox, and with findOnly true the outgoing
     * lists stay empty.
     */
    protected void findServerChanges(boolean findOnly) throws LorlanixSyncException, ServiceException {
       // In penalty the window is 1, so items are resent one at a time. Pending deletes go first:
       // in id mode their keys go into serverDeleted, otherwise their values go into
       // serverDeleted. Without pending deletes, the stuck items are windowed and become the
       // current add/change batch.
       if (!findOnly && syncState.isInPenalty()) {
            // in penalty: resend the current items only
		    if (!syncState.getCurrentToDeleteItems().isEmpty()) {
		   	 // needsMaintainHighestId picks the multimap layout: ids are keys and dates values
		   	 // when true, dates keys and ids values when false; every read and write of the queues
		   	 // switches on it the same way.
		   	 if (syncState.needsMaintainHighestId()) {
		   		 serverDeleted.addAll(syncState.getCurrentToDeleteItems().keys());
		   	 } else {
		   		 serverDeleted.addAll(syncState.getCurrentToDeleteItems().values());
		   	 }
		   	 // More remains when stuck items or other pending deletes are still queued.
		   	 this.hasMore = !syncState.getCurrentStuckItems().isEmpty() ||
									   	 !syncState.getRemainToDeleteItems().isEmpty();    	
		    } else {
		        // Working copies are windowed and stored back through the setters; prepareItems
		        // gets no delete maps here.
		        TreeMultimap<Integer, Integer> currentStuckItems =
		                TreeMultimap.create(syncState.getCurrentStuckItems());
		        TreeMultimap<Integer, Integer> currentAddOrChanges =
		                TreeMultimap.create();
		        
		        prepareItems(currentStuckItems, null, currentAddOrChanges, null);
		        
		        syncState.setCurrentStuckItems(currentStuckItems);
		        syncState.setCurrentToAddOrChangeItems(currentAddOrChanges);
		        
		        this.hasMore = !syncState.getCurrentStuckItems().isEmpty() ||
		        		 	   	 !syncState.getRemainToAddOrChangeItems().isEmpty();
		        
		        if (syncState.needsMaintainHighestId()) {
		            serverChanged.addAll(currentAddOrChanges.keys());
		        } else {
		            serverChanged.addAll(currentAddOrChanges.values());
		        }
		    } 

		    // server already out of sync, no need to optimize sync
		    this.lastChangeId = syncState.getModSeqConfirmed();
		} else {
            Pair<List<Integer>, List<Integer>> changes = null;

			// With findOnly true the returned lists are empty because no current batch is
			// prepared.
			changes = findItemsToSync(findOnly);

            //
            // Android drafts: don't send back server changes for items the client is changing itself
            //
            if (this.protocolVersion.isAtLeast16dot0() && isAndroid() && folderId == Mailbox.ID_FOLDER_DRAFTS) {
                List<Integer> changeList = changes.getFirst();

                for (AirSyncCommand asc : clientChanged) {
                    if (changeList.contains(Integer.valueOf(asc.itemId))) {
                        // The boxed Integer makes remove work by value; passing the int would
                        // remove by index.
                        changeList.remove(new Integer(asc.itemId));
                    }
                }

                changes.setFirst(changeList);
            }

			if (!findOnly) {
		        // Any item left in the five remaining queues, including the orphan ones, means
		        // MoreAvailable.
		        this.hasMore =
		                syncState.getRemainToExpireItems().size() > 0 ||
		                syncState.getRemainToAddOrChangeItems().size() > 0 ||
		        		syncState.getRemainToDeleteItems().size() > 0 ||
		        		syncState.getRemainToAddOrChangeOrphanItems().size() > 0 ||
		        		syncState.getRemainToDeleteOrphanItems().size() > 0;

		        serverChanged.addAll(changes.getFirst());
		        serverDeleted.addAll(changes.getSecond());
			}
        }
    } 

    /**
     * Builds the remaining add/change and delete queues, then, unless findOnly, windows them into
     * the current batch, stores both in the sync state and returns the batch's ids. The first scan
     * after a reset reads the folder by date; later scans read changes and tombstones since the
     * confirmed modseq.
     */
    protected Pair<List<Integer>, List<Integer>> findItemsToSync(boolean findOnly) throws ServiceException {
        // duplicates are removed by the multimap
        TreeMultimap<Integer, Integer> remainingAddOrChanges = TreeMultimap.create(syncState.getRemainToAddOrChangeItems());
        TreeMultimap<Integer, Integer> remainingDeletes = TreeMultimap.create(syncState.getRemainToDeleteItems());
        
        // Newest item date seen, in seconds, starting from the confirmed sync-till; it becomes
        // syncTillNew only when every queue drains.
        int mostRecent = syncState.getSyncTillConfirmed();
 
        if (syncState.isInitialSync()) {
            int start = filterType.getStartInSecond();
            // add existing items in range only at start of first sync
            long end = getSyncEndTimeInSeconds();
            
            List<Pair<Integer, Integer>> expanded = null;
            
            // The range scan and the mailbox's last change id are read together under the mailbox
            // lock, so the new key matches exactly the items found.
            mbox.lock.lock(true);
            try {
                expanded = findItemsInRangeWithDate(start, end, true, true);

                this.lastChangeId = mbox.getLastChangeID();
             } finally {
                 mbox.lock.release();
             }
             
            // The cutoff moves to the filter start so later expiry and expansion measure from it.
            syncState.setCutoffNew(start);
            if (LorlanixLog.sync.isDebugEnabled()) {
                DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
                LorlanixLog.sync.debug(
                        "Initial sync, found %d messages between %d (%s) and %d (%s) in range",
                        expanded.size(), start, (Object)fmt.format(start * 1000L), end, end == getSyncEndTimeInSeconds() ? fmt.format(end)
                        : (Object)fmt.format(end * 1000L));
            }

             // Pairs come back as (date, id); the id-keyed layout swaps them and the date-keyed
             // layout keeps them.
             for (Pair<Integer, Integer> item : expanded) {
                 if (syncState.needsMaintainHighestId()) {
                     remainingAddOrChanges.put(item.getSecond(), item.getFirst());
                 } else {
                     remainingAddOrChanges.put(item.getFirst(), item.getSecond());
                 }
             }
        } else {
            Pair<List<Integer>, List<Integer>> changes = null;
            List<Integer> tombstones = new ArrayList<Integer>();
            Set<Type> types = new HashSet<Type>();
            types.add(getItemType());
            
            mbox.lock.lock(false);
        	try {
	            changes = findModifiedItems(octxt, mbox, folderId, getItemType(),
	                    syncState.getModSeqConfirmed(), syncState, filterType, false);

	            // Tombstones are read only once a modseq has been confirmed. With dumpster
	            // enabled, dumpster items in this folder since that modseq are used, limited by
	            // the server's previous-folder tracking setting; otherwise, with mobile tombstones
	            // enabled, tombstones of this type. Ids the client itself deleted are removed.
	            if (syncState.getModSeqConfirmed() > 0) {
	            	// in case of moving item out of folder, there is no way to find the prev folder to make sure the items to be syned belong to one folder, so
	            	// need to make sure the tombstone is movement and the item is deleted really
            		if (mbox.getAccount().isDumpsterEnabled()) {
            			tombstones = mbox.getDumpsterItems(syncState.getModSeqConfirmed(), folderId, mbox.getAccount().getServer().getPrevFoldersToTrackMax());
		                // avoid redundant synced item
		                tombstones.removeAll(syncState.getClientDeletes());
		                LorlanixLog.sync.trace("dumpster items: %s", tombstones);
            		} else if (mbox.getAccount().isMobileTombstoneEnabled()) {
            			tombstones = mbox.getTombstones(syncState.getModSeqConfirmed(), types);
            			if (syncState.getClientDeletes() != null) {
            				// avoid redundant synced item
            				tombstones.removeAll(syncState.getClientDeletes());
            			}
                        
                        LorlanixLog.sync.trace("tombstones: %s", tombstones);
            		}
	            }

	            this.lastChangeId = mbox.getLastChangeID();
        	} finally {
                mbox.lock.release();
            }

            // Tombstones are queued with a fixed date of 1000 seconds, so in the date-keyed layout
            // they sort ahead of normally dated items and are sent first.
            if (tombstones != null && !tombstones.isEmpty()) {
                if (syncState.needsMaintainHighestId()) {
                    for (int tomb: tombstones) {
                        remainingDeletes.put(tomb, 1000);
                    }
                } else {
                    remainingDeletes.putAll(1000, tombstones);
                }
            }

            	
            if (changes != null) {
                // Each changed item is classed: on the client and flagged deleted becomes a
                // delete; on the client otherwise becomes a change, unless the client wins and the
                // change was the client's own; not on the client but the client's own edit only
                // moves the highest id; otherwise, if not flagged deleted, it is queued as an add.
                for (int itemId : changes.getFirst()) {
                    // skip items that are already on the exception list or stuck
                	if (!syncState.needsMaintainHighestId() && (syncState.isOnExceptionList(itemId) || syncState.isStuck(itemId)))
                		continue;

                	MailItem item = mbox.getItemById(octxt, itemId, getItemType());

                    if (syncState.isOnClient(item)) {
                        // Item dates are in ms and queue keys in seconds, e.g. 12345678 ms gives
                        // key 12345.
                        int date = (int) (item.getDate() / 1000);
                        mostRecent = Math.max(mostRecent, date);
                        if (item.isTagged(Flag.FlagInfo.DELETED)) {
                            if (syncState.needsMaintainHighestId()) {
                                remainingDeletes.put(itemId, date);
                            } else {
                                remainingDeletes.put(date, itemId);
                            }
                        } else {
                            if (conflict == ConflictResolution.SERVER_OVERRIDES_CLIENT) {
                                if (syncState.needsMaintainHighestId()) {
                                    remainingAddOrChanges.put(itemId, date);
                                } else {
                                    remainingAddOrChanges.put(date, itemId);
                                }
                            } else if (!syncState.isItemUpdatedByClient(item)) {
                                // if conflict resolution is client dominate,
                                // then the sync process can be safely omitted to optimize in the case
                                // where the item has been confirmed on client.
                                if (syncState.needsMaintainHighestId()) {
                                    remainingAddOrChanges.put(itemId, date);
                                } else {
                                    remainingAddOrChanges.put(date, itemId);
                                }
                            }
                       }
                    } else if (syncState.isItemUpdatedByClient(item)) {
                        // item was added by the client; only move the highest id
                        if (syncState.needsMaintainHighestId())
                            syncState.setHighestIdNew(itemId);
                    } else if (!item.isTagged(Flag.FlagInfo.DELETED)) {
                        int date = (int) (item.getDate() / 1000);

                        if (syncState.needsMaintainHighestId()) {
                            mostRecent = Math.max(mostRecent, date);

                            // Drops any earlier entry for this id so the item is queued once under
                            // its current date.
                            if (remainingAddOrChanges.containsKey(item.getId())) {
                                remainingAddOrChanges.removeAll(item.getId());
                            }
                            remainingAddOrChanges.put(itemId, date);
                        } else {
                        	if (remainingAddOrChanges.containsValue(item.getId())) {
                        		SyncUtil.removeItemFromMap(remainingAddOrChanges, item.getId());
                        	}

                        	remainingAddOrChanges.put(date, itemId);
                        }
                    }
                }

                // Deleted ids the client deleted itself, or that already came in as tombstones,
                // are not handled twice.
                if (syncState.getClientDeletes() != null)
                	changes.getSecond().removeAll(syncState.getClientDeletes());

                if (tombstones!= null)
                	changes.getSecond().removeAll(tombstones);
                
                // In the date-keyed layout an id on the exception list is only removed from it.
                // Otherwise an item still on the client becomes a delete and leaves the add queue,
                // and an item that no longer exists becomes a delete dated mostRecent.
                for (int itemId : changes.getSecond()) {
                	boolean isExceptionItem = false;

                	if (!syncState.needsMaintainHighestId())
                		isExceptionItem = SyncUtil.removeItemFromMap(syncState.getExceptionItems(), itemId);

                	if (!isExceptionItem) {
                		try {
	                  // check that it HAS been deleted and is NOT just in a different folder
	                  MailItem item = mbox.getItemById(octxt, itemId, MailItem.Type.UNKNOWN);
	                
	                  if (syncState.isOnClient(item)) {
	                      // remove add change
	                      SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
	                      int date = (int) (item.getDate() / 1000);
	                      if (syncState.needsMaintainHighestId()) {
	                          remainingDeletes.put(itemId, date);
	                          mostRecent = Math.max(mostRecent, date);
	                      } else {
	                          remainingDeletes.put(date, itemId);
	                      }
	                  }
	              } catch (MailServiceException.NoSuchItemException e) {
	                  LorlanixLog.sync.trace("item %d could be expunged ", itemId);
	                  SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
	                  if (syncState.needsMaintainHighestId()) {
	                      remainingDeletes.put(itemId, mostRecent);
	                  } else {
	                      remainingDeletes.put(mostRecent, itemId);
	                  }
	              }
              }
            }
          }
        }

        // When the filter widened since the last confirmed sync, older items in the new range are
        // queued as well.
        if (filterType.isRangeLarger(syncState.getFilterConfirmed())) {
            findOlderItems(remainingAddOrChanges);
        }

        TreeMultimap<Integer, Integer> currentAddOrChanges = TreeMultimap.create();
        TreeMultimap<Integer, Integer> currentDeletes = TreeMultimap.create();
        
        // Normal pass: moves up to the window into the current batch and stores both the remainder
        // and the batch in the sync state.
        if (!findOnly) {
	    	prepareItems(remainingAddOrChanges, remainingDeletes, currentAddOrChanges, currentDeletes);    

	        syncState.setRemainToAddOrChangeItems(remainingAddOrChanges);
	        syncState.setRemainToDeleteItems(remainingDeletes);
	        
	        syncState.setCurrentToAddOrChangeItems(currentAddOrChanges);
	        syncState.setCurrentToDeleteItems(currentDeletes);
	        
	        // for id based tracking, record the highest id sent in this sync
	        if (syncState.needsMaintainHighestId()) {
	            // Highest id among the batch's adds and deletes, e.g. keys [40, 12, 57] sort to
	            // [12, 40, 57] and 57 is stored.
	            List<Integer> current = new ArrayList<Integer>(currentAddOrChanges.keys());
	            current.addAll(currentDeletes.keys());
	        if (!current.isEmpty()) {
	        	Collections.sort(current);
	        	int id = current.get(current.size() - 1);
	        	LorlanixLog.sync.debug("setting high id: %d", id);
	        	syncState.setHighestIdNew(id);
	        }
	    	}
	    } else {
	    	// Find-only pass: nothing is windowed; the whole remaining queues are copied into the
	    	// Tmp lists for conflict checks and stored back.
	    	if (!remainingAddOrChanges.isEmpty()) {
	    		serverChangedTmp = new ArrayList<Integer>(syncState.needsMaintainHighestId() ?
	    		        remainingAddOrChanges.keys() : remainingAddOrChanges.values());
	    		syncState.setRemainToAddOrChangeItems(remainingAddOrChanges);
	    	}
	    	
	    	if (!remainingDeletes.isEmpty()) {
	    		serverDeletedTmp = new ArrayList<Integer>(syncState.needsMaintainHighestId() ?
	    		        remainingDeletes.keys() : remainingDeletes.values());
	    		syncState.setRemainToDeleteItems(remainingDeletes);
	    	}
	    }

        // Moving syncTillNew to mostRecent only after a full drain keeps the next scan from
        // skipping queued items.
        if (!findOnly && remainingAddOrChanges.isEmpty() && remainingDeletes.isEmpty())
            syncState.setSyncTillNew(mostRecent);
        
        // In a find-only pass the current maps are empty, so both returned lists are empty.
        if (syncState.needsMaintainHighestId()) {
            return new Pair<List<Integer>, List<Integer>>(new ArrayList<Integer>(currentAddOrChanges.keys()),
                    new ArrayList<Integer>(currentDeletes.keys()));
        } else {
            return new Pair<List<Integer>, List<Integer>>(new ArrayList<Integer>(currentAddOrChanges.values()),
                new ArrayList<Integer>(currentDeletes.values()));
        }
    }
    
    /**
     * For GetItemEstimate: how many adds, changes and deletes the next Sync at the client's key
     * would bring, read from the sync state without changing it. Before the collection's first
     * scan these are the items in the filter's range; after it, the items still pending and those
     * changed since the modseq that the key stands for.
     *
     * @throws InvalidSyncKeyException when the key is neither the confirmed nor the latest one
     */
    int estimate() throws LorlanixSyncException, ServiceException {
        // State is loaded without the first-sync flag and never committed; the key must lie
        // between the client-confirmed key and the last server key, e.g. confirmed 4 and last 5
        // accept 4 or 5 only.
        SyncState state = SyncStateCache.getInstance().get(octxt, mbox, deviceId, getCollectionClass() + ":" + folderId, false);
        int key = clientKey.getClientSyncKey();
        if (key > state.getLastServerSyncKey() || key < state.getSyncKeyClientConfirmed()) {
            throw new InvalidSyncKeyException();
        }
        FilterType filter = hasFilterType ? filterType : state.getFilterConfirmed();
        if (state.isInitialSync()) {
            return findItemsInRangeWithDate(filter.getStartInSecond(), getSyncEndTimeInSeconds(), true, true).size();
        }
        // The latest key counts from the new modseq, an older accepted key from the confirmed one.
        int modSeq = key == state.getLastServerSyncKey() ? state.getModSeqNew() : state.getModSeqConfirmed();
        Pair<List<Integer>, List<Integer>> changes = findModifiedItems(octxt, mbox, folderId, getItemType(), modSeq,
                state, filter, true);
        // Sets merge duplicates, so an id both pending and freshly changed counts once, while an
        // id in both the add and delete sets counts twice.
        Set<Integer> addsOrChanges = new HashSet<Integer>(changes.getFirst());
        Set<Integer> deletes = new HashSet<Integer>(changes.getSecond());
        if (state.needsMaintainHighestId()) {
            addsOrChanges.addAll(state.getRemainToAddOrChangeItems().keySet());
            deletes.addAll(state.getRemainToDeleteItems().keySet());
        } else {
            addsOrChanges.addAll(state.getRemainToAddOrChangeItems().values());
            deletes.addAll(state.getRemainToDeleteItems().values());
        }
        return addsOrChanges.size() + deletes.size();
    }

    /**
     * Overridable end of the sync range, now in epoch seconds.
     */
    protected long getSyncEndTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * <p>
     * Move items from the remaining lists into the current lists, up to the available window size, in key order.
     * </p>
     */
    protected void prepareItems(TreeMultimap<Integer, Integer> remainingAddOrChanges, TreeMultimap<Integer, Integer> remainingDeletes, 
    		TreeMultimap<Integer, Integer> currentAddOrChanges, TreeMultimap<Integer, Integer> currentDeletes) {
    	// Merges the two key-ordered queues into the window: the smaller next key goes first and
    	// ties take the add first. A pointer of 0 marks a queue as exhausted, so 0 cannot serve as
    	// a real key. Each step records its key as syncTillNew.
    	int currentAddPtr = 0;
    	int currentDelPtr = 0;
    	
    	Iterator<Integer> addIterator = null;
    	if (remainingAddOrChanges != null) {
            // Keys are iterated from a copy because fillIntoCurrentChanges removes entries from
            // the original map during the loop.
            addIterator = TreeMultimap.create(remainingAddOrChanges).keySet().iterator();
            
	    	if (addIterator.hasNext()) {
	    		currentAddPtr = addIterator.next();
	    	}
    	}
    	
    	Iterator<Integer> deleteIterator = null;
    	if (remainingDeletes != null) {
            deleteIterator = TreeMultimap.create(remainingDeletes).keySet().iterator();
            
	        if (deleteIterator.hasNext()) {
	            currentDelPtr = deleteIterator.next();
	        }
    	}
        // E.g. window 3, adds {10:[a,b]}, deletes {5:[c], 20:[d]}: key 5 takes c, key 10 takes a
        // and b, the window reaches 0 and d stays queued.
        while (availableWindowSize > 0 && 
        		((remainingAddOrChanges != null && !remainingAddOrChanges.isEmpty()) || (remainingDeletes != null && !remainingDeletes.isEmpty()))) {
			if (currentDelPtr == 0) {  // there is no delete ready, try add
				syncState.setSyncTillNew(currentAddPtr);
				currentAddPtr = fillIntoCurrentChanges(remainingAddOrChanges, currentAddOrChanges, currentAddPtr, addIterator, false);
			} else if (currentAddPtr == 0) { // there is no add ready, try delete
				syncState.setSyncTillNew(currentDelPtr);
				currentDelPtr = fillIntoCurrentChanges(remainingDeletes, currentDeletes, currentDelPtr, deleteIterator, false);
			} else {	
				if (currentAddPtr < currentDelPtr) { // next key for add is smaller, try add
					syncState.setSyncTillNew(currentAddPtr);
					currentAddPtr = fillIntoCurrentChanges(remainingAddOrChanges, currentAddOrChanges, currentAddPtr, addIterator, false);
			    } else if (currentAddPtr > currentDelPtr) {			
					syncState.setSyncTillNew(currentDelPtr);
					currentDelPtr = fillIntoCurrentChanges(remainingDeletes, currentDeletes, currentDelPtr, deleteIterator, false);
				} else {
					// same key: add first, then delete if there is room left
					syncState.setSyncTillNew(currentAddPtr);					
					currentAddPtr = fillIntoCurrentChanges(remainingAddOrChanges, currentAddOrChanges, currentAddPtr, addIterator, true);

					if (availableWindowSize > 0) {
					    currentDelPtr = fillIntoCurrentChanges(remainingDeletes, currentDeletes, currentDelPtr, deleteIterator, false);
					}
				}
			}
			
			// Both pointers at 0 means neither queue has keys left to visit.
			if (currentAddPtr == 0 && currentDelPtr == 0)
				break;
		}
    }
    
    /**
     * Moves every entry under currentPtr when they fit and advances to the next key, returning 0
     * at the end; otherwise fills the rest of the window from that key and returns the same
     * pointer so the key is resumed next time.
     */
    private int fillIntoCurrentChanges(TreeMultimap<Integer, Integer> remainingChanges, TreeMultimap<Integer, Integer> current, int currentPtr,
    		Iterator<Integer> currentIterator, boolean isCutoffForAdd) {
    	List<Integer> values = new ArrayList<Integer>(remainingChanges.get(currentPtr));

    	if (!values.isEmpty()) {
    		if (values.size() <= availableWindowSize) {
    		    // move items from remain to current
				remainingChanges.removeAll(currentPtr);
				availableWindowSize -= values.size();
				current.putAll(currentPtr, values);

				if (currentIterator != null && currentIterator.hasNext())
					currentPtr = currentIterator.next();
				else
					currentPtr = 0;

				// reset cutoff item
				getSyncState().setCutoffItemId(0);
       	   } else {
       	       // Partial key, e.g. 5 ids under one date with 2 slots: the date-keyed layout moves
       	       // the first 2 and records the second as the cutoff item; the id-keyed layout
       	       // removes the key and moves it with only its first date.
       	       List<Integer> sublist = values.subList(0, availableWindowSize);
       	       int cutoffItemId = sublist.get(availableWindowSize - 1);
       		   
       		   if (!syncState.needsMaintainHighestId()) {
       			// store the cutoff item id, the last item that still fits into the window
       			syncState.setCutoffItemId(cutoffItemId);

       			if (isCutoffForAdd) {
       				syncState.setIsSyncCutoffForAdd(true);
       			}

       			for (int itemId : sublist) {
                    remainingChanges.remove(currentPtr, itemId);
                    current.put(currentPtr, itemId);
       			}
       		   } else {
       			   // id-based tracking: take only the first item
       			   remainingChanges.removeAll(currentPtr);
       			   current.put(currentPtr, values.get(0));
       		   }

       		   // After a partial fill the window is always exhausted, which ends the caller's
       		   // loop.
       		   availableWindowSize = 0;
       	   }
    	}
    	return currentPtr;
    }
    
    /**
     * Only while the state allows expansion: items between the new filter start and the confirmed
     * cutoff are queued, the cutoff moves back to the start, and expansion is turned off once
     * anything is found.
     */
    protected void findOlderItems(TreeMultimap<Integer, Integer> remainingToAddOrChange) throws ServiceException {
        if (syncState.canFilterExpand()) {
            int start = filterType.getStartInSecond();
            int end = syncState.getCutoffConfirmed();
            // Items flagged deleted are included here, unlike the initial range scan.
            List<Pair<Integer, Integer>> expanded = findItemsInRangeWithDate(start, end, false, true);
            if (LorlanixLog.sync.isDebugEnabled()) {
                DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
                LorlanixLog.sync.debug(
                        "Found %d messages between %d (%s) and %d (%s) in expanded range", expanded.size(), start,
                        fmt.format(start * 1000L), end, fmt.format(end * 1000L));
            }
            
            if (syncState.needsMaintainHighestId()) {
	            for (Pair<Integer, Integer> item : expanded) {
                    remainingToAddOrChange.put(item.getSecond(), item.getFirst());
	            }
            } else {
	            for (Pair<Integer, Integer> item : expanded) {
	            	remainingToAddOrChange.put(item.getFirst(), item.getSecond());
	            }
            }
            
            // Advance the cutoff
            syncState.setCutoffNew(start);
            if (!expanded.isEmpty()) {
                syncState.setCanFilterExpand(false);
            }
        }
    }
    
    protected abstract CollectionClass getCollectionClass();
    
    public Type getItemType() {
        return getCollectionClass().toMailType();
    }

    /**
     * Returns the modseq of the write, or 0 or less when nothing should be recorded; the
     * implementation may set asc.status, including the conversation-error status.
     */
    protected abstract int executeClientChange(AirSyncCommand asc) throws Exception;
    
    protected abstract void executeClientDelete(AirSyncDelete asd) throws Exception;
    
    protected abstract void executeClientFetch(AirSyncFetch asf) throws Exception;

    protected abstract void executeItemOperationsFetch(ItemOperationsFetch asf) throws Exception;

    /**
     * Queries this folder for items of this collection's type and returns (date, id) pairs. A
     * start of 0 or less applies no date bounds; otherwise start is passed as the lower bound and
     * end + 1 as the upper, e.g. start 100 and end 200 pass 100 and 201.
     */
    protected List<Pair<Integer, Integer>> findItemsInRangeWithDate(long start, long end, boolean excludeDeleted,
            boolean isDescending) throws ServiceException {
        DbMailItem.QueryParams params = new DbMailItem.QueryParams();
        params.setFolderIds(Arrays.asList(folderId)).setIncludedTypes(Arrays.asList(getItemType()));
        if(start > 0) {
                params.setDateAfter((int)start);
                params.setDateBefore((int)end + 1);
        }
        if (excludeDeleted) {
            params.setFlagToExclude(Flag.FlagInfo.DELETED);
        }

        if (isDescending) {
            params.setOrderBy(Arrays.asList("date desc"));
        } else {
            params.setOrderBy(Arrays.asList("date"));
        }

        return mbox.getDateAndItemIdList(octxt, params);
    }

    /**
     * Returns false here; when it returns true, expired items are not queued for removal from the
     * client.
     */
    protected boolean isSoftDeleteDisabled(Account account) {
        return false;
    }

    /**
     * <p>
     * Find items that fell out of the filter range and must be removed from the client.
     * </p>
     * 
     * @throws ServiceException
     */
    protected void findExpiredItems(boolean isFilterChanged) throws ServiceException {
        // Two parts: a range scan that moves newly out-of-range items into the expire queue, then
        // windowing of that queue into serverExpired.
        TreeMultimap<Integer, Integer> remainingItems = TreeMultimap.create(syncState.getRemainToExpireItems());

        // Scans only when expansion is allowed, a cutoff and a filter have been confirmed, and the
        // filter is not PAST_ALL, since an unbounded filter has nothing to expire.
        if (syncState.canFilterExpand() && syncState.getCutoffConfirmed() != 0
                && syncState.getFilterConfirmed() != FilterType.UNSPECIFIED && filterType != FilterType.PAST_ALL) {

            // find items between syncState.getCutoff() and filterType start date
            // and move them into expired list to be deleted from client
            int start = syncState.getCutoffConfirmed();
            // start is the old cutoff and end the new filter start; items dated between them have
            // left the range.
            if (start <= 0) start = 1;
            int end = filterType.getStartInSecond();
            
            // only when the filter changed or the range moved by more than a day
            if (isFilterChanged || (end - start > TimeUnit.SECONDS.convert(1, TimeUnit.DAYS))) {
	            // Scans only when the filter changed or the boundary moved by more than 86400
	            // seconds, e.g. start 1000 and end 90000 scan, while end 50000 does not.
	            List<Pair<Integer, Integer>> items = findItemsInRangeWithDate(start, end, false, true);
	            boolean isSoftDeleteDisabled = isSoftDeleteDisabled(mbox.getAccount());
	
	            // Each expired id is removed from the exception, add/change and delete queues so
	            // it is not also sent as another command.
	            for (Pair<Integer, Integer> item : items) {
                    // expired items need no further add/change/delete
	                if (!syncState.needsMaintainHighestId()) {
	                    SyncUtil.removeItemFromMap(syncState.getExceptionItems(), item.getSecond());
	                }

	                SyncUtil.removeItemFromMap(syncState.getRemainToAddOrChangeItems(), item.getSecond());

	                SyncUtil.removeItemFromMap(syncState.getRemainToDeleteItems(), item.getSecond());

	                if (!isSoftDeleteDisabled) {
	                    remainingItems.put(item.getFirst(), item.getSecond());
	                } else {
	                    LorlanixLog.sync.debug("item %d is not deleted because soft delete is disabled.", (Object)item.getSecond());
	                }
	            }
	            
	            // Advance the cutoff
	            syncState.setCutoffNew(end);
	
	            if (!items.isEmpty()) {
	                DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
	                LorlanixLog.sync.info(
	                        "Found %d messages between %d (%s) and %d (%s) to expire on server. total remaining %d, cutoffNew is %d",
	                        items.size(),
	                        start,
	                        (Object)fmt.format(start * 1000L),
	                        end,
	                        (Object)fmt.format(end * 1000L),
	                        remainingItems.size(),
	                        end);
	            }
            }
        }

        // Whole date keys move while they fit; a key with at least as many ids as free slots fills
        // the window exactly. E.g. window 3 and keys 10:[a], 20:[b,c,d]: a moves, then b and c,
        // and d stays.
        if (!remainingItems.isEmpty()) {
            TreeMultimap<Integer, Integer> currentItems = TreeMultimap.create();

            int currPtr = 0;
            Iterator<Integer> iterator = TreeMultimap.create(remainingItems).keySet().iterator();
            if (iterator.hasNext()) {
                currPtr = iterator.next();
            } 

            while (availableWindowSize > 0) {
            	 List<Integer> items = new ArrayList<Integer>(remainingItems.get(currPtr));

            	if (items.size() >= availableWindowSize) {
            		List<Integer> sublist = items.subList(0, availableWindowSize);

            		for (int itemId : sublist) {
            			remainingItems.remove(currPtr, itemId);
            			currentItems.put(currPtr, itemId);
            		}

            		availableWindowSize = 0;
                    break;
                } else {

                	remainingItems.removeAll(currPtr);
	                 currentItems.putAll(currPtr, items);
	                 availableWindowSize -= items.size();

	                 if (iterator.hasNext()) {
	                	 currPtr = iterator.next();
	                 } else
	                	 break;
                }
            }

            // Replaced rather than appended, so only this request's batch is sent.
            serverExpired.clear();
            serverExpired.addAll(currentItems.values());
            syncState.setRemainToExpireItems(remainingItems);
            if (!remainingItems.isEmpty()) {
                // don't expand the filter until all expired items are sent
                syncState.setCanFilterExpand(false);
            }
        }
    }

    /**
     * Reads the children of one collection while they are start tags in the AirSync namespace,
     * skipping unknown elements; client commands go into the per-request lists that process later
     * applies.
     */
    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, 
    ServiceException, IOException {
        // parser event 2 is a start tag, 3 an end tag
        while (parser.next() == 2 && "AirSync".equals(parser.getNamespace())) {
            if ("SyncKey".equals(parser.getName())) {
                // Kept as raw text only; the parsed key was already given to the constructor.
                clientKeyValue = parser.nextText();
            } else if ("CollectionId".equals(parser.getName())) {
                collectionId = parser.nextText();
            } else if ("Class".equals(parser.getName())) {
                // Read and discarded; the collection class comes from the subclass.
                parser.nextText();
            } else if ("DeletesAsMoves".equals(parser.getName())) {
                if (parser.isEmptyElementTag()) {
                    deletesAsMoves = true;
                    parser.closeTag();
                } else {
                    deletesAsMoves = parser.nextIntegerContent() != 0;
                }
            } else if ("GetChanges".equals(parser.getName())) {
                // When isBoxerApp is true, changes are always requested whatever the element
                // holds.
                if (!isBoxerApp()) {
                    parseGetChanges(parser);
                } else {
                    getChanges = GetChanges.GET;
                    parser.skipElement();
                }
            } else if ("WindowSize".equals(parser.getName())) {
                windowSize = parser.nextIntegerContent();
            } else if ("Options".equals(parser.getName())) {
                while (parser.next() == 2) {
                    if ("FilterType".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        // An unknown code becomes UNKNOWN rather than failing the request.
                        filterType = FilterType.lookup(parser.nextIntegerContent());
                        hasFilterType = true;
                    } else if ("Truncation".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        truncation = Truncation.lookup(parser.nextIntegerContent());
                    } else if ("MIMESupport".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        mimeSupport = parser.nextIntegerContent();
                    } else if ("MIMETruncation".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        mimeTruncation = MimeTruncation.lookup(parser.nextIntegerContent());
                    } else if ("RtfTruncation".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        rtfTruncation = parser.nextIntegerContent();
                    } else if ("Conflict".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                        conflict = ConflictResolution.lookup(parser.nextIntegerContent());
                    } else if ("BodyPreference".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace())) {
                        BodyPreference pref = new BodyPreference();
                        hasBodyPrefs = true;
                        
                        while (parser.next() == 2 && "AirSyncBase".equals(parser.getNamespace())) {
                            if ("Type".equals(parser.getName())) {
                                pref.setType(BodyType.getBodyType(parser.nextIntegerContent()));
                            } else if ("TruncationSize".equals(parser.getName())) {
                                pref.setTruncationSize(parser.nextIntegerContent());
                            } else if ("AllOrNone".equals(parser.getName())) {
                                pref.setAllOrNone(parser.nextIntegerContent());
                            } else {
                                parser.skipUnknownElement();
                            }
                        }

                        if (this.bodyPreferences == null) {
                            this.bodyPreferences = new HashMap<BodyType, BodyPreference>();
                        }

                        // Keyed by body type, so a second preference for the same type replaces
                        // the first.
                        this.bodyPreferences.put(pref.getType(), pref);
                        parser.require(3, "AirSyncBase", "BodyPreference");
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                parser.require(3, "AirSync", "Options");
            } else if ("Supported".equals(parser.getName())) {
                parseSupported(parser);
                parser.require(3, "AirSync", "Supported");
            } else if ("Commands".equals(parser.getName())) {
                while (parser.next() == 2 && "AirSync".equals(parser.getNamespace())) {
                    String verb = parser.getName();
                    if (verb.equals("Delete")) {
                        String serverId = null;
                        String instanceId = null;
                        // ServerId text goes through parseItemIdFromFormattedServerId to get the
                        // id part; InstanceId is read only for protocol 16.0 and later, and
                        // skipped otherwise.
                        while (parser.next() == 2) {
                            if ("ServerId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                                serverId = SyncUtil.parseItemIdFromFormattedServerId(parser.nextText());
                            } else if ("InstanceId".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace()) && protocolVersion.isAtLeast16dot0()) {
                                instanceId = parser.nextText();
                            } else {
                                parser.skipUnknownElement();
                            }
                        }
                        // A Delete without a ServerId fails the whole request with
                        // INVALID_REQUEST.
                        if (StringUtil.isNullOrEmpty(serverId)) {
                            throw ServiceException.INVALID_REQUEST("ServerId can not be null for delete request", null);
                        }
                        clientDeleted.add(new AirSyncDelete(new ItemId(serverId, ""), instanceId));
                    } else if (verb.equals("Fetch")) {
                        while (parser.next() == 2 && "AirSync".equals(parser.getNamespace())) {
                            if ("ServerId".equals(parser.getName())) {
                                String serverId = SyncUtil.parseItemIdFromFormattedServerId(parser.nextText());
                                // A non-numeric id makes parseInt throw NumberFormatException out
                                // of parsing.
                                clientFetchs.add(new AirSyncFetch(Integer.parseInt(serverId)));
                            } else {
                                parser.skipUnknownElement();
                            }
                        }
                    } else {
                        // Add/Change
                        AirSyncCommand asc = null;
                        String clientId = null;
                        String serverId = null;
                        String instanceId = null;
                        boolean send = false;
                        while (parser.next() == 2) {
                            if ("ClientId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                                clientId = parser.nextText();
                            } else if ("ServerId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                                serverId = parser.nextText();
                            } else if ("ApplicationData".equals(parser.getName()) && "AirSync".equals(parser.getNamespace())) {
                                // The subclass parses ApplicationData and returns the command
                                // object that the fields below are copied into.
                                asc = parseClientChange(parser);
                                parser.require(3, "AirSync", "ApplicationData");
                            } else if ("InstanceId".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace()) && protocolVersion.isAtLeast16dot0()) {
                                instanceId = parser.nextText();
                            } else if ("Send".equals(parser.getName()) && "Email2".equals(parser.getNamespace()) && "Add".equals(verb)) {
                                send = true;
                            } else { 
                                parser.skipUnknownElement();
                            }
                        }
                        // Add must carry only a ClientId and Change only a ServerId; these checks
                        // run only when assertions are enabled.
                        if (verb.equals("Add")) {
                            assert(clientId != null);
                            assert(serverId == null);
                        } else if (verb.equals("Change")) {
                            assert(clientId == null);
                            assert(serverId != null);
                        } else {
                            assert(false);
                        }
                        asc.verb = verb;
                        asc.clientId = clientId;
                        asc.send = send;
                        asc.instanceId = instanceId;
                        if (!StringUtil.isNullOrEmpty(serverId)) {
                            // The ServerId is resolved against the authenticated user's account;
                            // an Add has no ServerId, so its itemId stays as the subclass left it,
                            // 0 by default.
                            asc.iid = new ItemId(serverId, octxt.getAuthenticatedUser().getId());
                            asc.itemId = asc.iid.getId();
                        }
                        clientChanged.add(asc);
                    }
                }
                
                parser.require(3, "AirSync", "Commands");
            } else { 
                parser.skipUnknownElement();
            }
        }
    }
    
    private void parseGetChanges(BinaryParser parser) throws BinaryCodecException, IOException {
        if (parser.isEmptyElementTag()) {
            getChanges = GetChanges.GET;
            // treat the empty getchanges as getchanges is true
            // must close tag to skip current element, otherwise 
            // rest element in this request will be mis-interpreted until next 
            // valid tag (either open tag or end tag)
            parser.closeTag();
        } else {    
            // Any non-zero value means GET.
            getChanges = parser.nextIntegerContent() == 0 ? GetChanges.DONT_GET : GetChanges.GET;
        }    
    }
    
    /**
     * Skips every child of Supported by closing each start tag; it is protected so a subclass can
     * read them instead.
     */
    protected void parseSupported(BinaryParser parser) throws BinaryCodecException, IOException {
        while (parser.next() == 2) {
            parser.closeTag();
        }
    }
    
    boolean isFirstSync() {
        return clientKey.isFirstSync();
    }

    protected abstract AirSyncCommand parseClientChange(BinaryParser parser) throws LorlanixSyncException,
            BinaryCodecException, ServiceException, IOException;

    /**
     * Status 1 writes SyncKey, CollectionId and Status, then, except on a plain first sync,
     * MoreAvailable, Responses for client commands and Commands for server changes, and commits
     * the sync state. Any other status writes only CollectionId and Status and commits nothing.
     */
    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException,
            ServiceException, IOException {
        if (getProtocolVersion().isAtLeast12dot1()) {
            LorlanixLog.addToContext("class", getCollectionClass().name());
            LorlanixLog.addToContext("folder", Integer.toString(folderId));
        }
        if (status == 1) {
            serializer.textElement("AirSync", "SyncKey", serverKey);
            if (collectionId != null) {
                serializer.textElement("AirSync", "CollectionId", collectionId);
            }
            serializer.integerElement("AirSync", "Status", status);

            // A first sync carries no items unless the device is blocked, in which case the dummy
            // message can be sent.
            if ((!isFirstSync()) || (isFirstSync() && Device.getDevice(mbox.getId(), deviceId).isStatusBlocked())) {
                if (hasMore) {
                    serializer.emptyElement("AirSync", "MoreAvailable");
                }

                // Counts fetches too, so a request with only fetches still gets a Responses
                // element.
                if (hasClientSideChanges()) {
                    serializer.openTag("AirSync", "Responses");

                    for (AirSyncCommand asc : clientChanged) {
                        try {
                            LorlanixLog.addItemToContext(asc.itemId);
                            
                            serializer.openTag("AirSync", asc.verb);
                            if (asc.clientId != null)
                                serializer.textElement("AirSync", "ClientId", asc.clientId);
                            if (asc.itemId != 0) {
                                // an Add that only has a ClientId gets no ServerId tag
                                serializer.integerElement("AirSync", "ServerId", asc.itemId);
                            }
                            serializer.integerElement("AirSync", "Status", asc.status);
                            
                            // In the drafts folder each response command is treated as an
                            // EmailSync.EmailChange, and its attachments, when present, are echoed
                            // in ApplicationData.
                            if (folderId == Mailbox.ID_FOLDER_DRAFTS) {
                               EmailSync.EmailChange emailChange = (EmailSync.EmailChange)asc;
                               if (emailChange.attachments != null) {
                                  serializer.openTag("AirSync", "ApplicationData");
                                  emailChange.encodeAttachments(serializer);
                                  serializer.closeTag();
                               }
                            }
                            // From 16.0 on, every calendar response entry gets ApplicationData,
                            // with the UID inside when it is known.
                            if (getProtocolVersion().isAtLeast16dot0() && this instanceof CalendarSync) {
                                CalendarSync.SyncCalendarItem sci = (CalendarSync.SyncCalendarItem)asc;
                                serializer.openTag("AirSync", "ApplicationData");
                                if(sci.UID != null) {
                                    serializer.textElement("POOMCAL", "UID", sci.UID);  
                                }
                                serializer.closeTag();
                            }
                            serializer.closeTag();
                        } catch (RuntimeException e) {
                            LorlanixLog.sync.warn("Unexpected error while encoding client change response; sync will fail.");
                            throw e;
                        } finally {
                            LorlanixLog.removeItemFromContext(asc.itemId);
                        }
                    }

                    for (AirSyncDelete asc : clientDeleted) {
                        try {
                            LorlanixLog.addItemToContext(asc.itemId);
                            serializer.openTag("AirSync", "Delete");
                            serializer.integerElement("AirSync", "ServerId", asc.itemId);
                            serializer.integerElement("AirSync", "Status", asc.status);
                            serializer.closeTag();
                        } catch (RuntimeException e) {
                            LorlanixLog.sync.warn("Unexpected error while encoding client delete response; sync will fail.");
                            throw e;
                        } finally {
                            LorlanixLog.removeItemFromContext(asc.itemId);
                        }
                    }

                    for (AirSyncFetch asf : clientFetchs) {
                        try {
                            LorlanixLog.addItemToContext(asf.itemId);
                            serializer.openTag("AirSync", "Fetch");
                            serializer.integerElement("AirSync", "ServerId", asf.itemId);
                            serializer.integerElement("AirSync", "Status", asf.status);

                            if (asf.status == 1) {
                                serializer.openTag("AirSync", "ApplicationData");
                                encodeFetchResponse(serializer, asf);
                                serializer.closeTag();
                            }

                            serializer.closeTag();
                        } catch (RuntimeException e) {
                            LorlanixLog.sync.warn("Unexpected error while encoding client fetch response; sync will fail.");
                            throw e;
                        } finally {
                            LorlanixLog.removeItemFromContext(asf.itemId);
                        }
                    }

                    serializer.closeTag();
                }

                // Commits and clears the log context before returning, as at the end of this method.
                if (getProtocolVersion().isAtLeast16dot0() && this.isCalendar() && !hasServerSideChanges()) {
                    // With no server changes for a 16.0+ calendar, the response ends here, before
                    // any Commands element.
                    if (syncState != null) {
                        syncState.commit();
                    }
                    LorlanixLog.removeFromContext("class");
                    LorlanixLog.removeFromContext("folder");
                    return;
                }

                if (hasServerSideChanges()) {
                    serializer.openTag("AirSync", "Commands");

                    // Extra commands from a subclass are written first; the base implementation
                    // writes nothing.
                    encodeOrphanInvites(serializer);
                    
                    for (int expId : serverExpired) {
                    	// Treo devices get Delete instead of SoftDelete
                    	if (!isTreo()) {
                    		serializer.openTag("AirSync", "SoftDelete");
                    	} else {
                    		serializer.openTag("AirSync", "Delete");
                    	}
                    	// remote mail on Android uses "itemId-collectionId" as server id
                    	String serverId = formatItemIdOfAndroidRemoteMail(expId, collectionId);
                        serializer.textElement("AirSync", "ServerId", serverId);
                        serializer.closeTag();
                    }
                    // prepSyncCommand opens the Add or Change tag for each id; a null command
                    // means nothing is written for that id.
                    for (int itemId : serverChanged) {
                        try {
                            LorlanixLog.addItemToContext(itemId);
                            AirSyncCommand syncCommand = prepSyncCommand(serializer, itemId);
                            
                            if (syncCommand != null) {
                            	String serverId = formatItemIdOfAndroidRemoteMail(syncCommand.itemId, collectionId);
                            	serializer.textElement("AirSync", "ServerId", serverId);
                            	serializer.openTag("AirSync", "ApplicationData");
                            	encodeServerChange(serializer, syncCommand);
                            	serializer.closeTag();
                            	serializer.closeTag(); // add or change
                            }
                        }  catch (Exception t) {
                            // For remote contacts and calendars a permission-denied message turns
                            // the item into a Delete, which works because serverDeleted is encoded
                            // after this loop; other errors on remote collections abort the
                            // response. For local collections the item goes to skipItem and is
                            // left out.
                            if (this instanceof RemoteContactsSync) {
                                if (t.getMessage().equalsIgnoreCase(PERM_DENIED)) {
                                    serverDeleted.add(itemId);
                                } else {
                                    LorlanixLog.sync.warn("Unexpected error encoding server change for remote contact=", itemId, t);
                                    LorlanixSyncException zex = new LorlanixSyncException("item=" + itemId, t);
                                    throw zex;
                                }
                            } else if (this instanceof RemoteCalendarSync) {
                                if (t.getMessage().equalsIgnoreCase(PERM_DENIED)) {
                                    serverDeleted.add(itemId);
                                } else {
                                    LorlanixLog.sync.warn("Unexpected error encoding server change for remote appointment=", itemId, t);
                                    LorlanixSyncException zex = new LorlanixSyncException("item=" + itemId, t);
                                    throw zex;
                                }
                            } else {
	                            LorlanixLog.sync.warn("Unexpected error encoding server change", t);
	                            try {
	                                MailItem item = mbox.getItemById(null, itemId, getItemType());
	                                skipItem(item, t);
	                            } catch (Exception e2) {
	                                LorlanixLog.sync.warn("failed to get mail item when sending fail sync notification", e2);
	                            }
                            }
                        } catch (AssertionError ae) {
                            // commit the sync state before rethrowing
                            if (syncState != null) {
                                syncState.commit();
                            }
                            throw ae;
                        } finally {
                            LorlanixLog.removeItemFromContext(itemId);
                        }
                    }

                    for (int itemId : serverDeleted) {
                        try {
                            LorlanixLog.addItemToContext(itemId);
                            // per request server deletes
                            serializer.openTag("AirSync", "Delete");
                            String serverId = formatItemIdOfAndroidRemoteMail(itemId, collectionId);
                            serializer.textElement("AirSync", "ServerId", serverId);
                            serializer.closeTag();
                        } catch (RuntimeException e) {
                            LorlanixLog.sync.warn("Unexpected error while encoding server delete; sync will fail.");
                            throw e;
                        } finally {
                            LorlanixLog.removeItemFromContext(itemId);
                        }
                    }

                    // Forced adds come last. Errors are rethrown only for remote contacts;
                    // otherwise the error is logged and the client delete is recorded.
                    for (int itemId : forceServerAdd) {
                        try {
                            LorlanixLog.addItemToContext(itemId);
                            AirSyncCommand syncCommand = prepSyncCommand(serializer, itemId);
                            
                            if (syncCommand != null) {
                            	String serverId = formatItemIdOfAndroidRemoteMail(syncCommand.itemId, collectionId);
                            	serializer.textElement("AirSync", "ServerId", serverId);
                            	serializer.openTag("AirSync", "ApplicationData");
                            	encodeServerChange(serializer, syncCommand);
                            	serializer.closeTag();
                            	serializer.closeTag(); // add or change
                            }
                        }  catch (Exception t) {
                            if (this instanceof RemoteContactsSync) {
                                LorlanixLog.sync.warn("Unexpected error encoding server add for remote contact=", itemId, t);
                                LorlanixSyncException zex = new LorlanixSyncException("item=" + itemId, t);
                                throw zex;
                            } else {
                                LorlanixLog.sync.warn("Unexpected error encoding server add", t);
                                syncState.addClientDelete(itemId);
                            }
                        } catch (AssertionError ae) {
                            // commit the sync state before rethrowing
                            if (syncState != null) {
                                syncState.commit();
                            }
                            throw ae;
                        } finally {
                            LorlanixLog.removeItemFromContext(itemId);
                        }
                     }
                    serializer.closeTag();
                }
            }

            // Committed only on the status 1 path and after all output is written.
            if (syncState != null) {
                syncState.commit();
            }
        } else {
            if (collectionId != null) {
                serializer.textElement("AirSync", "CollectionId", collectionId);
            }
            serializer.integerElement("AirSync", "Status", status);
        }
        if (getProtocolVersion().isAtLeast12dot1()) {
            LorlanixLog.removeFromContext("class");
            LorlanixLog.removeFromContext("folder");
        }
    }

    /**
     * Opens the Add or Change tag for the caller, which writes ServerId and data and closes it. Id
     * 255 on a blocked device, queued in forceServerAdd, builds the dummy message, first writing a
     * complete Change with Read 0 and then opening an Add. Other ids are Add when not on the
     * client or forced, Change otherwise.
     */
    protected AirSyncCommand prepSyncCommand(BinarySerializer serializer, int itemId)
            throws ServiceException, IOException, BinaryCodecException, Exception {
        MailItem item = null;
        // 255 is the id of the dummy message sent to blocked devices
        if (itemId == 255 &&
              Device.getDevice(mbox.getId(), deviceId).isStatusBlocked() &&
              forceServerAdd.contains(itemId)) {
            item = SyncUtil.getDummyBlockedMailItem(mbox);
            // This EmailSync exists only to build the dummy command; the raw key text fills its
            // string arguments.
            AirSyncCommand syncCommand = new EmailSync(octxt, mbox, clientKeyValue, clientKeyValue, protocolVersion, clientKey, clientKeyValue)
                  .constructCommandForDummyItem(item, mbox.getAccount().getDomainName(), mbox.getAccount().getMail(), true);
            if (syncCommand != null) {
                serializer.openTag("AirSync", "Change");
                serializer.integerElement("AirSync", "ServerId", itemId);
                serializer.openTag("AirSync", "ApplicationData");
                serializer.integerElement("POOMMAIL", "Read", 0);
                serializer.closeTag();
                serializer.closeTag();
                serializer.openTag("AirSync", "Add");
            }
            // Set even when no command was built, so later requests from the blocked device take
            // the other branches in process.
            syncState.setBlockEmailSynced(true);
            return syncCommand;
        } else {
            // Loaded without an operation context and with this collection's item type; a lookup
            // failure goes to the caller's error handling.
            item = mbox.getItemById(null, itemId, getItemType());
            boolean isToAdd = !syncState.isOnClient(item);
            if (forceServerAdd.contains(itemId)) {
                isToAdd = true;
            }
            
            AirSyncCommand syncCommand = constructCommand(item, isToAdd);
            if (syncCommand != null) {
                if (isToAdd) {
                    serializer.openTag("AirSync", "Add");
                } else {
                    serializer.openTag("AirSync", "Change");
                }
            }
            return syncCommand;
        }
    }

    protected void encodeOrphanInvites(BinarySerializer serializer)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
    }

    protected abstract AirSyncCommand constructCommand(Object item, boolean isToAdd)
    throws Exception;

    protected abstract void encodeFetchResponse(BinarySerializer serializer, AirSyncFetch fetch) throws LorlanixSyncException, BinaryCodecException, ServiceException,
            IOException;

    protected abstract void encodeServerChange(BinarySerializer serializer, AirSyncCommand command)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException;
    
    protected abstract InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer, ItemOperationsFetch fetch, int mimeSupport)
        throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException;

    /**
     * E.g. UNSPECIFIED on a 12.1 non-first sync gives true, while a first sync or an older
     * protocol gives false.
     */
    @VisibleForTesting
    boolean resolveGetChangesFlag(boolean isFirstSyncRequest) {
        switch (getChanges) {
        case GET: return true;
        case DONT_GET: return false;
        case UNSPECIFIED:
            return getProtocolVersion().isAtLeast12dot1() && !isFirstSyncRequest;
        default:
            throw new IllegalArgumentException("getChanges value is invalid");
        }
    }

    /**
     * Starts from Truncation; with MIMESupport above 1 takes the larger of Truncation and
     * MIMETruncation, then caps at MAX_MESSAGE_SIZE, e.g. _5KB (5120) with mime _10KB (10240)
     * gives 10240.
     */
    int getTruncationSize() {
        int truncation = this.truncation.getSize();
        // if we support mime, grab the larger of the two.
        if (mimeSupport > 1) {
            truncation = Math.max(this.truncation.getSize(), this.mimeTruncation.getSize());
        }
        return truncation <= SyncUtil.MAX_MESSAGE_SIZE ? truncation : SyncUtil.MAX_MESSAGE_SIZE;
    }
    
    public boolean isOnClient(int itemId) throws ServiceException {
        return syncState.isOnClient(itemId);
    }
    
    /**
     * Remote mail on devices matched by isAndroid uses id and collection joined by a dash, e.g. 42
     * in collection 300 gives 42-300; everything else uses the plain id.
     */
    private String formatItemIdOfAndroidRemoteMail(int itemId, String collectionId) {
    	if (this instanceof RemoteMailSync && isAndroid()) {
			return itemId + "-" + collectionId;
		}
    	return String.valueOf(itemId);
	}
}
