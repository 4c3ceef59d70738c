// Stand-in for the host server's staged blob: content written to a store before an item owns it.
package com.lorlanix.cs.store;

import com.lorlanix.cs.mailbox.Mailbox;

public class StagedBlob {

    private final Mailbox mailbox;
    private final String locator;
    private final long size;

    public StagedBlob(Mailbox mailbox, String locator, long size) {
        this.mailbox = mailbox;
        this.locator = locator;
        this.size = size;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    public String getLocator() {
        return locator;
    }

    public long getSize() {
        return size;
    }
}
