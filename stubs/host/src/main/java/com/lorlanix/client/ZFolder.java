// Stand-in for the host server's folder of the mailbox client: the ids of the system folders that
// new folders go under, the kinds of item that a folder shows, and a folder of a mailbox as the
// client sees it (its path, view, counts and sub-folders).
package com.lorlanix.client;

import com.lorlanix.cs.mailbox.Mailbox;

public class ZFolder {

    /** The top of the user's folders. */
    public static final String ID_ROOT = String.valueOf(Mailbox.ID_FOLDER_USER_ROOT);
    public static final String ID_BRIEFCASE = String.valueOf(Mailbox.ID_FOLDER_BRIEFCASE);

    /** The kind of item that a folder shows; the name is the request's view. */
    public enum View {
        message, document, unknown, contact, appointment, task;

        static View of(com.lorlanix.cs.mailbox.MailItem.Type type) {
            for (View view : values()) {
                if (view.name().equalsIgnoreCase(type.name())) {
                    return view;
                }
            }
            return unknown;
        }
    }

    protected final com.lorlanix.cs.mailbox.Folder folder;

    ZFolder(com.lorlanix.cs.mailbox.Folder folder) {
        this.folder = folder;
    }

    public String getId() {
        return String.valueOf(folder.getId());
    }

    /** The folder's path from the user's top folder, such as "/Inbox/lists". */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        try {
            for (com.lorlanix.cs.mailbox.Folder f = folder; f.getId() != Mailbox.ID_FOLDER_USER_ROOT
                    && f.getId() != f.getFolderId(); f = (com.lorlanix.cs.mailbox.Folder) f.getParent()) {
                path.insert(0, "/" + f.getName());
            }
        } catch (com.lorlanix.common.service.ServiceException e) {
            return "/" + folder.getName();
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /** The URL of the feed that fills the folder: none here, this server subscribes to no feeds. */
    public String getRemoteURL() {
        return null;
    }

    public View getDefaultView() {
        return View.of(folder.getDefaultView());
    }

    public int getUnreadCount() {
        int count = 0;
        for (com.lorlanix.cs.mailbox.MailItem item : folder.getMailbox().getItems()) {
            if (item.getFolderId() == folder.getId()
                    && item.isTagged(com.lorlanix.cs.mailbox.Flag.FlagInfo.UNREAD)) {
                count++;
            }
        }
        return count;
    }

    public int getMessageCount() {
        int count = 0;
        for (com.lorlanix.cs.mailbox.MailItem item : folder.getMailbox().getItems()) {
            if (item.getFolderId() == folder.getId() && item.getType() == com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE) {
                count++;
            }
        }
        return count;
    }

    public java.util.List<ZFolder> getSubFolders() {
        java.util.List<ZFolder> children = new java.util.ArrayList<>();
        for (com.lorlanix.cs.mailbox.MailItem item : folder.getMailbox().getItems()) {
            if (item instanceof com.lorlanix.cs.mailbox.Folder && item.getFolderId() == folder.getId()
                    && item.getId() != folder.getId()) {
                children.add(item instanceof com.lorlanix.cs.mailbox.Mountpoint
                        ? new ZMountpoint((com.lorlanix.cs.mailbox.Mountpoint) item)
                        : item instanceof com.lorlanix.cs.mailbox.SearchFolder
                                ? new ZSearchFolder((com.lorlanix.cs.mailbox.SearchFolder) item)
                                : new ZFolder((com.lorlanix.cs.mailbox.Folder) item));
            }
        }
        return children;
    }
}
