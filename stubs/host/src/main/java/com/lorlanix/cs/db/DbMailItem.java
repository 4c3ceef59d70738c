// Stand-in for the host server's mail item tables: their names and the mailbox condition.
package com.lorlanix.cs.db;

import com.lorlanix.cs.mailbox.Mailbox;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DbMailItem {

    public static final String IN_THIS_MAILBOX_AND = "mailbox_id = ? AND ";

    private DbMailItem() {
    }

    public static String getMailItemTableName(Mailbox mbox, boolean dumpster) {
        return dumpster ? "mail_item_dumpster" : "mail_item";
    }

    public static String getRevisionTableName(Mailbox mbox, boolean dumpster) {
        return dumpster ? "revision_dumpster" : "revision";
    }

    /** Sets the mailbox id at pos and returns the next position. */
    public static int setMailboxId(PreparedStatement stmt, Mailbox mbox, int pos) throws SQLException {
        stmt.setInt(pos++, mbox.getId());
        return pos;
    }
}
