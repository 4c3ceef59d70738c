/*
 * Serves EWS folder requests against the mail store. It looks up folders, lists them with paging,
 * creates, moves, copies, deletes and empties them, syncs the folder hierarchy, and applies
 * permission changes that grant or revoke access and then mail a share notification. Each instance
 * is tied to one account, an optional mailbox and one OperationContext, which is built in the
 * constructor and passed to the mailbox calls. A shared folder is named by a composite id that
 * FolderUtil splits into an owner id and a folder id, and a non-null ownerId switches an operation
 * to that owner's mailbox. updateFolder hands each change to applyUpdates, applyDeletes or
 * applyAppends; the permission path builds a rights string per grantee and passes it to
 * doFolderShareRelatedOperations, which grants or revokes access before sendShareNotification and
 * generateShareNotification build and send the message.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AppendToFolderFieldType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionReadAccessType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionSetType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteFolderFieldType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedUserType;
import com.microsoft.schemas.exchange.services._2006.types.FolderChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.FolderQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.IndexBasePointType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionActionType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionReadAccessType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionSetType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionType;
import com.microsoft.schemas.exchange.services._2006.types.SearchFolderType;
import com.microsoft.schemas.exchange.services._2006.types.SetFolderFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.mime.shim.JavaMailInternetAddress;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.CharsetUtil;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.L10nUtil.MsgKey;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ShareInfo;
import com.lorlanix.cs.account.ShareInfoData;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.ACL.Grant;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailItem.Type;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.zimbrasync.commands.CollectionSync;
import com.lorlanix.zimbrasync.commands.InvalidSyncKeyException;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.ews.sync.SyncKey;
import com.lorlanix.ews.sync.SyncState;
import com.lorlanix.ews.sync.SyncStateCache;
import com.lorlanix.ews.sync.SyncUtil;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.LogUtil;
import com.lorlanix.operation.data.EwsFolder;
import com.lorlanix.soap.mail.message.SendShareNotificationRequest.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.bind.JAXBElement;

/**
 * Holds no state beyond the fields set in the constructor, so every public method works only from
 * its arguments, the bound account, its mailbox and the shared operation context.
 */
public class FolderOperation {

	private final Account account;
	/**
	 * May be null. getFolder's own-mailbox path turns a null here into a WRONG_HOST error; the
	 * other own-mailbox operations read it directly.
	 */
	private final Mailbox mailbox;
	private LorlanixAuth lorlanixAuth = null;
	/**
	 * Built once and never replaced, so the user agent and client IP from the auth object travel
	 * with every mailbox call made through this instance, including calls on a grantor's mailbox.
	 */
	private final OperationContext octxt;

	/**
	 * mailbox may be null, in which case the context is built from the account. lorlanixAuth must
	 * not be null. Its user agent and client IP are set on octxt, and octxt is used for every
	 * call.
	 */
	public FolderOperation(Account account, Mailbox mailbox,
			LorlanixAuth lorlanixAuth) throws ServiceException {
		this.account = account;
		this.mailbox = mailbox;
		if (mailbox == null) {
			octxt = new OperationContext(account);
		} else {
			octxt = new OperationContext(mailbox);
		}
		this.lorlanixAuth = lorlanixAuth;
		this.lorlanixAuth = lorlanixAuth;
		octxt.setUserAgent(lorlanixAuth.getUserAgent());
		octxt.setRequestIP(lorlanixAuth.getClientIp());
	}

	/**
	 * Returns a list of Lorlanix folders for an account.
	 *
	 * @return List<Folder>
	 * @throws LorlanixOperationException
	 */
	public List<Folder> getFolderList() throws LorlanixOperationException {

		// SortBy.NONE leaves the folders in whatever order the mailbox returns them. Only the
		// ServiceException's message is kept in the new exception, not its cause.
		try {
			List<Folder> folderList = mailbox.getFolderList(octxt,
					SortBy.NONE);

			return folderList;
		} catch (ServiceException e) {
			throw new LorlanixOperationException(
					"Eror fetching the folder list." + e.getMessage());
		}

	}

	/**
	 *
	 * @param id
	 *            - folder id
	 * @return - A pair of folder and corr rights. if this is a shared folder,
	 *         one will see the folder data as well as the rights granted by the
	 *         owner of the fodler.
	 * @throws LorlanixOperationException
	 */
	public Pair<Folder, Short> getFolder(String id)
			throws LorlanixOperationException {

		// folder is always set or an exception is thrown before it is read below.
		Folder folder = null;
		// Only the shared-folder path below computes real rights, so a folder from the own mailbox
		// is returned with -1.
		short rights = -1;

		try {
			// A composite id means the folder belongs to another account; it is read from that
			// owner's mailbox through this operation's context, so the owner's ACL decides what is
			// visible.
			if (FolderUtil.isSharedItem(id)) {
				// parseItemId puts the owner id first and the folder id second in the pair.
				Pair<String, String> folderIds = FolderUtil.parseItemId(id);
				String fldrId = folderIds.getSecond();
				String ownerId = folderIds.getFirst();
				Mailbox ownerMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
				try {
					// The calendar and contacts system folders are fetched directly by number. Any
					// other id must be among the folders visible to this context, so a folder that
					// is not shared with the caller is reported as not found.
					if (Integer.parseInt(fldrId) == Mailbox.ID_FOLDER_CALENDAR
							|| Integer.parseInt(fldrId) == Mailbox.ID_FOLDER_CALENDAR
							|| Integer
							.parseInt(fldrId) == Mailbox.ID_FOLDER_CONTACTS) {
						folder = ownerMailbox.getFolderById(octxt,
								Integer.parseInt(fldrId));
						// getGrantedRights returns the rights bitmask that the folder's effective
						// ACL gives this operation's account, as a short.
						rights = folder.getEffectiveACL().getGrantedRights(
								account);
					} else {
						// The scan compares the decimal string of each folder id with fldrId, so
						// "257" matches folder 257 but "0257" matches nothing.
						Set<Folder> folderList = ownerMailbox
								.getVisibleFolders(octxt);
						for (Folder f : folderList) {
							String tempId = String.valueOf(f.getId());
							if (tempId.equals(fldrId)) {
								folder = f;
								break;
							}
						}
						if (folder == null) {
							throw new LorlanixOperationException(
									"Error accessing folder : " + id
											+ ", folder not found");
						}
						rights = folder.getEffectiveACL().getGrantedRights(
								account);
					}
				} catch (ServiceException e) {
					// A permission failure on the owner's mailbox gets its own message so the
					// client can tell a refused share from a missing folder.
					if (e.getCode() == ServiceException.PERM_DENIED) {
						throw new LorlanixOperationException(
								"You do not have rights to access the folder,"
										+ e.getMessage());
					} else {
						throw new LorlanixOperationException(
								"Error accessing folder : " + id
										+ ", " + e.getMessage());
					}
				}
			} else {
				// Without a local mailbox the account lives elsewhere; the WRONG_HOST error
				// carries the account's mail host and is re-raised below with the WRONG_HOST code.
				if (mailbox == null) {
					throw ServiceException.WRONG_HOST(account.getMailHost(),
							null);
				}
				// Sync tracking is switched on for the own mailbox before the folder is read;
				// shared folders skip this step.
				mailbox.beginTrackingSync();
				// A non-numeric id raises NumberFormatException here, which neither catch block
				// below handles.
				folder = mailbox.getFolderById(octxt,
						Integer.parseInt(id));
			}
		} catch (ServiceException e) {
			// WRONG_HOST keeps its code and the original exception as the cause so callers can
			// redirect; it is logged only at debug level.
			if (e.getCode() == ServiceException.WRONG_HOST) {
				if (LorlanixLog.ews.isDebugEnabled())
					LorlanixLog.ews.debug(e);
				throw new LorlanixOperationException(
						ServiceException.WRONG_HOST, e);
			}
			throw new LorlanixOperationException(
					"Error accessing folder: " + id
							+ ", " + e.getMessage(), e);
		}

		// Guarded by the debug check but written at info level.
		if (LorlanixLog.ews.isDebugEnabled()) {
			LorlanixLog.ews.info("Folder request for: " + id + " folder info, id="
					+ folder.getId() + " ,name=" + folder.getName());
		}

		return new Pair<Folder, Short>(folder, new Short(rights));
	}

