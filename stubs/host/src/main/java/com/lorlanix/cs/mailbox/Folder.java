// Stand-in for the host server's folder: a named item that holds other items; its own folder id is
// its parent's.
package com.lorlanix.cs.mailbox;

public class Folder extends MailItem {

    /** What a new folder is made with: its attributes, the kind of item it shows, flags and color. */
    public static class FolderOptions {
        private byte attributes;
        private MailItem.Type defaultView = MailItem.Type.UNKNOWN;
        private int flags;
        private long color = MailItem.DEFAULT_COLOR_RGB;

        public FolderOptions setAttributes(byte attributes) {
            this.attributes = attributes;
            return this;
        }

        public FolderOptions setDefaultView(MailItem.Type defaultView) {
            this.defaultView = defaultView;
            return this;
        }

        public FolderOptions setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public FolderOptions setColor(long color) {
            this.color = color;
            return this;
        }
    }

    Folder(Mailbox mailbox, int id, int parentId, String name, long date) {
        super(mailbox, id, Type.FOLDER, parentId, name, date);
    }

    protected Folder(Mailbox mailbox, int id, Type type, int parentId, String name, long date) {
        super(mailbox, id, type, parentId, name, date);
    }

    private volatile Type defaultView = Type.UNKNOWN;
    private volatile long color = MailItem.DEFAULT_COLOR_RGB;
    private volatile boolean activeSyncDisabled;

    /** Gives the folder what the options say: its view, flags and color. */
    void apply(FolderOptions fopt) {
        if (fopt != null) {
            defaultView = fopt.defaultView;
            setFlagBitmask(fopt.flags);
            color = fopt.color;
        }
    }

    /** The kind of item that the folder shows, UNKNOWN when it has none. */
    public Type getDefaultView() {
        return defaultView;
    }

    void setDefaultView(Type view) {
        this.defaultView = view;
    }

    public long getRgbColor() {
        return color;
    }

    /** Whether mobile devices are not to sync the folder. */
    public boolean isActiveSyncDisabled() {
        return activeSyncDisabled;
    }

    void setActiveSyncDisabled(boolean disabled) {
        this.activeSyncDisabled = disabled;
    }

    /** The folder's parent folder (a top folder's own id for the root). */
    @Override
    public int getParentId() {
        return getFolderId();
    }

    /** Whether the other folder is under this one (at any depth). */
    public boolean isDescendant(Folder other) throws com.lorlanix.common.service.ServiceException {
        for (Folder folder = other; folder.getId() != folder.getFolderId();) {
            folder = mailbox.getFolderById(null, folder.getFolderId());
            if (folder.getId() == getId()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the folder is one the server keeps for itself, outside the user's folders. */
    public boolean isHidden() {
        Folder folder = this;
        while (folder.getId() != Mailbox.ID_FOLDER_USER_ROOT) {
            if (folder.getId() == folder.getFolderId()) {
                return true;
            }
            folder = mailbox.folderOrNull(folder.getFolderId());
            if (folder == null) {
                return true;
            }
        }
        return false;
    }
    /** The grants on the folder, or null when it has none. */
    public ACL getACL() {
        return mailbox.getACL(getId());
    }

    /** The grants that decide access to the folder: its own (grants are not inherited here), or null. */
    public ACL getEffectiveACL() {
        return getACL();
    }

    /** The grants on the folder, none when it has none. */
    public java.util.List<ACL.Grant> getACLGrants() {
        ACL acl = getACL();
        return acl == null ? new java.util.ArrayList<>() : acl.getGrants();
    }

    /** The folder and all folders under it, each before its sub-folders, the sub-folders of each in id order. */
    public java.util.List<Folder> getSubfolderHierarchy() {
        java.util.List<Folder> children = new java.util.ArrayList<>();
        for (MailItem item : mailbox.getItems()) {
            if (item instanceof Folder && item.getFolderId() == getId() && item.getId() != getId()) {
                children.add((Folder) item);
            }
        }
        children.sort(java.util.Comparator.comparingInt(MailItem::getId));
        java.util.List<Folder> hierarchy = new java.util.ArrayList<>();
        hierarchy.add(this);
        for (Folder child : children) {
            hierarchy.addAll(child.getSubfolderHierarchy());
        }
        return hierarchy;
    }

    /** The items (not sub-folders) in the folder. */
    private java.util.List<MailItem> children() {
        java.util.List<MailItem> list = new java.util.ArrayList<>();
        for (MailItem item : mailbox.getItems()) {
            if (item.getFolderId() == getId() && item.getId() != getId() && !(item instanceof Folder)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The number of items in the folder. */
    public int getItemCount() {
        return children().size();
    }

    /** The number of unread items in the folder. */
    public int getUnreadCount() {
        int unread = 0;
        for (MailItem item : children()) {
            unread += (item.getFlagBitmask() & Flag.BITMASK_UNREAD) != 0 ? 1 : 0;
        }
        return unread;
    }

    /** The number of items in the folder marked as deleted (IMAP's \Deleted). */
    public int getDeletedCount() {
        int deleted = 0;
        for (MailItem item : children()) {
            deleted += (item.getFlagBitmask() & Flag.BITMASK_DELETED) != 0 ? 1 : 0;
        }
        return deleted;
    }

    /** The size of the items in the folder. */
    @Override
    public long getTotalSize() {
        long total = 0;
        for (MailItem item : children()) {
            total += item.getTotalSize();
        }
        return total;
    }
}
