// Stand-in for the host server's mailbox table.
package com.lorlanix.cs.db;

import com.lorlanix.common.service.ServiceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class DbMailbox {

    private DbMailbox() {
    }

    /** Account id to mailbox id, for every mailbox. */
    public static Map<String, Integer> listMailboxes(DbPool.DbConnection conn) throws ServiceException {
        Map<String, Integer> mailboxes = new HashMap<>();
        PreparedStatement stmt = conn.prepareStatement("SELECT account_id, id FROM mailbox");
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                mailboxes.put(rs.getString(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            throw ServiceException.FAILURE("listing mailboxes", e);
        } finally {
            DbPool.closeStatement(stmt);
        }
        return mailboxes;
    }
}
