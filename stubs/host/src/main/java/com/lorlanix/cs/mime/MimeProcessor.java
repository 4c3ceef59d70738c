// Stand-in for the host server's hook on the send-mail path: what an extension sets on SendMsg to
// change the message (sign it, encrypt it) after it is built and before it is saved and delivered.
package com.lorlanix.cs.mime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;

import javax.mail.internet.MimeMessage;

public abstract class MimeProcessor {

    /** Changes the message in place, for the mailbox that sends it. */
    public abstract void process(MimeMessage mm, Mailbox mbox) throws ServiceException;
}
