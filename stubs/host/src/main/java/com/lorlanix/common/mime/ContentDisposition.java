// Stand-in for the host server's Content-Disposition value: JavaMail's, parsed from a header value.
package com.lorlanix.common.mime;

import javax.mail.internet.ParseException;

public class ContentDisposition extends javax.mail.internet.ContentDisposition {

    public ContentDisposition(String value) {
        this(value, false);
    }

    /**
     * The parsed value; one that does not parse is an attachment without parameters, or, with
     * cleanup, keeps its first word as the disposition.
     */
    public ContentDisposition(String value, boolean cleanup) {
        this(parse(value, cleanup));
    }

    private ContentDisposition(javax.mail.internet.ContentDisposition cd) {
        super(cd.getDisposition(), cd.getParameterList());
    }

    private static javax.mail.internet.ContentDisposition parse(String value, boolean cleanup) {
        try {
            return new javax.mail.internet.ContentDisposition(value);
        } catch (ParseException | RuntimeException e) {
            String word = value == null ? "" : value.trim().split("[\\s;]", 2)[0];
            return new javax.mail.internet.ContentDisposition(cleanup && !word.isEmpty() ? word : "attachment", null);
        }
    }
}
