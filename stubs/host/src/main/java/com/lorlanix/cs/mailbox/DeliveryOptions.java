// Stand-in for the host server's delivery options: the folder a message is added to and the flags
// it gets.
package com.lorlanix.cs.mailbox;

public class DeliveryOptions {

    private int folderId = Mailbox.ID_FOLDER_INBOX;

    public DeliveryOptions setFolderId(int folderId) {
        this.folderId = folderId;
        return this;
    }

    public int getFolderId() {
        return folderId;
    }

    private int flags;
    private boolean noICal;

    public DeliveryOptions setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public int getFlags() {
        return flags;
    }

    /** Whether the message's calendar parts are left alone (not added to the calendar). */
    public DeliveryOptions setNoICal(boolean noICal) {
        this.noICal = noICal;
        return this;
    }
}