	/**
	 * Searches the folders of the mailbox owned by emailAddress that this context can see, keeping
	 * those whose default view matches the view mapped from id. Each match overwrites the result,
	 * so the last match wins unless a folder's own id equals id, which ends the scan at once. For
	 * example, if id is the calendar's system id, every APPOINTMENT folder matches and the system
	 * calendar itself stops the loop. It returns the folder id and the owning account id.
	 */
	public Pair<String, String> getMountpointFolder(String id,
			String emailAddress) throws ServiceException,
			LorlanixOperationException {

		String mtptId = null;
		String ownerId = null;
		Mailbox targetMailbox = ItemUtil
				.getGrantorMailboxByEmail(emailAddress);

		Set<Folder> visibleFolders = targetMailbox.getVisibleFolders(octxt);

		// An id outside the four mapped system folders maps to UNKNOWN, so only folders whose
		// default view is UNKNOWN can match.
		Type reqFolderView = mapIdToFolderViewForSharedFolder(id);
		for (Folder f : visibleFolders) {
			String tempId = String.valueOf(f.getId());

			if (f.getDefaultView() == reqFolderView) {
				mtptId = tempId;
				ownerId = f.getAccount().getId();

				if (tempId.equals(id)) {
					break;
				}
			}
		}

		// Both values are set together, so a null here means no visible folder had the requested
		// view.
		if (mtptId == null && ownerId == null) {
			throw new LorlanixOperationException("Mountpoint Folder id " + id
					+ " was not found for user " + emailAddress);
		}
		return new Pair<String, String>(mtptId, ownerId);

	}

	/**
	 * Maps a system folder id to the item type used as the default view of shared folders: inbox
	 * to MESSAGE, calendar to APPOINTMENT, tasks to TASK, contacts to CONTACT, anything else to
	 * UNKNOWN. A non-numeric id raises NumberFormatException.
	 */
	private Type mapIdToFolderViewForSharedFolder(String systemFolderId) {

		int id = Integer.parseInt(systemFolderId);
		Type type = Type.UNKNOWN;

		switch (id) {

		case Mailbox.ID_FOLDER_INBOX:

			type = Type.MESSAGE;
			break;

		case Mailbox.ID_FOLDER_CALENDAR:

			type = Type.APPOINTMENT;
			break;

		case Mailbox.ID_FOLDER_TASKS:

			type = Type.TASK;
			break;

		case Mailbox.ID_FOLDER_CONTACTS:

			type = Type.CONTACT;
			break;

		default:

			type = Type.UNKNOWN;
			break;
		}

		return type;
	}

	/**
	 * f must be a Mountpoint, or the casts raise ClassCastException. The method resolves the owner
	 * account from the mountpoint's owner id, opens that owner's mailbox, reads the remote folder
	 * it points to, and returns the rights its effective ACL grants this operation's account.
	 */
	public short getPermissionRightsForFolder(Folder f)
			throws ServiceException {

		Provisioning prov = Provisioning.getInstance();
		Account ownerAcct = prov.get(Key.AccountBy.id,
				((Mountpoint) f).getOwnerId());
		Mailbox ownerMailbox = MailboxManager.getInstance()
				.getMailboxByAccount(ownerAcct);
		Folder ownerFldr = ownerMailbox.getFolderById(octxt,
				((Mountpoint) f).getRemoteId());
		short rights = ownerFldr.getEffectiveACL().getGrantedRights(account);
		return rights;
	}

	/**
	 * Creates a folder and returns its id.
	 *
	 * @param parentId
	 *            - The directory under which the new folder is created.
	 * @param folderName
	 *            - name of the new folder.
	 * @param type
	 *            - The default view of the new folder.
	 * @return Folder id.
	 * @throws LorlanixOperationException
	 */

	public String createFolder(String parentId, String folderName, Type type,
			String ownerId) throws LorlanixOperationException {

		String createdFolderId = null;
		Mailbox targetMailbox = mailbox;
		// A null or empty parentId creates the folder directly under the user root.
		int parentFolderId = Mailbox.ID_FOLDER_USER_ROOT;
		if (!StringUtil.isNullOrEmpty(parentId)) {
			// Parsed outside the try, so a non-numeric parentId raises NumberFormatException
			// instead of LorlanixOperationException.
			parentFolderId = Integer.parseInt(parentId);
		}

		try {
			// A non-null ownerId creates the folder in the grantor's mailbox, but with this
			// operation's context, so the grantor's ACL decides whether the creation is allowed.
			if (ownerId != null) {
				targetMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
			}
			// Only the default view is set; the type argument decides which kind of items the new
			// folder shows.
			Folder.FolderOptions fopt = new Folder.FolderOptions()
			.setDefaultView(type);
			Folder folder = targetMailbox.createFolder(octxt,
					folderName, parentFolderId, fopt);
			createdFolderId = Integer.toString(folder.getId());
		} catch (ServiceException e) {
			// The full exception is logged, but the thrown exception carries neither the cause nor
			// its message.
			LorlanixLog.ews.errorQuietly(String.format(
					"Error creating folder with name %s of type %s with parent %s",
					folderName, type, parentId), e);
			throw new LorlanixOperationException(
					"Error creating folder with name: " + folderName
							+ " of type: " + type + " with parentId: "
							+ parentId);
		}
		return createdFolderId;

	}

	public String moveFolder(String toFolderId, String folderIdToMove,
			String ownerId) throws LorlanixOperationException {

		// Passing Type.FOLDER makes the mailbox treat the moved id as a folder.
		Type type = Type.FOLDER;
		try {
			Mailbox targetMailbox = mailbox;
			if (ownerId != null) {
				targetMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
			}
			String toFolder = toFolderId;
			// The destination may be a composite shared id; only its folder part is used, and the
			// mailbox is chosen by ownerId, not by the owner part of that id.
			if (FolderUtil.isSharedItem(toFolderId)) {
				Pair<String, String> sData = FolderUtil
						.parseItemId(toFolderId);
				toFolder = sData.getSecond();
			}
			// Both ids must be numeric by this point; a NumberFormatException is not caught here.
			targetMailbox.move(octxt, Integer.parseInt(folderIdToMove),
					type, Integer.parseInt(toFolder));
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(String.format(
					"Error moving folder with id %s to folder %s",
					folderIdToMove, toFolderId), e);
			throw new LorlanixOperationException(
					"Error moving folder with id: " + folderIdToMove
							+ " to folder: " + toFolderId);
		}

		// Returns the id it was given, not a value read back from the mailbox.
		return folderIdToMove;
	}

	public MailItem copyFolder(String toFolderId, String folderIdToMove,
			String ownerId) throws LorlanixOperationException {

		// Parsed before the try, so a non-numeric id raises NumberFormatException directly to the
		// caller.
		int itemIdToMove = Integer.valueOf(folderIdToMove);
		int toFolder = Integer.valueOf(toFolderId);

		MailItem mailItem = null;

		try {
			Mailbox targetMailbox = mailbox;
			if (ownerId != null) {
				targetMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
			}
			// Type.UNKNOWN lets the copy accept any item type under that id; the returned item is
			// the new copy in the destination folder.
			mailItem = targetMailbox.copy(octxt, itemIdToMove,
					Type.UNKNOWN, toFolder);
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(String.format(
					"Error copying folder %s to %s", folderIdToMove, toFolderId),
					e);
			throw new LorlanixOperationException("Error copying folder "
					+ folderIdToMove + " to " + toFolderId + ", "
					+ e.getMessage());
		}

		return mailItem;

	}

	public void deleteFolder(String folderId, int deleteType, String ownerId)
			throws LorlanixOperationException {

		Type type = Type.UNKNOWN;

		try {
			int folderIntId = Integer.parseInt(folderId);
			// An empty ownerId or one equal to this mailbox's account id (ignoring case) deletes
			// from the own mailbox without any ACL check.
			if (StringUtil.isNullOrEmpty(ownerId)
					|| mailbox.getAccountId().equalsIgnoreCase(ownerId)) {
				mailbox.delete(octxt, folderIntId, type);
			} else {
				if (!StringUtil.isNullOrEmpty(ownerId)) {
					Mailbox ownerMailbox = ItemUtil
							.getGrantorMailbox(ownerId);
					// For another owner's folder the effective ACL must include the RIGHT_DELETE
					// bit for this account. For example, rights that hold only read make the AND
					// zero, and the delete is refused before anything is removed.
					Folder folder = ownerMailbox.getFolderById(octxt,
							folderIntId);
					Short rights = folder.getEffectiveACL()
							.getGrantedRights(account);
					if (((rights.shortValue() & ACL.RIGHT_DELETE) == 0)) {
						throw new LorlanixOperationException(
								"Do not have rights to delete the folder");
					}
					ownerMailbox.delete(octxt, folderIntId, type);
				}
			}
		} catch (NumberFormatException | ServiceException e) {
			LorlanixLog.ews.errorQuietly(String.format(
					"Error executing operation delete folder, folderId %s",
					folderId), e);
			throw new LorlanixOperationException(
					"Error executing operation deleteFolder." + e.getMessage());
		}
	}

