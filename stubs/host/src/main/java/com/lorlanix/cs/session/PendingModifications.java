// Stand-in for the host server's record of a mailbox change: the items it created, modified and
// deleted, each under its account and item id, and the types of item that it changed.
package com.lorlanix.cs.session;

import com.lorlanix.common.mailbox.BaseItemInfo;
import com.lorlanix.cs.mailbox.MailItem;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PendingModifications {

    public static final class ModificationKey {
        private final String accountId;
        private final int itemId;

        public ModificationKey(String accountId, int itemId) {
            this.accountId = accountId;
            this.itemId = itemId;
        }

        public String getAccountId() {
            return accountId;
        }

        public int getItemId() {
            return itemId;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ModificationKey && ((ModificationKey) other).itemId == itemId
                    && Objects.equals(((ModificationKey) other).accountId, accountId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountId, itemId);
        }
    }

    /**
     * A change to one item: what it is (for a modification, the item as it is now; for a deletion,
     * its type) and the item as it was before.
     */
    public static final class Change {
        public final Object what;
        public final Object preModifyObj;

        public Change(Object what, Object preModifyObj) {
            this.what = what;
            this.preModifyObj = preModifyObj;
        }
    }

    public Map<ModificationKey, BaseItemInfo> created;
    public Map<ModificationKey, Change> modified;
    public Map<ModificationKey, Change> deleted;
    /** The types of the items created, modified or deleted. */
    public Set<MailItem.Type> changedTypes = EnumSet.noneOf(MailItem.Type.class);

    public void recordCreated(ModificationKey key, BaseItemInfo item) {
        if (created == null) {
            created = new LinkedHashMap<>();
        }
        created.put(key, item);
        changedTypes.add(MailItem.Type.fromCommon(item.getMailItemType()));
    }

    public void recordModified(ModificationKey key, Change change) {
        if (modified == null) {
            modified = new LinkedHashMap<>();
        }
        modified.put(key, change);
        changedTypes.add(((MailItem) change.what).getType());
    }

    public void recordDeleted(ModificationKey key, Change change) {
        if (deleted == null) {
            deleted = new LinkedHashMap<>();
        }
        deleted.put(key, change);
        if (change.what instanceof MailItem.Type) {
            changedTypes.add((MailItem.Type) change.what);
        }
    }
}
