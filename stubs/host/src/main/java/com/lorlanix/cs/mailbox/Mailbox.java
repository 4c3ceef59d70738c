// Stand-in for the host server's mailbox: the items of one account, kept in memory, with the
// location of each item's content in the mail_item table and the content in the store of the
// current message volume.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StagedBlob;
import com.lorlanix.cs.store.StoreManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Mailbox {

    public static final int ID_FOLDER_USER_ROOT = 1;
    public static final int ID_FOLDER_INBOX = 2;
    public static final int ID_FOLDER_TRASH = 3;
    public static final int ID_FOLDER_SPAM = 4;
    public static final int ID_FOLDER_SENT = 5;
    public static final int ID_FOLDER_DRAFTS = 6;
    public static final int ID_FOLDER_CONTACTS = 7;
    public static final int ID_FOLDER_CALENDAR = 10;
    public static final int ID_FOLDER_TASKS = 15;
    public static final int ID_FOLDER_BRIEFCASE = 16;
    public static final int FIRST_USER_ID = 256;
    /** The folder above the user's folders, where the server keeps hidden folders of its own. */
    public static final int ID_FOLDER_ROOT = 11;

    public final MailboxLock lock = new MailboxLock();
    public final MailboxIndex index = new MailboxIndex(this);

    private final int id;
    private final String accountId;
    private final Map<Integer, MailItem> items = new ConcurrentHashMap<>();
    private final AtomicInteger lastItemId = new AtomicInteger(FIRST_USER_ID - 1);
    private final AtomicInteger lastChangeId = new AtomicInteger(1);
    /** The earlier revisions of each document, by version. */
    private final Map<Integer, Map<Integer, Document>> revisions = new ConcurrentHashMap<>();
    /** The grants on each folder: the rights given to each grantee (by id). */
    private final Map<Integer, Map<String, Short>> grants = new ConcurrentHashMap<>();

    Mailbox(int id, String accountId) {
        this.id = id;
        this.accountId = accountId;
        createSystemFolders();
    }

    public int getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public Account getAccount() throws ServiceException {
        Account account = Provisioning.getInstance().get(Key.AccountBy.id, accountId);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(accountId);
        }
        return account;
    }

    public int getLastItemId() {
        return lastItemId.get();
    }

    public int getLastChangeID() {
        return lastChangeId.get();
    }

    public Collection<MailItem> getItems() {
        return new ArrayList<>(items.values());
    }

    public MailItem getItemById(OperationContext octxt, int itemId, MailItem.Type type) throws ServiceException {
        MailItem item = items.get(itemId);
        if (item == null || (type != MailItem.Type.UNKNOWN && item.getType() != type)) {
            throw ServiceException.NOT_FOUND("no such item: " + itemId);
        }
        return item;
    }

    /**
     * Adds an item of the type to the folder; with content, its blob goes to the store of the
     * current message volume and its location to the mail_item table.
     */
    public MailItem addItem(OperationContext octxt, MailItem.Type type, int folderId, String name, long date,
            InputStream content) throws ServiceException {
        lock.lock();
        try {
            MailItem item = new MailItem(this, lastItemId.incrementAndGet(), type, folderId, name, date);
            if (content != null) {
                storeContent(item, content);
            }
            items.put(item.getId(), item);
            return item;
        } finally {
            lock.release();
        }
    }

    private void storeContent(MailItem item, InputStream content) throws ServiceException {
        int revision = lastChangeId.incrementAndGet();
        try {
            byte[] data = content.readAllBytes();
            StoreManager sm = StoreManager.getInstance();
            StagedBlob staged = sm.stage(new ByteArrayInputStream(data), data.length, this);
            MailboxBlob blob = sm.link(staged, this, item.getId(), revision);
            item.setSize(data.length);
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + DbMailItem.getMailItemTableName(this, false)
                    + " (mailbox_id, id, type, folder_id, date_, size_, locator, mod_content, blob_digest)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            try {
                stmt.setInt(1, id);
                stmt.setInt(2, item.getId());
                stmt.setShort(3, item.getType().toByte());
                stmt.setInt(4, item.getFolderId());
                stmt.setLong(5, item.getDate());
                stmt.setLong(6, data.length);
                stmt.setString(7, blob.getLocator());
                stmt.setInt(8, revision);
                stmt.setString(9, digest(data));
                stmt.executeUpdate();
                conn.commit();
            } finally {
                DbPool.closeStatement(stmt);
                DbPool.quietClose(conn);
            }
        } catch (IOException | SQLException e) {
            throw ServiceException.FAILURE("storing the content of item " + item.getId(), e);
        }
    }

    static String digest(byte[] data) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets what is cached of the items of the type; this stand-in caches nothing. */
    public void purge(MailItem.Type type) {
    }

    private void createSystemFolders() {
        Object[][] folders = { { ID_FOLDER_ROOT, ID_FOLDER_ROOT, "ROOT" }, { ID_FOLDER_USER_ROOT, ID_FOLDER_ROOT, "USER_ROOT" },
                { ID_FOLDER_INBOX, ID_FOLDER_USER_ROOT, "Inbox" }, { ID_FOLDER_TRASH, ID_FOLDER_USER_ROOT, "Trash" },
                { ID_FOLDER_SPAM, ID_FOLDER_USER_ROOT, "Junk" }, { ID_FOLDER_SENT, ID_FOLDER_USER_ROOT, "Sent" },
                { ID_FOLDER_DRAFTS, ID_FOLDER_USER_ROOT, "Drafts" },
                { ID_FOLDER_CONTACTS, ID_FOLDER_USER_ROOT, "Contacts" },
                { ID_FOLDER_CALENDAR, ID_FOLDER_USER_ROOT, "Calendar" }, { ID_FOLDER_TASKS, ID_FOLDER_USER_ROOT, "Tasks" },
                { ID_FOLDER_BRIEFCASE, ID_FOLDER_USER_ROOT, "Briefcase" } };
        for (Object[] folder : folders) {
            int folderId = (Integer) folder[0];
            items.put(folderId, new Folder(this, folderId, (Integer) folder[1], (String) folder[2], 0));
        }
    }

    /** The item, or null when the mailbox has no item of the id and type (there is no dumpster here). */
    public MailItem getItemById(OperationContext octxt, int itemId, MailItem.Type type, boolean fromDumpster) {
        MailItem item = fromDumpster ? null : items.get(itemId);
        return item == null || (type != MailItem.Type.UNKNOWN && item.getType() != type) ? null : item;
    }

    public Folder getFolderById(OperationContext octxt, int folderId) throws ServiceException {
        MailItem item = items.get(folderId);
        if (!(item instanceof Folder)) {
            throw MailServiceException.NO_SUCH_FOLDER(folderId);
        }
        return (Folder) item;
    }

    /** The folder of the name (in any case) in the parent folder. */
    public Folder getFolderByName(OperationContext octxt, int parentId, String name) throws ServiceException {
        for (MailItem item : items.values()) {
            if (item instanceof Folder && item.getId() != parentId && item.getFolderId() == parentId
                    && item.getName().equalsIgnoreCase(name)) {
                return (Folder) item;
            }
        }
        throw MailServiceException.NO_SUCH_FOLDER(name);
    }

    public Folder createFolder(OperationContext octxt, String name, int parentId, Folder.FolderOptions fopt)
            throws ServiceException {
        lock.lock();
        try {
            getFolderById(octxt, parentId);
            try {
                getFolderByName(octxt, parentId, name);
                throw MailServiceException.ALREADY_EXISTS(name);
            } catch (MailServiceException e) {
                if (!MailServiceException.NO_SUCH_FOLDER.equals(e.getCode())) {
                    throw e;
                }
            }
            Folder folder = new Folder(this, lastItemId.incrementAndGet(), parentId, name, System.currentTimeMillis());
            return insert(folder, null);
        } finally {
            lock.release();
        }
    }

    /** The items of the type in the folder, in the order they were made. */
    public List<MailItem> getItemList(OperationContext octxt, MailItem.Type type, int folderId) {
        List<MailItem> list = new ArrayList<>();
        for (MailItem item : items.values()) {
            if (item.getType() == type && item.getFolderId() == folderId && item.getId() != folderId) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingInt(MailItem::getId));
        return list;
    }

    /** The row of the parent's first child (a document's first item under it), or null. */
    public MailItem.UnderlyingData getFirstChildData(OperationContext octxt, MailItem parent) {
        MailItem first = null;
        for (MailItem item : items.values()) {
            if (item.getParentId() == parent.getId() && (first == null || item.getId() < first.getId())) {
                first = item;
            }
        }
        return first == null ? null : first.getUnderlyingData();
    }

    /**
     * Adds a document to the folder: its content goes to the store, a name already in the folder is
     * refused, and the parent (an item it belongs to) and custom data are kept with it.
     */
    public Document createDocument(OperationContext octxt, int folderId, String name, String contentType,
            String creator, InputStream content, MailItem parent, MailItem.CustomMetadata custom)
            throws ServiceException {
        lock.lock();
        try {
            getFolderById(octxt, folderId);
            for (MailItem item : getItemList(octxt, MailItem.Type.DOCUMENT, folderId)) {
                if (item.getName().equalsIgnoreCase(name)) {
                    throw MailServiceException.ALREADY_EXISTS(name);
                }
            }
            Document doc = new Document(this, lastItemId.incrementAndGet(), MailItem.Type.DOCUMENT, folderId, name,
                    System.currentTimeMillis(), contentType, creator);
            if (parent != null) {
                doc.setParentId(parent.getId());
            }
            if (custom != null) {
                doc.setCustomData(custom);
            }
            return insert(doc, content);
        } finally {
            lock.release();
        }
    }

    /** Adds the message to the folder that the options name; its blob is its raw bytes. */
    public Message addMessage(OperationContext octxt, com.lorlanix.cs.mime.ParsedMessage pm, DeliveryOptions dopt,
            DeliveryContext dctxt) throws ServiceException {
        lock.lock();
        try {
            getFolderById(octxt, dopt.getFolderId());
            Message msg = new Message(this, lastItemId.incrementAndGet(), dopt.getFolderId(), pm.getSubject(),
                    System.currentTimeMillis(), pm.getSender());
            return insert(msg, new ByteArrayInputStream(pm.getRawData()));
        } finally {
            lock.release();
        }
    }

    public Contact createContact(OperationContext octxt, com.lorlanix.cs.mime.ParsedContact pc, int folderId,
            String[] tags) throws ServiceException {
        lock.lock();
        try {
            getFolderById(octxt, folderId);
            Contact contact = new Contact(this, lastItemId.incrementAndGet(), folderId, System.currentTimeMillis(),
                    pc.getFields());
            if (tags != null) {
                contact.setTags(tags);
            }
            return insert(contact, null);
        } finally {
            lock.release();
        }
    }

    /** Replaces the contact's fields with the parsed contact's. */
    public void modifyContact(OperationContext octxt, int contactId, com.lorlanix.cs.mime.ParsedContact pc)
            throws ServiceException {
        Contact contact = (Contact) getItemById(octxt, contactId, MailItem.Type.CONTACT);
        contact.setFields(pc.getFields());
    }

    /** Tags the item with the name, or takes the tag off. */
    public void alterTag(OperationContext octxt, int itemId, MailItem.Type type, String tagName, boolean addTag,
            Object targetConstraint) throws ServiceException {
        MailItem item = getItemById(octxt, itemId, type);
        java.util.Set<String> tags = new java.util.LinkedHashSet<>(java.util.Arrays.asList(item.getTags()));
        if (addTag) {
            tags.add(tagName);
        } else {
            tags.remove(tagName);
        }
        item.setTags(tags.toArray(new String[0]));
    }

    /** Deletes the item and its row; the listeners hear of it with the item as it was. */
    public void delete(OperationContext octxt, int itemId, MailItem.Type type) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            items.remove(itemId);
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + DbMailItem.getMailItemTableName(this, false)
                    + " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
            try {
                int pos = DbMailItem.setMailboxId(stmt, this, 1);
                stmt.setInt(pos, itemId);
                stmt.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("deleting item " + itemId, e);
            } finally {
                DbPool.closeStatement(stmt);
                DbPool.quietClose(conn);
            }
            com.lorlanix.cs.session.PendingModifications mods = new com.lorlanix.cs.session.PendingModifications();
            mods.recordDeleted(new com.lorlanix.cs.session.PendingModifications.ModificationKey(accountId, itemId),
                    new com.lorlanix.cs.session.PendingModifications.Change(item.getType(), item));
            MailboxListener.notifyListeners(item.getType(), new MailboxListener.ChangeNotification(mods));
        } finally {
            lock.release();
        }
    }

    /** Gives the grantee (an account's id) the rights on the folder, in place of those it had. */
    public void grantAccess(OperationContext octxt, int itemId, String grantee, byte granteeType, short rights,
            String args, long expiry) throws ServiceException {
        Folder folder = getFolderById(octxt, itemId);
        if (octxt != null && !octxt.isUsingAdminPrivileges() && !accountId.equals(octxt.getAuthenticatedUserId())) {
            throw ServiceException.PERM_DENIED("only the owner can share folder " + itemId);
        }
        grants.computeIfAbsent(folder.getId(), id -> new ConcurrentHashMap<>()).put(grantee, rights);
    }

    /**
     * The rights of the account on the item: all for the owner (and an admin), else what the grants
     * on the item's folder (the folder's own, for a folder) give it.
     */
    public short getEffectivePermissions(Account authAccount, boolean asAdmin, int itemId, MailItem.Type type)
            throws ServiceException {
        MailItem item = getItemById(null, itemId, type);
        return asAdmin ? (short) ~0 : rights(authAccount.getId(), item);
    }

    private short rights(String granteeId, MailItem item) {
        if (accountId.equals(granteeId)) {
            return (short) ~0;
        }
        Map<String, Short> folderGrants = grants.get(item instanceof Folder ? item.getId() : item.getFolderId());
        Short rights = folderGrants == null ? null : folderGrants.get(granteeId);
        return rights == null ? 0 : rights;
    }

    /** Refuses the operation unless its account has the right on the item. */
    private void checkRight(OperationContext octxt, MailItem item, short right) throws ServiceException {
        if (octxt != null && !octxt.isUsingAdminPrivileges() && (rights(octxt.getAuthenticatedUserId(), item) & right) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on item " + item.getId());
        }
    }

    public Document getDocumentById(OperationContext octxt, int id) throws ServiceException {
        Document doc = (Document) getItemById(octxt, id, MailItem.Type.DOCUMENT);
        checkRight(octxt, doc, ACL.RIGHT_READ);
        return doc;
    }

    public Document getDocumentByUuid(OperationContext octxt, String uuid) throws ServiceException {
        return (Document) getItemByUuid(octxt, uuid, MailItem.Type.DOCUMENT);
    }

    /** The item of the uuid and type (any type for UNKNOWN), if the operation's account may read it. */
    public MailItem getItemByUuid(OperationContext octxt, String uuid, MailItem.Type type) throws ServiceException {
        for (MailItem item : items.values()) {
            if (item.getUuid().equals(uuid) && (type == MailItem.Type.UNKNOWN || item.getType() == type)) {
                checkRight(octxt, item, ACL.RIGHT_READ);
                return item;
            }
        }
        throw ServiceException.NOT_FOUND("no such item: " + uuid);
    }

    /** The revision of the version of the item: the item itself for its current version. */
    public MailItem getItemRevision(OperationContext octxt, int id, MailItem.Type type, int version)
            throws ServiceException {
        MailItem item = getItemById(octxt, id, type);
        checkRight(octxt, item, ACL.RIGHT_READ);
        if (item instanceof Document && ((Document) item).getVersion() == version) {
            return item;
        }
        Document revision = revisions.getOrDefault(id, Map.of()).get(version);
        if (revision == null) {
            throw ServiceException.NOT_FOUND("no revision " + version + " of item " + id);
        }
        return revision;
    }

    /**
     * Makes the file the document's next revision: the current one's row goes to the revision
     * table with its content where it is, and the new content to the store and the item's row.
     */
    public Document addDocumentRevision(OperationContext octxt, int docId, com.lorlanix.cs.mime.ParsedDocument pd)
            throws ServiceException {
        lock.lock();
        try {
            Document doc = (Document) getItemById(octxt, docId, MailItem.Type.DOCUMENT);
            checkRight(octxt, doc, ACL.RIGHT_WRITE);
            int revision = lastChangeId.incrementAndGet();
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement keep = conn.prepareStatement("INSERT INTO " + DbMailItem.getRevisionTableName(this, false)
                    + " (mailbox_id, item_id, version, date_, size_, locator, mod_content, blob_digest)"
                    + " SELECT mailbox_id, id, ?, date_, size_, locator, mod_content, blob_digest FROM "
                    + DbMailItem.getMailItemTableName(this, false) + " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
            PreparedStatement update = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                    + " SET size_ = ?, locator = ?, mod_content = ?, blob_digest = ?"
                    + " WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
            try (InputStream in = pd.getBlob().getInputStream()) {
                byte[] data = in.readAllBytes();
                StoreManager sm = StoreManager.getInstance();
                MailboxBlob blob = sm.link(sm.stage(new ByteArrayInputStream(data), data.length, this), this, docId, revision);
                keep.setInt(1, doc.getVersion());
                int pos = DbMailItem.setMailboxId(keep, this, 2);
                keep.setInt(pos, docId);
                keep.executeUpdate();
                update.setLong(1, data.length);
                update.setString(2, blob.getLocator());
                update.setInt(3, revision);
                update.setString(4, digest(data));
                pos = DbMailItem.setMailboxId(update, this, 5);
                update.setInt(pos, docId);
                update.executeUpdate();
                conn.commit();
                revisions.computeIfAbsent(docId, id -> new ConcurrentHashMap<>()).put(doc.getVersion(), doc.snapshot());
                doc.setSize(data.length);
                doc.nextRevision(pd.getFilename(), pd.getContentType(), pd.getCreator(), pd.getDescription(),
                        pd.isDescriptionEnabled());
            } catch (IOException | SQLException e) {
                throw ServiceException.FAILURE("adding a revision of document " + docId, e);
            } finally {
                DbPool.closeStatement(keep);
                DbPool.closeStatement(update);
                DbPool.quietClose(conn);
            }
            pd.getBlob().getFile().delete();
            return doc;
        } finally {
            lock.release();
        }
    }

    /** Renames the item and puts it in the folder; a document's name already in that folder is refused. */
    public void rename(OperationContext octxt, int id, MailItem.Type type, String name, int folderId)
            throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, id, type);
            checkRight(octxt, item, ACL.RIGHT_WRITE);
            getFolderById(octxt, folderId);
            for (MailItem other : getItemList(octxt, item.getType(), folderId)) {
                if (other.getId() != id && other.getName().equalsIgnoreCase(name)) {
                    throw MailServiceException.ALREADY_EXISTS(name);
                }
            }
            item.setName(name);
            if (item.getFolderId() != folderId) {
                item.setFolderId(folderId);
                DbPool.DbConnection conn = DbPool.getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                        + " SET folder_id = ? WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
                try {
                    stmt.setInt(1, folderId);
                    stmt.setInt(DbMailItem.setMailboxId(stmt, this, 2), id);
                    stmt.executeUpdate();
                    conn.commit();
                } catch (SQLException e) {
                    throw ServiceException.FAILURE("moving item " + id, e);
                } finally {
                    DbPool.closeStatement(stmt);
                    DbPool.quietClose(conn);
                }
            }
        } finally {
            lock.release();
        }
    }

    /** Keeps a new item (and its content), then tells the listeners of it. */
    private <T extends MailItem> T insert(T item, InputStream content) throws ServiceException {
        if (content != null) {
            storeContent(item, content);
        }
        items.put(item.getId(), item);
        com.lorlanix.cs.session.PendingModifications mods = new com.lorlanix.cs.session.PendingModifications();
        mods.recordCreated(new com.lorlanix.cs.session.PendingModifications.ModificationKey(accountId, item.getId()), item);
        MailboxListener.notifyListeners(item.getType(), new MailboxListener.ChangeNotification(mods));
        return item;
    }
}
