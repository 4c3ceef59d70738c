// Stand-in for the host server's mailbox manager: one mailbox an account, made on first use, with
// its row in the mailbox table.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.db.DbPool;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MailboxManager {

    private static final MailboxManager INSTANCE = new MailboxManager();

    private final Map<Integer, Mailbox> byId = new ConcurrentHashMap<>();
    private final Map<String, Mailbox> byAccountId = new ConcurrentHashMap<>();
    private int lastId;

    public static MailboxManager getInstance() {
        return INSTANCE;
    }

    public synchronized Mailbox getMailboxByAccountId(String accountId) throws ServiceException {
        Mailbox mbox = byAccountId.get(accountId);
        if (mbox == null) {
            mbox = new Mailbox(++lastId, accountId);
            DbPool.DbConnection conn = DbPool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO mailbox (id, account_id) VALUES (?, ?)");
            try {
                stmt.setInt(1, mbox.getId());
                stmt.setString(2, accountId);
                stmt.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                throw ServiceException.FAILURE("creating the mailbox of " + accountId, e);
            } finally {
                DbPool.closeStatement(stmt);
                DbPool.quietClose(conn);
            }
            byAccountId.put(accountId, mbox);
            byId.put(mbox.getId(), mbox);
        }
        return mbox;
    }

    /** The account's mailbox; with autoCreate false, null when it has none yet. */
    public Mailbox getMailboxByAccountId(String accountId, boolean autoCreate) throws ServiceException {
        if (!autoCreate && !byAccountId.containsKey(accountId)) {
            return null;
        }
        return getMailboxByAccountId(accountId);
    }

    public Mailbox getMailboxByAccount(Account account) throws ServiceException {
        return getMailboxByAccountId(account.getId());
    }

    public Mailbox getMailboxById(int id) throws ServiceException {
        Mailbox mbox = byId.get(id);
        if (mbox == null) {
            throw ServiceException.NOT_FOUND("no such mailbox: " + id);
        }
        return mbox;
    }

    public synchronized int[] getMailboxIds() {
        return byId.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }
}
