// Stand-in for the host server's client contact: a contact of a mailbox as the client sees it, by
// id ("account:id" when the mailbox is not the client's own) with its folder, date, flags, tags,
// revision and fields; or a directory (GAL) entry as a contact of an account's attributes.
package com.lorlanix.client;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Contact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZContact {

    /** The flags of a contact by name, with their characters in a flags string. */
    public enum Flag {
        flagged('f'), attachment('a');

        private final char ch;

        Flag(char ch) {
            this.ch = ch;
        }

        /** The names of the flags of the flags string, comma-separated. */
        public static String toNameList(String flags) {
            StringBuilder names = new StringBuilder();
            for (Flag flag : values()) {
                if (flags != null && flags.indexOf(flag.ch) >= 0) {
                    names.append(names.length() == 0 ? "" : ",").append(flag.name());
                }
            }
            return names.toString();
        }
    }

    private final String id;
    private final String folderId;
    private final long date;
    private final String flags;
    private final String tagIds;
    private final int revision;
    private final Map<String, String> attrs;
    private final byte[] content;

    /** The contact as the client of the account of clientAccountId sees it. */
    ZContact(Contact contact, String clientAccountId) throws ServiceException {
        String prefix = contact.getAccountId().equals(clientAccountId) ? "" : contact.getAccountId() + ":";
        this.id = prefix + contact.getId();
        this.folderId = prefix + contact.getFolderId();
        this.date = contact.getDate();
        this.flags = (contact.isTagged(com.lorlanix.cs.mailbox.Flag.FlagInfo.FLAGGED) ? "f" : "")
                + (contact.hasAttachment() ? "a" : "");
        this.tagIds = String.join(",", contact.getTags());
        this.revision = contact.getModifiedSequence();
        this.attrs = contact.getFields();
        this.content = contact.getContent();
    }

    /** A directory entry of the id with the attributes. */
    ZContact(String id, Map<String, String> attrs) {
        this.id = id;
        this.folderId = null;
        this.date = 0;
        this.flags = "";
        this.tagIds = "";
        this.revision = 0;
        this.attrs = new LinkedHashMap<>(attrs);
        this.content = null;
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public long getDate() {
        return date;
    }

    public boolean hasFlags() {
        return !flags.isEmpty();
    }

    public String getFlags() {
        return flags;
    }

    public boolean hasTags() {
        return !tagIds.isEmpty();
    }

    public String getTagIds() {
        return tagIds;
    }

    public int getRevision() {
        return revision;
    }

    public Map<String, String> getAttrs() {
        return new LinkedHashMap<>(attrs);
    }

    /** The contact's attached files (a MIME message), or nothing when it has none. */
    public InputStream getContentStream() {
        return new ByteArrayInputStream(content == null ? new byte[0] : content);
    }
}