	/**
	 * Used for synching a mailbox folder hierarchy.
	 *
	 * @param folderId
	 *            - id of the mailbox we want to sync.
	 * @param reqPropsType
	 * @param clientKey
	 *            - The client sync state previously sent by the device.
	 * @return - A pair of sync key and list of modified folders and delted
	 *         folders.
	 * @throws LorlanixOperationException
	 */
	public Pair<String, List<EwsFolder>> syncFolderHierarchy(String folderId,
			int reqPropsType, String clientKey, String ownerId)
					throws LorlanixOperationException {

		// The device id is taken from the client's sync key and is used below both for the key
		// digest and as the cache key for the folder sync state.
		String deviceId = SyncUtil.getDeviceId(clientKey);

		SyncState serverSyncState = null;
		SyncKey syncKey = null;
		Mailbox targetMailbox = mailbox;

		LorlanixLog.ews.debug(
				"syncFolderHierarchy: CLIENT KEY: %s,   DEVICEID: %s",
				clientKey, deviceId);

		try {
			String prevId = deviceId;
			// The key is first checked against a digest built from this device id. If that fails,
			// the previous id found for the device is tried and adopted. As a last fallback the
			// key is rebuilt for the current device with the final SyncKey argument set to true
			// rather than false.
			try {
				syncKey = new SyncKey(
						clientKey, SyncUtil.getSyncKeyDigestSource(
								folderId, mailbox, deviceId), false);
			} catch (InvalidSyncKeyException e) {
				prevId = ItemUtil.getPreviousId(deviceId, null,
						octxt, null, clientKey, mailbox);
				if (prevId != null) {
					syncKey = new SyncKey(
							clientKey, SyncUtil.getSyncKeyDigestSource(
									folderId, mailbox, prevId), false);
					deviceId = prevId;
				} else {
					prevId = deviceId;
					syncKey = new SyncKey(
							clientKey, SyncUtil.getSyncKeyDigestSource(
									folderId, mailbox, deviceId), true);
				}
			}

			// prevId equals deviceId on every path that reaches here, so the state read is the one
			// stored under the current device id.
			serverSyncState = SyncStateCache
					.getFolderSyncState(octxt, mailbox, prevId);

			// Check if the client's key is valid! If not, throw an exception.
			serverSyncState.checkClientSyncKey(syncKey.getClientSyncKey());
		} catch (InvalidSyncKeyException x) {
			// Each failure while validating the key becomes a LorlanixOperationException with its
			// own message; only the out-of-sync case repeats the client key.
			throw new LorlanixOperationException(
					"Invalid sync key received from client.");
		} catch (OutOfSyncException x) {
			throw new LorlanixOperationException(
					"Client sync key recd. " + clientKey
					+ " is out of sync with server sync key.");
		} catch (ServiceException e) {
			throw new LorlanixOperationException(
					"Error in folder sync between client and server.");
		}

		// Folders are requested by type FOLDER, limited to those changed after the state's last
		// mod sequence.
		Type type = Type.FOLDER;
		List<Folder> folders;
		List<EwsFolder> changes = new ArrayList<EwsFolder>();

		try {
			// The sync key and sync state always come from this operation's mailbox, while with an
			// ownerId the folder changes are read from the grantor's mailbox.
			if (ownerId != null) {
				targetMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
			}
			folders = targetMailbox.getModifiedFolders(
					serverSyncState.getModSequence(), type);
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(
					"Error retrieving folder change data for synchFolderHierarchy",
					e);
			throw new LorlanixOperationException(
					"Error retrieving folder change data for synchFolderHierarchy."
							+ e.getMessage());
		}

		if (LorlanixLog.ews.isDebugEnabled())
			LorlanixLog.ews.debug(
					"List of changes returned for SyncFolderHierarchy."
							+ changes);
		boolean metaDataChanged = false;
		int newVersion = 0;
		try {
			changes = processModifiedFolders(folders,
					serverSyncState, syncKey, targetMailbox);

			// The new sync point is the highest modified sequence among the changed folders. For
			// example, with a stored sequence of 100 and changed folders at 120 and 115, the state
			// is forced to 120. Tombstone entries have no Folder and are skipped.
			if (changes.size() > 0) {
				int lastModSeq = serverSyncState.getModSequence();
				for (EwsFolder f : changes) {
					if (f.getFolder() != null
							&& f.getFolder().getModifiedSequence() > lastModSeq) {
						lastModSeq = f.getFolder().getModifiedSequence();
					}
				}
				newVersion = serverSyncState.forceUpdateSyncState(
						lastModSeq, CollectionSync.FilterType.PAST_ALL);
			} else {
				// With no changes the state is updated at its current sequence; the result still
				// supplies the version used to build the new server key.
				newVersion = serverSyncState.updateSyncState(
						serverSyncState.getModSequence(),
						CollectionSync.FilterType.PAST_ALL, true, false);
			}

		} catch (LorlanixSyncException | ServiceException e) {
			throw new LorlanixOperationException(
					"Error is synchronizing folder. " + e);
		}

		// The server key returned to the client is derived from the new state version.
		String serverKey = syncKey.getServerKey(newVersion);
		// The state is cached under the device id before the commit, so the cache reflects it even
		// if the database write below fails.
		SyncStateCache.putFolderSyncState(deviceId, serverSyncState);

		try {

			// A client key that differs from the last confirmed key counts as a metadata change,
			// which forces a commit even when no folder changed.
			if (syncKey.getClientSyncKey() != serverSyncState
					.getClientConfirmedSyncKey()) {
				metaDataChanged = true;
			}

			if (changes.size() > 0 || metaDataChanged) {
				serverSyncState.commit();
			}

		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(
					"Error storing sync state meta data to the database",
					e);
			LorlanixLog.ews.debug(
					"Error storing sync state meta data to the database",
					e);

			throw new LorlanixOperationException(
					"Error storing sync state meta data to the database."
							+ e.getMessage());
		}

		Pair<String, List<EwsFolder>> synFoldrResult = new Pair<String, List<EwsFolder>>(
				serverKey, changes);
		return synFoldrResult;

	}

