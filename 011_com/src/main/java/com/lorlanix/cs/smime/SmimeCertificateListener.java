/*
 * Reacts to document changes in a mailbox: when a document is created in, or deleted from, a
 * folder named after the account id plus "-smimecertificates", it asks MessageCache to remove that
 * mailbox's decrypted messages. Created items are checked as they are now, and deleted ones
 * through the object held from before the change. isFromSmimeFolder finds the item's direct parent
 * folder and compares its name. registerForItemTypes asks for DOCUMENT notifications only.
 */
package com.lorlanix.cs.smime;

import com.google.common.collect.ImmutableSet;
import com.lorlanix.common.mailbox.BaseItemInfo;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxListener;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.session.PendingModifications;

import java.util.Map;
import java.util.Set;

public class SmimeCertificateListener extends MailboxListener{

	public static final ImmutableSet<MailItem.Type> ITEMTYPES = ImmutableSet.of(MailItem.Type.DOCUMENT);

	public SmimeCertificateListener() {}

	@Override
	public void notify(ChangeNotification notification) {
		if (notification.mods.created != null ) {
			for (BaseItemInfo baseItem : notification.mods.created.values()) {
				if (baseItem instanceof MailItem) {
					MailItem created = (MailItem) baseItem;
					if (created instanceof Document && isFromSmimeFolder(created)) {
						LorlanixLog.smime .debug("Received notification for creation of smime item with id = %d", created.getId());
						MessageCache.removeDecryptedMessages(created.getMailboxId());
						// One removal covers the whole mailbox, so the loop stops at the first
						// matching document.
						break;
					}
				}
				else {
					LorlanixLog.sync.fatal("Unexpected object type in ChangeNotification. Expecting MailItem,  but got %s", baseItem.getClass().getName());
				}
			}
		}

		if (notification.mods.deleted != null ) {
			for (Map.Entry<PendingModifications.ModificationKey, PendingModifications.Change> entry : notification.mods.deleted.entrySet()) {
				// A deleted entry holds only its type and the item as it was before deletion, so
				// the type is checked before preModifyObj is cast to MailItem.
				MailItem.Type type = (MailItem.Type) entry.getValue().what;
				if (type == MailItem.Type.DOCUMENT) {
					MailItem oldCertItem = (MailItem) entry.getValue().preModifyObj;
					if(isFromSmimeFolder(oldCertItem)) {
						LorlanixLog.smime .debug("Received notification for deletion of smime item with id = %d", oldCertItem.getId());
						MessageCache.removeDecryptedMessages(oldCertItem.getMailboxId());
						break;
					}
				}
			}
		}
	}

	private boolean isFromSmimeFolder(MailItem item) {
		if (item != null) {
			Mailbox mbox = item.getMailbox();
			// Example: account id "abc" gives the folder name "abc-smimecertificates"; only the
			// name of the item's direct parent is compared.
			String smimeFolderName = item.getMailbox().getAccountId() + "-smimecertificates";
			try {
				Folder parent = mbox.getFolderById(null, item.getFolderId());
				if (parent != null && smimeFolderName.equals(parent.getName())) {
					return true;
				}
			} catch (ServiceException e) {
				// A failed folder lookup is logged and counts as not in the folder, so no cache
				// removal happens.
				LorlanixLog.smime.warn("exception while getting parent for item=%d", item.getId(), e);
			}
		}
		return false;
	}
	
	@Override
    public Set<MailItem.Type> registerForItemTypes() {
		return ITEMTYPES;
	}

}
