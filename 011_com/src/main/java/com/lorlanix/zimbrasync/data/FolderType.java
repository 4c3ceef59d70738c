package com.lorlanix.zimbrasync.data;

import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

/**
 * The folder types of FolderHierarchy (MS-ASCMD), by their number on the wire, each with the
 * default view a mailbox folder of that type has; UNKNOWN where a mailbox folder has no such view.
 */
public enum FolderType {
    USER_GENERIC_FOLDER(1, MailItem.Type.UNKNOWN),
    DEFAULT_INBOX_FOLDER(2, MailItem.Type.MESSAGE),
    DEFAULT_DRAFTS_FOLDER(3, MailItem.Type.MESSAGE),
    DEFAULT_DELETED_ITEMS_FOLDER(4, MailItem.Type.MESSAGE),
    DEFAULT_SENT_ITEMS_FOLDER(5, MailItem.Type.MESSAGE),
    DEFAULT_OUTBOX_FOLDER(6, MailItem.Type.MESSAGE),
    DEFAULT_TASKS_FOLDER(7, MailItem.Type.TASK),
    DEFAULT_CALENDAR_FOLDER(8, MailItem.Type.APPOINTMENT),
    DEFAULT_CONTACTS_FOLDER(9, MailItem.Type.CONTACT),
    DEFAULT_NOTES_FOLDER(10, MailItem.Type.UNKNOWN),
    DEFAULT_JOURNAL_FOLDER(11, MailItem.Type.UNKNOWN),
    USER_MAIL_FOLDER(12, MailItem.Type.MESSAGE),
    USER_CALENDAR_FOLDER(13, MailItem.Type.APPOINTMENT),
    USER_CONTACT_FOLDER(14, MailItem.Type.CONTACT),
    USER_TASK_FOLDER(15, MailItem.Type.TASK),
    USER_JOURNAL_FOLDER(16, MailItem.Type.UNKNOWN),
    USER_NOTES_FOLDER(17, MailItem.Type.UNKNOWN),
    UNKNOWN_FOLDER(18, MailItem.Type.UNKNOWN),
    RECIPIENT_INFORMATION_CACHE(19, MailItem.Type.UNKNOWN);

    private final int code;
    private final MailItem.Type view;

    private FolderType(int code, MailItem.Type view) {
        this.code = code;
        this.view = view;
    }

    public int getActiveSyncFolderCode() {
        return code;
    }

    /**
     * The default view of a mailbox folder created with this type.
     */
    public MailItem.Type getZMailItemType() {
        return view;
    }

    /**
     * The type of a number a device sent; a number that names no type is UNKNOWN_FOLDER.
     */
    public static FolderType getFolderType(int code) {
        for (FolderType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN_FOLDER;
    }

    /**
     * The number a mailbox folder is sent with: the default type of the mailbox's own Inbox,
     * Drafts, Trash, Sent, Tasks, Calendar and Contacts folders, otherwise the user-created type of
     * its view (a folder without a view holds mail). 0 for a view that devices cannot sync, such as
     * documents.
     */
    public static int getActiveSyncFolderType(int folderId, MailItem.Type view) {
        switch (folderId) {
        case Mailbox.ID_FOLDER_INBOX:
            return DEFAULT_INBOX_FOLDER.code;
        case Mailbox.ID_FOLDER_DRAFTS:
            return DEFAULT_DRAFTS_FOLDER.code;
        case Mailbox.ID_FOLDER_TRASH:
            return DEFAULT_DELETED_ITEMS_FOLDER.code;
        case Mailbox.ID_FOLDER_SENT:
            return DEFAULT_SENT_ITEMS_FOLDER.code;
        case Mailbox.ID_FOLDER_TASKS:
            return DEFAULT_TASKS_FOLDER.code;
        case Mailbox.ID_FOLDER_CALENDAR:
            return DEFAULT_CALENDAR_FOLDER.code;
        case Mailbox.ID_FOLDER_CONTACTS:
            return DEFAULT_CONTACTS_FOLDER.code;
        default:
            break;
        }
        if (view == null) {
            return 0;
        }
        switch (view) {
        case MESSAGE:
        case UNKNOWN:
            return USER_MAIL_FOLDER.code;
        case APPOINTMENT:
            return USER_CALENDAR_FOLDER.code;
        case CONTACT:
            return USER_CONTACT_FOLDER.code;
        case TASK:
            return USER_TASK_FOLDER.code;
        default:
            return 0;
        }
    }
}