	/**
	 * Turns the changed folders into EwsFolder entries and records each new ADD or DELETE in the
	 * sync state, then adds a DELETE for each tombstoned item the client still holds. It mutates
	 * serverSyncState as it goes, so the caller must update and commit that state afterwards.
	 */
	private List<EwsFolder> processModifiedFolders(
			List<Folder> folders, SyncState serverSyncState,
			SyncKey clientSyncKey, Mailbox targetMailbox)
					throws ServiceException, LorlanixOperationException {

		List<EwsFolder> changes = new ArrayList<EwsFolder>();

		for (Folder folder : folders) {

			// type starts as the folder's own id. System folders keep it; folders at 256 and above
			// are remapped by view below, and a view with no case keeps the folder id, which is
			// still positive.
			int type = folder.getId();
			int id = folder.getId();

			// Hidden folders, folder 14 and its direct children, and folders whose default view is
			// DOCUMENT or CHAT are never reported to the client.
			if (folder.isHidden()) {
				continue;
			}

			if (folder.getId() == 14) {
				continue;
			}

			if (folder.getParentId() == 14) {
				continue;
			}

			if (folder.getDefaultView() == MailItem.Type.DOCUMENT
					|| folder.getDefaultView() == MailItem.Type.CHAT) {
				continue;
			}

			Type defaultView = folder.getDefaultView();
			boolean isHidingSpamFolder = !targetMailbox.getAccount()
					.isFeatureAntispamEnabled();

			// user-created folders are reported under the system folder of their view
			if (id >= 256) {

				switch (defaultView) {
				case UNKNOWN:
				case MESSAGE:
					type = Mailbox.ID_FOLDER_INBOX;
					break;
				case APPOINTMENT:
					type = Mailbox.ID_FOLDER_CALENDAR;
					break;

				case TASK:
					type = Mailbox.ID_FOLDER_TASKS;
					break;

				case CONTACT:
					type = Mailbox.ID_FOLDER_CONTACTS;
					break;
				default:
				}
			}

			boolean isOnClient = false;

			// A client key of 0 means a first sync, so no folder counts as already on the client
			// and every reported folder becomes an ADD.
			if (clientSyncKey.getClientSyncKey() != 0) {
				isOnClient = serverSyncState.isOnClient(folder.getId());
			}

			// The spam folder is left out whenever the target account has the antispam feature
			// disabled.
			if (Mailbox.ID_FOLDER_SPAM == folder.getId()
					&& !targetMailbox.getAccount().isFeatureAntispamEnabled()) {
				continue;
			} else if (type <= 0 && !isOnClient) {
				continue;
			}

			EwsFolder ewsFolder = new EwsFolder();
			ewsFolder.setType(type);

			// Folders the client already holds are sent as UPDATE; new ones are sent as ADD and
			// recorded with their modified sequence so the next sync sees them as present.
			if (type > 0) {

				if (isOnClient) {
					ewsFolder.setChangeType(MailItemChangeType.UPDATE);
				} else {
					ewsFolder.setChangeType(MailItemChangeType.ADD);

				}

				ewsFolder.setFolder(folder);
				int parentId = folder.getParentId();
				ewsFolder.setParentFolderId(parentId);
				if (!isOnClient) {
					serverSyncState.addServerChange(folder.getId(),
							folder.getModifiedSequence());
				}
			} else {
				// Reaching here means the type was non-positive and the client holds the folder,
				// so it is reported as deleted under the trash folder and removed from the state.
				assert isOnClient;
				ewsFolder.setChangeType(MailItemChangeType.DELETE);
				ewsFolder.setParentFolderId(Mailbox.ID_FOLDER_TRASH);
				serverSyncState.addServerDelete(folder.getId());
			}

			ewsFolder.setFolder(folder);
			changes.add(ewsFolder);
		}

		// Tombstones are checked only when the state already has a mod sequence. An
		// OutOfSyncException is only logged, so deletions are simply missing from this round.
		if (serverSyncState.getModSequence() > 0) {

			List<Integer> tombstones = null;

			try {
				tombstones = FolderUtil.listTombstones(
						targetMailbox, serverSyncState.getModSequence());
			} catch (OutOfSyncException e) {
				LorlanixLog.ews.debug(
						"Error fetching the list of tombstones during folder sync."
								+ e.getMessage());
			}

			if (tombstones != null && tombstones.size() > 0) {
				for (int itemId : tombstones) {

					// Only positive ids the client holds produce entries; these carry just the
					// server id and no Folder object.
					if (itemId > 0 && serverSyncState.isOnClient(itemId)) {
						EwsFolder ewsFolder = new EwsFolder();
						ewsFolder.setServerId(itemId + "");
						ewsFolder.setChangeType(MailItemChangeType.DELETE);
						changes.add(ewsFolder);
						serverSyncState.addServerDelete(itemId);
					}
				}
			}
		}

		return changes;

	}

	public Pair<List<Folder>, Integer> getSubFolders(String parentId,
			String emailAddress, int traversalType, int offset, int baseType,
			int maxEntriesReturned, Set<Type> mTypes)
					throws LorlanixOperationException {

		// With a shared parent id, all folders the caller can see in the owner's mailbox are
		// filtered and the owner id is passed along; otherwise the parent's subfolder hierarchy
		// from the own mailbox is used.
		int id = -1;
		Pair<List<Folder>, Integer> subFolders = null;

		if (FolderUtil.isSharedItem(parentId)) {
			Pair<String, String> fldrIds = FolderUtil.parseItemId(parentId);
			id = Integer.parseInt(fldrIds.getSecond());
			String ownerId = fldrIds.getFirst();
			try {
				List<Folder> temp = new ArrayList<Folder>();
				Mailbox ownerMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
				Set<Folder> subFolders2 = null;
				// getVisibleFolders is evaluated with this operation's context, so only folders
				// shared with the caller are candidates.
				subFolders2 = ownerMailbox.getVisibleFolders(octxt);
				temp.addAll(subFolders2);
				subFolders = filterSubFolders(traversalType, offset, baseType,
						maxEntriesReturned, temp, id, ownerId, mTypes);

			} catch (ServiceException e) {
				LorlanixLog.ews.errorQuietly(String.format(
						"Error fetching the folder list for folder with id %d",
						id), e);
				throw new LorlanixOperationException(
						"Error fetching the folder list for folder with id: "
								+ id + ", " + e.getMessage());
			}

		} else {

			id = Integer.parseInt(parentId);
			try {
				Folder folder = mailbox.getFolderById(octxt, id);

				if (folder == null) {
					throw new LorlanixOperationException(
							"Folder id " + parentId
							+ " was not found for user "
							+ account.getUCUsername());
				}

				// The hierarchy list is used as is for filtering; any parent entry in it is
				// removed by the id checks in filterSubFolders.
				List<Folder> folders = folder.getSubfolderHierarchy();
				subFolders = filterSubFolders(traversalType, offset, baseType,
						maxEntriesReturned, folders, id, null, mTypes);
			} catch (ServiceException e) {
				LorlanixLog.ews.errorQuietly(String.format(
						"Error fetching the folder list for folder with id %d",
						id), e);
				throw new LorlanixOperationException(
						"Error fetching the folder list for folder with id: "
								+ id + ", " + e.getMessage());
			}
		}
		// Guarded by the debug check but written at info level.
		if (LorlanixLog.ews.isDebugEnabled())
			LorlanixLog.ews.info("Folder " + parentId + "  has sub folders "
					+ subFolders);
		return subFolders;
	}

	/**
	 * Returns the page of matching folders together with the count of all matches before paging.
	 * traversalType and baseType are compared with enum ordinals, so they must hold
	 * FolderQueryTraversalType and IndexBasePointType ordinals.
	 */
	private Pair<List<Folder>, Integer> filterSubFolders(int traversalType,
			int offset, int baseType, int maxEntriesReturned,
			List<Folder> folders, int parentId, String ownerId,
			Set<Type> mTypes) {

		List<Folder> filteredFolders = new ArrayList<Folder>();

		// shallow traversal keeps only direct children, otherwise the whole
		// hierarchy of the requested types is kept
		if (traversalType == FolderQueryTraversalType.SHALLOW.ordinal()) {

			for (Folder folder : folders) {

				// The parent itself never counts as its own child in a shallow listing.
				if (folder.getId() == parentId) {
					continue;
				}

				if (folder.getParentId() == parentId) {
					if (!isRequestedType(folder.getDefaultView(), mTypes)) {
						continue;
					}
					filteredFolders.add(folder);
				}
			}

		} else {

			for (Folder folder : folders) {

				// In a deep listing the parent is dropped only for own-mailbox queries; for a
				// shared owner it is kept when its view is requested.
				if (folder.getId() == parentId && ownerId == null) {
					continue;
				}

				if (isRequestedType(folder.getDefaultView(), mTypes)) {
					filteredFolders.add(folder);
				}
			}
		}

		List<Folder> selectedFolders = new ArrayList<Folder>();
		// From the beginning, the page runs from offset. For example, 10 matches with offset 2 and
		// max 3 give indexes 2 to 5; a max of 0 runs to the end. An offset beyond the count makes
		// subList throw IndexOutOfBoundsException.
		if (baseType == IndexBasePointType.BEGINNING.ordinal()) {

			int fromIndex = offset;
			int toIndex;

			if (maxEntriesReturned == 0) {
				toIndex = filteredFolders.size();
			} else {
				toIndex = offset + maxEntriesReturned;
				if (toIndex > filteredFolders.size()) {
					toIndex = filteredFolders.size();
				}
			}
			selectedFolders = filteredFolders.subList(fromIndex, toIndex);

		} else {

			// From the end, the window is counted backwards. For example, 10 matches with offset 2
			// and max 3 give indexes 5 to 8; the start is clamped at 0, and a max of 0 takes
			// everything up to size minus offset.
			int fromIndex;

			if (maxEntriesReturned == 0) {
				fromIndex = 0;
			} else {
				fromIndex = filteredFolders.size()
						- (offset + maxEntriesReturned);
				if (fromIndex < 0) {
					fromIndex = 0;
				}
			}

			int toIndex = filteredFolders.size() - offset;
			selectedFolders = filteredFolders.subList(fromIndex, toIndex);
		}

		// selectedFolders is a subList view of filteredFolders, and the Integer is the full match
		// count, which lets the caller report paging state.
		Pair<List<Folder>, Integer> findFolderList = new Pair<List<Folder>, Integer>(
				selectedFolders, new Integer(filteredFolders.size()));
		return findFolderList;
	}

