// Stand-in for the host server's removal of a message's attachments: the message's content replaced
// by the parsed message without them (a draft in place, any other message as a new message of the
// same folder, flags and tags in place of the old one).
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.ParsedMessage;

public final class RemoveAttachments {

    private RemoveAttachments() {
    }

    /**
     * The message with the parsed message as its content: the same draft, else a new message. It
     * declares the server's IOException, which the work here does not throw.
     */
    public static Message removeAttachmentOperation(Mailbox mbox, OperationContext octxt, ParsedMessage pm, Message msg)
            throws ServiceException, java.io.IOException {
        if (msg.isDraft()) {
            return mbox.saveDraft(octxt, pm, msg.getId());
        }
        Message replacement = mbox.addMessage(octxt, pm,
                new DeliveryOptions().setFolderId(msg.getFolderId()).setFlags(msg.getFlagBitmask()), null);
        for (String tag : msg.getTags()) {
            mbox.alterTag(octxt, replacement.getId(), MailItem.Type.MESSAGE, tag, true, null);
        }
        mbox.delete(octxt, msg.getId(), MailItem.Type.MESSAGE);
        return replacement;
    }
}
