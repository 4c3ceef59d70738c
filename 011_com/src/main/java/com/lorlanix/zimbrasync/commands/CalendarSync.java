/*
 * Syncs a calendar or task folder with a mobile client: it builds a command from each calendar
 * item, encodes server changes with the body format the client asked for, and applies the client's
 * adds, changes and deletes to the mailbox. Calendar items that MailboxCalendarAppData treats as
 * orphans are synced per invite rather than per item. prepareItems moves such items out of the
 * base class's pending multimaps and into per-invite ItemId sets, which fit into the remaining
 * window. findExpiredItems adds out-of-range invites to those sets, and encodeOrphanInvites then
 * writes them and updates the sync state. The three protected sets are filled by the first two
 * steps, so they must run before encodeOrphanInvites.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.Invitation;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.CalendarAppData;
import com.lorlanix.zimbrasync.data.MailboxAppData;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.data.SyncServiceException;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The orphan-invite steps in prepareItems, findExpiredItems and encodeOrphanInvites run only when
 * isCalendar() is true; otherwise the inherited per-item handling is all that happens.
 */
public class CalendarSync extends CollectionSync {
    
    /**
     * Truncation size of 32768 bytes, used only when the client sent body preferences but none for
     * PlainText, RTF or HTML.
     */
    private static final int DEFAULT_CAL_TRUNC_SIZE = 32*1024;
    
    /**
     * Invites chosen for this response as Add or Change. Each ItemId pairs the calendar item id
     * with the invite's mail item id as subpart. prepareItems fills the set through
     * fillOrphanInviteItems, and encodeOrphanInvites writes it.
     */
    protected Set<ItemId>  serverToAddOrChangeOrphanInvites = new HashSet<ItemId>();
    /**
     * Invites chosen for this response as Delete, filled the same way as the add/change set within
     * the same window.
     */
    protected Set<ItemId>  serverToDeleteOrphanInvites      = new HashSet<ItemId>(); 
    /**
     * Invites on the client that fell outside the filter range, filled by findExpiredItems.
     * processOrphanInvites removes an invite from this set when it is gone from the server, so the
     * client gets a Delete for it rather than an expiry.
     */
    protected Set<ItemId>  serverToExpireOrphanInvites      = new HashSet<ItemId>(); 
    
    /**
     * A sync command holding the MailboxCalendarAppData of one calendar item, or of one of its
     * invites; the base class reads the data through getMailboxAppData.
     */
    static class SyncCalendarItem extends AirSyncCommand {
        MailboxCalendarAppData mboxAppData;
        /**
         * The UID of an item the client added, which 16.0 clients are told in the response.
         */
        String UID;

        /**
         * Empty data for a command coming from the client, filled by parse in parseClientChange.
         */
        SyncCalendarItem() { 
        	mboxAppData = new MailboxCalendarAppData();
        }
        /**
         * Covers the whole calendar item; categories are added only for protocol 14.0 or later.
         */
        SyncCalendarItem(OperationContext octxt, CalendarItem calItem, ProtocolVersion protocolVersion) throws ServiceException, IOException {
            mboxAppData = new MailboxCalendarAppData(octxt, calItem, protocolVersion);
            if (protocolVersion.isAtLeast14dot0()) {
            	addCategories(octxt, calItem.getMailbox(), calItem);
            }
        }
        
        /**
         * Covers a single invite. iid carries the invite's mail item id as subpart, which
         * encodeOrphanInvites turns into the ServerId; itemId is not set here.
         */
        SyncCalendarItem(OperationContext octxt, CalendarItem calItem, Invite inv, ProtocolVersion protocolVersion) throws ServiceException, IOException {
            mboxAppData = new MailboxCalendarAppData(octxt, calItem, protocolVersion, inv);
            if (protocolVersion.isAtLeast14dot0()) {
            	addCategories(octxt, calItem.getMailbox(), calItem);
            }
            this.iid = new ItemId(calItem, inv.getMailItemId());
        }

        /**
         * An invite of a calendar item of a shared folder, from the owner's mailbox.
         */
        SyncCalendarItem(OperationContext octxt, CalendarItemInfo cii, Invitation inv, ProtocolVersion protocolVersion,
                Mailbox mbox, ZMailbox zMailbox, Account owner) throws ServiceException, ParseException {
            mboxAppData = new MailboxCalendarAppData(octxt, cii, protocolVersion, inv, mbox, zMailbox, owner);
        }