	/**
	 * Matches by enum ordinal; an empty set matches nothing, so every folder is filtered out.
	 */
	private boolean isRequestedType(Type mailItemType, Set<Type> mTypes) {

		for (Type type : mTypes) {
			if (mailItemType.ordinal() == type.ordinal()) {
				return true;
			}
		}
		return false;
	}

	public int updateFolder(List<FolderChangeDescriptionType> changes,
			Folder zFolder, String ownerId) throws LorlanixOperationException {

		// Falls back to the passed folder's sequence; a successful run replaces it with the
		// sequence read back after all changes.
		int modSeq = zFolder.getModifiedSequence();
		Mailbox targetMailbox = mailbox;

		try {
			if (ownerId != null) {
				targetMailbox = ItemUtil
						.getGrantorMailbox(ownerId);
			}

			// Changes are applied in order, and one that is not a set, delete or append aborts the
			// rest; changes already applied stay in effect.
			for (FolderChangeDescriptionType fldrChange : changes) {

				if (fldrChange instanceof SetFolderFieldType) {
					SetFolderFieldType setChange = (SetFolderFieldType) fldrChange;
					applyUpdates(setChange, zFolder, targetMailbox);
				} else if (fldrChange instanceof DeleteFolderFieldType) {
					DeleteFolderFieldType setChange = (DeleteFolderFieldType) fldrChange;
					applyDeletes(setChange, zFolder, targetMailbox);
				} else if (fldrChange instanceof AppendToFolderFieldType) {
					AppendToFolderFieldType setChange = (AppendToFolderFieldType) fldrChange;
					applyAppends(setChange, zFolder, targetMailbox);
				} else {
					throw new LorlanixOperationException(
							"Unsupported update operation  ");
				}
			}

			// Re-reading the folder from the target mailbox returns the sequence after renames and
			// grants, which the caller can report as the folder's new change key.
			modSeq = targetMailbox.getFolderById(octxt, zFolder.getId())
					.getModifiedSequence();
		} catch (ServiceException e) {
			LorlanixLog.ews.info("Error updating folder attributes."
					+ LogUtil.getStackTrace(e));
			throw new LorlanixOperationException(
					"Error updating folder " + e.getMessage());
		}
		return modSeq;
	}

	public void applyUpdates(SetFolderFieldType change, Folder folder,
			Mailbox targetMailbox) throws ServiceException,
	LorlanixOperationException {

		// Only unindexed field paths act here. A display name (matched by substring) becomes a
		// rename; a permission set (matched exactly, ignoring case) rebuilds the folder's grants.
		// Other field URIs are logged as warnings.
		int itemId = folder.getId();
		JAXBElement<? extends BasePathToElementType> field = change.getPath();

		BasePathToElementType fieldToUpdate = field.getValue();

		if (fieldToUpdate instanceof PathToUnindexedFieldType) {
			PathToUnindexedFieldType unindexedField = (PathToUnindexedFieldType) fieldToUpdate;
			String fieldName = unindexedField.getFieldURI().value();

			if (fieldName.contains("folder:DisplayName")) {
				// getDisplayName takes the first non-null folder variant in the change; if none is
				// set, null is passed to rename.
				String value = getDisplayName(change);
				targetMailbox.rename(octxt, itemId, Type.FOLDER,
						value);
			} else if (fieldName.equalsIgnoreCase("folder:PermissionSet")) {

				// Calendar permissions use their own types and are handled wholly by
				// doCalendarPermission, which ends this method.
				PermissionSetType permissionSet = null;
				if (change.getFolder() != null) {
					FolderType folderType = change.getFolder();
					permissionSet = folderType.getPermissionSet();
				} else if (change.getCalendarFolder() != null) {
					CalendarFolderType folderType = change
							.getCalendarFolder();
					CalendarPermissionSetType calPermissionSet = folderType
							.getPermissionSet();
					doCalendarPermission(calPermissionSet, folder, itemId,
							targetMailbox);
					return;
				} else if (change.getContactsFolder() != null) {
					ContactsFolderType contactsFolder = change
							.getContactsFolder();
					permissionSet = contactsFolder.getPermissionSet();
				} else if (change.getTasksFolder() != null) {
					TasksFolderType taskFolder = change.getTasksFolder();
					permissionSet = taskFolder.getPermissionSet();
				}

				List<PermissionType> permTypeList = null;
				// Without a permission set or a permissions element no grant is touched.
				if (permissionSet != null && permissionSet.getPermissions() != null) {
					permTypeList = permissionSet.getPermissions()
							.getPermission();

					List<ACL.Grant> aclGrants = new ArrayList<ACL.Grant>();

					// Grants come from the folder's own ACL rather than the effective one, so only
					// shares set on this folder are compared and revoked.
					if (folder.getACL() != null) {
						aclGrants = folder.getACL().getGrants();
					}

					// an empty permission list revokes all existing shares
					if (permTypeList.size() == 0) {

						// Each existing grant is revoked by passing empty rights; its grantee is
						// resolved by id only so a notification can be sent.
						for (ACL.Grant grant : aclGrants) {
							String granteeId = grant.getGranteeId();

							NamedEntry granteeAcct = Provisioning
									.getInstance().get(
											Key.AccountBy.id, granteeId);

							doFolderShareRelatedOperations(folder, itemId, "",
									ACL.GRANTEE_USER, granteeAcct, granteeId,
									targetMailbox);
						}

						return;
					}

					if (aclGrants.size() != 0) {

						// revoke existing grants whose grantee is missing from
						// the requested permissions

						for (ACL.Grant grant : aclGrants) {
							// Grantees that cannot be looked up or have no name are left alone.
							// The rest are matched case-insensitively against the requested
							// primary SMTP addresses, and only those with no match lose their
							// grant.
							String granteeId = grant.getGranteeId();

							NamedEntry granteeAcct = null;
							try {
								granteeAcct = FolderUtil.lookupGrantee(
										granteeId, "id");
							} catch (ServiceException e) {
								continue;
							}

							String email = null;

							if (granteeAcct != null) {
								email = granteeAcct.getName();
							}

							if (email == null) {
								continue;
							}

							boolean granteeHasAcl = false;
							for (PermissionType ewsAcl : permTypeList) {
								if (ewsAcl.getUserId() != null
										&& email.equalsIgnoreCase(ewsAcl
												.getUserId()
												.getPrimarySmtpAddress())) {
									granteeHasAcl = true;
									break;
								}
							}

							if (!granteeHasAcl) {
								doFolderShareRelatedOperations(folder, itemId,
										"", ACL.GRANTEE_USER, granteeAcct,
										granteeId, targetMailbox);
							}
						}
					}

					// One builder is reused across permissions and reset after each grantee is
					// handled; a skipped lookup leaves it empty because nothing was appended yet.
					StringBuilder rights = new StringBuilder();
					UserIdType userId;
					for (PermissionType ewsAcl : permTypeList) {
						byte gtype = ACL.GRANTEE_USER;

						NamedEntry nentry = null;
						String grantee = null;

						if (ewsAcl.getUserId() != null) {
							userId = ewsAcl.getUserId();
							if (userId.getPrimarySmtpAddress() != null) {
								String email = userId.getPrimarySmtpAddress();

								try {
									nentry = FolderUtil.lookupGrantee(email,
											"name");
									grantee = nentry.getId();
								} catch (ServiceException e) {
									LorlanixLog.ews.info(
											"Unable to lookup account : %s",
											email, e);
									continue;
								}
								// A group found by address gets a group grant rather than a user
								// grant.
								if (nentry instanceof Group) {
									gtype = ACL.GRANTEE_GROUP;
								}

								// Levels map to fixed rights strings: OWNER to "rwidxa",
								// PUBLISHING_EDITOR to "rwidx", REVIEWER to "r", NONE to the empty
								// string (which revokes), CUSTOM to letters built from the flags.
								// Any other level throws, leaving grants made for earlier entries
								// in place.
								if (ewsAcl.getPermissionLevel() == PermissionLevelType.OWNER) {
									// owner will have admin rights so that
									// he/she can share the folder ahead.
									rights.append("rwidxa");
								} else if (ewsAcl.getPermissionLevel() == PermissionLevelType.PUBLISHING_EDITOR) {
									rights.append("rwidx");
								} else if (ewsAcl.getPermissionLevel() == PermissionLevelType.REVIEWER) {
									rights.append("r");
								} else if (ewsAcl.getPermissionLevel() == PermissionLevelType.NONE) {
									rights.append("");
								} else if (ewsAcl.getPermissionLevel() == PermissionLevelType.CUSTOM) {
									rights = extractCustomRights(rights, ewsAcl);
								} else {
									throw new LorlanixOperationException(
											ewsAcl.getPermissionLevel()
											+ " permission/ ACL level is not supported on the Lorlanix side.");
								}

								String newRights = rights.toString();
								// The comparison is on the rights string, ignoring case, so the
								// same rights written in another letter order count as a change
								// and are granted again.
								boolean sameAcl = isGranteeAclSame(aclGrants,
										grantee, newRights);

								if (!sameAcl) {
									doFolderShareRelatedOperations(folder,
											itemId, rights.toString(), gtype,
											nentry, grantee, targetMailbox);
								}

								rights = new StringBuilder();
							} else {
								// An entry without an address, or without a user id, aborts the
								// remaining permissions with an exception.
								throw new LorlanixOperationException(
										"User email address not provided cannot create a ACL.");
							}
						} else {
							throw new LorlanixOperationException(
									"User Id not provided cannot create a ACL.");
						}
					}
				}
			} else {
				// Field names other than the display name and permission set are logged and left
				// unchanged.
				LorlanixLog.ews
				.warn("Cannot modify any other folder property except displayName. Request to modify field "
						+ fieldName);
			}
		} else if (fieldToUpdate instanceof PathToIndexedFieldType) {
			// indexed fields are ignored
		} else if (fieldToUpdate instanceof PathToExtendedFieldType) {
			// extended fields are ignored
		} else {
			LorlanixLog.ews.error("Unknown field type" + fieldToUpdate + " for updateFolder");
		}
	}

