/*
 * Declares item operations on a mailbox, with items and folders addressed by string ids. It covers
 * fetching, copying, moving and deleting items, syncing a folder in batches, resolving names
 * through contact auto-complete, paging through a folder search, and reading, creating and
 * deleting attachments. Every failure is reported as a LorlanixOperationException.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.lorlanix.common.util.Pair;
import com.lorlanix.cs.mailbox.ContactAutoComplete;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.operation.data.MailAttachment;

import java.util.List;
import java.util.Set;

public interface ItemOperationI {

	public MailItem getItem(String itemId)
		throws LorlanixOperationException;
	public MailItem copyItem(String itemId, String targetFolder)
		throws LorlanixOperationException;

	public int moveItem(String itemId, String targetFolder)
		throws LorlanixOperationException;

	public void deleteItem(String folderId, int itemType, int status, int dateTime,
			int is_draft) throws LorlanixOperationException;

	/**
	 * Returns a Pair made of the SyncItem list and a String.
	 */
	public Pair<List<SyncItem>, String> syncFolderItems(String folderSyncId, int folderType, 
			int batchSize, Set<Integer> lastSyncItemIds, String syncId)
		throws LorlanixOperationException;

	public ContactAutoComplete.AutoCompleteResult resolveNames(int maxResults, String nameString, 
			String requestedResolve)
		throws LorlanixOperationException;
	
	/**
	 * Returns a Pair made of a MailItem list and an Integer.
	 */
	public Pair<List<MailItem>, Integer> findItem(String baseFolderId, 
			String queryString, int offset, int limit, int traversalPolicy, int maxRows)
		throws LorlanixOperationException;

	public List<MailAttachment> getAttachment(
			String itemIds, String attachmentIds)
		throws LorlanixOperationException;

	/**
	 * Returns the MailItem together with its list of MailAttachment values.
	 */
	public Pair<MailItem, List<MailAttachment>> createAttachment(String attachmentId,
			List<AttachmentType> attachmentData)
		throws LorlanixOperationException;

	public MailItem deleteAttachment(String attachmentId, String actualId)
		throws LorlanixOperationException;
	
}