        @Override MailboxAppData getMailboxAppData() { return mboxAppData; }
        
        boolean isDeclined() { return mboxAppData.isDeclined(); }
    }
    
    public CalendarSync(OperationContext octxt, Mailbox mailbox,
            String deviceId, String deviceType, ProtocolVersion protocolVersion,
            SyncKey syncKey, String collectionId) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
    }
    
    @Override
    protected CollectionClass getCollectionClass() { return CollectionClass.Calendar; }
    
    /**
     * Judges the item by its default invite only.
     */
    static boolean isCancelledOrDeclined(CalendarItem calItem) throws ServiceException {
        Invite inv = MailboxCalendarAppData.getDefaultInvite(calItem);
        return isCancelledOrDeclined(inv);
    }

    static boolean isCancelledOrDeclined(Invite inv) throws ServiceException {
        // An effective participation status of "DE" counts as declined; a cancel invite counts as
        // well.
        if ("DE".equals(inv.getEffectivePartStat()) || inv.isCancel())
            return true;
        return false;
    }

    /**
     * For calendar collections it undoes the pending server change and records the item as an
     * exception keyed by its end time in seconds, so it is not offered again. A
     * SyncServiceException with code sync.OUT_OF_RANGE is only logged and gets no exception entry.
     * For other collections nothing happens.
     */
    @Override protected void skipItem(MailItem item, Exception x) {
        if (isCalendar()) {
            int id = item.getId();
            // Remove from "add to client" set
            SyncState syncState = getSyncState();
            syncState.revertServerChange(id);

            // Schedule skip of calendar item
            CalendarItem calItem = (CalendarItem) item;
            // Converts the end time from milliseconds to seconds by truncating division; for
            // example, 1700000000123 ms gives 1700000000.
            int endDate = (int) (calItem.getEndTime()/1000L);
            //Another check to see if this is a SyncServiceException, which will allow us to tailor our server logs
            if (x instanceof SyncServiceException) {
                LorlanixLog.sync.warn("calendar item skipped: " + x.getMessage());
                if (((SyncServiceException) x).getCode() != null && ((SyncServiceException) x).getCode().equals("sync.OUT_OF_RANGE")){
                    LorlanixLog.sync.debug(x.getMessage());
                } else {
                    syncState.addExceptionItem(endDate, id);
                }
            } else  {
                syncState.addExceptionItem(endDate, id);
                LorlanixLog.sync.warn("Exception processing server change; calendar item skipped", x); 
            }
        }
    }

    /**
     * Returns null for a declined item, so nothing is sent for it. If the client already has the
     * item, its id goes into serverDeleted so the client removes it; a new declined item is only
     * logged.
     */
    @Override protected AirSyncCommand constructCommand(Object item, boolean isNewItem) throws Exception {
        CalendarItem calItem = (CalendarItem) item;
        SyncCalendarItem cmd = new SyncCalendarItem(octxt, calItem, getProtocolVersion());
        if (cmd.isDeclined()) {
            if (!isNewItem)
                serverDeleted.add(calItem.getId());
            else {
                LorlanixLog.sync.info("Appointment already declined hence calendar item skipped %s", calItem.getId());
            }
            return null;
        }
        cmd.itemId = calItem.getId();
        return cmd;
    }

    /**
     * Returns false only when the filter is not PAST_ALL and the invite ends strictly before the
     * filter's start. With a cutoff of 1000 ms, an invite ending at 999 ms is out of range, and
     * one ending at 1000 ms is in range.
     */
    private static boolean checkInviteRange(Invite inv, FilterType filterType) throws ServiceException {
        if(inv == null) {
            throw ServiceException.FAILURE("checkInviteRange: invite cannot be null", null);
        }
        if(filterType != FilterType.PAST_ALL) {
            long cutoff = filterType.getStartInMs();
            if (inv.getEndTime().getUtcTime() < cutoff) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only for a calendar collection whose account has a non-empty exclude pattern that
     * compiles and matches the whole device id. matches() is used rather than find(), so "ABC.*"
     * matches device "ABC123" but not "XABC1". An invalid pattern is logged and leaves soft delete
     * enabled.
     */
    @Override
    protected boolean isSoftDeleteDisabled(Account account){
    	boolean disableSoftDelete= false;
    	if (isCalendar()){
    		String strExcludeSoftDeletePattern = account.getDeviceCalendarSoftDeleteExcludePattern();
    		if(!StringUtil.isNullOrEmpty(strExcludeSoftDeletePattern))
            {
    		    try {
    	            Pattern excludeSoftDeletePattern = Pattern.compile(strExcludeSoftDeletePattern);
    	            if(excludeSoftDeletePattern!= null)
    	            {
    	                Matcher excludeSoftDeleteMatcher = excludeSoftDeletePattern.matcher(deviceId);
    	                if(excludeSoftDeleteMatcher.matches())
    	                {
    	                    disableSoftDelete = true;
    	                    LorlanixLog.sync.info("Soft Delete operation disabled for device id: %s", deviceId);
    	                }
    	            }
    		    } catch(PatternSyntaxException pse) {
    		        LorlanixLog.sync.warn("lorlanixDeviceCalendarSoftDeleteExcludePattern is not valid regex, hence ignored.");
    		    }
            }
    	}
    	return disableSoftDelete;
    }
    
    /**
     * Returns the modified sequence of the stored item, or 0 when nothing was written; sci.status
     * carries any error back to the client. For a Change, the item is looked up and refused if it
     * is in the trash, in conflict under the policy, or unchanged. For an Add, a default organizer
     * is set, a missing UID is generated, and an existing UID is reused. Both paths then write the
     * item with setCalendarItem.
     */
    @Override protected int executeClientChange(AirSyncCommand asc) throws Exception {
        SyncCalendarItem sci = (SyncCalendarItem) asc;
        CalendarAppData event = sci.mboxAppData.getCalendarAppData();
    	CalendarItem oldCalItem = null;
        MailboxCalendarAppData oldEvent = null;
        if (sci.verb.equals("Change")) {
            assert(sci.itemId != 0);
            boolean isOrphan = false;
            // A subpart id other than -1 means the client addressed a single invite of an orphan
            // item rather than the whole calendar item.
            if(sci.iid != null && sci.iid.getSubpartId() != -1) {
                isOrphan = true;
            }
            oldCalItem = mbox.getCalendarItemById(octxt, sci.itemId);
            if(oldCalItem == null) {
                LorlanixLog.sync.warn("Client modifying item not found: uid="+event.uid+"; itemid="+sci.itemId );
                return 0;
            }
            
            if(oldCalItem.inTrash()){
            	LorlanixLog.sync.debug("Client can not modify already deleted item: uid=%s; itemid=%s",  event.uid,  sci.itemId );
            	sci.status=SyncConstants.STATUS_OBJECT_NOT_FOUND;
            	return 0;
            }
            
            // A modified sequence above the last confirmed one means the server changed the item
            // since the client last synced. SERVER_OVERRIDES_CLIENT refuses the change with a
            // conflict status, while CLIENT_OVERRIDES_SERVER only logs and goes on.
            if ((oldCalItem.getModifiedSequence()>getSyncState().getModSeqConfirmed()) && (getConflict()  == ConflictResolution.SERVER_OVERRIDES_CLIENT)){
                LorlanixLog.sync.debug("Conflict occured. Client can not modify already modified item: calItemModSequence=%s; syncstateModSequence=%s",  oldCalItem.getModifiedSequence(), getSyncState().getModSeqConfirmed() );
                sci.status= SyncConstants.STATUS_CONFLICT;
                return 0;
            }
            if ((oldCalItem.getModifiedSequence()>getSyncState().getModSeqConfirmed()) && (getConflict()  == ConflictResolution.CLIENT_OVERRIDES_SERVER)){
                LorlanixLog.sync.debug("Client modifying item even if conflict occured as conflict resolution policy is set to CLIENT_OVERRIDES_SERVER");
            }
            
            // The server's UID replaces whatever the client sent, so the update applies to the
            // same calendar item.
            event.uid = oldCalItem.getUid();
            Invite defInv = null;
            if(isOrphan) {
                defInv = oldCalItem.getInviteByMailItem(sci.iid.getSubpartId());
            } else {
                defInv = oldCalItem.getDefaultInviteOrNull();
            }   
            // Status 3 is set for an event this account does not organize, but the method does not
            // return here; the steps below still run.
            if (defInv != null && defInv.isEvent() && !defInv.isOrganizer()) {
                LorlanixLog.sync.warn("Client modifying item not organizer: uid="+event.uid+"; itemid="+sci.itemId);
                sci.status = 3;
            }
            //Fetch old categories from the calendar item for comparison with new categories
            sci.mboxAppData.saveMailItemCategories(octxt, mbox,sci.itemId, oldCalItem.getType());
            // The old data is built from the same invite, or the whole item, that the client
            // addressed, so the equivalence check compares like with like.
            if(isOrphan) {
                oldEvent = new MailboxCalendarAppData(octxt, oldCalItem,getProtocolVersion(), defInv);
            } else {
                oldEvent = new MailboxCalendarAppData(octxt, oldCalItem, getProtocolVersion());
            }
            // When nothing differs, no write happens and the status is left as it is.
            if (oldEvent != null && oldEvent.isEquivalent(sci.mboxAppData)) {
                LorlanixLog.sync.info("No change detected for item %d (uid=%s)", sci.itemId, event.uid);
                return 0;
            }
        } else {
            assert(sci.verb.equals("Add"));

            // Only appointments get the account as default organizer; tasks keep what the client
            // sent.
            if (getItemType() == MailItem.Type.APPOINTMENT && !sci.mboxAppData.isOrganizer(mbox)) {
                LorlanixLog.sync.info("Client uploading item not organizer: uid=%s ,setting primary account name as organizer", event.uid);
                sci.mboxAppData.setDefaultOrganizer(mbox);
            }

            // A missing UID gets a random UUID. The assert marks this as a task case, but with
            // assertions off an appointment gets one too.
            if (event.uid == null) {
                assert(getItemType() == MailItem.Type.TASK);
                event.uid = UUID.randomUUID().toString();
            }
            // client shouldn't be re-uploading existing items
            try {
                // A UID that already exists is treated as a re-upload. The existing item's id and
                // modified sequence are returned, so no duplicate is created. NoSuchItemException
                // counts as not found.
                CalendarItem calItem = mbox.getCalendarItemByUid(octxt, event.uid);
                if (calItem != null) {
                    sci.itemId = calItem.getId();
                    LorlanixLog.sync.warn("Client uploading existing item as new: uid=%s; itemid=%d", event.uid, sci.itemId);    
                    return calItem.getModifiedSequence();
                }
            } catch (MailServiceException.NoSuchItemException nsie) { }
            
            //deviceType.startsWith is used to match deviceTypes like PalmOnePDA => PalmOne
            if (deviceType.startsWith("PalmOne") && event.uid.length() > 119)
                event.uid = event.uid.substring(0, 119);
        }

        // oldCalItem is null for an Add, so the same call either creates the item or updates the
        // existing one; the task flag tells it which kind to write.
        CalendarItem newCalItem = sci.mboxAppData.setCalendarItem(mbox, octxt, getFolderId(), oldCalItem, getItemType() == MailItem.Type.TASK);
        if (newCalItem != null) {
            int calItemId = newCalItem.getId();
            // A changed id is only logged; the new id is adopted below either way.
            if (sci.verb.equals("Change") && sci.itemId != calItemId) {
                LorlanixLog.sync.error("CalendarItem item ID changed after update; old="+sci.itemId+"; new="+calItemId);
            }

            // signal the caller that there's an item to handle
            sci.itemId = calItemId;
            return newCalItem.getModifiedSequence();
        } else {
            LorlanixLog.sync.warn("SetCalendarItem failed");
            sci.status = 3;
            return 0;
        }
    }
    
    /**
     * Cached once per instance by getSyncEndTimeInSeconds.
     */
    private Long syncEndTime = null;
    
    /**
     * The sync window ends 101 years after the first call, given in UTC seconds. It is computed
     * lazily and reused for the life of this instance.
     */
    @Override
    protected long getSyncEndTimeInSeconds() {
    	if(null == syncEndTime){
    		Calendar current = new GregorianCalendar();
    		current.add(Calendar.YEAR, 101);
    		
    		syncEndTime = ParsedDateTime.fromUTCTime(current.getTimeInMillis(), null).getUtcTime() / 1000L;
    	}
    	return syncEndTime;
    }


    /**
     * If the item is an orphan with invites and the client deleted one invite by subpart, only the
     * sync state changes: the invite is marked as no longer on the client, and the calendar item
     * is neither moved nor deleted. Otherwise the whole item goes to the trash when deletes are
     * treated as moves, or is deleted outright.
     */
    @Override protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        int serverId = asd.itemId;
        
        CalendarItem calItem = (CalendarItem) mbox.getItemById(octxt, serverId, getItemType());
        if (calItem != null && MailboxCalendarAppData.isOrphan(calItem) && calItem.getInvites().length > 0) {
            //Check for the invite request on the orphan calendaritem
            if(asd.iid != null && asd.iid.hasSubpart()) {
                Invite inv =  calItem.getInviteByMailItem(asd.iid.getSubpartId());
                if(inv != null && !inv.isCancel()) {
                    LorlanixLog.sync.info("Cancelling Instance = %s", inv.getMailItemId());
                } 
                //Processing completed on the client, so removing this deleted orphan event
                if(isCalendar()) {
                    getSyncState().removeOrphanCalItemInviteOnClient(asd.iid);
                }
                return;
            }           
        }
        if (isDeletedsAsMoves()){
            mbox.move(octxt, serverId, getItemType(), Mailbox.ID_FOLDER_TRASH);
        }
        else
            mbox.delete(octxt, serverId, getItemType());
    }


    /**
     * Fetch is not supported for calendar collections; ItemOperations fetch below is not supported
     * either.
     */
    @Override protected void executeClientFetch(AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }

    @Override protected AirSyncCommand parseClientChange(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        SyncCalendarItem sci = new SyncCalendarItem();
        // The task flag lets the parser read task fields instead of event fields.
        sci.mboxAppData.parse(parser, getItemType() == MailItem.Type.TASK);
        return sci;
    }

    @Override protected void encodeFetchResponse(BinarySerializer serializer, AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }

    /**
     * Body format precedence for 12.0+ clients with preferences is HTML over RTF over PlainText,
     * because each later check overwrites the earlier one. Truncation size and allOrNone come from
     * the winning preference. For example, PlainText at 500 and HTML at 2000 give HTML truncated
     * at 2000. Otherwise the body is plain text, or RTF for PocketPC and Nokia, with the
     * collection's truncation size and allOrNone 0. The third encode flag is false for Nokia and
     * Palm Pre.
     */
    @Override protected void encodeServerChange(BinarySerializer serializer, AirSyncCommand asc) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        SyncCalendarItem sci = (SyncCalendarItem) asc;
        BodyType bodyType = BodyType.PlainText;
        int allOrNone = 0;

        if(getProtocolVersion().isAtLeast12dot0() && bodyPreferences != null) {
            int truncationSize = DEFAULT_CAL_TRUNC_SIZE;
            if(bodyPreferences.get(BodyType.PlainText) != null) {
                truncationSize = bodyPreferences.get(BodyType.PlainText).getTruncationSize();
                allOrNone = bodyPreferences.get(BodyType.PlainText).getAllOrNone();
            }
            if(bodyPreferences.get(BodyType.RTF) != null) {
                bodyType = BodyType.RTF;
                truncationSize = bodyPreferences.get(BodyType.RTF).getTruncationSize();
                allOrNone = bodyPreferences.get(BodyType.RTF).getAllOrNone();
            }
            if(bodyPreferences.get(BodyType.HTML) != null) {
                bodyType = BodyType.HTML;
                truncationSize = bodyPreferences.get(BodyType.HTML).getTruncationSize();
                allOrNone = bodyPreferences.get(BodyType.HTML).getAllOrNone();
            }
            sci.mboxAppData.encode(serializer, this.getItemType() == MailItem.Type.TASK, !isNokia() && !isPalmPre(), bodyType, truncationSize,allOrNone);
        }
        else {
            // Pocket PC and Nokia devices get RTF
            if(isPocketPC() || isNokia()) {
                bodyType = BodyType.RTF;
            }
            sci.mboxAppData.encode(serializer, this.getItemType() == MailItem.Type.TASK, !isNokia() && !isPalmPre(), bodyType, getTruncationSize(),allOrNone);    
        }
    }
   
    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer,
            ItemOperationsFetch iof, int part) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Start and end arrive in seconds and are converted to milliseconds; an end of -1 means no
     * upper bound. Each item that is not cancelled or declined and ends strictly before end yields
     * a pair of its date in seconds and its id. With end 1000 s, an item ending at exactly 1000000
     * ms is left out.
     */
    @Override
    protected List<Pair<Integer,Integer>> findItemsInRangeWithDate(long start, long end, boolean excludeDeleted, boolean isDescending) throws ServiceException {
        List<Pair<Integer,Integer>> changes = new ArrayList<Pair<Integer,Integer>>();
        start *= 1000L;
        if(end != -1)
            end *= 1000L;

        Collection<CalendarItem> inRange = mbox.getCalendarItemsForRange(octxt, start, end, getFolderId(), null);
        //We can't just use a search here since we want to found the appts that
        //spans dates as well.
        for (CalendarItem item : inRange) {
            if(!isCancelledOrDeclined(item) && (end == -1 || item.getEndTime() < end))
                changes.add(new Pair<Integer,Integer>((int)(item.getDate() / 1000L), item.getId()));          
        }
        return changes;
    }
    
    
    /**
     * For calendar collections, the remaining orphan invites are read back from the sync state.
     * Orphan items are then moved out of the base multimaps into those sets, and as many as fit in
     * the window go into this response's sets. The rest is saved back to the sync state as
     * strings. This runs before super.prepareItems, so orphan invites take window space first and
     * the base class never sees the removed item ids.
     */
    @Override
    protected void prepareItems(TreeMultimap<Integer,Integer> remainingAddOrChanges, TreeMultimap<Integer,Integer> remainingDeletes,
                TreeMultimap<Integer,Integer> currentAddOrChanges, TreeMultimap<Integer,Integer> currentDeletes) {
        
        if (isCalendar()) {
            
            Set<ItemId> remainingToAddOrChangeOrphanInvites = new HashSet<ItemId>();
            Set<ItemId> remainingToDeleteOrphanInvites      = new HashSet<ItemId>();
            
            try {
                remainingToAddOrChangeOrphanInvites.addAll(SyncUtil.collectionStringToListItemId(getSyncState().getRemainToAddOrChangeOrphanItems()));
                remainingToDeleteOrphanInvites.addAll(SyncUtil.collectionStringToListItemId(getSyncState().getRemainToDeleteOrphanItems()));
            } catch (ServiceException e) {
                LorlanixLog.sync.warn("Failed to parse Orphan Calendar Items", e);
            }
            
            processOrphanInvites(remainingAddOrChanges, remainingDeletes, remainingToAddOrChangeOrphanInvites, remainingToDeleteOrphanInvites);
            fillOrphanInviteItems(remainingToAddOrChangeOrphanInvites, serverToAddOrChangeOrphanInvites);
            fillOrphanInviteItems(remainingToDeleteOrphanInvites, serverToDeleteOrphanInvites);
            getSyncState().setRemainToAddOrChangeOrphanItems(SyncUtil.collectionItemIdToListString(remainingToAddOrChangeOrphanInvites));
            getSyncState().setRemainToDeleteOrphanItems(SyncUtil.collectionItemIdToListString(remainingToDeleteOrphanInvites));
            
            
        }
        
        super.prepareItems(remainingAddOrChanges,remainingDeletes,currentAddOrChanges,currentDeletes);    
    }
    
    /**
     * For each orphan item among the remaining adds and changes, the item-level entry is dropped.
     * Each live invite (not cancelled, not declined) that is in range is queued instead. Invites
     * the client holds that are no longer live on the server are queued for delete. Each item that
     * was hard-deleted on the server and that the sync state records as an orphan on the client
     * gets a delete queued for every invite the client holds.
     */
    protected void processOrphanInvites(TreeMultimap<Integer,Integer>  remainingAddOrChanges, TreeMultimap<Integer,Integer> remainingDeletes, 
            Set<ItemId> remainingToAddOrChangeOrphanInvites, Set<ItemId> remainingToDeleteOrphanInvites) {
        //Processing add or changes
        if(remainingAddOrChanges != null) {
            // keys() holds one entry per value, so an id can repeat; the copy allows removeAll
            // during the loop, and the sets absorb any repeated invites.
            List<Integer> itemIds = new ArrayList<Integer>(remainingAddOrChanges.keys());
            if(!itemIds.isEmpty()) {
                for(Integer itemId : itemIds) {
                    try{
                        CalendarItem calItem = mbox.getCalendarItemById(octxt, itemId);
                        if(MailboxCalendarAppData.isOrphan(calItem)) {
                            remainingAddOrChanges.removeAll(itemId);
                            Invite[] invs = calItem.getInvites();
                            // Live invites count as on the server even when out of range, so they
                            // are not deleted here; they are left to the expiry check.
                            List<Integer> onServerInstances = new ArrayList<Integer>();
                            for(Invite inv : invs) {
                                LorlanixLog.sync.debug("Invite Id = %s and last modified time = %s and seq=%s", inv.getMailItemId(), inv.getLastModified(), inv.getSeqNo());
                                if(!inv.isCancel() && !"DE".equals(inv.getEffectivePartStat())) {
                                    onServerInstances.add(inv.getMailItemId());
                                    if(checkInviteRange(inv, getFilterType())) {
                                        remainingToAddOrChangeOrphanInvites.add(new ItemId(calItem, inv.getMailItemId()));
                                    }
                                }
                            }
                            
                            for(Integer id :getSyncState().getAllInstancesOnClient(itemId)) {
                                if(!onServerInstances.contains(id)) {
                                    ItemId iid = new ItemId(calItem, id);
                                    remainingToDeleteOrphanInvites.add(iid);
                                    serverToExpireOrphanInvites.remove(iid);
                                }
                            }
                        }
                    } catch (ServiceException e) {
                        LorlanixLog.sync.error("Could not process calendar item id = %d", itemId);
                    }
                }
            }
        }
        
        // Processing server hard deletes
        if(remainingDeletes != null) {
            List<Integer> itemIds = new ArrayList<Integer>(remainingDeletes.keys());
            for(Integer itemId : itemIds) {
                if(getSyncState().isOrphanCalItemOnClient(itemId)) {
                    remainingDeletes.removeAll(itemId);
                    Set<Integer> inviteMailItemids = getSyncState().getAllInstancesOnClient(itemId);
                    for(Integer inviteMailItemid : inviteMailItemids) {
                        // The ItemId is built from the bare ids with an empty account string,
                        // because the calendar item is no longer available to supply it.
                        remainingToDeleteOrphanInvites.add(new ItemId("", itemId, inviteMailItemid));
                    }
                }
            }
        }
    }
    
    /**
     * Moves at most the available window size of invites into the server set and lowers the window
     * by that much. With a window of 5 and 8 remaining, 5 are moved in HashSet iteration order and
     * the window becomes 0. With a window of 5, 3 remaining and an empty target set, all 3 are
     * moved and the window becomes 2.
     */
    protected final void fillOrphanInviteItems(Set<ItemId> remainingOrphanInvites,  Set<ItemId> serverOrphanInvites) {
        if(remainingOrphanInvites.size() > getAvailbleWindowSize()) {
            int i = getAvailbleWindowSize();
            for(ItemId itemId: remainingOrphanInvites){
                // i starts at the window size and the check comes before each add, so exactly that
                // many invites are added before the break.
                if(i--  <= 0){
                    LorlanixLog.sync.info("Could not accomodate more items as window size reached to limit");
                    break;
                }
                serverOrphanInvites.add(itemId);
            }
            setAvailbleWindowSize(0);
        } else {
            serverOrphanInvites.addAll(remainingOrphanInvites);
            setAvailbleWindowSize(getAvailbleWindowSize() - serverOrphanInvites.size());
        }        
        // What was not moved stays in the remaining set and is saved back to the sync state by
        // prepareItems for a later sync.
        remainingOrphanInvites.removeAll(serverOrphanInvites);
    }
    
    /**
     * After the base expiry pass, every invite the client holds for an orphan item that now fails
     * the range check is queued for soft delete. The item id is also taken out of serverExpired,
     * so the item is not expired as a whole.
     */
    @Override
    protected void findExpiredItems(boolean isFilterChanged) throws ServiceException {
        super.findExpiredItems(isFilterChanged);
        
        // find Orphan invites which are expired
        if(isCalendar()) {
            for(int itemId : getSyncState().getAllOrphanCalItemsOnClient()) {
                CalendarItem calItem = null;
                try {
                    calItem = mbox.getCalendarItemById(octxt, itemId);
                    if(MailboxCalendarAppData.isOrphan(calItem)) {
                        Invite[] invs = calItem.getInvites();
                        for(Invite inv : invs) {
                            ItemId iid = new ItemId(calItem, inv.getMailItemId());
                            boolean isOnDevice = getSyncState().isOrphanInviteOnClient(iid);
                            // Returning here ends the scan for all remaining items, not just the
                            // current one.
                            if(isWindowFilled()){
                                return;
                            }
                            if(isOnDevice && !checkInviteRange(inv, getFilterType())){
                                serverToExpireOrphanInvites.add(iid);
                                super.serverExpired.remove(Integer.valueOf(itemId));
                            }
                        }                   
                    }
                } catch (MailServiceException.NoSuchItemException x) {
                    // A missing item is logged and skipped, and the scan goes on with the next
                    // item.
                    LorlanixLog.sync.warn("Item id = %s not present of Server", itemId);
                }
            }
        }
        
    }
    
    /**
     * Opens an Add tag if the sync state does not yet have the invite on the client, or a Change
     * tag if it does, and records the invite as the current add or change. The caller must write
     * the ServerId and ApplicationData and close the tag.
     */
    protected AirSyncCommand constructOrphanInviteCommand(BinarySerializer serializer, ItemId itemId) throws Exception {
        CalendarItem calItem = mbox.getCalendarItemById(octxt, itemId.getId());
        boolean isToAdd      = !getSyncState().isOrphanInviteOnClient(itemId);
        SyncCalendarItem cmd =  new SyncCalendarItem(octxt, calItem, calItem.getInviteByMailItem(itemId.getSubpartId()), getProtocolVersion());
        if(isToAdd) {
            serializer.openTag("AirSync", "Add");    
            getSyncState().setCurrentToAddOrphanItems(SyncUtil.itemIdToString(itemId));
        } else {
            serializer.openTag("AirSync", "Change");
            getSyncState().setCurrentToChangeOrphanItems(SyncUtil.itemIdToString(itemId));
        }
        return (AirSyncCommand)cmd;
    }
    
    /**
     * Writes orphan adds or changes, then deletes, then expiries. An invite is marked as on the
     * client or removed from the sync state only after its element was written; if encoding fails,
     * the error is logged and the next invite goes on.
     */
    @Override
    protected void encodeOrphanInvites(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        if(isCalendar()) {
            for(ItemId iid : serverToAddOrChangeOrphanInvites) {
                try {
                    AirSyncCommand syncCommand = constructOrphanInviteCommand(serializer, iid);
                    // The two closeTag calls below close ApplicationData and then the Add or
                    // Change tag opened by constructOrphanInviteCommand.
                    serializer.textElement("AirSync", "ServerId", SyncUtil.itemIdToString(iid));
                    serializer.openTag("AirSync", "ApplicationData");
                    encodeServerChange(serializer, syncCommand);
                    serializer.closeTag();
                    serializer.closeTag();
                    // Marking the invite as on the client after writing means a later sync encodes
                    // it as Change rather than Add.
                    getSyncState().setOrphanCalItemInviteOnClient(iid);   
                } catch (Exception t) {
                    LorlanixLog.sync.warn("Unexpected error encoding server change", t);
                }
            }
            for(ItemId iid : serverToDeleteOrphanInvites) {
                try {
                    LorlanixLog.addItemToContext(iid.getId());
                    serializer.openTag("AirSync", "Delete");
                    serializer.textElement("AirSync", "ServerId", SyncUtil.itemIdToString(iid));
                    serializer.closeTag();
                    getSyncState().removeOrphanCalItemInviteOnClient(iid);
                } catch (Exception t) {
                    LorlanixLog.sync.warn("Unexpected error encoding server change", t);
                } finally {
                    LorlanixLog.removeItemFromContext(iid.getId());
                }
            }
            getSyncState().setCurrentToDeleteOrphanItems(SyncUtil.collectionItemIdToListString(serverToDeleteOrphanInvites));
            
            // Treo devices get a hard Delete instead of SoftDelete. This loop has no try, so an
            // error here propagates to the caller.
            for(ItemId  expId : serverToExpireOrphanInvites) {
                if(!isTreo()){
                    serializer.openTag("AirSync", "SoftDelete");
                }else{
                    serializer.openTag("AirSync", "Delete");
                }
                serializer.textElement("AirSync", "ServerId", SyncUtil.itemIdToString(expId));
                serializer.closeTag();
                getSyncState().removeOrphanCalItemInviteOnClient(expId);
            }
            getSyncState().setCurrentToExpireOrphanItems(SyncUtil.collectionItemIdToListString(serverToExpireOrphanInvites));
        }
    }
    
    @Override
    protected int getTotalServerDownloads() {
        // Counts orphan adds, changes and deletes on top of the base total; orphan expiries are
        // not included.
        return super.getTotalServerDownloads() + serverToAddOrChangeOrphanInvites.size() + serverToDeleteOrphanInvites.size();
    }
    
}