	/**
	 * True when any grant has this grantee id and a rights string equal to newRights, ignoring
	 * case. A null grantee never matches.
	 */
	private boolean isGranteeAclSame(List<ACL.Grant> aclGrants, String grantee,
			String newRights) {

		boolean sameAcl = false;
		for (ACL.Grant grant : aclGrants) {

			String existingRights = ACL
					.rightsToString(grant.getGrantedRights());
			if (grant.getGranteeId() != null
					&& grant.getGranteeId().equals(grantee) && newRights
					.equalsIgnoreCase(existingRights)) {
				sameAcl = true;
			}

		}
		return sameAcl;
	}

	/**
	 * Appends letters in a fixed order: 'i' for create items, 'c' for create subfolders, 'a' for
	 * folder owner, 'd' for delete ALL, 'r' for read FULL_DETAILS, 'w' for edit ALL. For example,
	 * create items plus full-detail read plus edit ALL yields "irw". Null flags count as false,
	 * and folder visibility and OWNED actions add nothing.
	 */
	private StringBuilder extractCustomRights(StringBuilder rights,
			PermissionType ewsAcl) {

		if (ewsAcl.isCanCreateItems() != null
				&& ewsAcl.isCanCreateItems()) {
			rights = rights.append('i');
		}

		if (ewsAcl.isCanCreateSubFolders() != null
				&& ewsAcl.isCanCreateSubFolders()) {
			rights = rights.append('c');
		}

		if (ewsAcl.isIsFolderOwner() != null
				&& ewsAcl.isIsFolderOwner()) {
			rights = rights.append('a');

		}

		if (Boolean.TRUE.equals(ewsAcl.isIsFolderVisible())) {
		}

		if (ewsAcl.getDeleteItems() != null) {

			if (ewsAcl.getDeleteItems() == PermissionActionType.ALL) {
				rights.append('d');
			} else if (ewsAcl.getDeleteItems() == PermissionActionType.NONE
					|| ewsAcl.getDeleteItems() == PermissionActionType.OWNED) {
			}
		}

		if (ewsAcl.getReadItems() != null) {
			if (ewsAcl.getReadItems() == PermissionReadAccessType.FULL_DETAILS) {
				rights.append('r');
			} else if (ewsAcl.getReadItems() == PermissionReadAccessType.NONE) {
			}
		}

		if (ewsAcl.getEditItems() != null) {

			if (ewsAcl.getEditItems() == PermissionActionType.ALL) {
				rights.append('w');
			} else if (ewsAcl.getEditItems() == PermissionActionType.NONE
					|| ewsAcl.getEditItems() == PermissionActionType.OWNED) {
			}
		}

		return rights;
	}

	private void doFolderShareRelatedOperations(final Folder folder,
			int itemId, String rights, byte gtype, NamedEntry nentry,
			String grantee, Mailbox targetMailbox) throws ServiceException,
			LorlanixOperationException {

		// Looked up before any change, so it reflects whether the grantee held rights on the
		// folder before this call.
		boolean mountPointExists = doesMtPointExist(folder, grantee);

		// Empty rights mean revoke; non-empty rights over existing rights mean edit; a new grantee
		// leaves action null, which selects the new-share subject in the notification.
		Action action = null;
		if (rights.equals("")) {
			action = Action.revoke;
		} else if (mountPointExists && !StringUtil.isNullOrEmpty(rights)) {
			action = Action.edit;
		}

		// The letter string is converted to the rights bitmask; it is sent in the notification
		// even when access is revoked.
		short r = ACL.stringToRights(rights.toString());
		Grant grant = null;

		if (rights.equals("")) {
			// A revoke leaves grant null; otherwise the grant is written with the grantee type and
			// bitmask.
			targetMailbox.revokeAccess(octxt, itemId, grantee);
		} else {
			grant = targetMailbox.grantAccess(octxt, itemId, grantee, gtype,
					r, null, 0);
		}
		// A notification is sent only when the grantee entry is known, and a mail failure after
		// the ACL change is reported as an exception while the change itself stays.
		if (nentry != null) {
			try {
				sendShareNotification(grant, folder, nentry, gtype, r,
						mountPointExists, action, targetMailbox);
			} catch (MessagingException e) {
				throw new LorlanixOperationException(
						"Error sending share notification.");
			}
		}
	}

	/**
	 * True when the folder's own ACL currently gives the grantee's account any rights at all; a
	 * null grantee or no ACL gives false.
	 */
	private boolean doesMtPointExist(Folder folder, String grantee)
			throws ServiceException {
		boolean mountPointExists = false;
		if (grantee != null) {
			Account granteeAccount = Provisioning.getInstance().get(
					Key.AccountBy.id, grantee);

			short existingRights = 0;
			if (folder.getACL() != null) {
				existingRights = folder.getACL().getGrantedRights(
						granteeAccount);
			}

			mountPointExists = existingRights != 0;
		}
		return mountPointExists;
	}

