/*
 * Carries out mailbox work for a web-services front end on behalf of one authenticated account. It
 * fetches, copies, moves and deletes items, runs incremental folder sync, resolves names, finds
 * items by index or calendar range, edits attachments, expands distribution lists, searches room
 * resources and reports changes. Item and folder ids arrive as strings and can hold an owner
 * prefix for shared items, parsed by FolderUtil, and an instance suffix after a '-'. Most methods
 * act on the owner's mailbox (from ItemUtil.getGrantorMailbox) when an owner id is present, and on
 * this operation's own mailbox otherwise. Each method reads the account, mailbox and
 * OperationContext that the main constructor sets up. ServiceExceptions are mostly logged and
 * rethrown as LorlanixOperationException.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemCreateOrDeleteOperationType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.IndexBasePointType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.AccessManager;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.EntrySearchFilter;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.SearchDirectoryOptions;
import com.lorlanix.cs.account.ldap.LdapEntrySearchFilter;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.ldap.ZLdapFilterFactory;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.ContactAutoComplete;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.cache.CalSummaryCache;
import com.lorlanix.cs.mailbox.calendar.cache.CalendarCacheManager;
import com.lorlanix.cs.mailbox.calendar.cache.CalendarItemData;
import com.lorlanix.cs.mailbox.calendar.cache.InstanceData;
import com.lorlanix.cs.mailbox.util.TypedIdList;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.CalendarUtils;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.zimbrasync.commands.InvalidSyncKeyException;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.ews.sync.SyncKey;
import com.lorlanix.ews.sync.SyncState;
import com.lorlanix.ews.sync.SyncStateCache;
import com.lorlanix.ews.sync.SyncUtil;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.LogUtil;
import com.lorlanix.operation.data.EwsCalendarInstance;
import com.lorlanix.operation.data.MailAttachment;
import com.lorlanix.operation.remote.RemoteItemOperation;
import com.lorlanix.operation.remote.ZRemoteUtil;
import com.lorlanix.soap.type.GalSearchType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * The account, mailbox and octxt fields assigned in the constructor are inherited from
 * LorlanixOperation and shared by every method here.
 */
public class ItemOperation extends LorlanixOperation {

	/**
	 * Kept so that a mountpoint whose owner lives on another server can be synced through a
	 * RemoteItemOperation with the same authentication.
	 */
	private LorlanixAuth lorlanixAuth;

	/**
	 * auth must not be null, because its user agent is read at the end. The mailbox may be null;
	 * in that case only methods that never touch the mailbox can work.
	 */
	public ItemOperation(Account authenticatedAccount, Mailbox mailbox, LorlanixAuth auth) throws ServiceException {
		this.account = authenticatedAccount;
		this.mailbox = mailbox;
		// With no mailbox, the operation context is built from the account alone, so calls that
		// need only the directory or the auth token still have a context.
		if (mailbox == null) {
			this.octxt = new OperationContext(account);
		} else {
			this.octxt = new OperationContext(mailbox);
		}
		lorlanixAuth = auth;
		this.lorlanixAuth = auth;
		// Stamping the client's user agent on the context makes every mailbox call below run under
		// it.
		this.octxt.setUserAgent(auth.getUserAgent());
	}

	/**
	 * Leaves account, mailbox and octxt unset, so any method that uses them needs those fields
	 * assigned before it is called.
	 */
	public ItemOperation() {
	}

