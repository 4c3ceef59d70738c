// Stand-in for the host server's item types as the item interfaces name them (those of MailItem.Type).
package com.lorlanix.common.mailbox;

public enum MailItemType {
    UNKNOWN, FOLDER, SEARCHFOLDER, TAG, CONVERSATION, MESSAGE, CONTACT, DOCUMENT, NOTE, FLAG, APPOINTMENT,
    VIRTUAL_CONVERSATION, MOUNTPOINT, WIKI, TASK, CHAT, COMMENT, LINK
}
