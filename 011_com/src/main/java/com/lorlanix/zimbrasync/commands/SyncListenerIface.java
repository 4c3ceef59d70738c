/*
 * Implemented by the sync command behind a SyncListener: it supplies the mailbox and folder
 * subscriptions, and judges whether filtered changes matter.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

import java.util.Collection;

public interface SyncListenerIface {
    public Mailbox getMailbox();
    public boolean isSubscribedFolder(int folderId);
    public boolean hasChanges(Collection<MailItem> modifiedItems, Collection<Integer> deletedIds);
}