	/**
	 * Mirrors the generic permission path for calendar permission sets, with two differences:
	 * existing grantees are resolved through Provisioning by id without catching lookup errors,
	 * and DEFAULT or ANONYMOUS distinguished users are skipped instead of being granted.
	 */
	private void doCalendarPermission(CalendarPermissionSetType permissionSet,
			Folder folder, int itemId, Mailbox targetMailbox)
					throws LorlanixOperationException, ServiceException {

		List<CalendarPermissionType> permTypeList = null;

		if (permissionSet != null && permissionSet.getCalendarPermissions() != null) {
			permTypeList = permissionSet.getCalendarPermissions()
					.getCalendarPermission();

			List<ACL.Grant> aclGrants = new ArrayList<ACL.Grant>();

			if (folder.getACL() != null) {
				aclGrants = folder.getACL().getGrants();
			}

			// An empty calendar permission list revokes every grant on the folder's own ACL, one
			// grantee at a time.
			if (permTypeList.size() == 0) {

				for (ACL.Grant grant : aclGrants) {
					String granteeId = grant.getGranteeId();

					NamedEntry granteeAcct = Provisioning.getInstance()
							.get(Key.AccountBy.id, granteeId);

					doFolderShareRelatedOperations(folder, itemId, "",
							ACL.GRANTEE_USER, granteeAcct, granteeId,
							targetMailbox);
				}

				return;
			}

			if (aclGrants.size() != 0) {

				// revoke existing grants whose grantee is missing from the
				// requested permissions

				for (ACL.Grant grant : aclGrants) {
					String granteeId = grant.getGranteeId();
					// Unlike the generic path, a failed lookup here raises ServiceException and
					// aborts the update instead of skipping the grant.
					Account granteeAcct = Provisioning.getInstance().get(
							Key.AccountBy.id, granteeId);

					String email = null;

					if (granteeAcct != null) {
						email = granteeAcct.getName();
					}

					if (email == null) {
						continue;
					}

					boolean granteeHasAcl = false;
					for (CalendarPermissionType ewsAcl : permTypeList) {
						if (ewsAcl.getUserId() != null
								&& email.equalsIgnoreCase(ewsAcl.getUserId()
										.getPrimarySmtpAddress())) {
							granteeHasAcl = true;
							break;
						}
					}

					if (!granteeHasAcl) {
						doFolderShareRelatedOperations(folder, itemId, "",
								ACL.GRANTEE_USER, granteeAcct, granteeId,
								targetMailbox);
					}
				}
			}

			StringBuilder rights = new StringBuilder();
			UserIdType userId;

			// Each entry yields one rights string, compared with the existing grant and applied
			// only if it differs; the builder is reset after each grantee.
			for (CalendarPermissionType ewsAcl : permTypeList) {
				byte gtype = ACL.GRANTEE_USER;

				NamedEntry nentry = null;

				String grantee = null;

				if (ewsAcl.getUserId() != null) {
					userId = ewsAcl.getUserId();
					// The default and anonymous entries cannot be mapped to an account, so they
					// are ignored instead of rejected.
					if (userId.getDistinguishedUser() == DistinguishedUserType.DEFAULT
							|| userId.getDistinguishedUser() == DistinguishedUserType.ANONYMOUS) {
						continue;
					}

					if (userId.getPrimarySmtpAddress() != null) {
						String email = userId.getPrimarySmtpAddress();

						try {
							nentry = FolderUtil.lookupGrantee(email, "name");
							grantee = nentry.getId();
						} catch (ServiceException e) {
							LorlanixLog.ews.info("Unable to lookup account : %s",
									email, e);
							continue;
						}
						if (nentry instanceof Group) {
							gtype = ACL.GRANTEE_GROUP;
						}

						// Calendar levels map to the same fixed strings as generic folders; CUSTOM
						// goes through extractCalCustomRight, and an unsupported level throws
						// after earlier entries have been applied.
						if (ewsAcl.getCalendarPermissionLevel() == CalendarPermissionLevelType.OWNER) {
							rights.append("rwidxa");
						} else if (ewsAcl.getCalendarPermissionLevel() == CalendarPermissionLevelType.PUBLISHING_EDITOR) {
							rights.append("rwidx");
						} else if (ewsAcl.getCalendarPermissionLevel() == CalendarPermissionLevelType.REVIEWER) {
							rights.append("r");
						} else if (ewsAcl.getCalendarPermissionLevel() == CalendarPermissionLevelType.NONE) {
							rights.append("");
						} else if (ewsAcl.getCalendarPermissionLevel() == CalendarPermissionLevelType.CUSTOM) {
							rights = extractCalCustomRight(rights,
									ewsAcl);
						} else {
							throw new LorlanixOperationException(
									ewsAcl.getCalendarPermissionLevel()
									+ " permission/ ACl level is not supported on the Lorlanix side.");
						}

						String newRights = rights.toString();
						boolean sameAcl = isGranteeAclSame(aclGrants, grantee,
								newRights);

						if (!sameAcl) {
							doFolderShareRelatedOperations(folder, itemId,
									rights.toString(), gtype, nentry, grantee,
									targetMailbox);
						}

						rights = new StringBuilder();
					} else {
						throw new LorlanixOperationException(
								"User email address not provided cannot create a ACL.");
					}
				} else {
					throw new LorlanixOperationException(
							"User Id not provided cannot create a ACL.");
				}
			}
		}
	}

	/**
	 * Builds the same letters in the same order as the generic custom mapping; for read access
	 * only CalendarPermissionReadAccessType.FULL_DETAILS adds 'r', so other read levels add
	 * nothing.
	 */
	private StringBuilder extractCalCustomRight(StringBuilder rights,
			CalendarPermissionType ewsAcl) {

		if (ewsAcl.isCanCreateItems() != null
				&& ewsAcl.isCanCreateItems()) {
			rights = rights.append('i');
		}

		if (ewsAcl.isCanCreateSubFolders() != null
				&& ewsAcl.isCanCreateSubFolders()) {
			rights = rights.append('c');
		}

		if (ewsAcl.isIsFolderOwner() != null
				&& ewsAcl.isIsFolderOwner()) {
			rights = rights.append('a');

		}

		if (Boolean.TRUE.equals(ewsAcl.isIsFolderVisible())) {

		}

		if (ewsAcl.getDeleteItems() != null) {

			if (ewsAcl.getDeleteItems() == PermissionActionType.ALL) {
				rights.append('d');
			} else if (ewsAcl.getDeleteItems() == PermissionActionType.NONE
					|| ewsAcl.getDeleteItems() == PermissionActionType.OWNED) {
			}
		}

		if (ewsAcl.getReadItems() != null) {
			if (ewsAcl.getReadItems() == CalendarPermissionReadAccessType.FULL_DETAILS) {
				rights.append('r');
			} else if (ewsAcl.getReadItems() == CalendarPermissionReadAccessType.NONE) {
			}
		}

		if (ewsAcl.getEditItems() != null) {

			if (ewsAcl.getEditItems() == PermissionActionType.ALL) {
				rights.append('w');
			} else if (ewsAcl.getEditItems() == PermissionActionType.NONE
					|| ewsAcl.getEditItems() == PermissionActionType.OWNED) {
			}
		}
		return rights;
	}

	private void sendShareNotification(Grant grant, final MailItem folder,
			NamedEntry nentry, byte gtype, short r, boolean mountPointExists,
			Action action, Mailbox targetMailbox) throws ServiceException,
	MessagingException {

		// The cast assumes the item is a Folder; its default view goes into the share data so the
		// notification can describe the kind of folder.
		Type defaultView = ((Folder) folder).getDefaultView();

		// Grantee fields come from the directory entry, and the owner fields come from the target
		// mailbox's account, so a share made in a grantor's mailbox is described as that owner's
		// share.
		ShareInfoData sid = new ShareInfoData();
		sid.setGranteeDisplayName(nentry.getAttr(Provisioning.A_cn));
		sid.setGranteeId(nentry.getId());
		sid.setGranteeName(nentry.getName());
		sid.setGranteeType(gtype);
		sid.setPath(folder.getPath());
		sid.setFolderDefaultView(defaultView);
		sid.setItemUuid(folder.getUuid());
		sid.setItemId(folder.getId());
		sid.setRights(r);
		Account targetAccount = targetMailbox.getAccount();
		sid.setOwnerAcctId(targetAccount.getId());
		sid.setOwnerAcctEmail(targetAccount.getMail());
		sid.setOwnerAcctDisplayName(targetAccount
				.getAttr(Provisioning.A_displayName));

		// This operation's account is the sender, the notes are empty, and with no recipients
		// given the message goes to the grantee's name.
		MimeMessage mm = generateShareNotification(account,
				targetAccount, sid, "", action, null, null);

		// Sent through the target mailbox's mail sender with this operation's context.
		targetMailbox.getMailSender()
		.sendMimeMessage(octxt, targetMailbox, true, mm, null,
				null, null, null, false);
	}

	private String getDisplayName(SetFolderFieldType change) {
		// Checks the folder variants in a fixed order and returns the first display name found, or
		// null when the change carries none.
		String value = null;
		if (change.getFolder() != null) {
			FolderType folderType = change.getFolder();
			value = folderType.getDisplayName();
		} else if (change.getContactsFolder() != null) {
			ContactsFolderType contactFolderType = change
					.getContactsFolder();
			value = contactFolderType.getDisplayName();

		} else if (change.getCalendarFolder() != null) {
			CalendarFolderType calendarFolderType = change
					.getCalendarFolder();
			value = calendarFolderType.getDisplayName();
		} else if (change.getTasksFolder() != null) {
			TasksFolderType taskFolderType = change.getTasksFolder();
			value = taskFolderType.getDisplayName();
		} else if (change.getSearchFolder() != null) {
			SearchFolderType searchFolderType = change.getSearchFolder();
			value = searchFolderType.getDisplayName();
		}
		return value;
	}