	/**
	 * Returns the item together with the owner id parsed from a shared id, or null as the owner
	 * for the caller's own item. A non-numeric id throws NumberFormatException, which is not
	 * caught here.
	 */
	public Pair<MailItem,String> getItem(String itemId) throws LorlanixOperationException {

		MailItem mailItem = null;
		if (LorlanixLog.ews.isDebugEnabled()) {
			LorlanixLog.ews.debug("Received GetItem for item:" + itemId);
		}
		int id = -1;
		String strId = null;
		String ownerId = null;
		// A shared id is split into owner and plain item id; the owner then selects the grantor's
		// mailbox further down.
		if(FolderUtil.isSharedItem(itemId)){
			Pair<String, String> itemIds = FolderUtil.parseItemId(itemId);
			strId = itemIds.getSecond();
			ownerId = itemIds.getFirst();
		} else{
			strId = itemId;
		}
		// Anything from the first '-' on is an instance index and is dropped, so "257-3" loads
		// item 257.
		if (strId.indexOf("-") != -1) {
			strId = strId.substring(0, strId.indexOf("-"));
			id = Integer.parseInt(strId);
		} else {
			id = Integer.parseInt(strId);
		}
		Collection<Integer> ids = new ArrayList<>();
		ids.add(id);
		try {
			MailItem[] mailItems = null;
			if (ownerId == null) {
				// UNKNOWN as the type lets any kind of item match the id.
				mailItems = mailbox.getItemById(octxt, ids, MailItem.Type.UNKNOWN);
			} else {
				Mailbox ownerMailbox = ItemUtil.getGrantorMailbox(ownerId);
				mailItems = ownerMailbox.getItemById(octxt, ids, MailItem.Type.UNKNOWN);
			}
			// Only one id was requested, so the first array slot is the result.
			if (mailItems != null) {
				mailItem = mailItems[0];
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation getItem", e);
			throw new LorlanixOperationException("Error executing operation getItem." + e.getMessage());
		}
		return new Pair<>(mailItem,ownerId);
	}

	/**
	 * Copies the item into the given folder of the owner's mailbox, or of this mailbox when
	 * ownerId is null, and returns the new copy. Both ids must be plain numbers, and a parse
	 * failure is wrapped like a service error.
	 */
	public MailItem copyItem(String itemId, String toFolderId, String ownerId) throws LorlanixOperationException {

		MailItem.Type type = MailItem.Type.UNKNOWN;
		MailItem mailItem = null;
		try {
			Mailbox targetMailbox = mailbox;
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			mailItem = targetMailbox.copy(octxt, Integer.parseInt(itemId), type, Integer.parseInt(toFolderId));
		} catch (NumberFormatException | ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation copyItem", e);
			throw new LorlanixOperationException("Error executing operation getItem." + e.getMessage());
		}
		return mailItem;
	}

	/**
	 * Moves the item and returns its modified sequence after the move, which callers use as the
	 * new change key.
	 */
	public int moveItem(String itemId, String toFolderId, String ownerId) throws LorlanixOperationException {

		MailItem.Type type = MailItem.Type.UNKNOWN;
		int changeKey = -1;
		try {
			Mailbox targetMailbox = mailbox;
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			// A shared-form target folder id is cut down to its plain folder id, which is then
			// resolved inside the same target mailbox as the item.
			if(FolderUtil.isSharedItem(toFolderId)){
				Pair<String, String> sData = FolderUtil.parseItemId(toFolderId);
				toFolderId = sData.getSecond();
			}
			targetMailbox.move(octxt, Integer.parseInt(itemId), type, Integer.parseInt(toFolderId));
            // The item is read again only after the move, so the returned sequence reflects the
            // move itself.
            changeKey = targetMailbox.getItemById(octxt, Integer.parseInt(itemId), type).getModifiedSequence();
		} catch (NumberFormatException | ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation moveItem", e);
			throw new LorlanixOperationException("Error executing operation moveItem." + e.getMessage());
		}
        return changeKey;
	}

	/**
	 * instanceIndex -1 means the whole item: appointments are cancelled through
	 * cancelInviteInstance so attendees can be told, and any other item is deleted outright. A
	 * non-negative index cancels that one occurrence of a recurring appointment.
	 */
	public void deleteItem(String id, int deleteType, int taskAttribute, int cancellationType,int instanceIndex) throws LorlanixOperationException {

		MailItem.Type type = MailItem.Type.UNKNOWN;
		int itemId = -1;
		String ownerId = null;
		if(FolderUtil.isSharedItem(id)){
			Pair<String, String> ids = FolderUtil.parseItemId(id);
			ownerId = ids.getFirst();
			itemId = Integer.parseInt(ids.getSecond());
		} else{
			itemId = Integer.parseInt(id);
		}
		try {
			Mailbox targetMailbox = null;
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			} else {
				targetMailbox = mailbox;
			}
			if (instanceIndex == -1) {
				MailItem mailItem = targetMailbox.getItemById(octxt, itemId, type);
				if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
					int folderId = 10;
					cancelInviteInstance(mailItem, instanceIndex, folderId, cancellationType,targetMailbox);
				} else {
					targetMailbox.delete(octxt, itemId, type);
				}
			} else {
				int folderId = 10;
				MailItem calendarItem = targetMailbox.getCalendarItemById(octxt, itemId);
				CalendarItem calItem = (CalendarItem) calendarItem;
				Invite defaultInv = calItem.getDefaultInviteOrNull();
				// When the request asks to send no cancellation, the meeting has attendees and
				// this account is its organizer, the type is raised to send to all and save a
				// copy. This way attendees still learn of the cancelled occurrence.
				if (cancellationType == CalendarItemCreateOrDeleteOperationType.SEND_TO_NONE.ordinal()
								&& !defaultInv.getAttendees().isEmpty()
								&& defaultInv.getOrganizer().getAddress().equals(account.getName())) {
					cancellationType = EwsConstants.MeetingCancelType.SEND_TO_ALL_AND_SAVE_COPY.ordinal();
				}
				cancelInviteInstance(calendarItem, instanceIndex, folderId, cancellationType, targetMailbox);
			}

		} catch (ServiceException serviceException){
			// For a shared item, PERM_DENIED is logged at debug and ignored, so the delete returns
			// normally. Any other service error is wrapped and thrown.
			if (ownerId != null && "service.PERM_DENIED".equals(serviceException.getCode())) {
				LorlanixLog.ews.debug("Ignoring the PERM_DENIED exception for shared calendar item which has already been deleted %s", LogUtil.getStackTrace(serviceException));
			} else {
				LorlanixLog.ews.errorQuietly("Error executing operation deleteItem", serviceException);
				throw new LorlanixOperationException("Error executing operation deleteItem." + serviceException.getMessage());
			}
		} catch (NumberFormatException | MessagingException | IOException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation deleteItem", e);
			throw new LorlanixOperationException("Error executing operation deleteItem." + e.getMessage());
		}
	}

	/**
	 * Builds a cancellation invite with text localized to the account's locale and passes it to
	 * ItemUtil.cancelAppointmentInstance. That call applies it in targetMailbox with the chosen
	 * cancellation type. Index -1 cancels the whole series and addresses every attendee of the
	 * default invite; any other index cancels the single occurrence found by
	 * CalendarUtil.getRecurCalItemInstance.
	 */
	private void cancelInviteInstance(MailItem calendarItem, int instanceIndex, int folderId, int cancellationType,Mailbox targetMailbox)
					throws ServiceException, MessagingException, IOException {
		CalendarItem calItem = (CalendarItem) calendarItem;
		Invite defaultInv = calItem.getDefaultInviteOrNull();
		ParsedDateTime instance = null;
		Invite cancelInvite = null;
		Locale locale = account.getLocale();
		String text = null;
		if (instanceIndex != -1) {
			instance = CalendarUtil.getRecurCalItemInstance(calItem, instanceIndex, defaultInv);
			// The occurrence's start time becomes the RecurId that names the single instance
			// inside the series.
			RecurId recurId = new RecurId(instance,null);
			text = L10nUtil.getMessage(L10nUtil.MsgKey.calendarCancelAppointmentInstance, locale);
			cancelInvite = CalendarUtils.buildCancelInstanceCalendar(account, account, true, false, calItem, defaultInv, text,recurId);
			// An exception invite that already exists for this occurrence supplies the sequence
			// and name checked below; null means the occurrence has no invite of its own.
			Invite invite = calItem.getInvite(recurId);
			/*
			 * Keep the sequence number and name of the single instance cancellation the same as those of the
			 * existing instance.
			 */
			if (null != invite && invite.getSeqNo() != cancelInvite.getSeqNo()) {
				cancelInvite.setSeqNo(invite.getSeqNo());
			}
			if(null != invite && ! Objects.equals(invite.getName(),cancelInvite.getName())){
		        cancelInvite.setName(invite.getName());
			}
		} else {
			text = L10nUtil.getMessage(L10nUtil.MsgKey.calendarCancelAppointment, locale);
			cancelInvite = CalendarUtils.buildCancelInviteCalendar(account, account, true, false, calItem, defaultInv, text,defaultInv.getAttendees());
		}
		// The cancel invite is only built above; storing it, and sending it when the cancellation
		// type asks for that, happen in this call.
		ItemUtil.cancelAppointmentInstance(calItem, cancelInvite, octxt, targetMailbox, folderId, cancellationType,account,text);

	}

	/**
	 * Returns the changed items for one folder plus the sync key the client should present next.
	 * Shared folders go to the mountpoint path and the caller's own folders to findModifiedItems.
	 */
	public Pair<List<SyncItem>, String> syncFolderItems(String folderId, int maxChangesReturned, int syncScope,
			Set<Integer> ignoreIdList, String clientSyncState) throws LorlanixOperationException {

		String id = null;
		String ownerId = null;
		String mtptId = null;
		if(FolderUtil.isSharedItem(folderId)){
			Pair<String, String> mtpt = FolderUtil.parseItemId(folderId);
			ownerId = mtpt.getFirst();
			id = mtpt.getSecond();
		} else{
			id = folderId;
		}
		Pair<List<SyncItem>, String> syncItemResult = null;
		// The order matters: the paging marker must be read before removeLastItemIdInfo strips it,
		// and the last sync state is read from the stripped key. The marker is -1 when the state
		// carries none.
		int lastItemIdReturned = ItemUtil.getItemIdForLastItemReturned(clientSyncState);
		clientSyncState = ItemUtil.removeLastItemIdInfo(clientSyncState);
		int lastSync = ItemUtil.getLastSyncState(clientSyncState);
		Mailbox targetMailbox = mailbox;
		MailItem.Type type = MailItem.Type.UNKNOWN;
		try {
			// An owner on this server lets the item type be read from the owner's own folder. For
			// an owner on another server the type stays UNKNOWN, and the remote path handles the
			// rest.
			if (ownerId != null && ZRemoteUtil.isOnLocalServer(ownerId)) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
				type = FolderUtil.mapFolderToMailItemType(id,targetMailbox);
			} else if(ownerId == null) {
				type = FolderUtil.mapFolderToMailItemType(id,targetMailbox);
			}

			if(ownerId != null){
				syncItemResult = findModifiedItemsForMtPt(octxt, type, id, lastSync, ignoreIdList,
								maxChangesReturned, clientSyncState,lastItemIdReturned,ownerId);
			} else{
				syncItemResult = findModifiedItems(octxt, type, id, lastSync, ignoreIdList, maxChangesReturned,
								clientSyncState, lastItemIdReturned);
			}

		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error in syncFolderItem", e);
			throw new LorlanixOperationException("Error in syncFolderItem: " + e.getMessage());
		}
		return syncItemResult;
	}

	/**
	 * Syncs a folder seen through a mountpoint. Changes are read from the owner's mailbox, but the
	 * sync key and state belong to the caller's mailbox and device, keyed by type, owner and
	 * folder. Owners on another server are handed whole to RemoteItemOperation along with the
	 * caller's folder list.
	 */
	@SuppressWarnings("unchecked")
	private Pair<List<SyncItem>, String> findModifiedItemsForMtPt(OperationContext octxt, MailItem.Type type,
			String folderId, int modSequence,Set<Integer> ignoreIdList, int limit, String clientKey,int lastItemIdReturned,String ownerId)
							throws ServiceException, LorlanixOperationException {

		List<Folder> folderList = mailbox.getFolderList(octxt, SortBy.NONE);
		if(!ZRemoteUtil.isOnLocalServer(ownerId)){
			RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
			return remoteItemOperation.getModifiedItemsFromRemoteServer(folderId, clientKey, lastItemIdReturned, type, modSequence, ownerId, limit, folderList);
		}
		Pair<List<Integer>, TypedIdList> results = null;
		Set<Integer> reqFolderIds = new HashSet<>();
		int intId = Integer.parseInt(folderId);
		reqFolderIds.add(intId);

		String deviceId = SyncUtil.getDeviceId(clientKey);
		LorlanixLog.ews.debug("findModifiedItemsForMtPt: CLIENT KEY: %s,   DEVICEID: %s", clientKey, deviceId);
		SyncState serverSyncState = null;
		SyncKey syncKey = null;
		boolean clientInSync = false;
		Mailbox mailboxOwnr = ItemUtil.getGrantorMailbox(ownerId);
		try {
			int folderIdInt = reqFolderIds.iterator().next();
			// The key digest is built from the requested folder id in the caller's mailbox, so a
			// key issued for one folder or device fails to validate for another.
			syncKey = new SyncKey(clientKey, SyncUtil.getSyncKeyDigestSource(String.valueOf(folderIdInt), mailbox,
							deviceId, type.toString()), false);
			// The state cache key has the form type:owner_folder, for example
			// "APPOINTMENT:owner_15", which keeps mountpoint state apart from state for the
			// caller's own folder 15.
			serverSyncState = SyncStateCache.getFolderItemsSyncState(octxt, mailbox, deviceId, type + ":"+ownerId+"_" + folderId);
			// The client key is checked against the server state only at a first sync or when no
			// page is being resumed. Otherwise clientInSync stays false until paging completes.
			if (modSequence == 0 || lastItemIdReturned == -1) {
				clientInSync = serverSyncState.checkClientSyncKey(syncKey.getClientSyncKey());
			}
		} catch (InvalidSyncKeyException x) {
			// The three failures are mapped to distinct messages so the client can tell a
			// malformed key from a stale one.
			throw new LorlanixOperationException("Invalid sync key received from client.");
		} catch (OutOfSyncException x) {
			throw new LorlanixOperationException("Client sync key recd: "+clientKey +" is out of sync with server sync key.");
		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error in folder sync between client and server.");
		}

		int tempId = FolderUtil.getTargetFolderForStoringCustomMetaData(ownerId, folderId, folderList, true,mailboxOwnr,octxt,null);

		String rootFolderId = String.valueOf(tempId);

		String clientChangeSeq = null;
		// The change sequence is the text after the first '}', so "X}12" gives "12". A key without
		// a brace is used whole, so a bare "0" marks a first sync.
		if(clientKey.contains("}")) {
			clientChangeSeq = clientKey.substring(clientKey.indexOf("}")+1);
		} else {
			clientChangeSeq = clientKey;
		}

		String mtptId = ownerId+"_"+folderId;

		//For MTPT we use folderId which is the owner folderId rather than the target folder id which is actually storing
		//the sync data. This way we keep the incomming key and sync key consistent in a client session.
		results = mailboxOwnr.getModifiedItems(octxt, serverSyncState.getModSequence(), type, reqFolderIds);
		Pair<List<Integer>,Boolean> changeIdsData = null;
		// These two tests are exact complements, so changeIdsData is always set. A first sync or a
		// resumed page takes the next page of ids, while a fresh incremental sync keeps only ids
		// whose sequence differs from what the client holds.
		if(clientChangeSeq.equals("0") || lastItemIdReturned != -1){
			changeIdsData = FolderUtil.getListofItemIdsToBeReturned(results.getFirst(), limit, lastItemIdReturned);
		} else if(!clientChangeSeq.equals("0") && lastItemIdReturned == -1){
			changeIdsData = getListOfItemsIdsToBeReturnedPostInitialSync(results.getFirst(), limit, lastItemIdReturned, serverSyncState, type, mailboxOwnr);
		}
		List<Integer> changes = changeIdsData.getFirst();
		boolean hasMoreData = changeIdsData.getSecond();
		List<MailItem>  itemDetails = loadItemDetails(octxt, type, mailboxOwnr,changes);
		List<SyncItem> syncItems = new ArrayList<SyncItem>();
		for (MailItem zItem : itemDetails) {
			// Only items sitting directly in the requested folder are reported; changes in
			// subfolders of the mountpoint are skipped.
			if(zItem.getFolderId() != Integer.parseInt(folderId)) {
				continue;
			}
			int id = zItem.getId();
			String changeKey = ItemUtil.createItemChangeKey(zItem);
			SyncItem sItem = new SyncItem(id,changeKey,zItem);
			sItem.setOwnerId(ownerId);
			// Classification: an item flagged deleted is sent as DELETE, and a first sync sends
			// every item as ADD. An item the client holds is sent as UPDATE only when its sequence
			// moved on, and an unknown item is sent as ADD. Each ADD or UPDATE is recorded in the
			// state so the next sync compares against it.
			if(zItem.isTagged(Flag.FlagInfo.DELETED)){
				sItem.setChangeType(MailItemChangeType.DELETE);
				syncItems.add(sItem);
				serverSyncState.addClientDelete(zItem.getId());
			} else if(clientKey.equals("0")){
				sItem.setChangeType(MailItemChangeType.ADD);
				serverSyncState.addServerChange(id, zItem.getModifiedSequence());
				syncItems.add(sItem);
			} else if(serverSyncState.isOnClient(id)){
				if(!serverSyncState.isOnClient(id,zItem.getModifiedSequence())){
					sItem.setChangeType(MailItemChangeType.UPDATE);
					serverSyncState.addServerChange(id,zItem.getModifiedSequence());
					syncItems.add(sItem);
				}
			} else{
				//Item not yet known to the client.
				sItem.setChangeType(MailItemChangeType.ADD);
				serverSyncState.addServerChange(id, zItem.getModifiedSequence());
				syncItems.add(sItem);
			}
		}
		LorlanixLog.ews.debug("SYNC: folderId: %s, clientChangeSeq: %s, clientKey: %s, lastItemIdReturned: %d",folderId, clientChangeSeq,clientKey, lastItemIdReturned);

		// On an incremental sync, each id reported deleted is probed in the owner's mailbox.
		// PERM_DENIED there means the item is gone from the caller's view, so it becomes a DELETE;
		// items still readable produce nothing, and other errors abort the sync.
		if (!clientChangeSeq.equals("0") && results.getSecond() != null&& results.getSecond().size() != 0) {
			TypedIdList deletedItems = results.getSecond();
			for (Map.Entry<MailItem.Type, List<TypedIdList.ItemInfo>> entry : deletedItems) {
				for (TypedIdList.ItemInfo iinfo : entry.getValue()) {
					try{
						mailboxOwnr.getItemById(octxt, iinfo.getId(), entry.getKey());
					} catch (ServiceException e) {
						if (ownerId != null && "service.PERM_DENIED".equals(e.getCode())) {
							SyncItem sItem = new SyncItem(iinfo.getId());
							sItem.setOwnerId(ownerId);
							sItem.setChangeType(MailItemChangeType.DELETE);
							syncItems.add(sItem);
							serverSyncState.addClientDelete(iinfo.getId());
						} else
							throw e;
					}
				}
			}
		}

		// Tombstones since the state's mod sequence catch hard deletes; only positive ids the
		// client is known to hold are sent. If fetching tombstones fails, this is logged and the
		// sync goes on without them.
		if(!clientKey.equals("0")){
			List<Integer> tombstones = null;
			try {
				tombstones = mailboxOwnr.getTombstones(serverSyncState.getModSequence()).getAllIds();
			} catch (ServiceException e) {
				LorlanixLog.ews.debug("Error fetching list of items from tombstone, " + e.getMessage());
			}
			if(tombstones != null && tombstones.size() > 0){
				for(int itemId : tombstones){
					if(itemId > 0 && serverSyncState.isOnClient(itemId)){
						serverSyncState.addClientDelete(itemId);
						SyncItem sItem = new SyncItem(itemId, null, null);
						sItem.setChangeType(MailItemChangeType.DELETE);
						sItem.setOwnerId(ownerId);
						syncItems.add(sItem);
					}
				}
			}
		}

		//load the list of sync items to the max limit
		String serverKey = null;
		// Cuts the list down to the limit. The second value is -1 when everything pending fits in
		// this response, and otherwise it is a paging marker that gets appended to the key.
		Pair<List<SyncItem>,Integer> data = ItemUtil.populateListToMaxItemLimit(syncItems, limit, lastItemIdReturned, results.getFirst().size(), hasMoreData);
		if(data.getSecond() == -1)
			clientInSync = true;
		if(data != null && data.getSecond() == -1){
			syncItems = data.getFirst();
			//Completed processing with some items making it to the changes to be sent to the client or changes without any application data to be sent to the client
			if(clientInSync && data.getFirst().size() != 0){
				// A complete response carrying items gets a fresh key from ItemUtil.getServerKey,
				// which is given the state, the parsed key and the items sent.
				serverKey = ItemUtil.getServerKey(serverSyncState, syncKey,syncItems, serverKey);
			} else if(clientInSync && data.getFirst().size() == 0){
				if(lastItemIdReturned != -1){
					serverKey = ItemUtil.getServerKey(serverSyncState,syncKey,syncItems,serverKey);
				}else{
					//No application data to send: the key is derived from the last server sync key.
					serverKey = syncKey.getServerKey(serverSyncState.getLastServerSyncKey());
				}
			} else {
				int serverState = serverSyncState.getLastServerSyncKey();
				String temp = clientKey;
				int index = temp.lastIndexOf("}");
				serverKey = temp.substring(0,index+1)+serverState;
			}
		} else if(modSequence == 0){
			// For a paged first sync, the part of the new key after its last '}' is set to the mod
			// sequence and the marker is appended, so "X}57" becomes "X}0-812" when the marker is
			// 812.
			serverKey = ItemUtil.getServerKey(serverSyncState, syncKey,syncItems, serverKey);
			int index = serverKey.lastIndexOf("}");
			serverKey = serverKey.substring(0,index+1)+modSequence;
			serverKey = serverKey + "-" + data.getSecond();
			syncItems = data.getFirst();
		} else {
			if(clientInSync){
				// A paged response to a client in sync echoes its key plus the marker, so "X}40"
				// with marker 812 gives "X}40-812".
				serverKey = clientKey +"-"+data.getSecond();
			} else{
				// Otherwise the key keeps everything up to its last '}' and takes the last server
				// key and marker, so "X}40" with server key 45 and marker 812 gives "X}45-812".
				int serverState = serverSyncState.getLastServerSyncKey();
				String temp = clientKey;
				int index = temp.lastIndexOf("}");
				serverKey = temp.substring(0,index+1)+serverState +"-"+ data.getSecond();
			}
			syncItems = data.getFirst();

		}

		// The items are copied into a fresh ArrayList before being returned.
		List<SyncItem> list = new ArrayList<SyncItem>();
		for(SyncItem i : syncItems) {
			list.add(i);
		}
		return new Pair<List<SyncItem>, String>(list, serverKey);

	}

	/**
	 * Loads each id from the given mailbox in order. Items whose metadata fails to parse, reported
	 * as INVALID_METADATA or a DURATION parse message, are logged and skipped, so the result can
	 * be shorter than changes. Any other failure aborts the whole load.
	 */
	private List<MailItem> loadItemDetails(OperationContext octxt, MailItem.Type type, Mailbox mailboxOwnr,
					List<Integer> changes) throws MailServiceException, ServiceException {

		List<MailItem>  itemDetails = new ArrayList<MailItem>();
		for(int id : changes) {
			try {
				MailItem item = mailboxOwnr.getItemById(octxt, id, type);
				itemDetails.add(item);
			} catch(MailServiceException e) {
				// A MailServiceException with another code is rethrown from this catch, and Java
				// does not pass it on to the ServiceException catch below.
				if("mail.INVALID_METADATA".equalsIgnoreCase(e.getCode())) {
					LorlanixLog.ews.info("Error parsing metadata for item with id: %s, item will not be synced.", id);
					LorlanixLog.ews.debug("Error in syncfolder item for item with id: %s", id, e);
				}else {
					throw e;
				}
			} catch (ServiceException e) {
				if( (e.getMessage() != null) && e.getMessage().contains("Could not parse DURATION")) {
					LorlanixLog.ews.info("Error parsing metadata for item with id: %s, item will not be synced.", id);
					LorlanixLog.ews.debug("Error in syncfolder item for item with id: %s", id, e);
				}  else {
					throw e;
				}
			}
		}
		return itemDetails;
	}

	/**
	 * Syncs one of the caller's own folders. It works like findModifiedItemsForMtPt, with three
	 * differences: ids in ignoreList are recorded but not sent, every id reported deleted is
	 * checked, and there is no owner or folder filter on the loaded items.
	 */
	@SuppressWarnings("unchecked")
	private Pair<List<SyncItem>, String> findModifiedItems(OperationContext octxt, MailItem.Type type, String folderId,
			int modSequence, Set<Integer> ignoreList, int limit, String clientKey, int lastItemIdReturned)
							throws ServiceException, LorlanixOperationException {

		Set<Integer> reqFolderIds = new HashSet<>();
		int intId = Integer.parseInt(folderId);
		reqFolderIds.add(intId);

		String deviceId = SyncUtil.getDeviceId(clientKey);
		LorlanixLog.ews.debug("findModifiedItems: CLIENT KEY: %s,   DEVICEID: %s", clientKey, deviceId);
		SyncState serverSyncState = null;
		SyncKey syncKey = null;
		boolean clientInSync = false;
		Pair<List<Integer>, TypedIdList> results = null;
		try {
			int folderIdInt = reqFolderIds.iterator().next();
			String prevId = deviceId;
			try {
				// The key is first validated against the current device id. If that fails,
				// ItemUtil.getPreviousId may supply an earlier device id under which the key was
				// issued.
				syncKey = new SyncKey(clientKey, SyncUtil.getSyncKeyDigestSource(String.valueOf(folderIdInt), mailbox,deviceId, type.toString()), false);
			}catch (InvalidSyncKeyException x){
				prevId = ItemUtil.getPreviousId(deviceId,type,octxt,folderId,clientKey,mailbox);
				if(prevId != null){
					// With an earlier id found, the key is validated under it, and that id is used
					// for the rest of the sync, including the state lookup below.
					syncKey = new SyncKey(clientKey, SyncUtil.getSyncKeyDigestSource(String.valueOf(folderIdInt), mailbox,prevId, type.toString()), false);
					deviceId = prevId;
				}else{
					prevId = deviceId;
					// With no earlier id, the key is rebuilt under the current device id with the
					// last flag set to true. If this attempt also fails, the outer catch reports
					// an invalid sync key.
					syncKey = new SyncKey(clientKey, SyncUtil.getSyncKeyDigestSource(String.valueOf(folderIdInt), mailbox,prevId, type.toString()), true);
				}
			}
			// prevId equals deviceId unless the fallback found an earlier id, so the state is
			// loaded under the same id that validated the key. The cache key here is type:folder,
			// for example "MESSAGE:2".
			serverSyncState = SyncStateCache.getFolderItemsSyncState(octxt, mailbox, prevId, type + ":"+folderId);
			// The key is verified only when no paging marker is present: resumed pages (of a first
			// sync too, whose key 0 would start the state over) skip the check.
			if (lastItemIdReturned == -1) {
				clientInSync = serverSyncState.checkClientSyncKey(syncKey.getClientSyncKey());
			}
		} catch (InvalidSyncKeyException x) {
			throw new LorlanixOperationException("Invalid sync key received from client.");
		} catch (OutOfSyncException x) {
			throw new LorlanixOperationException("Client sync key recd. "+clientKey +" is out of sync with server sync key.");
		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error in folder sync between client and server.");
		}

		String clientChangeSeq = null;
		if(clientKey.contains("}")) {
			clientChangeSeq = clientKey.substring(clientKey.indexOf("}")+1);
		} else {
			clientChangeSeq = clientKey;
		}

		// Changes are read from this operation's own mailbox, starting at the state's mod sequence
		// and limited to the single requested folder.
		results = mailbox.getModifiedItems(octxt, serverSyncState.getModSequence(), type, reqFolderIds);
		Pair<List<Integer>,Boolean> changeIdsData = null;
		// The same complementary tests as in the mountpoint path pick between plain paging and the
		// changed-only filter.
		if(clientChangeSeq.equals("0") || lastItemIdReturned != -1){
			changeIdsData = FolderUtil.getListofItemIdsToBeReturned(results.getFirst(), limit, lastItemIdReturned);
		} else if(!clientChangeSeq.equals("0") && lastItemIdReturned == -1){
			changeIdsData = getListOfItemsIdsToBeReturnedPostInitialSync(results.getFirst(), limit, lastItemIdReturned, serverSyncState, type, mailbox);
		}

		List<Integer> changes = changeIdsData.getFirst();
		boolean hasMoreData = changeIdsData.getSecond();
		List<SyncItem> syncItems = new ArrayList<SyncItem>();

		List<MailItem>  itemDetails = loadItemDetails(octxt, type, mailbox,changes);
		for (MailItem zItem : itemDetails) {
			int id = zItem.getId();
			if (ignoreList != null && ignoreList.contains(id)) {
				// the client has this item already (it asked that it be ignored): not sent, but known
				serverSyncState.addServerChange(id, zItem.getModifiedSequence());
				continue;
			}
			String changeKey = ItemUtil.createItemChangeKey(zItem);
			SyncItem sItem = new SyncItem(id,changeKey,zItem);
			if(zItem.isTagged(Flag.FlagInfo.DELETED)){
				sItem.setChangeType(MailItemChangeType.DELETE);
				syncItems.add(sItem);
				serverSyncState.addClientDelete(zItem.getId());
			} else if(clientKey.equals("0")){
				sItem.setChangeType(MailItemChangeType.ADD);
				serverSyncState.addServerChange(id, zItem.getModifiedSequence());
				syncItems.add(sItem);
			} else if(serverSyncState.isOnClient(id)){
				if(!serverSyncState.isOnClient(id,zItem.getModifiedSequence())){
					sItem.setChangeType(MailItemChangeType.UPDATE);
					serverSyncState.addServerChange(id,zItem.getModifiedSequence());
					syncItems.add(sItem);
				}
			} else{
				//Item not yet known to the client.
				sItem.setChangeType(MailItemChangeType.ADD);
				serverSyncState.addServerChange(id, zItem.getModifiedSequence());
				syncItems.add(sItem);
			}
		}

		// Deleted ids are considered only when the client is known to hold them. A DELETE is sent
		// only if the item can still be loaded, and its modified sequence is used as the change
		// key.
		if (results.getSecond() != null && results.getSecond().size() != 0) {
			TypedIdList deletedItems = results.getSecond();
			for (Map.Entry<MailItem.Type, List<TypedIdList.ItemInfo>> entry : deletedItems) {
				for (TypedIdList.ItemInfo iinfo : entry.getValue()) {

					try{
						if(serverSyncState.isOnClient(iinfo.getId())) {
							MailItem mailItem = mailbox.getItemById(octxt, iinfo.getId(), entry.getKey());
							serverSyncState.addClientDelete(mailItem.getId());
							SyncItem sItem = new SyncItem(iinfo.getId(), mailItem.getModifiedSequence()+"",mailItem);
							sItem.setChangeType(MailItemChangeType.DELETE);
							syncItems.add(sItem);
						}
					} catch (ServiceException e) {
						// A missing item is only logged, and any other service error is silently
						// dropped, so one bad id never stops the sync.
						if(e instanceof MailServiceException.NoSuchItemException) {
							LorlanixLog.ews.info(iinfo.getId() + "," + iinfo.getId() + "," + iinfo.getUuid());
						}
					}
				}
			}
		}

		// Hard-deleted items are taken from tombstones as in the mountpoint path, here without an
		// owner id on the sync items.
		if(!clientKey.equals("0")){
			List<Integer> tombstones = null;
			try {
				tombstones = mailbox.getTombstones(serverSyncState.getModSequence()).getAllIds();
			} catch (ServiceException e) {
				LorlanixLog.ews.debug("Error fetching list of items from tombstone, " + e.getMessage());
			}
			if(tombstones != null && tombstones.size() > 0){
				for(int itemId : tombstones){
					if(itemId > 0 && serverSyncState.isOnClient(itemId)){
						serverSyncState.addClientDelete(itemId);
						SyncItem sItem = new SyncItem(itemId, null, null);
						sItem.setChangeType(MailItemChangeType.DELETE);
						syncItems.add(sItem);
					}
				}
			}
		}

		//load the list of sync items to the max limit
		String serverKey = null;
		// Paging and the composition of the new key follow the same rules, with the same worked
		// examples, as in findModifiedItemsForMtPt.
		Pair<List<SyncItem>,Integer> data = ItemUtil.populateListToMaxItemLimit(syncItems, limit, lastItemIdReturned, results.getFirst().size(), hasMoreData);
		if(data.getSecond() == -1)
			clientInSync = true;
		if(data != null && data.getSecond() == -1){
			syncItems = data.getFirst();
			//Completed processing with some items making it to the changes to be sent to the client or changes without any application data to be sent to the client
			if(clientInSync && data.getFirst().size() != 0){
				serverKey = ItemUtil.getServerKey(serverSyncState, syncKey,syncItems, serverKey);
			} else if(clientInSync && data.getFirst().size() == 0){
				if(lastItemIdReturned != -1){
					serverKey = ItemUtil.getServerKey(serverSyncState,syncKey,syncItems,serverKey);
				}else{
					//No application data to send: the key is derived from the last server sync key.
					serverKey = syncKey.getServerKey(serverSyncState.getLastServerSyncKey());
				}
			} else {
				int serverState = serverSyncState.getLastServerSyncKey();
				String temp = clientKey;
				int index = temp.lastIndexOf("}");
				serverKey = temp.substring(0,index+1)+serverState;
			}
		} else if(modSequence == 0){
			serverKey = ItemUtil.getServerKey(serverSyncState, syncKey,syncItems, serverKey);
			int index = serverKey.lastIndexOf("}");
			serverKey = serverKey.substring(0,index+1)+modSequence;
			serverKey = serverKey + "-" + data.getSecond();
			syncItems = data.getFirst();
		} else {
			if(clientInSync){
				serverKey = clientKey +"-"+data.getSecond();
			} else{
				int serverState = serverSyncState.getLastServerSyncKey();
				String temp = clientKey;
				int index = temp.lastIndexOf("}");
				serverKey = temp.substring(0,index+1)+serverState +"-"+ data.getSecond();
			}
			syncItems = data.getFirst();
		}

		List<SyncItem> list = new ArrayList<SyncItem>();
		for(SyncItem i : syncItems) {
			list.add(i);
		}
		return new Pair<List<SyncItem>, String>(list, serverKey);

	}

	/**
	 * Walks pages of candidate ids from lastItemIdReturned and keeps ids whose modified sequence
	 * differs from the client's copy. It stops when limit ids are kept or a page comes back empty.
	 * The boolean returned is the one from the last page fetched, or true when that page was not
	 * read to its end.
	 */
	private Pair<List<Integer>, Boolean> getListOfItemsIdsToBeReturnedPostInitialSync(List<Integer> first, int limit,
			int lastItemIdReturned, SyncState serverSyncState, MailItem.Type type, Mailbox mailboxOwnr) throws ServiceException {

		// Holds the ids that will be returned across every page examined.
		List<Integer> returnableItemList = new ArrayList<Integer>();
		Pair<List<Integer>,Boolean> possibleListOfItems = null;
		boolean doneProcessing = false;
		boolean unreadOnPage = false;
		do{
			// The full candidate list stays fixed and only lastItemIdReturned moves, so each call
			// returns the next page after the last id examined.
			possibleListOfItems = FolderUtil.getListofItemIdsToBeReturned(first, limit, lastItemIdReturned);
			// An empty page ends the loop once this pass has finished; the pass itself has nothing
			// to load.
			if(possibleListOfItems.getFirst().size() == 0) doneProcessing = true;
			List<MailItem>  itemDetails = loadItemDetails(octxt, type, mailboxOwnr,possibleListOfItems.getFirst());
			for (MailItem zItem : itemDetails) {
				int id = zItem.getId();
				// Only items whose modified sequence differs from the one the client holds are
				// kept. Unchanged ones are still stepped over, and the marker moves past them.
				if(!serverSyncState.isOnClient(id,zItem.getModifiedSequence())){
					returnableItemList.add(zItem.getId());
				}
				lastItemIdReturned = zItem.getId();
				if(returnableItemList.size() >= limit){
					doneProcessing = true;
					List<Integer> page = possibleListOfItems.getFirst();
					// Stopping before the page's last id leaves ids unexamined, so more data is
					// reported. Example with limit 2 and page [5,6,7], where 5 is unchanged: 6 and
					// 7 are kept, and since 7 is the last id on the page this stays false.
					unreadOnPage = id != page.get(page.size() - 1);
					break;
				}
			}
		}while(!doneProcessing);
		return new Pair<List<Integer>, Boolean>(returnableItemList, possibleListOfItems.getSecond() || unreadOnPage);

	}



	/**
	 * Resolves a name or address to contacts with the GAL included and all GAL entry types
	 * allowed. An exact address match is tried first, and a prefix-style query limited to the
	 * account's maximum autocomplete results is the fallback.
	 */
	public ContactAutoComplete.AutoCompleteResult resolveNames(int searchScope, String searchString, String folderId) throws LorlanixOperationException {

		ContactAutoComplete.AutoCompleteResult result =  null;
		ContactAutoComplete contact = new ContactAutoComplete(account, octxt,Boolean.TRUE);
		Collection<Integer> folders = null;
		// With a folder id given, the query is restricted to that contact folder; otherwise
		// folders stays null and no folder restriction is passed.
		if(!StringUtil.isNullOrEmpty(folderId)) {
			folders = new ArrayList<>();
			folders.add(Integer.parseInt(folderId));
		}
		contact.setIncludeGal(true);
		contact.setSearchType(GalSearchType.all);
		int limit = account.getContactAutoCompleteMaxResults();
		try {
			if(searchString.contains("smtp:")) {
				int index = searchString.indexOf(":");
				searchString = searchString.substring(index + 1);
			}
			result = contact.resolveEmailAddr(searchString);
			// Exactly one match from the address lookup is taken as the answer. Zero or several
			// matches fall back to the broader query.
			if(result.entries.size() != 1){
				result = contact.query(searchString, folders, limit);
			}
			LorlanixLog.ews.info("Size of returned result : " + result.entries.size());
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error resolving search string to a contact", e);
			throw new LorlanixOperationException("Error resolving search string to a contact ," + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns one page of the folder's items, in their natural sort order, together with the total
	 * item count. The result is null when no items could be loaded.
	 */
	public Pair<List<MailItem>,Integer> findItemWithIndexedPageItemView(String reqFolderId, String emailAddress,
																	    int traversalType,int offset,int baseType,int maxEntriesReturned)
															throws LorlanixOperationException {

		Pair<List<MailItem>, Integer> findItemResult = null;
		Pair<String,Integer> ownerFolderIds = ItemUtil.getOwnerAndFolderIds(reqFolderId);
		String ownerId = ownerFolderIds.getFirst();
		int folderId = ownerFolderIds.getSecond();
		try {
			Mailbox targetMailbox = ItemUtil.getTargetMailbox(mailbox,ownerId);
			MailItem.Type type = FolderUtil.mapFolderToMailItemType(String.valueOf(folderId),targetMailbox);
			List<Integer> idList = targetMailbox.listItemIds(octxt, type, folderId);
			MailItem[] items = null;
			// Items from the caller's own folder are loaded from this mailbox, and shared folders
			// from the owner's mailbox.
			if (idList != null && ownerId == null) {
				items = mailbox.getItemById(octxt, idList, type);
			} else {
				Mailbox ownerMailbox = ItemUtil.getGrantorMailbox(ownerId);
				items = ownerMailbox.getItemById(octxt, idList, type);
			}
			if (items != null) {

				List<MailItem> mailItems = new ArrayList<MailItem>();
				mailItems = Arrays.asList(items);
				Collections.sort(mailItems);
				List<MailItem> selectedMailItems = new ArrayList<MailItem>();
				// Counting from the beginning, the range is [offset, offset + max), clipped to the
				// list size; with 10 items, offset 3 and max 4 it selects indexes 3 to 6. A max of
				// 0 means everything from the offset onward.
				if (baseType == IndexBasePointType.BEGINNING.ordinal()) {
					int fromIndex = offset;
					int toIndex;
					if (maxEntriesReturned == 0) {
						toIndex = mailItems.size();
					} else {
						toIndex = offset + maxEntriesReturned;
						if (toIndex > mailItems.size()) {
							toIndex = mailItems.size();
						}
					}
					selectedMailItems = mailItems.subList(fromIndex, toIndex);
				} else if (baseType == IndexBasePointType.END.ordinal()) {
					int fromIndex;
					if (maxEntriesReturned == 0) {
						fromIndex = 0;
					} else {
						fromIndex = mailItems.size() - (offset + maxEntriesReturned);
						if (fromIndex < 0) {
							fromIndex = 0;
						}
					}

				int toIndex = mailItems.size() - offset;
					if (toIndex < 0) {
						throw new LorlanixOperationException("Error executing operation findItem. Offset exceeds the number of items.");
					}
					selectedMailItems = mailItems.subList(fromIndex, toIndex);
				} else{
					// Any other base point returns the full sorted list.
					selectedMailItems = mailItems;
				}

				findItemResult = new Pair<List<MailItem>,Integer>(selectedMailItems,mailItems.size());
			}

		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation findItem", e);
			throw new LorlanixOperationException("Error executing operation findItem." + e.getMessage());
		}

		return findItemResult;
	}

	/**
	 * Expands the appointments of a calendar folder into one entry per occurrence between the two
	 * times, sorted by the natural order of EwsCalendarInstance. Any folder that does not hold
	 * appointments is rejected.
	 */
	public List<EwsCalendarInstance> findItemWithCalendarView(String reqFolderId, String emailAddress, int traversalType,
			XMLGregorianCalendar startDate, XMLGregorianCalendar endDate) throws LorlanixOperationException {
		Pair<String,Integer> ownerFolderIds = ItemUtil.getOwnerAndFolderIds(reqFolderId);
		String ownerId = ownerFolderIds.getFirst();
		int folderId = ownerFolderIds.getSecond();
		List<EwsCalendarInstance> instanceList = new ArrayList<>();
		try {
			Mailbox targetMailbox = ItemUtil.getTargetMailbox(mailbox,ownerId);
			MailItem.Type type = FolderUtil.mapFolderToMailItemType(String.valueOf(folderId),targetMailbox);
			if(type != MailItem.Type.APPOINTMENT) throw new LorlanixOperationException("CalendarView can only be used with Appointment folder type");
			// Both bounds are turned into epoch milliseconds, the unit taken by the summary calls.
			long startTime = startDate.toGregorianCalendar().getTime().getTime();
			long endTime = endDate.toGregorianCalendar().getTime().getTime();
			CalSummaryCache.CalendarDataResult result;
			// When the local config enables the calendar cache, summaries come from the shared
			// summary cache; otherwise they are computed straight from the mailbox for the range.
			if(LC.calendar_cache_enabled.booleanValue()) {
				CalSummaryCache calCache = CalendarCacheManager.getInstance().getSummaryCache();
				result = calCache.getCalendarSummary(octxt, targetMailbox.getAccountId(),
						folderId, type, startTime, endTime, true);
			} else {
				result = targetMailbox.getCalendarSummaryForRange(octxt, folderId, type, startTime, endTime);
			}
			for(Iterator<CalendarItemData> i = result.data.calendarItemIterator(); i.hasNext();) {
				CalendarItem calItem = null;
				CalendarItemData item = i.next();
				int calID = item.getCalItemId();
				// The full item is loaded so each occurrence can carry its calendar item; if the
				// loaded item is not a CalendarItem, the occurrences carry null.
				MailItem mailItem = targetMailbox.getItemById(octxt,calID,type);
				if(mailItem instanceof CalendarItem){
					calItem = (CalendarItem) mailItem;
				}
				Iterator<InstanceData> instanceIterator = item.instanceIterator();
				while(instanceIterator.hasNext()){
					InstanceData instance = instanceIterator.next();
			    	EwsCalendarInstance instanceSorter = new EwsCalendarInstance(calItem,instance);
			        instanceList.add(instanceSorter);
				}
				Collections.sort(instanceList);
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation findItem", e);
			throw new LorlanixOperationException("Error executing operation findItem." + e.getMessage());
		}
		return instanceList;
	}

	/**
	 * Returns the attachments of a message, contact or appointment. Other item types, or a missing
	 * item, raise an exception. An id such as "312-2" names occurrence 2 of appointment 312.
	 */
	public List<MailAttachment> getAttachment(String itemId, String attachmentId, String ownerId) throws LorlanixOperationException {

		MailItem mailItem = null;
		List<MailAttachment> attachments = null;
		try {
			MailItem[] mailItems = null;
			Mailbox targetMailbox = mailbox;
			String id = itemId;
			String instanceId = null;
			if(id.contains("-")){
				String[] temp = id.split("-");
				id = temp[0];
				instanceId = temp[1];
			}
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
				List<Integer> idList = new ArrayList<Integer>();
				idList.add(Integer.parseInt(id));
				mailItems = targetMailbox.getItemById(octxt, idList, MailItem.Type.UNKNOWN);
			} else {
				List<Integer> ids = new ArrayList<Integer>();
				ids.add(Integer.parseInt(id));
				mailItems = targetMailbox.getItemById(octxt, ids, MailItem.Type.UNKNOWN);
			}
			if (mailItems != null) {
				mailItem = mailItems[0];
			}
			if (mailItem == null) {
				throw new LorlanixOperationException("Item for which attachment was requested not found.");
			}
			// For a message, attachments are read from its MIME content, and an empty result is
			// reported as not found.
			if (mailItem.getType() == MailItem.Type.MESSAGE) {
				Message zMsg = (Message) mailItem;
				attachments = ItemUtil.getAttachments(zMsg.getMimeMessage(false), zMsg.getSize(),
								zMsg.getDigest(), String.valueOf(zMsg.getId()), targetMailbox.attachmentsIndexingEnabled(),ownerId,true,null);
				if(attachments == null || attachments.size() == 0){
					throw new LorlanixOperationException("Attachment not found.");
				}
			} else if (mailItem.getType() == MailItem.Type.CONTACT) {
				Contact zContact = (Contact) mailItem;
				List<Contact.Attachment> contactAttachments = zContact.getAttachments();
				if(contactAttachments == null || contactAttachments.size() == 0){
					throw new LorlanixOperationException("Attachment not found");
				}
				attachments = new ArrayList<>();
				// Contact attachment ids take the form "42_photo" for the caller's own contact 42,
				// with the owner id and '_' put in front when the contact is shared.
				for(Contact.Attachment attachment : contactAttachments){
					MailAttachment mAttachmnt = new MailAttachment();
					if(ownerId != null){
						mAttachmnt.setAttachmentId(ownerId+"_"+zContact.getId() +"_"+attachment.getName());
					}
					else{
						mAttachmnt.setAttachmentId(zContact.getId() +"_"+attachment.getName());
					}
					mAttachmnt.setContentType(attachment.getContentType());
					mAttachmnt.setAttachmentName(attachment.getName());
					mAttachmnt.setContent(attachment.getContent());
					attachments.add(mAttachmnt);
				}
			} else if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
				CalendarItem zCal = (CalendarItem) mailItem;
				MimeMessage mimeMsg= null;
				Invite invite = null;
				String attachIdRef = id;
				// For a single occurrence, its invite is passed on and the attachment ids take the
				// instance suffix, for example "312-2".
				if (instanceId == null) {
					mimeMsg = zCal.getMimeMessage(false);
				} else {
					invite = CalendarUtil.getInviteInstance(Integer.parseInt(instanceId), zCal);
					mimeMsg = invite.getMimeMessage(false);
					attachIdRef = attachIdRef+"-"+instanceId;
				}
				attachments = ItemUtil.getAttachments(zCal.getMimeMessage(false), zCal.getSize(),zCal.getDigest(), attachIdRef,
								targetMailbox.attachmentsIndexingEnabled(),ownerId,invite);
			} else {
				throw new LorlanixOperationException("This mail item is not a message.It does not have attachments.");
			}
		} catch (ServiceException | IOException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation getAttachment", e);
			throw new LorlanixOperationException("Error executing operation getAttachment." + e.getMessage());
		}

		return attachments;
	}

	/**
	 * Adds file attachments to a contact or an appointment occurrence and returns the item with
	 * the resulting attachment list. Attachments that are not file attachments are skipped, and
	 * any other item type is rejected.
	 */
	@SuppressWarnings("unchecked")
	public Pair<MailItem, List<MailAttachment>> createAttachment(String itemId, List<AttachmentType> attachments,
					String ownerId,boolean nativeMacClient) throws LorlanixOperationException {
		int id = -1;
		int instanceIndex = -1;
		if(itemId.indexOf("-") != -1){
			int index = itemId.indexOf("-");
			id = Integer.parseInt(itemId.substring(0, index));
			instanceIndex = Integer.parseInt(itemId.substring(index + 1));
		} else {
			id = Integer.parseInt(itemId);
		}

		try {
			Mailbox targetMailbox = mailbox;
			if(ownerId != null){
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}

			MailItem zItem = targetMailbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
			List<MailAttachment> mailAttachments = null;
			if (zItem.getType() == MailItem.Type.CONTACT) {
				List<Contact.Attachment> attachmntList = new ArrayList<Contact.Attachment>();
				for (AttachmentType attachment : attachments) {
					if(attachment instanceof FileAttachmentType){
						FileAttachmentType fileAttachment = (FileAttachmentType) attachment;
						byte[] content = fileAttachment.getContent();
						// A file with no content type is stored as "image/.*" under the contact's
						// image field.
						Contact.Attachment contactAttachment = new Contact.Attachment(content, fileAttachment.getContentType() != null
										? fileAttachment.getContentType() : "image/.*", ContactConstants.A_image, fileAttachment
										.getName());
						attachmntList.add(contactAttachment);
					}

				}

				/*
				 * we need to get all the contact fields and create a new ParsedContact with such fields and also the new
				 * attachments list.
				 */
				Contact zContact = (Contact) zItem;
				Map<String, String> fields = zContact.getAllFields();
				// The contact is rebuilt from all of its current fields plus the attachment list
				// made above, and then saved with modifyContact.
				ParsedContact c = new ParsedContact(fields, attachmntList);
				targetMailbox.modifyContact(octxt, zItem.getId(), c);
				// The contact is read back so the reported ids, such as "42_photo", reflect what
				// was actually stored.
				zItem = targetMailbox.getItemById(octxt, id, MailItem.Type.CONTACT);
				zContact = (Contact) zItem;
				List<Contact.Attachment> contactAttachments = zContact.getAttachments();
				mailAttachments = new ArrayList<MailAttachment>();
				for (Contact.Attachment attachment : contactAttachments) {
					MailAttachment mAttachmnt = new MailAttachment();
					mAttachmnt.setAttachmentId(zItem.getId() + "_" + attachment.getName());
					mailAttachments.add(mAttachmnt);
					mAttachmnt.setContentType(attachment.getContentType());
				}
			} else if (zItem.getType() == MailItem.Type.APPOINTMENT) {
				CalendarUtil calendarUtil = new CalendarUtil();
				CalendarItem zCal = (CalendarItem) zItem;

				Invite currentInv = CalendarUtil.getInviteInstance(instanceIndex, zCal);
				/*
				 * Work on a copy of the invite that carries the calendar item's uid.
				 */
				Invite modInvite = currentInv.newCopy();
				// The copy takes the calendar item's uid so that addInvite below updates this
				// appointment rather than creating a new one.
				modInvite.setUid(zCal.getUid());
				// As organizer, the sequence goes up by one and the stamp is set to now, so
				// attendees see a newer revision. An attendee keeps both values unchanged.
				if(modInvite.isOrganizer()){
					modInvite.setSeqNo(currentInv.getSeqNo() + 1);
					modInvite.setDtStamp(new Date().getTime());
				} else{
					modInvite.setSeqNo(currentInv.getSeqNo());
					modInvite.setDtStamp(currentInv.getDTStamp());
				}
				/*
				 * Keep any existing attachments of this invite alongside the new ones.
				 */
				List<MailAttachment> fileAttachments = new ArrayList<MailAttachment>();
				// Attachments the invite already has are read back first so they are written again
				// together with the new ones.
				if (currentInv.hasAttachment()) {
					MimeMessage mm = zCal.getMimeMessage(false);
					fileAttachments = ItemUtil.getAttachments(mm,zCal.getSize(),zCal.getDigest(),String.valueOf(zCal.getId()),true,null,currentInv);
				}
				if(attachments.size() != 0){
					modInvite.setHasAttachment(true);
				}
				boolean hasInlineAttachment = false;
				for (AttachmentType attachType : attachments) {
					if (attachType instanceof FileAttachmentType) {
						FileAttachmentType fileAttachment = (FileAttachmentType) attachType;
						MailAttachment mAttachmnt = new MailAttachment();
						mAttachmnt.setAttachmentName(fileAttachment.getName());
						mAttachmnt.setContent(fileAttachment.getContent());
						mAttachmnt.setContentType(fileAttachment.getContentType());
						// A non-blank content id marks the attachment as inline and keeps that id,
						// so the HTML body can refer to it.
						if(StringUtils.isNotBlank(fileAttachment.getContentId())){
							mAttachmnt.setInline(true);
							mAttachmnt.setContentId(fileAttachment.getContentId());
							hasInlineAttachment = true;
						}
						fileAttachments.add(mAttachmnt);
					}
				}
				mailAttachments = fileAttachments;
				MimeMessage mm;
				// A new MIME message is built from the account's SMTP session, carrying the
				// invite's plain and HTML descriptions plus every attachment.
				mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));

				// This runs before the MIME message is built, so the description placed in it
				// already reflects the inline attachments.
				if(hasInlineAttachment) calendarUtil.updateBodyForInline(fileAttachments, modInvite);
				ItemUtil.addAttachmentToMimeMessage(mm,modInvite.getDescription(),modInvite.getDescriptionHtml(),fileAttachments);
				ParsedMessage pm = new ParsedMessage(mm, true);
				// Stores the modified invite with the new MIME content in the appointment's
				// current folder.
				Mailbox.AddInviteData addData = targetMailbox.addInvite(octxt, modInvite, zCal.getFolderId(), pm);
			    LorlanixLog.ews.info("Add invite Data: %s,  %s", addData.calItemId, addData.invId);
				// Ids are the raw item id plus '_' plus the name, so "312-2" and "agenda.pdf" give
				// "312-2_agenda.pdf". A missing content type is reported as
				// application/octet-stream.
				for (MailAttachment ma : mailAttachments) {
					ma.setAttachmentId(itemId + "_"+ ma.getAttachmentName());
					if (ma.getContentType() == null)
						ma.setContentType("application/octet-stream");
				}
			} else {
				throw new LorlanixOperationException("Create attachment not supported for, this mail item.");
			}
			return new Pair<>(zItem,mailAttachments);
		} catch (ServiceException | MessagingException e) {
			LorlanixLog.ews.info("error creating attachment." + LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error creating attachment. " + e.getMessage());
		}
	}

	/**
	 * Removes the named attachment from a contact or an appointment and returns the item read back
	 * afterwards. Messages and other types are left as they are, and null is returned when the
	 * item is not found.
	 */
	@SuppressWarnings("unchecked")
	public MailItem deleteAttachment(String itemId, String attachId, String ownerId)
					throws LorlanixOperationException {
		MailItem mailItem = null;
		try {
			int id = -1;
			int instanceIndex = -1;
			if(itemId.indexOf("-") != -1) {
				int index = itemId.indexOf("-");
				id = Integer.parseInt(itemId.substring(0, index));
				instanceIndex = Integer.parseInt(itemId.substring(index + 1));
			} else{
				id = Integer.parseInt(itemId);
			}
			Mailbox targetMailbox = mailbox;
			if(ownerId != null){
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			mailItem = targetMailbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
			if (mailItem != null) {
				if (mailItem.getType() == MailItem.Type.MESSAGE) {
					// Messages are left unchanged.
				} else if (mailItem.getType() == MailItem.Type.CONTACT) {
					Contact zContact = (Contact) mailItem;
					Map<String, String> fields = zContact.getAllFields();
					List<Contact.Attachment> oldAttachmentList = zContact.getAttachments();
					List<Contact.Attachment> newAttachmentList = new ArrayList<Contact.Attachment>();
					for (Contact.Attachment attachment : oldAttachmentList) {
						// Contact attachments are matched on their exact name, so case must agree.
						if (!attachId.equals(attachment.getName())) {
							newAttachmentList.add(attachment);
						} else {
							LorlanixLog.ews.info(attachment.getName() + " was deleted.");
						}
					}
					ParsedContact modContact = new ParsedContact(fields, newAttachmentList);
					targetMailbox.modifyContact(octxt, mailItem.getId(), modContact);
				} else if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
					CalendarItem zCal = (CalendarItem) mailItem;
					Invite defaultInv = zCal.getDefaultInviteOrNull();
					Invite modInvite;
					// A recurring appointment with an instance index is edited through that
					// occurrence's invite. Otherwise a copy of the default invite is used, given
					// the default invite's mail item id.
					if(zCal.isRecurring() && instanceIndex != -1 ){
						modInvite = CalendarUtil.getInviteInstance(instanceIndex,zCal);
					} else {
						modInvite=zCal.getDefaultInviteOrNull().newCopy();
						modInvite.setMailItemId(defaultInv.getMailItemId());
					}
					modInvite.setUid(zCal.getUid());
					// The new sequence is derived from the default invite's sequence in both
					// cases: one higher, with a fresh stamp, for the organizer, and unchanged for
					// an attendee.
					if(modInvite.isOrganizer()){
						modInvite.setSeqNo(defaultInv.getSeqNo() + 1);
						modInvite.setDtStamp(new Date().getTime());
					} else{
						modInvite.setSeqNo(defaultInv.getSeqNo());
						modInvite.setDtStamp(defaultInv.getDTStamp());
					}

					 // The MIME content is rebuilt without the attachment before the invite is
					 // stored again with addInvite.
					 MimeMessage mm = deleteCalAttachment(zCal,modInvite,attachId,ownerId);
					 ParsedMessage pm = new ParsedMessage(mm, true);
					 targetMailbox.addInvite(octxt, modInvite, zCal.getFolderId(), pm);
				} else {
					LorlanixLog.ews.info("Delete attachment is no suported for mail item type."+ mailItem.getType());
				}
				// Reading the item again returns its state after the change, not the copy loaded
				// at the start.
				mailItem = targetMailbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.debug("Error deleting attachment." , LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error deleting attachment, " + e.getMessage());
		}
		return mailItem;
	}

	/**
	 * Builds new MIME content that holds the appointment's current attachments, except those whose
	 * name matches attachId ignoring case. Messaging and service failures are wrapped with the
	 * attachment name and invite id.
	 */
	private MimeMessage deleteCalAttachment(CalendarItem zCal, Invite invite,String attachId, String ownerId)throws LorlanixOperationException {
		MimeMessage mm = null;
		try{
			List<MailAttachment> existingAttachments = ItemUtil.getAttachments(zCal.getMimeMessage(false), zCal.getSize(),
							zCal.getDigest(), invite.getMailItemId()+"", false,ownerId,invite);
			List<MailAttachment> newAttachments = new ArrayList<MailAttachment>();
			for(MailAttachment ma:existingAttachments ){
				if(!ma.getAttachmentName().equalsIgnoreCase(attachId)){
					newAttachments.add(ma);
				}
			}
			mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
			ItemUtil.addAttachmentToMimeMessage(newAttachments,mm);
			// saveChanges fills in the headers of the new message before it is parsed for storage.
			mm.saveChanges();
		} catch (MessagingException | ServiceException e){
			LorlanixLog.ews.debug(e);
			LorlanixLog.ews.info("Error deleting attachment: %s for invite: %s",attachId,invite.getMailItemId());
			throw new LorlanixOperationException("Error deleting attachment:"+attachId+"for invite:"+invite.getMailItemId());
		}
		return mm;
	}

	/**
	 * Looks up the distribution list by email, then by id, then by name, and uses the first value
	 * given. The result is its member set, or null when no group is found.
	 */
	public Set<String> expandDl(String dlEmail, String dlName, String id) throws LorlanixOperationException {

		Set<String> members = null;
		try {
			Provisioning prov = Provisioning.getInstance();
			Group group = null;
			if (dlEmail != null)
				group = prov.getGroup(Key.DistributionListBy.name, dlEmail);
			else if (id != null) {
				group = prov.getGroup(Key.DistributionListBy.id, id);
			} else if (dlName != null) {
				group = prov.getGroup(Key.DistributionListBy.name, dlName);
			} else{
				throw new LorlanixOperationException("Id or name not provided for distribution list. cannot find DL.");
			}
			if (group != null) {
				members = group.getAllMembersSet();
			} else {
				LorlanixLog.ews.error("Error fetching distribution list members, group not found. ");
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error fetching distribution list members", e);
			throw new LorlanixOperationException("Error fetching distribution list members. " + e.getMessage());
		}
		return members;
	}

	/**
	 * Loads an item from the grantor mailbox of ownerId, dropping any '-' instance suffix, so
	 * "88-1" loads item 88.
	 */
	public MailItem getItem(String itemId,String ownerId) throws LorlanixOperationException {

		MailItem mailItem = null;
		if (LorlanixLog.ews.isDebugEnabled()) {
			LorlanixLog.ews.debug("Received GetItem for Item :" + itemId);
		}
		int id = -1;
		if (itemId.indexOf("-") != -1) {
			itemId = itemId.substring(0, itemId.indexOf("-"));
			id = Integer.parseInt(itemId);
		} else {
			id = Integer.parseInt(itemId);
		}
		Collection<Integer> ids = new ArrayList<Integer>();
		ids.add(id);
		try {
			Mailbox mailboxOwnr = ItemUtil.getGrantorMailbox(ownerId);
			MailItem[] mailItems = mailboxOwnr.getItemById(octxt, ids, MailItem.Type.UNKNOWN);
			if (mailItems != null) {
				mailItem = mailItems[0];
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error executing operation getItem", e);
			throw new LorlanixOperationException("Error executing operation getItem." + e.getMessage());
		}
		return mailItem;
	}

	/**
	 * Searches calendar resources whose type equals "Location", returning only the listed
	 * attributes, sorted ascending with no sort attribute. A domain-only admin is limited to the
	 * domain of the auth token's account.
	 */
	public List<NamedEntry> getRooms(String roomEmail) throws LorlanixOperationException {
		 Provisioning prov = Provisioning.getInstance();
		 String domain = null;
		 String sortBy = null;
		 boolean sortAscending = true;
		String attrsStr = "fullName,email,cn,lorlanixCalResLocationDisplayName,lorlanixCalResCapacity,lorlanixCalResContactEmail,description,lorlanixCalResType";
		 String[] attrs = (attrsStr == null) ? null : attrsStr.split(",");

		 EntrySearchFilter.Term term = new EntrySearchFilter.Single(false, Provisioning.A_lorlanixCalResType, "eq", "Location");
		 EntrySearchFilter filter = new EntrySearchFilter(term);
		 try {
		 if (isDomainAdminOnly()) {
		 if (domain==null) {
		 domain = getAuthTokenAccountDomain().getName();
		 }
		 }

		 Domain d = null;
		 if (domain != null) {
		 // A domain name that cannot be resolved raises NO_SUCH_DOMAIN; without a name, the search
		 // is not limited to any domain.
		 d = prov.get(Key.DomainBy.name, domain);
		 if (d == null)
		 throw AccountServiceException.NO_SUCH_DOMAIN(domain);
		 }

		 String query = LdapEntrySearchFilter.toLdapCalendarResourcesFilter(filter);

		 SearchDirectoryOptions options = new SearchDirectoryOptions();
		 options.setDomain(d);
		 options.setTypes(SearchDirectoryOptions.ObjectType.resources);
		 options.setFilterString(ZLdapFilterFactory.FilterId.ADMIN_SEARCH, query);
		 options.setReturnAttrs(attrs);
		 options.setSortOpt(sortAscending ? SearchDirectoryOptions.SortOpt.SORT_ASCENDING : SearchDirectoryOptions.SortOpt.SORT_DESCENDING);
		 options.setSortAttr(sortBy);
		 options.setConvertIDNToAscii(true);

		 List<NamedEntry> resources= prov.searchDirectory(options);
		 return resources;
		 } catch (ServiceException e) {
			 throw new LorlanixOperationException(e.getMessage());
		 }
	}

	/**
	 * Reads whether the current auth token grants admin rights only over its own domain.
	 */
	public boolean isDomainAdminOnly() throws ServiceException {
		return AccessManager.getInstance().isDomainAdminOnly(octxt.getAuthToken());
	}

	public Domain getAuthTokenAccountDomain() throws ServiceException {
		return AccessManager.getInstance().getDomain(octxt.getAuthToken());
	}


	/**
	 * Runs the same "Location" resource search as getRooms, under the same domain restriction.
	 */
	public List<NamedEntry> getRoomList() throws LorlanixOperationException {
		Provisioning prov = Provisioning.getInstance();
		String domain = null;
		String sortBy = null;
		boolean sortAscending = true;
		String attrsStr = "fullName,email,cn,lorlanixCalResLocationDisplayName,lorlanixCalResCapacity,lorlanixCalResContactEmail,description,lorlanixCalResType";
		String[] attrs = (attrsStr == null) ? null : attrsStr.split(",");

		EntrySearchFilter.Term term = new EntrySearchFilter.Single(false, Provisioning.A_lorlanixCalResType, "eq", "Location");
		EntrySearchFilter filter = new EntrySearchFilter(term);
		try {
			if (isDomainAdminOnly()) {
				if (domain==null) {
					domain = getAuthTokenAccountDomain().getName();
				}
			}

			Domain d = null;
			if (domain != null) {
				d = prov.get(Key.DomainBy.name, domain);
				if (d == null)
					throw AccountServiceException.NO_SUCH_DOMAIN(domain);
			}

			String query = LdapEntrySearchFilter.toLdapCalendarResourcesFilter(filter);
			SearchDirectoryOptions options = new SearchDirectoryOptions();
			options.setDomain(d);
			options.setTypes(SearchDirectoryOptions.ObjectType.resources);
			options.setFilterString(ZLdapFilterFactory.FilterId.ADMIN_SEARCH, query);
			options.setReturnAttrs(attrs);
			options.setSortOpt(sortAscending ? SearchDirectoryOptions.SortOpt.SORT_ASCENDING : SearchDirectoryOptions.SortOpt.SORT_DESCENDING);
			options.setSortAttr(sortBy);
			options.setConvertIDNToAscii(true);

			List<NamedEntry> resources= prov.searchDirectory(options);
			return resources;
		} catch (ServiceException e) {
			throw new LorlanixOperationException(e.getMessage());
		}
	}


	/**
	 * Returns maps describing items and folders changed since the given time, plus deleted shared
	 * items the caller can no longer read. The time is a decimal string in milliseconds.
	 */
	public Pair<List<Map<String, String>>, TypedIdList> getChanges(String time,String ownerId)
					throws LorlanixOperationException {
		int modSeq = 0;
		long lastUpdateTime = Long.parseLong(time);
		// The mailbox query takes whole seconds, so 5999 ms becomes 5.
		int sinceTime = (int) (lastUpdateTime / 1000);
		TypedIdList removed = new TypedIdList();
		List<Map<String, String>> newItems;
		try {
			Mailbox targetMailbox = mailbox;
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			Pair<List<Map<String,String>>, TypedIdList> itemsChanged = targetMailbox.getItemsChangedSince(octxt,sinceTime);
			 newItems = itemsChanged.getFirst();
			// Every modified folder is fetched from sequence 0, and the change-date test below
			// keeps only those changed after the raw time value.
			List<Folder> folders = targetMailbox.getModifiedFolders(modSeq);
			for (Folder f : folders) {
				if (f.getChangeDate() > lastUpdateTime) {
					Map<String,String> resultData = new HashMap<>();
					resultData.put("id", String.valueOf(f.getId()));
					resultData.put("type", String.valueOf(f.getType().toByte()));
					resultData.put("folder_id", String.valueOf(f.getFolderId()));
					resultData.put("date", String.valueOf(f.getDate()));
					resultData.put("change_date", String.valueOf(f.getChangeDate()));
					resultData.put("prev_folders", String.valueOf(f.getPrevFolders()));
					resultData.put("parent_id", String.valueOf(f.getParentId()));
					resultData.put("mod_metadata", String.valueOf(f.getModifiedSequence()));
					newItems.add(resultData);
				}
			}
			// Ids reported deleted are loaded again. Items still readable are described like
			// changed items, PERM_DENIED on a shared mailbox goes to the removed list, and any
			// other error aborts the call.
			if (itemsChanged.getSecond() != null && itemsChanged.getSecond().size() != 0) {
				TypedIdList deletedItems = itemsChanged.getSecond();
				for (Map.Entry<MailItem.Type, List<TypedIdList.ItemInfo>> entry : deletedItems) {
					for (TypedIdList.ItemInfo iinfo : entry.getValue()) {
						try{
							MailItem mailItem = targetMailbox.getItemById(octxt, iinfo.getId(), entry.getKey());
							Map<String,String> resultData = new HashMap<>();
							resultData.put("id", String.valueOf(mailItem.getId()));
							resultData.put("type",String.valueOf( mailItem.getType().toByte()));
							resultData.put("folder_id", String.valueOf(mailItem.getFolderId()));
							resultData.put("date", String.valueOf(mailItem.getDate()));
							resultData.put("change_date",String.valueOf( mailItem.getChangeDate()));
							resultData.put("prev_folders", mailItem.getPrevFolders());
							resultData.put("parent_id", String.valueOf(mailItem.getParentId()));
							resultData.put("mod_metadata", String.valueOf( mailItem.getModifiedSequence()));
							newItems.add(resultData);
						} catch (ServiceException e) {
							if (ownerId != null && "service.PERM_DENIED".equals(e.getCode())) {
								removed.add(entry.getKey(), iinfo.getId(), iinfo.getUuid(), iinfo.getModSequence(),iinfo.getPrevFolders());
							} else
								throw e;
						}

					}
				}
			}

		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error fetching change event.", e);
		}
		return new Pair<>(newItems, removed);
	}

	/**
	 * Returns tombstones starting at the mailbox's last change id minus one, so only the newest
	 * change window is covered. A failed tombstone fetch is logged and gives null.
	 */
	public TypedIdList getItemsDeletedFromTrash(String time, String ownerId) throws LorlanixOperationException {

		TypedIdList tombstones = null;
		Mailbox targetMailbox = mailbox;
		try {
			if(ownerId != null){
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			try {
				tombstones = targetMailbox.getTombstones(targetMailbox.getLastChangeID() - 1, Boolean.TRUE);
			} catch (ServiceException e) {
				LorlanixLog.ews.debug("Error fetching list of items from tombstone." + e.getMessage());
			}
		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error fetching change event.", e);
		}
		return tombstones;
	}
	/**
	 * Returns the map that the mailbox gives for dumpster items from the given time. A failed
	 * fetch is logged and gives null, while a failure to open the owner's mailbox is wrapped and
	 * thrown.
	 */
	public Map<Integer, Integer> getDeletedItemsFromDumpster(String ownerId,int time) throws LorlanixOperationException{

		Map<Integer, Integer> result = null;
		Mailbox targetMailbox = mailbox;
		try {
			if (ownerId != null) {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			}
			try {
				result = targetMailbox.getDumpsterItemAndFolderId(time);
			} catch (ServiceException e) {
				LorlanixLog.ews.errorQuietly("Error fetching deleted items from dumpster", e);
			}
		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error executing operation getDeletedItemsFromDumpster.", e);
		}
		return result;
	}
}
