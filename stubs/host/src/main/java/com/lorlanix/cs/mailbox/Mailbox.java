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

    public final MailboxLock lock = new MailboxLock();
    public final MailboxIndex index = new MailboxIndex(this);

    private final int id;
    private final String accountId;
    private final Map<Integer, MailItem> items = new ConcurrentHashMap<>();
    private final AtomicInteger lastItemId = new AtomicInteger(FIRST_USER_ID - 1);
    private final AtomicInteger lastChangeId = new AtomicInteger(1);

    Mailbox(int id, String accountId) {
        this.id = id;
        this.accountId = accountId;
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
}
