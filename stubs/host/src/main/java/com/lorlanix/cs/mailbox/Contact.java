// Stand-in for the host server's contact: an item of named fields (email, firstName,
// userCertificate, ...), each with one value.
package com.lorlanix.cs.mailbox;

import java.util.LinkedHashMap;
import java.util.Map;

public class Contact extends MailItem {

    private volatile Map<String, String> fields;

    Contact(Mailbox mailbox, int id, int folderId, long date, Map<String, String> fields) {
        super(mailbox, id, Type.CONTACT, folderId, fields.get("email"), date);
        this.fields = new LinkedHashMap<>(fields);
    }

    /** The value of the field, or null. */
    public String get(String field) {
        return fields.get(field);
    }

    /** The contact's addresses: its email, email2, email3, ... fields in order. */
    public java.util.List<String> getEmailAddresses() {
        java.util.List<String> addresses = new java.util.ArrayList<>();
        String email = fields.get("email");
        for (int i = 2; email != null || fields.containsKey("email" + i); i++) {
            if (email != null && !email.isEmpty()) {
                addresses.add(email);
            }
            email = fields.get("email" + i);
        }
        return addresses;
    }

    public Map<String, String> getFields() {
        return new LinkedHashMap<>(fields);
    }

    /** Whether files are attached to the contact: they are, in a MIME message, its blob. */
    public boolean hasAttachment() throws com.lorlanix.common.service.ServiceException {
        return getLocator() != null;
    }

    /** The MIME message of the contact's attached files (its blob), or null when it has none. */
    public javax.mail.internet.MimeMessage getMimeMessage(boolean runConverters)
            throws com.lorlanix.common.service.ServiceException {
        byte[] content = getContent();
        if (content == null) {
            return null;
        }
        try {
            return new javax.mail.internet.MimeMessage(com.lorlanix.cs.util.JMSession.getSession(),
                    new java.io.ByteArrayInputStream(content));
        } catch (javax.mail.MessagingException e) {
            throw com.lorlanix.common.service.ServiceException.FAILURE("parsing the attachments of contact " + getId(), e);
        }
    }

    void setFields(Map<String, String> fields) {
        this.fields = new LinkedHashMap<>(fields);
        setName(fields.get("email"));
    }
}
