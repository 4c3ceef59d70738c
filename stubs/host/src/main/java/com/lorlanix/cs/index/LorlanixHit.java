// Stand-in for the host server's search hit: one item.
package com.lorlanix.cs.index;

import com.lorlanix.cs.mailbox.MailItem;

public class LorlanixHit {

    private final MailItem item;

    public LorlanixHit(MailItem item) {
        this.item = item;
    }

    public int getItemId() {
        return item.getId();
    }

    public MailItem getMailItem() {
        return item;
    }
}
