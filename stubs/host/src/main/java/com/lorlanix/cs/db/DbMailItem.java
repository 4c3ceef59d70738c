// Stand-in for the host server's mail item tables: their names and the mailbox condition.
package com.lorlanix.cs.db;

import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /**
     * Which items a list query selects: of the folders and types given (any when none), dated
     * strictly after and before (seconds, when set), without the flag to exclude, in the order
     * given ("date" or "date desc"; by id otherwise).
     */
    public static class QueryParams {
        private final Set<Integer> folderIds = new HashSet<>();
        private final Set<MailItem.Type> includedTypes = new HashSet<>();
        private Integer dateAfter;
        private Integer dateBefore;
        private Flag.FlagInfo flagToExclude;
        private List<String> orderBy = new ArrayList<>();

        public QueryParams setFolderIds(Collection<Integer> ids) {
            folderIds.clear();
            folderIds.addAll(ids);
            return this;
        }

        public QueryParams setIncludedTypes(Collection<MailItem.Type> types) {
            includedTypes.clear();
            includedTypes.addAll(types);
            return this;
        }

        public QueryParams setDateAfter(int seconds) {
            dateAfter = seconds;
            return this;
        }

        public QueryParams setDateBefore(int seconds) {
            dateBefore = seconds;
            return this;
        }

        public QueryParams setFlagToExclude(Flag.FlagInfo flag) {
            flagToExclude = flag;
            return this;
        }

        public QueryParams setOrderBy(List<String> orderBy) {
            this.orderBy = new ArrayList<>(orderBy);
            return this;
        }

        /** Whether the query selects the item. */
        public boolean matches(MailItem item) {
            long date = item.getDate() / 1000;
            return (folderIds.isEmpty() || folderIds.contains(item.getFolderId()))
                    && (includedTypes.isEmpty() || includedTypes.contains(item.getType()))
                    && (dateAfter == null || date > dateAfter) && (dateBefore == null || date < dateBefore)
                    && (flagToExclude == null || (item.getFlagBitmask() & flagToExclude.toBitmask()) == 0);
        }

        /** The order of the query's results. */
        public Comparator<MailItem> comparator() {
            Comparator<MailItem> byId =
                    Comparator.comparingInt(MailItem::getId);
            if (orderBy.isEmpty()) {
                return byId;
            }
            Comparator<MailItem> byDate =
                    Comparator.comparingLong(MailItem::getDate).thenComparing(byId);
            return orderBy.get(0).trim().toLowerCase().endsWith("desc") ? byDate.reversed() : byDate;
        }
    }
}
