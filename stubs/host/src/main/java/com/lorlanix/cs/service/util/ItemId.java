// Stand-in for the host server's item id in a request: an item's id, with the id of a part of it
// (an appointment's invite) after a '-', such as "257" or "257-1", and the account whose item it is
// before a ':' when that is not the requester's, such as "<account id>:257-1".
package com.lorlanix.cs.service.util;

import com.lorlanix.common.service.ServiceException;

public class ItemId {

    private final int id;
    private final int subpartId;
    private String accountId;

    public ItemId(String value) throws ServiceException {
        String[] parts = value.split("-", 2);
        try {
            id = Integer.parseInt(parts[0]);
            subpartId = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            throw ServiceException.INVALID_REQUEST("malformed item id: " + value, e);
        }
    }

    public int getId() {
        return id;
    }

    public boolean hasSubpart() {
        return subpartId >= 0;
    }

    public int getSubpartId() {
        return subpartId;
    }

    /** The id of "[account:]id[-subpart]", of the default account when it names none. */
    public ItemId(String encoded, String defaultAccountId) throws ServiceException {
        this(encoded.substring(encoded.indexOf(':') + 1));
        this.accountId = encoded.indexOf(':') >= 0 ? encoded.substring(0, encoded.indexOf(':')) : defaultAccountId;
    }

    public ItemId(com.lorlanix.cs.mailbox.Mailbox mbox, int id) {
        this(mbox.getAccountId(), id, -1);
    }

    /** The part (an invite) of the item. */
    public ItemId(com.lorlanix.cs.mailbox.MailItem item) {
        this(item, -1);
    }

    public ItemId(com.lorlanix.cs.mailbox.MailItem item, int subpartId) {
        this(item.getAccountId(), item.getId(), subpartId);
    }

    public ItemId(String accountId, int id, int subpartId) {
        this.accountId = accountId;
        this.id = id;
        this.subpartId = subpartId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return (accountId == null || accountId.isEmpty() ? "" : accountId + ":") + id + (hasSubpart() ? "-" + subpartId : "");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemId && ((ItemId) other).id == id && ((ItemId) other).subpartId == subpartId
                && java.util.Objects.equals(((ItemId) other).accountId, accountId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(accountId, id, subpartId);
    }
}
