// Stand-in for the host server's Content-Type value: JavaMail's, parsed from a header value that
// may be malformed (then application/octet-stream).
package com.lorlanix.common.mime;

import javax.mail.internet.ParseException;

public class ContentType extends javax.mail.internet.ContentType {

    public ContentType(String value) {
        this(parse(value));
    }

    private ContentType(javax.mail.internet.ContentType ct) {
        super(ct.getPrimaryType(), ct.getSubType(), ct.getParameterList());
    }

    private static javax.mail.internet.ContentType parse(String value) {
        try {
            return new javax.mail.internet.ContentType(value);
        } catch (ParseException | RuntimeException e) {
            return new javax.mail.internet.ContentType("application", "octet-stream", null);
        }
    }
}
