package com.lorlanix.zimbrasync.data;

import com.lorlanix.client.ZContact;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;

import java.io.IOException;

/**
 * A contact of another account's contacts folder that the account shares with the user, reached
 * through the owner's mailbox. Its tags are the owner's, so it carries no categories.
 */
public class RemoteMailboxContactAppData extends MailboxContactAppData {

    public RemoteMailboxContactAppData(Mailbox mbox) {
        super(mbox);
    }

    public RemoteMailboxContactAppData(OperationContext octxt, ZContact contact, ProtocolVersion protocolVersion,
            Mailbox mbox) throws ServiceException, IOException {
        super(octxt, contact.getAttrs(), protocolVersion, mbox);
    }

    /**
     * Changes the shared contact id ("ownerId:itemId") to what the device sent.
     */
    public ZContact modifyContact(ZMailbox zMailbox, String remoteFolderId, String id) throws ServiceException {
        ZContact contact = zMailbox.getContact(id);
        return zMailbox.modifyContact(id, true, mergeFields(contact.getAttrs()));
    }

    /**
     * Creates the contact the device sent in the shared folder ("ownerId:remoteId").
     */
    public ZContact createContact(ZMailbox zMailbox, String remoteFolderId) throws ServiceException {
        return zMailbox.createContact(remoteFolderId, null, newFields());
    }
}
