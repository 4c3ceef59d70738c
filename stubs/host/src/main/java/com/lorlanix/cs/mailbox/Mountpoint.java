// Stand-in for the host server's mountpoint: a folder that shows a folder of another account (its
// owner's id and the folder's id there). The interim mountpoints that stand for the sub-folders of
// a shared folder for mobile sync live only in memory, under the parent they are given.
package com.lorlanix.cs.mailbox;

public class Mountpoint extends Folder {

    private final String ownerId;
    private final int remoteId;
    private final String remoteUuid;

    Mountpoint(Mailbox mailbox, int id, int parentId, String name, long date, String ownerId, int remoteId,
            String remoteUuid) {
        super(mailbox, id, Type.MOUNTPOINT, parentId, name, date);
        this.ownerId = ownerId;
        this.remoteId = remoteId;
        this.remoteUuid = remoteUuid;
    }

    /** The id of the account whose folder this shows. */
    public String getOwnerId() {
        return ownerId;
    }

    /** The id of the folder in its owner's mailbox. */
    public int getRemoteId() {
        return remoteId;
    }

    public String getRemoteUuid() {
        return remoteUuid;
    }

    /**
     * An interim mountpoint of the id for the owner's remote folder, under the parent, with the
     * view, flags and color given; it joins the parent's mailbox when its parent is set.
     */
    public static Mountpoint createInterimMountPointForActiveSync(int id, String uuid, Folder parent, String name,
            String ownerId, int remoteId, String remoteUuid, MailItem.Type view, int flags, long color,
            boolean reminderEnabled, MailItem.CustomMetadata custom) {
        Mountpoint mountpoint = new Mountpoint(parent.getMailbox(), id, parent.getId(), name, System.currentTimeMillis(),
                ownerId, remoteId, remoteUuid);
        if (uuid != null) {
            mountpoint.setUuid(uuid);
        }
        mountpoint.apply(new FolderOptions().setDefaultView(view).setFlags(flags).setColor(color));
        if (custom != null) {
            mountpoint.setCustomData(custom);
        }
        return mountpoint;
    }

    /** Puts the interim mountpoint under the folder, in that folder's mailbox (in memory only). */
    public void setParent(Folder parent) {
        setFolderId(parent.getId());
        mailbox.addInterimFolder(this);
    }

    /** The grants on the folder that this shows, in its owner's mailbox (none when it has none). */
    @Override
    public ACL getACL() {
        try {
            Folder remote = MailboxManager.getInstance().getMailboxByAccountId(ownerId).getFolderById(null, remoteId);
            ACL acl = remote.getACL();
            return acl != null ? acl : new ACL(new java.util.ArrayList<>());
        } catch (com.lorlanix.common.service.ServiceException e) {
            return new ACL(new java.util.ArrayList<>());
        }
    }
}
