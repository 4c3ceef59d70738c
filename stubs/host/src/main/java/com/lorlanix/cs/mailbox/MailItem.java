// Stand-in for the host server's mail item: an id and type in a folder of a mailbox, with a name,
// a date, flags and tags, and, for items with content, a blob whose location (volume locator,
// revision and digest) the mail_item table keeps.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class MailItem implements com.lorlanix.common.mailbox.BaseItemInfo, Comparable<MailItem> {

    public enum Type {
        UNKNOWN(-1), FOLDER(1), SEARCHFOLDER(2), TAG(3), CONVERSATION(4), MESSAGE(5), CONTACT(6), DOCUMENT(8),
        NOTE(9), FLAG(10), APPOINTMENT(11), VIRTUAL_CONVERSATION(12), MOUNTPOINT(13), WIKI(14), TASK(15), CHAT(16),
        COMMENT(17), LINK(18);

        private final byte btype;

        Type(int btype) {
            this.btype = (byte) btype;
        }

        public byte toByte() {
            return btype;
        }

        public static Type of(byte b) {
            for (Type type : values()) {
                if (type.btype == b) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /** The type of a name such as "message" or "document"; an unknown name is UNKNOWN. */
        public static Type of(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /** The types of a comma-separated list of names. */
        public static Set<Type> setOf(String names) {
            Set<Type> types = new LinkedHashSet<>();
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    types.add(of(name.trim()));
                }
            }
            return types;
        }

        public static String toString(Set<Type> types) {
            return types == null ? "" : types.stream().map(t -> t.name().toLowerCase()).collect(Collectors.joining(","));
        }

        public static Set<Type> all() {
            return EnumSet.allOf(Type.class);
        }

        /** The type of the item interfaces' type of the same name. */
        public static Type fromCommon(com.lorlanix.common.mailbox.MailItemType type) {
            return valueOf(type.name());
        }
    }

    protected final Mailbox mailbox;
    private final int id;
    private final Type type;
    private int folderId;
    private String name;
    private long date;
    private long size;
    private int flags;
    private String[] tags = new String[0];
    private String uuid = java.util.UUID.randomUUID().toString();

    protected MailItem(Mailbox mailbox, int id, Type type, int folderId, String name, long date) {
        this.mailbox = mailbox;
        this.id = id;
        this.type = type;
        this.folderId = folderId;
        this.name = name;
        this.date = date;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    /** The id of the account whose mailbox holds the item. */
    public String getAccountId() {
        return mailbox.getAccountId();
    }

    public int getMailboxId() {
        return mailbox.getId();
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    /** The item's id that stays the same everywhere, such as in shared-file URLs. */
    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getFolderId() {
        return folderId;
    }

    void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    public int getFlagBitmask() {
        return flags;
    }

    void setFlagBitmask(int flags) {
        this.flags = flags;
    }

    public String[] getTags() {
        return tags.clone();
    }

    void setTags(String[] tags) {
        this.tags = tags.clone();
    }

    /** The volume locator of the item's content, or null when it has none. */
    public String getLocator() throws ServiceException {
        return blobColumn("locator");
    }

    public int getModContent() throws ServiceException {
        String mod = blobColumn("mod_content");
        return mod == null ? 0 : Integer.parseInt(mod);
    }

    public String getDigest() throws ServiceException {
        return blobColumn("blob_digest");
    }

    private String blobColumn(String column) throws ServiceException {
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement("SELECT " + column + " FROM "
                + DbMailItem.getMailItemTableName(mailbox, false) + " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
        try {
            int pos = DbMailItem.setMailboxId(stmt, mailbox, 1);
            stmt.setInt(pos, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw ServiceException.FAILURE("reading " + column + " of item " + id, e);
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
    }

    /** The blob of the item's content, where its locator says, or null when it has none. */
    public MailboxBlob getBlob() throws ServiceException {
        String locator = getLocator();
        if (locator == null) {
            return null;
        }
        short volumeId = com.lorlanix.cs.mailbox.util.MailItemHelper.findMyVolumeId(locator).orElseThrow(
                () -> ServiceException.FAILURE("no volume in locator " + locator, null));
        return StoreManager.getReaderSMInstance(volumeId).getMailboxBlob(mailbox, id, getModContent(), locator, false);
    }

    /** The item's content, or null when it has none. */
    public InputStream getContentStream() throws ServiceException {
        MailboxBlob blob = getBlob();
        if (blob == null) {
            return null;
        }
        try {
            short volumeId = com.lorlanix.cs.mailbox.util.MailItemHelper.findMyVolumeId(blob.getLocator()).get();
            return StoreManager.getReaderSMInstance(volumeId).getContent(blob);
        } catch (IOException e) {
            throw ServiceException.FAILURE("reading the content of item " + id, e);
        }
    }

    public byte[] getContent() throws ServiceException {
        try (InputStream in = getContentStream()) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw ServiceException.FAILURE("reading the content of item " + id, e);
        }
    }

    @Override
    public String toString() {
        return type.name().toLowerCase() + " " + id + " " + Arrays.toString(new Object[] { name });
    }


    /** The color that new folders and tags get unless told otherwise. */
    public static final long DEFAULT_COLOR_RGB = 0;

    /** A named section of an item's own key-value data. */
    public static class CustomMetadata extends java.util.LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
        private final String section;

        public CustomMetadata(String section) {
            this.section = section;
        }

        public String getSectionKey() {
            return section;
        }
    }

    /** The stored row of an item, as the mailbox reads it before it makes the item. */
    public static class UnderlyingData {
        public int id;
        public byte type;
        public int folderId;
        public int parentId = -1;
        public String name;
        /** The item's date, in seconds. */
        public int date;
        public String subject;
        /** The item's own metadata, in its encoded form. */
        public String metadata;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * Reads the row from its metadata: id, type, folder, parent and name, and the item's own
         * metadata under "meta"; a key that is missing leaves its field as it was.
         */
        public void deserialize(Metadata meta) throws ServiceException {
            id = intOf(meta, "id", id);
            type = (byte) intOf(meta, "type", type);
            folderId = intOf(meta, "folder", folderId);
            parentId = intOf(meta, "parent", parentId);
            name = meta.get("name") != null ? meta.get("name") : name;
            metadata = meta.get("meta") != null ? meta.get("meta") : metadata;
        }

        private static int intOf(Metadata meta, String key, int defaultValue) throws ServiceException {
            String value = meta.get(key);
            try {
                return value == null ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw ServiceException.PARSE_ERROR("metadata " + key + " is no number: " + value, e);
            }
        }
    }

    private int parentId = -1;
    private final java.util.Map<String, CustomMetadata> customData = new java.util.concurrent.ConcurrentHashMap<>();

    public com.lorlanix.cs.account.Account getAccount() throws ServiceException {
        return mailbox.getAccount();
    }

    /** The item that this one belongs to (a document's parent), or -1. */
    public int getParentId() {
        return parentId;
    }

    void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isTagged(String tagName) {
        return Arrays.asList(tags).contains(tagName);
    }

    /** A copy of the item's data of the section, or null when it has none. */
    public CustomMetadata getCustomData(String section) throws ServiceException {
        CustomMetadata data = customData.get(section);
        if (data == null) {
            return null;
        }
        CustomMetadata copy = new CustomMetadata(section);
        copy.putAll(data);
        return copy;
    }

    void setCustomData(CustomMetadata data) {
        CustomMetadata copy = new CustomMetadata(data.getSectionKey());
        copy.putAll(data);
        customData.put(data.getSectionKey(), copy);
    }

    public UnderlyingData getUnderlyingData() {
        if (row != null) {
            return row;
        }
        UnderlyingData data = new UnderlyingData();
        data.id = id;
        data.type = type.toByte();
        data.folderId = folderId;
        data.parentId = parentId;
        data.name = name;
        data.subject = getSubject();
        data.date = (int) (date / 1000);
        return data;
    }

    /**
     * The mailbox's item of the row; no row is a failure. A message row of an id that the mailbox
     * does not hold makes a message of the row that is not stored (such as one made for a device).
     */
    public static MailItem constructItem(Mailbox mbox, UnderlyingData data, boolean skipCache) throws ServiceException {
        if (data == null) {
            throw ServiceException.FAILURE("no item data to construct an item from", null);
        }
        if (Type.of(data.type) == Type.MESSAGE && mbox.getItemById(null, data.id, Type.UNKNOWN, false) == null) {
            Message msg = new Message(mbox, data.id, data.folderId, data.name, data.date * 1000L, null);
            ((MailItem) msg).row = data;
            return msg;
        }
        return mbox.getItemById(null, data.id, Type.of(data.type));
    }

    /** The row that an item not stored in its mailbox was made of, or null. */
    private UnderlyingData row;

    @Override
    public com.lorlanix.common.mailbox.MailItemType getMailItemType() {
        return com.lorlanix.common.mailbox.MailItemType.valueOf(type.name());
    }

    /** The change of the mailbox that last changed the item. */
    private int modSequence;
    /** The item's moves: each the change that moved it and the folder it was in before. */
    private final java.util.List<int[]> moves = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Integer getModifiedSequence() {
        return modSequence;
    }

    void setModifiedSequence(int changeId) {
        this.modSequence = changeId;
        this.changeDate = System.currentTimeMillis();
    }

    /** Puts the item in the folder by the change, keeping where it was before. */
    void move(int targetFolderId, int changeId) {
        if (targetFolderId != folderId) {
            moves.add(new int[] { changeId, folderId });
            folderId = targetFolderId;
        }
    }

    /** The folder the item was in at the change: before the first move after it, else its folder now. */
    public int getPrevFolderAtModseq(int modseq) {
        for (int[] move : moves) {
            if (move[0] > modseq) {
                return move[1];
            }
        }
        return folderId;
    }

    /** The flags argument that leaves an item's flags as they are. */
    public static final int FLAG_UNCHANGED = Integer.MIN_VALUE;
    /** The tags argument that leaves an item's tags as they are. */
    public static final String[] TAG_UNCHANGED = null;
    /** The id that asks for a new item's id to be given. */
    public static final int IDENTIFIER_UNASSIGNED = -1;

    /** When the item last changed, in milliseconds. */
    private volatile long changeDate = System.currentTimeMillis();
    /** The change at which the item was saved with its present content. */
    private int savedSequence;

    /** When the item last changed (was made, moved, modified), in milliseconds. */
    public long getChangeDate() {
        return changeDate;
    }

    void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    /** The change that last saved the item's content (its making or a new revision). */
    public int getSavedSequence() {
        return savedSequence;
    }

    void setSavedSequence(int changeId) {
        this.savedSequence = changeId;
    }

    /** The folders the item was in before its moves, as "change:folder" entries separated by ';', or null. */
    public String getPrevFolders() {
        if (moves.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int[] move : moves) {
            sb.append(sb.length() == 0 ? "" : ";").append(move[0]).append(':').append(move[1]);
        }
        return sb.toString();
    }

    /** The item's path from the user's root folder, such as "/Inbox/Work" ("/" for the root). */
    public String getPath() {
        if (id == Mailbox.ID_FOLDER_USER_ROOT) {
            return "/";
        }
        StringBuilder path = new StringBuilder("/" + name);
        MailItem item = this;
        while (item.folderId != Mailbox.ID_FOLDER_USER_ROOT && item.folderId != item.id) {
            item = mailbox.folderOrNull(item.folderId);
            if (item == null) {
                break;
            }
            path.insert(0, "/" + item.name);
        }
        return path.toString();
    }

    /** Items sort by id, the order in which they were made. */
    @Override
    public int compareTo(MailItem other) {
        return Integer.compare(id, other.id);
    }

    public boolean isTagged(Flag.FlagInfo flag) {
        return (flags & flag.toBitmask()) != 0;
    }

    /** The folder that holds the item (for a folder, its parent). */
    public MailItem getParent() throws ServiceException {
        return mailbox.getFolderById(null, folderId);
    }

    /** The size of the item's content (a folder's is the sum of its items'). */
    public long getTotalSize() {
        return size;
    }
}