	/**
	 * Builds the share notification message for the given share.
	 *
	 * @param authAccount
	 * @param ownerAccount
	 * @param sid
	 * @param notes
	 * @param action
	 * @param internlaRecipients
	 * @param externalRecipient
	 * @return
	 * @throws ServiceException
	 * @throws MessagingException
	 */
	protected MimeMessage generateShareNotification(Account authAccount,
			Account ownerAccount, ShareInfoData sid, String notes,
			Action action, Collection<String> internlaRecipients,
			String externalRecipient) throws ServiceException,
			MessagingException {
		Locale locale = authAccount.getLocale();
		// The subject charset defaults to "utf-8" when the account has no preferred mail charset.
		String charset = authAccount.getAttr(Provisioning.A_lorlanixPrefMailDefaultCharset,"utf-8");

		MimeMessage mm = new Mime.FixedMimeMessage(
				JMSession.getSmtpSession(authAccount));

		MsgKey subjectKey;
		// A null action gives the new-share subject; edit, revoke and expire each have their own
		// subject key.
		if (action == null) {
			subjectKey = MsgKey.shareNotifSubject;
		} else {
			switch (action) {
			case edit:
				subjectKey = MsgKey.shareModifySubject;
				break;
			case revoke:
				subjectKey = MsgKey.shareRevokeSubject;
				break;
			case expire:
				subjectKey = MsgKey.shareExpireSubject;
				break;
			default:
				subjectKey = MsgKey.shareNotifSubject;
				break;
			}
		}
		String subject = L10nUtil.getMessage(subjectKey, locale);
		// The owner's display name falls back to the account name, so the subject always names the
		// owner.
		String ownerAcctDisplayName = ownerAccount.getDisplayName();
		if (ownerAcctDisplayName == null) {
			ownerAcctDisplayName = ownerAccount.getName();
		}
		subject += L10nUtil.getMessage(MsgKey.sharedBySubject, locale,
				sid.getName(), ownerAcctDisplayName);

		mm.setSubject(subject, CharsetUtil.checkCharset(subject, charset));
		mm.setSentDate(new Date());
		// From is the folder owner and Sender is the authenticated account, which can differ when
		// acting on a grantor's mailbox.
		mm.setFrom(AccountUtil.getFriendlyEmailAddress(ownerAccount));
		mm.setSender(AccountUtil.getFriendlyEmailAddress(authAccount));
		// An internal list takes precedence; an address that fails to parse is logged and skipped
		// while the rest are still added.
		if (internlaRecipients != null) {
			assert (externalRecipient == null);
			for (String recipient : internlaRecipients) {
				try {
					mm.addRecipient(Message.RecipientType.TO,
							new JavaMailInternetAddress(recipient));
				} catch (AddressException e) {
					LorlanixLog.ews.warn(
							"Ignoring error while sending share notification to "
									+ recipient, e);
				}
			}
		} else if (externalRecipient != null) {
			mm.setRecipient(Message.RecipientType.TO,
					new JavaMailInternetAddress(externalRecipient));
		} else {
			// With neither recipient form given, the grantee's name is used as the address, and a
			// parse failure here propagates as an AddressException.
			String recipient = sid.getGranteeName();
			mm.setRecipient(Message.RecipientType.TO,
					new JavaMailInternetAddress(recipient));
		}

		MimeMultipart mmp = ShareInfo.NotificationSender.genNotifBody(sid,
				notes, locale, action, externalRecipient);

		mm.setContent(mmp);
		// saveChanges updates the MIME headers so the message can be written and sent.
		mm.saveChanges();

		// The full message is rendered only at debug level; a failure to render it is logged and
		// does not stop the notification.
		if (LorlanixLog.ews.isDebugEnabled()) {
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				mm.writeTo(buf);
				String mmDump = new String(buf.toByteArray());
				LorlanixLog.ews.debug("********\n" + mmDump);
			} catch (MessagingException e) {
				LorlanixLog.ews.debug(
						"failed log debug share notification message", e);
			} catch (IOException e) {
				LorlanixLog.ews.debug(
						"failed log debug share notification message", e);
			}
		}

		return mm;
	}

	public int applyDeletes(DeleteFolderFieldType change, Folder folder,
			Mailbox targetMailbox) throws LorlanixOperationException {

		int modSequence = -1;

		JAXBElement<? extends BasePathToElementType> field = change.getPath();

		// A delete change without a field path is rejected before any mailbox access.
		if (field == null) {
			throw new LorlanixOperationException(
					"No fields to delete, in update folder");
		}
		try {
			BasePathToElementType fieldToUpdate = field.getValue();

			if (fieldToUpdate instanceof PathToUnindexedFieldType) {
				PathToUnindexedFieldType unindexedField = (PathToUnindexedFieldType) fieldToUpdate;
				String fieldName = unindexedField.getFieldURI().value();

				// The field name is sanitized for unindexed paths; indexed and extended paths pass
				// through without effect.
				fieldName = EmailUtils.sanitizeFieldName(fieldName);

			} else if (fieldToUpdate instanceof PathToIndexedFieldType) {
				// indexed fields are ignored
			} else if (fieldToUpdate instanceof PathToExtendedFieldType) {
				// extended fields are ignored
			} else {
				LorlanixLog.ews.error("Unknown field type" + fieldToUpdate
						+ " for updateFolder");
			}

			// The modified sequence is read from this operation's own mailbox, by the passed
			// folder's id.
			Folder folder1 = mailbox
					.getFolderById(octxt, folder.getId());
			modSequence = folder1.getModifiedSequence();
			return modSequence;

		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error updating folder attributes", e);
			throw new LorlanixOperationException(
					"Error updating folder attributes, " + e.getMessage());
		}
	}

	public int applyAppends(AppendToFolderFieldType change, Folder folder,
			Mailbox targetMailbox) throws LorlanixOperationException {

		int modSequence = -1;
		JAXBElement<? extends BasePathToElementType> field = change.getPath();

		// An append change without a field path is rejected before any mailbox access.
		if (field == null) {
			throw new LorlanixOperationException(
					"No fields to append, in update folder");
		}
		try {
			BasePathToElementType fieldToUpdate = field.getValue();

			if (fieldToUpdate instanceof PathToUnindexedFieldType) {
				PathToUnindexedFieldType unindexedField = (PathToUnindexedFieldType) fieldToUpdate;
				String fieldName = unindexedField.getFieldURI().value();

				fieldName = EmailUtils.sanitizeFieldName(fieldName);

			} else if (fieldToUpdate instanceof PathToIndexedFieldType) {
				// indexed fields are ignored
			} else if (fieldToUpdate instanceof PathToExtendedFieldType) {
				// extended fields are ignored
			} else {
				LorlanixLog.ews.error("Unknown field type" + fieldToUpdate
						+ " for updateFolder");
			}

			// As with deletes, the returned sequence is read from this operation's own mailbox for
			// the passed folder's id.
			Folder folder1 = mailbox
					.getFolderById(octxt, folder.getId());
			modSequence = folder1.getModifiedSequence();
			return modSequence;

		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error updating folder attributes", e);
			throw new LorlanixOperationException(
					"Error updating folder attributes, " + e.getMessage());
		}
	}

	/**
	 * Deletes every item in the folder in one call. When asked, it then deletes every folder in
	 * the folder's subfolder hierarchy but the folder itself. All of this happens in this
	 * operation's own mailbox.
	 */
	public int emptyFolder(String folderId, int deleteType,
			boolean deleteSubFolder, String ownerId)
					throws LorlanixOperationException {

		// A non-numeric folderId raises NumberFormatException here, outside the try.
		int id = Integer.valueOf(folderId);
		int modSequence = -1;
		Folder folder = null;

		try {
			// getAllIds collects the ids of every item in the folder, and the whole array is
			// deleted in one call with Type.UNKNOWN so items of any type are removed.
			List<Integer> itemIdList = mailbox.getItemIds(octxt, id)
					.getAllIds();
			int[] itemIds = EwsUtil.convertToPrimitiveArray(itemIdList);
			mailbox.delete(octxt, itemIds, Type.UNKNOWN, null);

			if (deleteSubFolder) {
				folder = mailbox.getFolderById(octxt, id);

				List<Folder> subFolderList = folder.getSubfolderHierarchy();
				// The hierarchy starts with the folder itself, which stays; each folder comes
				// before its sub-folders, so the deepest are deleted first.
				subFolderList = subFolderList.subList(1, subFolderList.size());
				Collections.reverse(subFolderList);

				for (Folder subFolder : subFolderList) {
					mailbox.delete(octxt, subFolder.getId(), subFolder
							.getType());
				}
			}

			return modSequence;
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(
					String.format("Error emptying folder %s", folderId), e);
			throw new LorlanixOperationException("Error emptying folder "
					+ e.getMessage());
		}
	}

}
