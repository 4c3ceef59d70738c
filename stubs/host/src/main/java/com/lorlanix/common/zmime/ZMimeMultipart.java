// Stand-in for the host server's MIME multipart: JavaMail's, mixed unless another subtype is given.
package com.lorlanix.common.zmime;

import javax.mail.internet.MimeMultipart;

public class ZMimeMultipart extends MimeMultipart {

    public ZMimeMultipart() {
        super();
        allowEmpty = true;
    }

    /** A multipart that may be written with no parts (an item whose last attachment was removed). */
    public ZMimeMultipart(String subtype) {
        super(subtype);
        allowEmpty = true;
    }
}
