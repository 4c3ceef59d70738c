// Stand-in for the host server's item interface that change notifications carry: a mail item.
package com.lorlanix.common.mailbox;

public interface BaseItemInfo {

    MailItemType getMailItemType();
}
