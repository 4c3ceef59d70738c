// Stand-in for the host server's MIME message: JavaMail's.
package com.lorlanix.common.zmime;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class ZMimeMessage extends MimeMessage {

    public ZMimeMessage(Session session) {
        super(session);
    }
}
