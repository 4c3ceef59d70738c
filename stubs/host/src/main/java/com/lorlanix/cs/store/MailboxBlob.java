// Stand-in for the host server's blob of a mail item: where one revision of an item's content lives.
package com.lorlanix.cs.store;

import com.lorlanix.cs.mailbox.Mailbox;

public class MailboxBlob {

    private final Mailbox mailbox;
    private final int itemId;
    private final int revision;
    private final String locator;

    public MailboxBlob(Mailbox mailbox, int itemId, int revision, String locator) {
        this.mailbox = mailbox;
        this.itemId = itemId;
        this.revision = revision;
        this.locator = locator;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    public int getItemId() {
        return itemId;
    }

    public int getRevision() {
        return revision;
    }

    public String getLocator() {
        return locator;
    }

    @Override
    public String toString() {
        return "blob of item " + itemId + " revision " + revision + " at " + locator;
    }
}
