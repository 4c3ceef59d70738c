// Stand-in for the host server's record of a mailbox change: the items it created and the items it
// deleted, each under its account and item id.
package com.lorlanix.cs.session;

import com.lorlanix.common.mailbox.BaseItemInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class PendingModifications {

    public static final class ModificationKey {
        private final String accountId;
        private final int itemId;

        public ModificationKey(String accountId, int itemId) {
            this.accountId = accountId;
            this.itemId = itemId;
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

    /** A change to one item: what it is (for a deletion, its type) and the item as it was before. */
    public static final class Change {
        public final Object what;
        public final Object preModifyObj;

        public Change(Object what, Object preModifyObj) {
            this.what = what;
            this.preModifyObj = preModifyObj;
        }
    }

    public Map<ModificationKey, BaseItemInfo> created;
    public Map<ModificationKey, Change> deleted;

    public void recordCreated(ModificationKey key, BaseItemInfo item) {
        if (created == null) {
            created = new LinkedHashMap<>();
        }
        created.put(key, item);
    }

    public void recordDeleted(ModificationKey key, Change change) {
        if (deleted == null) {
            deleted = new LinkedHashMap<>();
        }
        deleted.put(key, change);
    }
}
