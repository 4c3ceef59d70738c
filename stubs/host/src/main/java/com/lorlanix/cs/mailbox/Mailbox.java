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
    /** The grants on each folder: the grant of each grantee (by id). */
    private final Map<Integer, Map<String, ACL.Grant>> grants = new ConcurrentHashMap<>();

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
            throw MailServiceException.NO_SUCH_ITEM(itemId);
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
            item.setModifiedSequence(content != null ? lastChangeId.get() : lastChangeId.incrementAndGet());
            items.put(item.getId(), item);
            return item;
        } finally {
            lock.release();
        }
    }

    private void storeContent(MailItem item, InputStream content) throws ServiceException {
        int revision = lastChangeId.incrementAndGet();
        item.setSavedSequence(revision);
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
            Folder systemFolder = new Folder(this, folderId, (Integer) folder[1], (String) folder[2], 0);
            systemFolder.setModifiedSequence(lastChangeId.get());
            systemFolder.setDefaultView(SYSTEM_FOLDER_VIEWS.getOrDefault(folderId, MailItem.Type.UNKNOWN));
            items.put(folderId, systemFolder);
        }
    }

    /** The item, or null when the mailbox has no item of the id and type (there is no dumpster here). */
    public MailItem getItemById(OperationContext octxt, int itemId, MailItem.Type type, boolean fromDumpster) {
        MailItem item = fromDumpster ? null : items.get(itemId);
        return item == null || (type != MailItem.Type.UNKNOWN && item.getType() != type) ? null : item;
    }

    public Folder getFolderById(OperationContext octxt, int folderId) throws ServiceException {
        MailItem item = items.get(folderId);
        if (item == null) {
            item = interimFolders.get(folderId);
        }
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
            folder.apply(fopt);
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
                    throw MailServiceException.DOCUMENT_ALREADY_EXISTS(name);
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
            long now = System.currentTimeMillis();
            Message msg = new Message(this, lastItemId.incrementAndGet(), dopt.getFolderId(), pm.getSubject(),
                    pm.getReceivedDate() > 0 ? pm.getReceivedDate() : now, pm.getSender());
            msg.setFlagBitmask(dopt.getFlags());
            insert(msg, new ByteArrayInputStream(pm.getRawData()));
            msg.setChangeDate(now); // received now: made and dated at the one moment
            return msg;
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
            List<Contact.Attachment> attachments = pc.getAttachments();
            if (attachments != null) {
                contact.setAttachments(attachments);
            }
            return insert(contact, attachments == null || attachments.isEmpty() ? null
                    : new ByteArrayInputStream(Contact.attachmentsBlob(attachments)));
        } finally {
            lock.release();
        }
    }

    /** Replaces the contact's fields with the parsed contact's. */
    public void modifyContact(OperationContext octxt, int contactId, com.lorlanix.cs.mime.ParsedContact pc)
            throws ServiceException {
        lock.lock();
        try {
            Contact contact = (Contact) getItemById(octxt, contactId, MailItem.Type.CONTACT);
            contact.setFields(pc.getFields());
            if (pc.getAttachments() != null) {
                contact.setAttachments(pc.getAttachments());
                replaceContent(contact, pc.getAttachments().isEmpty() ? null : Contact.attachmentsBlob(pc.getAttachments()));
            }
            modified(contact);
        } finally {
            lock.release();
        }
    }

    /** Tags the item with the name, or takes the tag off. */
    public void alterTag(OperationContext octxt, int itemId, MailItem.Type type, String tagName, boolean addTag,
            Object targetConstraint) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            java.util.Set<String> tags = new java.util.LinkedHashSet<>(java.util.Arrays.asList(item.getTags()));
            if (addTag) {
                tags.add(tagName);
            } else {
                tags.remove(tagName);
            }
            item.setTags(tags.toArray(new String[0]));
            modified(item);
        } finally {
            lock.release();
        }
    }

    /** Deletes the item and its row; the listeners hear of it with the item as it was. */
    public void delete(OperationContext octxt, int itemId, MailItem.Type type) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            if (item instanceof Folder) {
                for (MailItem child : getItems()) {
                    if (child.getFolderId() == itemId && child.getId() != itemId && items.containsKey(child.getId())) {
                        delete(octxt, child.getId(), child.getType());
                    }
                }
            }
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
            int changeId = lastChangeId.incrementAndGet();
            deletions.add(new int[] { (int) (System.currentTimeMillis() / 1000), itemId, item.getFolderId() });
            if (syncCutoff >= 0) {
                tombstones.add(new int[] { changeId, itemId, item.getType().toByte(), item.getFolderId() });
            }
            com.lorlanix.cs.session.PendingModifications mods = new com.lorlanix.cs.session.PendingLocalModifications();
            mods.recordDeleted(new com.lorlanix.cs.session.PendingModifications.ModificationKey(accountId, itemId),
                    new com.lorlanix.cs.session.PendingModifications.Change(item.getType(), item));
            notify(mods, item.getType(), changeId);
        } finally {
            lock.release();
        }
    }

    /**
     * Gives the grantee (an account's id, or a domain's, ... as its type says) the rights on the
     * folder, in place of those it had; the grant.
     */
    public ACL.Grant grantAccess(OperationContext octxt, int itemId, String grantee, byte granteeType, short rights,
            String args, long expiry) throws ServiceException {
        Folder folder = getFolderById(octxt, itemId);
        if (octxt != null && !octxt.isUsingAdminPrivileges() && !accountId.equals(octxt.getAuthenticatedUserId())) {
            throw ServiceException.PERM_DENIED("only the owner can share folder " + itemId);
        }
        Account granteeAccount = granteeType == ACL.GRANTEE_USER ? Provisioning.getInstance().get(Key.AccountBy.id, grantee) : null;
        ACL.Grant grant = new ACL.Grant(grantee, granteeType, granteeAccount == null ? null : granteeAccount.getName(), rights);
        grants.computeIfAbsent(folder.getId(), id -> new ConcurrentHashMap<>()).put(grantee, grant);
        return grant;
    }

    /** Takes the grantee's grant on the folder away. */
    public void revokeAccess(OperationContext octxt, int itemId, String grantee) throws ServiceException {
        Folder folder = getFolderById(octxt, itemId);
        if (octxt != null && !octxt.isUsingAdminPrivileges() && !accountId.equals(octxt.getAuthenticatedUserId())) {
            throw ServiceException.PERM_DENIED("only the owner can share folder " + itemId);
        }
        Map<String, ACL.Grant> folderGrants = grants.get(folder.getId());
        if (folderGrants != null) {
            folderGrants.remove(grantee);
        }
    }

    /** The grants on the folder, or null when it has none. */
    ACL getACL(int folderId) {
        Map<String, ACL.Grant> folderGrants = grants.get(folderId);
        return folderGrants == null || folderGrants.isEmpty() ? null : new ACL(new ArrayList<>(folderGrants.values()));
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
        Map<String, ACL.Grant> folderGrants = grants.get(item instanceof Folder ? item.getId() : item.getFolderId());
        ACL.Grant grant = folderGrants == null ? null : folderGrants.get(granteeId);
        return grant == null ? 0 : grant.getGrantedRights();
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
                modified(doc, revision);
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
            int changeId = lastChangeId.incrementAndGet();
            if (item.getFolderId() != folderId) {
                item.move(folderId, changeId);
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
            modified(item, changeId);
        } finally {
            lock.release();
        }
    }

    /** Keeps a new item (and its content), then tells the listeners of it. */
    private <T extends MailItem> T insert(T item, InputStream content) throws ServiceException {
        if (content != null) {
            storeContent(item, content);
        }
        int changeId = content != null ? lastChangeId.get() : lastChangeId.incrementAndGet();
        item.setModifiedSequence(changeId);
        if (content == null) {
            item.setSavedSequence(changeId);
        }
        items.put(item.getId(), item);
        com.lorlanix.cs.session.PendingModifications mods = new com.lorlanix.cs.session.PendingLocalModifications();
        mods.recordCreated(new com.lorlanix.cs.session.PendingModifications.ModificationKey(accountId, item.getId()), item);
        notify(mods, item.getType(), changeId);
        return item;
    }

    /** The kind of item that each system folder shows. */
    private static final Map<Integer, MailItem.Type> SYSTEM_FOLDER_VIEWS = Map.of(ID_FOLDER_INBOX, MailItem.Type.MESSAGE,
            ID_FOLDER_SPAM, MailItem.Type.MESSAGE, ID_FOLDER_SENT, MailItem.Type.MESSAGE, ID_FOLDER_DRAFTS,
            MailItem.Type.MESSAGE, ID_FOLDER_CONTACTS, MailItem.Type.CONTACT, ID_FOLDER_CALENDAR,
            MailItem.Type.APPOINTMENT, ID_FOLDER_TASKS, MailItem.Type.TASK, ID_FOLDER_BRIEFCASE, MailItem.Type.DOCUMENT);

    /** The id that asks for a new item's id to be given, as saveDraft takes it. */
    public static final int ID_AUTO_INCREMENT = -1;

    /** The interim folders (mountpoints of shared sub-folders) that live only in memory. */
    private final Map<Integer, Folder> interimFolders = new ConcurrentHashMap<>();
    /** The sessions that hear of this mailbox's changes. */
    private final List<com.lorlanix.cs.session.Session> sessions = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The deleted items since sync tracking began: each its deleting change, id, type and last folder. */
    private final List<int[]> tombstones = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The change at which sync tracking began, or -1 before. */
    private volatile int syncCutoff = -1;
    /** The mailbox's own configuration sections, each metadata in its encoded form. */
    private final Map<String, String> config = new ConcurrentHashMap<>();

    /** The folder of the id (an interim one too), or null. */
    Folder folderOrNull(int folderId) {
        MailItem item = items.get(folderId);
        if (item == null) {
            item = interimFolders.get(folderId);
        }
        return item instanceof Folder ? (Folder) item : null;
    }

    void addInterimFolder(Folder folder) {
        interimFolders.put(folder.getId(), folder);
    }

    public void addListener(com.lorlanix.cs.session.Session session) {
        if (!sessions.contains(session)) {
            sessions.add(session);
        }
    }

    public void removeListener(com.lorlanix.cs.session.Session session) {
        sessions.remove(session);
    }

    /** Tells the mailbox listeners of the type and the mailbox's sessions of a change. */
    private void notify(com.lorlanix.cs.session.PendingModifications mods, MailItem.Type type, int changeId) {
        MailboxListener.notifyListeners(type, new MailboxListener.ChangeNotification(mods));
        for (com.lorlanix.cs.session.Session session : sessions) {
            try {
                session.notifyPendingChanges(mods, changeId, null);
            } catch (RuntimeException e) {
                com.lorlanix.common.util.LorlanixLog.mailbox.warn("session %s failed", session.getSessionId(), e);
            }
        }
    }

    /** Records that a change modified the item and tells of it. */
    private void modified(MailItem item, int changeId) {
        item.setModifiedSequence(changeId);
        com.lorlanix.cs.session.PendingModifications mods = new com.lorlanix.cs.session.PendingLocalModifications();
        mods.recordModified(new com.lorlanix.cs.session.PendingModifications.ModificationKey(accountId, item.getId()),
                new com.lorlanix.cs.session.PendingModifications.Change(item, null));
        notify(mods, item.getType(), changeId);
    }

    private void modified(MailItem item) {
        modified(item, lastChangeId.incrementAndGet());
    }

    public Message getMessageById(OperationContext octxt, int id) throws ServiceException {
        return (Message) getItemById(octxt, id, MailItem.Type.MESSAGE);
    }

    /** Puts the item in the folder, keeping the folder it was in before for the sync of changes. */
    public void move(OperationContext octxt, int itemId, MailItem.Type type, int targetId) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            checkRight(octxt, item, ACL.RIGHT_WRITE);
            getFolderById(octxt, targetId);
            if (item.getFolderId() == targetId) {
                return;
            }
            int changeId = lastChangeId.incrementAndGet();
            item.move(targetId, changeId);
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                    + " SET folder_id = ? WHERE " + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
            try {
                stmt.setInt(1, targetId);
                stmt.setInt(DbMailItem.setMailboxId(stmt, this, 2), itemId);
                stmt.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("moving item " + itemId, e);
            } finally {
                DbPool.closeStatement(stmt);
                DbPool.quietClose(conn);
            }
            modified(item, changeId);
        } finally {
            lock.release();
        }
    }

    /** Sets or clears the flag of the item. */
    public void alterTag(OperationContext octxt, int itemId, MailItem.Type type, Flag.FlagInfo flag, boolean addTag,
            Object targetConstraint) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            int flags = addTag ? item.getFlagBitmask() | flag.toBitmask() : item.getFlagBitmask() & ~flag.toBitmask();
            if (flags != item.getFlagBitmask()) {
                item.setFlagBitmask(flags);
                modified(item);
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Saves the message as a draft, as below; the draft's origin (the message it replies to or
     * forwards, the identity and account it is sent as, when it is to be sent) is not kept here.
     */
    public Message saveDraft(OperationContext octxt, com.lorlanix.cs.mime.ParsedMessage pm, int id, String origId,
            String replyType, String identityId, String accountId, long autoSendTime) throws ServiceException {
        return saveDraft(octxt, pm, id);
    }

    /**
     * Saves the message as a draft: a new one in Drafts for ID_AUTO_INCREMENT, else as the new
     * content of the draft of that id.
     */
    public Message saveDraft(OperationContext octxt, com.lorlanix.cs.mime.ParsedMessage pm, int id)
            throws ServiceException {
        lock.lock();
        try {
            if (id == ID_AUTO_INCREMENT) {
                Message msg = new Message(this, lastItemId.incrementAndGet(), ID_FOLDER_DRAFTS, pm.getSubject(),
                        pm.getReceivedDate() > 0 ? pm.getReceivedDate() : System.currentTimeMillis(), pm.getSender());
                msg.setFlagBitmask(Flag.BITMASK_DRAFT);
                return insert(msg, new ByteArrayInputStream(pm.getRawData()));
            }
            Message msg = getMessageById(octxt, id);
            byte[] data = pm.getRawData();
            int revision = lastChangeId.incrementAndGet();
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                    + " SET size_ = ?, locator = ?, mod_content = ?, blob_digest = ? WHERE "
                    + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
            try {
                StoreManager sm = StoreManager.getInstance();
                MailboxBlob blob = sm.link(sm.stage(new ByteArrayInputStream(data), data.length, this), this, id, revision);
                stmt.setLong(1, data.length);
                stmt.setString(2, blob.getLocator());
                stmt.setInt(3, revision);
                stmt.setString(4, digest(data));
                stmt.setInt(DbMailItem.setMailboxId(stmt, this, 5), id);
                stmt.executeUpdate();
                conn.commit();
            } catch (IOException | SQLException e) {
                throw ServiceException.FAILURE("saving draft " + id, e);
            } finally {
                DbPool.closeStatement(stmt);
                DbPool.quietClose(conn);
            }
            msg.setSize(data.length);
            msg.setSavedSequence(revision);
            msg.setName(pm.getSubject());
            msg.setSender(pm.getSender());
            modified(msg, revision);
            return msg;
        } finally {
            lock.release();
        }
    }

    /**
     * The items of the type (any for UNKNOWN) that changes after lastSync made or changed: first
     * those in the folders (all when folderIds is null), then those now elsewhere.
     */
    public com.lorlanix.common.util.Pair<List<Integer>, com.lorlanix.cs.mailbox.util.TypedIdList> getModifiedItems(
            OperationContext octxt, int lastSync, MailItem.Type type, java.util.Set<Integer> folderIds)
            throws ServiceException {
        return getModifiedItems(octxt, lastSync, 0, type, folderIds);
    }

    /** As getModifiedItems, of the items dated (in seconds) at or after sinceDate when it is above 0. */
    public com.lorlanix.common.util.Pair<List<Integer>, com.lorlanix.cs.mailbox.util.TypedIdList> getModifiedItems(
            OperationContext octxt, int lastSync, int sinceDate, MailItem.Type type, java.util.Set<Integer> folderIds)
            throws ServiceException {
        List<Integer> modified = new ArrayList<>();
        com.lorlanix.cs.mailbox.util.TypedIdList missed = new com.lorlanix.cs.mailbox.util.TypedIdList();
        List<MailItem> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparingInt(MailItem::getId));
        for (MailItem item : list) {
            if ((type == MailItem.Type.UNKNOWN || item.getType() == type) && item.getModifiedSequence() > lastSync
                    && (sinceDate <= 0 || item.getDate() / 1000 >= sinceDate)) {
                if (folderIds == null || folderIds.contains(item.getFolderId())) {
                    modified.add(item.getId());
                } else {
                    missed.add(item.getType(), item.getId());
                }
            }
        }
        return new com.lorlanix.common.util.Pair<>(modified, missed);
    }

    /** The folders that changes after lastSync made or changed (every folder for a lastSync below 1). */
    public List<Folder> getModifiedFolders(int lastSync) {
        List<Folder> folders = new ArrayList<>();
        for (MailItem item : items.values()) {
            if (item instanceof Folder && item.getModifiedSequence() > lastSync) {
                folders.add((Folder) item);
            }
        }
        folders.sort(Comparator.comparingInt(MailItem::getId));
        return folders;
    }

    /** Starts keeping tombstones of the items deleted from now on, unless it does already. */
    public synchronized void beginTrackingSync() {
        if (syncCutoff < 0) {
            syncCutoff = lastChangeId.get();
        }
    }

    /** The change before which no tombstones are kept: where sync tracking began, else the last change. */
    public int getSyncCutoff() {
        return syncCutoff >= 0 ? syncCutoff : lastChangeId.get();
    }

    /** The ids of the items of the types that changes after lastSync deleted. */
    public List<Integer> getTombstones(int lastSync, java.util.Set<MailItem.Type> types) throws ServiceException {
        if (lastSync < getSyncCutoff()) {
            throw MailServiceException.MUST_RESYNC(lastSync);
        }
        List<Integer> ids = new ArrayList<>();
        for (int[] tombstone : tombstones) {
            if (tombstone[0] > lastSync && types.contains(MailItem.Type.of((byte) tombstone[2]))) {
                ids.add(tombstone[1]);
            }
        }
        return ids;
    }

    /** The ids of the items that changes after lastSync deleted from the folder. */
    public List<Integer> getDumpsterItems(int lastSync, int folderId, int maxTrack) throws ServiceException {
        if (lastSync < getSyncCutoff()) {
            throw MailServiceException.MUST_RESYNC(lastSync);
        }
        List<Integer> ids = new ArrayList<>();
        for (int[] tombstone : tombstones) {
            if (tombstone[0] > lastSync && tombstone[3] == folderId) {
                ids.add(tombstone[1]);
            }
        }
        return ids;
    }

    /** The section of the mailbox's configuration, or null when it has none. */
    public Metadata getConfig(OperationContext octxt, String section) throws ServiceException {
        String encoded = config.get(section);
        return encoded == null ? null : new Metadata(encoded);
    }

    /** Sets the section of the mailbox's configuration; null removes it. */
    public void setConfig(OperationContext octxt, String section, Metadata md) throws ServiceException {
        if (md == null) {
            config.remove(section);
        } else {
            config.put(section, md.toString());
        }
    }

    public void deleteConfig(OperationContext octxt, String section) throws ServiceException {
        config.remove(section);
    }

    public MailSender getMailSender() {
        return new MailSender();
    }

    /** Whether the account's attachments are indexed (lorlanixAttachmentsIndexingEnabled, on by default). */
    public boolean attachmentsIndexingEnabled() throws ServiceException {
        return getAccount().getBooleanAttr("lorlanixAttachmentsIndexingEnabled", true);
    }

    public void setFolderDefaultView(OperationContext octxt, int folderId, MailItem.Type view) throws ServiceException {
        lock.lock();
        try {
            Folder folder = getFolderById(octxt, folderId);
            folder.setDefaultView(view);
            modified(folder);
        } finally {
            lock.release();
        }
    }

    /** Turns mobile sync of the folder off or on. */
    public void setActiveSyncDisabled(OperationContext octxt, int folderId, boolean disabled) throws ServiceException {
        lock.lock();
        try {
            Folder folder = getFolderById(octxt, folderId);
            checkRight(octxt, folder, ACL.RIGHT_WRITE);
            folder.setActiveSyncDisabled(disabled);
            modified(folder);
        } finally {
            lock.release();
        }
    }

    /** The (date in seconds, id) of each item that the query selects, in its order. */
    public List<com.lorlanix.common.util.Pair<Integer, Integer>> getDateAndItemIdList(OperationContext octxt,
            DbMailItem.QueryParams params) throws ServiceException {
        List<com.lorlanix.common.util.Pair<Integer, Integer>> list = new ArrayList<>();
        for (MailItem item : query(params)) {
            list.add(new com.lorlanix.common.util.Pair<>((int) (item.getDate() / 1000), item.getId()));
        }
        return list;
    }

    /** The id of each item that the query selects, in its order. */
    public List<Integer> getItemIdList(OperationContext octxt, DbMailItem.QueryParams params) throws ServiceException {
        List<Integer> ids = new ArrayList<>();
        for (MailItem item : query(params)) {
            ids.add(item.getId());
        }
        return ids;
    }

    private List<MailItem> query(DbMailItem.QueryParams params) {
        List<MailItem> selected = new ArrayList<>();
        for (MailItem item : items.values()) {
            if (!(item instanceof Folder) && params.matches(item)) {
                selected.add(item);
            }
        }
        selected.sort(params.comparator());
        return selected;
    }

    /** The rights of the operation's account on the item (all for an admin). */
    public short getEffectivePermissions(OperationContext octxt, int itemId, MailItem.Type type) throws ServiceException {
        MailItem item = getItemById(octxt, itemId, type);
        return octxt == null || octxt.isUsingAdminPrivileges() ? (short) ~0 : rights(octxt.getAuthenticatedUserId(), item);
    }

    // ---- calendar items: appointments and tasks, each the invites of one UID (see CalendarItem) ----

    /** What addInvite did: the calendar item, the invite's mail item id and component, the change. */
    public static class AddInviteData {
        public final int calItemId;
        public final int invId;
        public final int compNum;
        public final int modSeq;
        public final int rev;

        public AddInviteData(int calItemId, int invId, int compNum, int modSeq, int rev) {
            this.calItemId = calItemId;
            this.invId = invId;
            this.compNum = compNum;
            this.modSeq = modSeq;
            this.rev = rev;
        }
    }

    /** An invite to set on a calendar item, with the message that carries it (or null). */
    public static class SetCalendarItemData {
        public com.lorlanix.cs.mailbox.calendar.Invite invite;
        public com.lorlanix.cs.mime.ParsedMessage message;
    }

    public CalendarItem getCalendarItemById(OperationContext octxt, int id) throws ServiceException {
        MailItem item = items.get(id);
        if (!(item instanceof CalendarItem)) {
            throw MailServiceException.NO_SUCH_ITEM(id);
        }
        return (CalendarItem) item;
    }

    /** The calendar item of the id, or null for no id (a message whose invite no calendar item holds yet). */
    public CalendarItem getCalendarItemById(OperationContext octxt, com.lorlanix.cs.service.util.ItemId iid)
            throws ServiceException {
        return iid == null ? null : getCalendarItemById(octxt, iid.getId());
    }

    /** The calendar item of the UID, or null. */
    public CalendarItem getCalendarItemByUid(OperationContext octxt, String uid) throws ServiceException {
        if (uid == null) {
            return null;
        }
        for (MailItem item : items.values()) {
            if (item instanceof CalendarItem && uid.equals(((CalendarItem) item).getUid())) {
                return (CalendarItem) item;
            }
        }
        return null;
    }

    /**
     * The calendar items of the folder (of every folder but the excluded ones when folderId is -1)
     * that have an instance in [start, end) (end -1: no end), by start.
     */
    public List<CalendarItem> getCalendarItemsForRange(OperationContext octxt, long start, long end, int folderId,
            int[] excludeFolders) throws ServiceException {
        long to = end < 0 ? Long.MAX_VALUE : end;
        java.util.Set<Integer> excluded = new java.util.HashSet<>();
        if (excludeFolders != null) {
            for (int f : excludeFolders) {
                excluded.add(f);
            }
        }
        List<CalendarItem> list = new ArrayList<>();
        for (MailItem item : items.values()) {
            if (!(item instanceof CalendarItem) || (folderId != -1 && item.getFolderId() != folderId)
                    || excluded.contains(item.getFolderId())) {
                continue;
            }
            CalendarItem calItem = (CalendarItem) item;
            long s = calItem.getStartTime();
            long e = calItem.getEndTime();
            if ((s == 0 && e == 0) || (s < to && (e == 0 || e > start))) {
                list.add(calItem);
            }
        }
        list.sort(Comparator.comparingLong(CalendarItem::getStartTime).thenComparingInt(MailItem::getId));
        return list;
    }

    public AddInviteData addInvite(OperationContext octxt, com.lorlanix.cs.mailbox.calendar.Invite inv, int folderId) throws ServiceException {
        return addInvite(octxt, inv, folderId, null, false, false, true);
    }

    public AddInviteData addInvite(OperationContext octxt, com.lorlanix.cs.mailbox.calendar.Invite inv, int folderId,
            com.lorlanix.cs.mime.ParsedMessage pm) throws ServiceException {
        return addInvite(octxt, inv, folderId, pm, false, false, true);
    }

    /**
     * Puts the invite on the calendar item of its UID (made in the folder when there is none): a
     * REPLY sets the replying attendees' answers, any other method puts the invite in place of the
     * one of its recurrence id (of all invites when discardExistingInvites). An invite without a
     * mail item id gets one. Null when there is nothing to change (a reply or cancel for no item).
     */
    public AddInviteData addInvite(OperationContext octxt, com.lorlanix.cs.mailbox.calendar.Invite inv, int folderId,
            com.lorlanix.cs.mime.ParsedMessage pm, boolean preserveExistingAlarms, boolean discardExistingInvites,
            boolean addRevision) throws ServiceException {
        lock.lock();
        try {
            CalendarItem calItem = getCalendarItemByUid(octxt, inv.getUid());
            boolean reply = com.lorlanix.common.calendar.ZCalendar.ICalTok.REPLY.toString().equalsIgnoreCase(inv.getMethod());
            if (calItem == null && (reply || inv.isCancel())) {
                return null;
            }
            if (inv.getMailItemId() <= 0) {
                inv.setMailItemId(lastItemId.incrementAndGet());
            }
            if (reply) {
                com.lorlanix.cs.mailbox.calendar.Invite target = calItem.getInvite(inv.getRecurId());
                if (target == null) {
                    target = calItem.getDefaultInviteOrNull();
                }
                for (com.lorlanix.cs.mailbox.calendar.ZAttendee at : inv.getAttendees()) {
                    CalendarItem.setPartStat(target, at.getCn(), at.getAddress(), at.getSentBy(), at.getRole(),
                            at.getPartStat(), at.getRsvp());
                    calItem.setReply(new CalendarItem.ReplyInfo(at, inv.getSeqNo(), inv.getDTStamp(), inv.getRecurId()));
                }
                com.lorlanix.cs.mailbox.calendar.ZAttendee me = target.getMatchingAttendee(getAccount());
                if (me != null && !target.isOrganizer()) {
                    target.setPartStat(me.getPartStat());
                }
                int changeId = saveCalendarItem(calItem, false);
                return new AddInviteData(calItem.getId(), target.getMailItemId(), target.getComponentNum(), changeId, changeId);
            }
            boolean created = calItem == null;
            if (created) {
                getFolderById(octxt, folderId);
                int id = lastItemId.incrementAndGet();
                calItem = inv.isTodo() ? new Task(this, id, folderId, inv.getName(), System.currentTimeMillis())
                        : new Appointment(this, id, folderId, inv.getName(), System.currentTimeMillis());
            }
            if (!created) {
                checkOrganizer(calItem, inv);
            }
            calItem.putInvite(inv, CalendarItem.rawOf(pm), discardExistingInvites, preserveExistingAlarms);
            int changeId = created ? insertCalendarItem(calItem) : saveCalendarItem(calItem, true);
            return new AddInviteData(calItem.getId(), inv.getMailItemId(), inv.getComponentNum(), changeId, changeId);
        } finally {
            lock.release();
        }
    }

    /**
     * Sets the calendar item of the default invite's UID to that invite and the exceptions (made in
     * the folder when there is none), with the flags and tags.
     */
    public CalendarItem setCalendarItem(OperationContext octxt, int folderId, int flags, String[] tags,
            SetCalendarItemData defaultInv, SetCalendarItemData[] exceptions, List<CalendarItem.ReplyInfo> replies,
            long nextAlarm) throws ServiceException {
        lock.lock();
        try {
            com.lorlanix.cs.mailbox.calendar.Invite def = defaultInv.invite;
            CalendarItem calItem = getCalendarItemByUid(octxt, def.getUid());
            boolean created = calItem == null;
            if (created) {
                getFolderById(octxt, folderId);
                int id = lastItemId.incrementAndGet();
                calItem = def.isTodo() ? new Task(this, id, folderId, def.getName(), System.currentTimeMillis())
                        : new Appointment(this, id, folderId, def.getName(), System.currentTimeMillis());
            }
            if (!created) {
                checkOrganizer(calItem, def);
            }
            if (def.getMailItemId() <= 0) {
                def.setMailItemId(lastItemId.incrementAndGet());
            }
            calItem.putInvite(def, CalendarItem.rawOf(defaultInv.message), true, false);
            if (exceptions != null) {
                for (SetCalendarItemData ex : exceptions) {
                    if (ex.invite.getMailItemId() <= 0) {
                        ex.invite.setMailItemId(lastItemId.incrementAndGet());
                    }
                    calItem.putInvite(ex.invite, CalendarItem.rawOf(ex.message), false, false);
                }
            }
            if (replies != null) {
                for (CalendarItem.ReplyInfo r : replies) {
                    com.lorlanix.cs.mailbox.calendar.Invite target = calItem.getInvite(r.getRecurId());
                    if (target != null) {
                        com.lorlanix.cs.mailbox.calendar.ZAttendee at = r.getAttendee();
                        CalendarItem.setPartStat(target, at.getCn(), at.getAddress(), at.getSentBy(), at.getRole(),
                                at.getPartStat(), at.getRsvp());
                    }
                    calItem.setReply(r);
                }
            }
            calItem.setFlagBitmask(flags);
            if (tags != null) {
                calItem.setTags(tags);
            }
            if (created) {
                insertCalendarItem(calItem);
            } else {
                saveCalendarItem(calItem, true);
            }
            return calItem;
        } finally {
            lock.release();
        }
    }

    /**
     * Sets the attendee's answer (PARTSTAT) on the invite of the recurrence id (the series when
     * null or when the item has no such exception), and the account's own answer when it is theirs.
     */
    public void modifyPartStat(OperationContext octxt, int calItemId, com.lorlanix.cs.mailbox.calendar.RecurId recurId, String cn, String address,
            String sentBy, String role, String partStat, Boolean needsReply, int seqNo, long dtStamp)
            throws ServiceException {
        lock.lock();
        try {
            CalendarItem calItem = getCalendarItemById(octxt, calItemId);
            com.lorlanix.cs.mailbox.calendar.Invite inv = recurId == null ? null : calItem.getInvite(recurId);
            if (inv == null) {
                inv = calItem.getDefaultInviteOrNull();
            }
            if (inv == null) {
                throw MailServiceException.NO_SUCH_ITEM(calItemId);
            }
            CalendarItem.setPartStat(inv, cn, address, sentBy, role, partStat, needsReply);
            com.lorlanix.cs.mailbox.calendar.ZAttendee me = inv.getMatchingAttendee(getAccount());
            if (me != null && me.addressMatches(address)) {
                inv.setPartStat(partStat);
                inv.setRsvp(needsReply != null && needsReply);
            }
            saveCalendarItem(calItem, true);
        } finally {
            lock.release();
        }
    }

    /** Refuses an invite that would give the calendar item another organizer than the one it has. */
    private static void checkOrganizer(CalendarItem calItem, com.lorlanix.cs.mailbox.calendar.Invite inv)
            throws ServiceException {
        com.lorlanix.cs.mailbox.calendar.Invite old = calItem.getDefaultInviteOrNull();
        if (old != null && old.hasOrganizer() && inv.hasOrganizer()
                && !old.getOrganizer().addressMatches(inv.getOrganizer().getAddress())) {
            throw new BadOrganizerException("Changing ORGANIZER of an appointment/task is not allowed: old="
                    + old.getOrganizer().getAddress() + ", new=" + inv.getOrganizer().getAddress());
        }
    }

    /** Keeps a new calendar item with its blob and row; the change. */
    private int insertCalendarItem(CalendarItem calItem) throws ServiceException {
        insert(calItem, new ByteArrayInputStream(calItem.buildBlob()));
        return calItem.getModifiedSequence();
    }

    /** Writes the calendar item's blob again (a new revision, its row in step) when asked; the change. */
    private int saveCalendarItem(CalendarItem calItem, boolean newContent) throws ServiceException {
        int revision = lastChangeId.incrementAndGet();
        byte[] data = calItem.buildBlob();
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                + " SET size_ = ?, locator = ?, mod_content = ?, blob_digest = ? WHERE "
                + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
        try {
            StoreManager sm = StoreManager.getInstance();
            MailboxBlob blob = sm.link(sm.stage(new ByteArrayInputStream(data), data.length, this), this,
                    calItem.getId(), revision);
            stmt.setLong(1, data.length);
            stmt.setString(2, blob.getLocator());
            stmt.setInt(3, revision);
            stmt.setString(4, digest(data));
            stmt.setInt(DbMailItem.setMailboxId(stmt, this, 5), calItem.getId());
            stmt.executeUpdate();
            conn.commit();
        } catch (IOException | SQLException e) {
            throw ServiceException.FAILURE("saving calendar item " + calItem.getId(), e);
        } finally {
            DbPool.closeStatement(stmt);
            DbPool.quietClose(conn);
        }
        calItem.setSize(data.length);
        calItem.setSavedSequence(revision);
        modified(calItem, revision);
        return revision;
    }

    /** The size of the mailbox: the sizes of its items' contents. */
    public long getSize() {
        long size = 0;
        for (MailItem item : items.values()) {
            size += item.getSize();
        }
        return size;
    }

    // ---- tags, lists of items and folders, copies and changes, as the EWS operations use them ----

    /** The mailbox's tags, by id; items carry them by name. */
    private final Map<Integer, Tag> tags = new ConcurrentHashMap<>();
    /** Each deleted item: when (in seconds), its id and the folder it was in. */
    private final List<int[]> deletions = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Makes a tag of the name and color; a name the mailbox has already (in any case) is refused. */
    /** A tag of an RGB color: the stand-in keeps color indexes only, so the tag gets index 0 (none). */
    public Tag createTag(OperationContext octxt, String name, com.lorlanix.common.mailbox.Color color) throws ServiceException {
        return createTag(octxt, name, (byte) 0);
    }

    public Tag createTag(OperationContext octxt, String name, byte color) throws ServiceException {
        lock.lock();
        try {
            if (getTagByName(octxt, name) != null) {
                throw MailServiceException.ALREADY_EXISTS(name);
            }
            Tag tag = new Tag(this, lastItemId.incrementAndGet(), name, color, System.currentTimeMillis());
            tag.setModifiedSequence(lastChangeId.incrementAndGet());
            tags.put(tag.getId(), tag);
            return tag;
        } finally {
            lock.release();
        }
    }

    /** The tag of the name (in any case), or null when the mailbox has none. */
    public Tag getTagByName(OperationContext octxt, String name) throws ServiceException {
        for (Tag tag : tags.values()) {
            if (tag.getName().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        return null;
    }

    /** The mailbox's tags, in the order they were made. */
    public List<Tag> getTagList(OperationContext octxt) throws ServiceException {
        List<Tag> list = new ArrayList<>(tags.values());
        list.sort(Comparator.comparingInt(MailItem::getId));
        return list;
    }

    /**
     * Sets the item's flags (unless FLAG_UNCHANGED) and tags (unless TAG_UNCHANGED), in place of
     * those it had.
     */
    public void setTags(OperationContext octxt, int itemId, MailItem.Type type, int flags, String[] tagNames)
            throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            checkRight(octxt, item, ACL.RIGHT_WRITE);
            if (flags != MailItem.FLAG_UNCHANGED) {
                item.setFlagBitmask(flags);
            }
            if (tagNames != MailItem.TAG_UNCHANGED) {
                item.setTags(tagNames);
            }
            modified(item);
        } finally {
            lock.release();
        }
    }

    /** Sets the item's data of the metadata's section, in place of what it had there. */
    public void setCustomData(OperationContext octxt, int itemId, MailItem.Type type, MailItem.CustomMetadata custom)
            throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            checkRight(octxt, item, ACL.RIGHT_WRITE);
            item.setCustomData(custom);
            modified(item);
        } finally {
            lock.release();
        }
    }

    /** Deletes the item (a tag, too: it comes off the items that carry it). */
    public void delete(OperationContext octxt, int itemId, MailItem.Type type, Object targetConstraint)
            throws ServiceException {
        Tag tag = tags.get(itemId);
        if (tag != null && (type == MailItem.Type.TAG || type == MailItem.Type.UNKNOWN)) {
            lock.lock();
            try {
                tags.remove(itemId);
                for (MailItem item : getItems()) {
                    if (item.isTagged(tag.getName())) {
                        List<String> names = new ArrayList<>(java.util.Arrays.asList(item.getTags()));
                        names.remove(tag.getName());
                        item.setTags(names.toArray(new String[0]));
                        modified(item);
                    }
                }
            } finally {
                lock.release();
            }
            return;
        }
        delete(octxt, itemId, type);
    }

    /** Deletes each of the items (of the type, any for UNKNOWN). */
    public void delete(OperationContext octxt, int[] itemIds, MailItem.Type type, Object targetConstraint)
            throws ServiceException {
        for (int itemId : itemIds) {
            delete(octxt, itemId, type, targetConstraint);
        }
    }

    /** Renames the item where it is. */
    public void rename(OperationContext octxt, int id, MailItem.Type type, String name) throws ServiceException {
        rename(octxt, id, type, name, getItemById(octxt, id, type).getFolderId());
    }

    /** An operation context of the mailbox's own account. */
    public OperationContext getOperationContext() {
        return new OperationContext(this);
    }

    /** Every folder of the mailbox, in id order (by name for NAME_ASC and NAME_DESC). */
    public List<Folder> getFolderList(OperationContext octxt, com.lorlanix.cs.index.SortBy sort) throws ServiceException {
        List<Folder> folders = new ArrayList<>();
        for (MailItem item : items.values()) {
            if (item instanceof Folder) {
                folders.add((Folder) item);
            }
        }
        folders.sort(Comparator.comparingInt(MailItem::getId));
        if (sort == com.lorlanix.cs.index.SortBy.NAME_ASC) {
            folders.sort(Comparator.comparing(MailItem::getName, String.CASE_INSENSITIVE_ORDER));
        } else if (sort == com.lorlanix.cs.index.SortBy.NAME_DESC) {
            folders.sort(Comparator.comparing(MailItem::getName, String.CASE_INSENSITIVE_ORDER).reversed());
        }
        return folders;
    }

    /** The folders that the operation's account may read: all for the owner and an admin. */
    public java.util.Set<Folder> getVisibleFolders(OperationContext octxt) throws ServiceException {
        java.util.Set<Folder> visible = new java.util.LinkedHashSet<>();
        for (Folder folder : getFolderList(octxt, com.lorlanix.cs.index.SortBy.NONE)) {
            if (octxt == null || octxt.isUsingAdminPrivileges()
                    || (rights(octxt.getAuthenticatedUserId(), folder) & ACL.RIGHT_READ) != 0) {
                visible.add(folder);
            }
        }
        return visible;
    }

    /** The ids of the items (not the sub-folders) in the folder, by type. */
    public com.lorlanix.cs.mailbox.util.TypedIdList getItemIds(OperationContext octxt, int folderId) throws ServiceException {
        getFolderById(octxt, folderId);
        com.lorlanix.cs.mailbox.util.TypedIdList ids = new com.lorlanix.cs.mailbox.util.TypedIdList();
        List<MailItem> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparingInt(MailItem::getId));
        for (MailItem item : list) {
            if (item.getFolderId() == folderId && !(item instanceof Folder)) {
                ids.add(item.getType(), item.getId(), item.getUuid(), item.getModifiedSequence(), item.getPrevFolders());
            }
        }
        return ids;
    }

    /** The ids of the items of the type in the folder, in id order. */
    public List<Integer> listItemIds(OperationContext octxt, MailItem.Type type, int folderId) throws ServiceException {
        List<Integer> ids = new ArrayList<>();
        for (MailItem item : getItemList(octxt, type, folderId)) {
            ids.add(item.getId());
        }
        return ids;
    }

    /** The items of the ids, each of the type (any for UNKNOWN); a missing one is a failure. */
    public MailItem[] getItemById(OperationContext octxt, Collection<Integer> ids, MailItem.Type type)
            throws ServiceException {
        List<MailItem> list = new ArrayList<>();
        for (int itemId : ids) {
            list.add(getItemById(octxt, itemId, type));
        }
        return list.toArray(new MailItem[0]);
    }

    public Task getTaskById(OperationContext octxt, int id) throws ServiceException {
        return (Task) getItemById(octxt, id, MailItem.Type.TASK);
    }

    public Contact getContactById(OperationContext octxt, int id) throws ServiceException {
        return (Contact) getItemById(octxt, id, MailItem.Type.CONTACT);
    }

    /**
     * Makes a mountpoint in the parent folder that shows the owner's folder; a name that the
     * parent has already is refused.
     */
    public Mountpoint createMountpoint(OperationContext octxt, int parentId, String name, String ownerId, int remoteId,
            String remoteUuid, MailItem.Type view, int flags, byte color, boolean reminderEnabled)
            throws ServiceException {
        lock.lock();
        try {
            getFolderById(octxt, parentId);
            for (MailItem item : items.values()) {
                if (item instanceof Folder && item.getFolderId() == parentId && item.getName().equalsIgnoreCase(name)) {
                    throw MailServiceException.ALREADY_EXISTS(name);
                }
            }
            Mountpoint mountpoint = new Mountpoint(this, lastItemId.incrementAndGet(), parentId, name,
                    System.currentTimeMillis(), ownerId, remoteId, remoteUuid);
            mountpoint.apply(new Folder.FolderOptions().setDefaultView(view).setFlags(flags).setColor(color));
            return insert(mountpoint, null);
        } finally {
            lock.release();
        }
    }

    /**
     * Copies the item into the folder: a message, contact or document with its content and tags, a
     * folder with its items (but its calendar items) and sub-folders. A calendar item is not copied
     * within its mailbox (its UID would be there twice).
     */
    public MailItem copy(OperationContext octxt, int itemId, MailItem.Type type, int folderId) throws ServiceException {
        lock.lock();
        try {
            MailItem item = getItemById(octxt, itemId, type);
            checkRight(octxt, item, ACL.RIGHT_READ);
            Folder target = getFolderById(octxt, folderId);
            checkRight(octxt, target, ACL.RIGHT_INSERT);
            MailItem copy;
            if (item instanceof Folder) {
                Folder folder = (Folder) item;
                if (folder.getId() == folderId || folder.isDescendant(target)) {
                    throw ServiceException.INVALID_REQUEST("cannot copy folder " + itemId + " into itself", null);
                }
                Folder folderCopy = createFolder(octxt, folder.getName(), folderId, new Folder.FolderOptions()
                        .setDefaultView(folder.getDefaultView()).setFlags(folder.getFlagBitmask()).setColor(folder.getRgbColor()));
                List<MailItem> children = new ArrayList<>(items.values());
                children.sort(Comparator.comparingInt(MailItem::getId));
                for (MailItem child : children) {
                    if (child.getFolderId() == itemId && child.getId() != itemId && !(child instanceof CalendarItem)) {
                        copy(octxt, child.getId(), child.getType(), folderCopy.getId());
                    }
                }
                return folderCopy;
            } else if (item instanceof Message) {
                Message msg = (Message) item;
                copy = new Message(this, lastItemId.incrementAndGet(), folderId, msg.getName(), msg.getDate(), msg.getSender());
            } else if (item instanceof Contact) {
                copy = new Contact(this, lastItemId.incrementAndGet(), folderId, System.currentTimeMillis(),
                        ((Contact) item).getFields());
                ((Contact) copy).setAttachments(((Contact) item).getAttachments());
            } else if (item instanceof Document) {
                Document doc = (Document) item;
                copy = new Document(this, lastItemId.incrementAndGet(), doc.getType(), folderId, doc.getName(),
                        System.currentTimeMillis(), doc.getContentType(), doc.getCreator());
            } else {
                throw ServiceException.INVALID_REQUEST("cannot copy " + item.getType().name().toLowerCase() + " " + itemId
                        + " within its mailbox", null);
            }
            copy.setFlagBitmask(item.getFlagBitmask());
            copy.setTags(item.getTags());
            byte[] content = item.getContent();
            return insert(copy, content == null ? null : new ByteArrayInputStream(content));
        } finally {
            lock.release();
        }
    }

    /** The ids of the items of all types that changes after lastSync deleted, by type. */
    public com.lorlanix.cs.mailbox.util.TypedIdList getTombstones(int lastSync) throws ServiceException {
        return getTombstones(lastSync, true);
    }

    /** The items that changes after lastSync deleted, by type; deleted folders only with includeFolders. */
    public com.lorlanix.cs.mailbox.util.TypedIdList getTombstones(int lastSync, Boolean includeFolders) throws ServiceException {
        if (lastSync < getSyncCutoff()) {
            throw MailServiceException.MUST_RESYNC(lastSync);
        }
        com.lorlanix.cs.mailbox.util.TypedIdList ids = new com.lorlanix.cs.mailbox.util.TypedIdList();
        for (int[] tombstone : tombstones) {
            MailItem.Type type = MailItem.Type.of((byte) tombstone[2]);
            if (tombstone[0] > lastSync && (includeFolders || (type != MailItem.Type.FOLDER
                    && type != MailItem.Type.SEARCHFOLDER && type != MailItem.Type.MOUNTPOINT))) {
                ids.add(type, tombstone[1], null, tombstone[0], String.valueOf(tombstone[0]) + ":" + tombstone[3]);
            }
        }
        return ids;
    }

    /** The items deleted at or after the time (in seconds), each with the folder it was in. */
    public Map<Integer, Integer> getDumpsterItemAndFolderId(int time) throws ServiceException {
        Map<Integer, Integer> result = new java.util.LinkedHashMap<>();
        for (int[] deletion : deletions) {
            if (deletion[0] >= time) {
                result.put(deletion[1], deletion[2]);
            }
        }
        return result;
    }

    /** The folders of the type (FOLDER, MOUNTPOINT, ...; any for UNKNOWN) that changes after lastSync made or changed. */
    public List<Folder> getModifiedFolders(int lastSync, MailItem.Type type) {
        List<Folder> folders = new ArrayList<>();
        for (Folder folder : getModifiedFolders(lastSync)) {
            if (type == MailItem.Type.UNKNOWN || folder.getType() == type) {
                folders.add(folder);
            }
        }
        return folders;
    }

    /**
     * The items (not folders) changed at or after the time (in seconds): those that the
     * operation's account may read, each as its row (id, type, folder_id, parent_id, date,
     * change_date, mod_metadata and prev_folders), and the others by type.
     */
    public com.lorlanix.common.util.Pair<List<Map<String, String>>, com.lorlanix.cs.mailbox.util.TypedIdList> getItemsChangedSince(
            OperationContext octxt, int sinceDate) throws ServiceException {
        List<Map<String, String>> rows = new ArrayList<>();
        com.lorlanix.cs.mailbox.util.TypedIdList unreadable = new com.lorlanix.cs.mailbox.util.TypedIdList();
        List<MailItem> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparingInt(MailItem::getId));
        for (MailItem item : list) {
            if (item instanceof Folder || item.getChangeDate() / 1000 < sinceDate) {
                continue;
            }
            if (octxt != null && !octxt.isUsingAdminPrivileges()
                    && (rights(octxt.getAuthenticatedUserId(), item) & ACL.RIGHT_READ) == 0) {
                unreadable.add(item.getType(), item.getId(), item.getUuid(), item.getModifiedSequence(), item.getPrevFolders());
                continue;
            }
            Map<String, String> row = new java.util.HashMap<>();
            row.put("id", String.valueOf(item.getId()));
            row.put("type", String.valueOf(item.getType().toByte()));
            row.put("folder_id", String.valueOf(item.getFolderId()));
            row.put("parent_id", String.valueOf(item.getParentId()));
            row.put("date", String.valueOf(item.getDate()));
            row.put("change_date", String.valueOf(item.getChangeDate()));
            row.put("mod_metadata", String.valueOf(item.getModifiedSequence()));
            row.put("prev_folders", item.getPrevFolders());
            rows.add(row);
        }
        return new com.lorlanix.common.util.Pair<>(rows, unreadable);
    }

    /** The name of the first section of the mailbox's configuration that the pattern matches, or null. */
    public String getConfig(OperationContext octxt, java.util.regex.Pattern pattern) throws ServiceException {
        List<String> sections = new ArrayList<>(config.keySet());
        java.util.Collections.sort(sections);
        for (String section : sections) {
            if (pattern != null && pattern.matcher(section).matches()) {
                return section;
            }
        }
        return null;
    }

    /** Gives the item new content (a new revision, its row in step), or takes its content away (null). */
    private void replaceContent(MailItem item, byte[] data) throws ServiceException {
        if (item.getLocator() == null) {
            if (data != null) {
                storeContent(item, new ByteArrayInputStream(data));
            }
            return;
        }
        DbPool.DbConnection conn = DbPool.getConnection();
        PreparedStatement stmt;
        try {
            if (data == null) {
                stmt = conn.prepareStatement("DELETE FROM " + DbMailItem.getMailItemTableName(this, false) + " WHERE "
                        + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
                stmt.setInt(DbMailItem.setMailboxId(stmt, this, 1), item.getId());
                item.setSize(0);
            } else {
                int revision = lastChangeId.incrementAndGet();
                StoreManager sm = StoreManager.getInstance();
                MailboxBlob blob = sm.link(sm.stage(new ByteArrayInputStream(data), data.length, this), this,
                        item.getId(), revision);
                stmt = conn.prepareStatement("UPDATE " + DbMailItem.getMailItemTableName(this, false)
                        + " SET size_ = ?, locator = ?, mod_content = ?, blob_digest = ? WHERE "
                        + DbMailItem.IN_THIS_MAILBOX_AND + "id = ?");
                stmt.setLong(1, data.length);
                stmt.setString(2, blob.getLocator());
                stmt.setInt(3, revision);
                stmt.setString(4, digest(data));
                stmt.setInt(DbMailItem.setMailboxId(stmt, this, 5), item.getId());
                item.setSize(data.length);
                item.setSavedSequence(revision);
            }
            try {
                stmt.executeUpdate();
                conn.commit();
            } finally {
                DbPool.closeStatement(stmt);
            }
        } catch (IOException | SQLException e) {
            throw ServiceException.FAILURE("saving the content of item " + item.getId(), e);
        } finally {
            DbPool.quietClose(conn);
        }
    }

    /** The summary of the calendar items of the type in the folder that have instances in [start, end). */
    public com.lorlanix.cs.mailbox.calendar.cache.CalSummaryCache.CalendarDataResult getCalendarSummaryForRange(
            OperationContext octxt, int folderId, MailItem.Type type, long start, long end) throws ServiceException {
        getFolderById(octxt, folderId);
        List<CalendarItem> calItems = new ArrayList<>();
        for (CalendarItem calItem : getCalendarItemsForRange(octxt, start, end, folderId, null)) {
            if (type == MailItem.Type.UNKNOWN || calItem.getType() == type) {
                calItems.add(calItem);
            }
        }
        return new com.lorlanix.cs.mailbox.calendar.cache.CalSummaryCache.CalendarDataResult(
                com.lorlanix.cs.mailbox.calendar.cache.CalendarData.summarize(calItems, start, end));
    }

    /** When the mailbox last changed (an item made, changed or deleted), in milliseconds. */
    public long getLastChangeDate() {
        long last = 0;
        for (MailItem item : items.values()) {
            last = Math.max(last, item.getChangeDate());
        }
        for (Tag tag : tags.values()) {
            last = Math.max(last, tag.getChangeDate());
        }
        for (int[] deletion : deletions) {
            last = Math.max(last, deletion[0] * 1000L);
        }
        return last;
    }
}
