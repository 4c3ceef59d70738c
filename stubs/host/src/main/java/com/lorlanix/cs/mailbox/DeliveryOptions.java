// Stand-in for the host server's delivery options: the folder a message is added to.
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
}
