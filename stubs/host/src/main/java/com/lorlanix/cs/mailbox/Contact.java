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

    /** A file attached to a contact, under a field of the contact (its image, for example). */
    public static class Attachment {
        private final byte[] content;
        private final String contentType;
        private final String field;
        private final String filename;

        public Attachment(byte[] content, String contentType, String field, String filename) {
            this.content = content;
            this.contentType = contentType;
            this.field = field;
            this.filename = filename;
        }

        /** The name the attachment is known by: its field's name. */
        public String getName() {
            return field;
        }

        public String getFilename() {
            return filename;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getContent() throws java.io.IOException {
            return content.clone();
        }
    }

    /** The header of an attachment's part that names its field. */
    static final String FIELD_HEADER = "X-Lorlanix-Contact-Field";

    /** The contact's attached files (kept, too, as the MIME message that is its blob). */
    private volatile java.util.List<Attachment> attachments = new java.util.ArrayList<>();

    /** The contact's attached files, in the order given; none when it has none. */
    public java.util.List<Attachment> getAttachments() {
        return new java.util.ArrayList<>(attachments);
    }

    void setAttachments(java.util.List<Attachment> attachments) {
        this.attachments = new java.util.ArrayList<>(attachments);
    }

    /** The MIME message that holds the attachments, each a part that names its field and file. */
    static byte[] attachmentsBlob(java.util.List<Attachment> attachments) throws com.lorlanix.common.service.ServiceException {
        try {
            javax.mail.internet.MimeMultipart mp = new javax.mail.internet.MimeMultipart("mixed");
            for (Attachment attachment : attachments) {
                javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
                part.setDataHandler(new javax.activation.DataHandler(
                        new javax.mail.util.ByteArrayDataSource(attachment.content, attachment.contentType)));
                part.setDisposition(javax.mail.Part.ATTACHMENT);
                if (attachment.filename != null) {
                    part.setFileName(attachment.filename);
                }
                if (attachment.field != null) {
                    part.setHeader(FIELD_HEADER, attachment.field);
                }
                mp.addBodyPart(part);
            }
            javax.mail.internet.MimeMessage mm = new javax.mail.internet.MimeMessage(com.lorlanix.cs.util.JMSession.getSession());
            mm.setContent(mp);
            mm.saveChanges();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            mm.writeTo(out);
            return out.toByteArray();
        } catch (javax.mail.MessagingException | java.io.IOException e) {
            throw com.lorlanix.common.service.ServiceException.FAILURE("storing contact attachments", e);
        }
    }

    /** All the contact's fields. */
    public Map<String, String> getAllFields() {
        return getFields();
    }

    /** The field that keeps the vCard properties the contact has no field of. */
    private static final String XPROPS_FIELD = "vcardXProps";

    /** The vCard properties that the contact keeps as they came (its vcardXProps field), by name. */
    public com.google.common.collect.ListMultimap<String, VCardParamsAndValue> getUnknownVCardProps() {
        com.google.common.collect.ListMultimap<String, VCardParamsAndValue> props =
                com.google.common.collect.ArrayListMultimap.create();
        String encoded = fields.get(XPROPS_FIELD);
        if (encoded != null && !encoded.isEmpty()) {
            org.json.JSONObject json = new org.json.JSONObject(encoded);
            for (String name : json.keySet()) {
                org.json.JSONArray values = json.getJSONArray(name);
                for (int i = 0; i < values.length(); i++) {
                    props.put(name, new VCardParamsAndValue(values.getString(i)));
                }
            }
        }
        return props;
    }

    /** The vcardXProps field's form of the properties: a JSON object of each name's values. */
    public static String encodeUnknownVCardProps(com.google.common.collect.ListMultimap<String, VCardParamsAndValue> props) {
        org.json.JSONObject json = new org.json.JSONObject();
        for (String name : props.keySet()) {
            org.json.JSONArray values = new org.json.JSONArray();
            for (VCardParamsAndValue value : props.get(name)) {
                values.put(value.getValue());
            }
            json.put(name, values);
        }
        return json.toString();
    }
}
