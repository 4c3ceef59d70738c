// Stand-in for the host server's description of a share: the shared item, its owner, the grantee
// and the rights granted.
package com.lorlanix.cs.account;

import com.lorlanix.cs.mailbox.MailItem;

public class ShareInfoData {

    private String ownerAcctId;
    private String ownerAcctEmail;
    private String ownerAcctDisplayName;
    private int itemId;
    private String itemUuid;
    private String path;
    private MailItem.Type folderDefaultView;
    private short rights;
    private byte granteeType;
    private String granteeId;
    private String granteeName;
    private String granteeDisplayName;

    public String getOwnerAcctId() {
        return ownerAcctId;
    }

    public void setOwnerAcctId(String ownerAcctId) {
        this.ownerAcctId = ownerAcctId;
    }

    public String getOwnerAcctEmail() {
        return ownerAcctEmail;
    }

    public void setOwnerAcctEmail(String ownerAcctEmail) {
        this.ownerAcctEmail = ownerAcctEmail;
    }

    public String getOwnerAcctDisplayName() {
        return ownerAcctDisplayName;
    }

    public void setOwnerAcctDisplayName(String ownerAcctDisplayName) {
        this.ownerAcctDisplayName = ownerAcctDisplayName;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemUuid() {
        return itemUuid;
    }

    public void setItemUuid(String itemUuid) {
        this.itemUuid = itemUuid;
    }

    /** The path of the shared folder, such as /Calendar/Team. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The name of the shared folder: the last part of its path. */
    public String getName() {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public MailItem.Type getFolderDefaultView() {
        return folderDefaultView;
    }

    public void setFolderDefaultView(MailItem.Type folderDefaultView) {
        this.folderDefaultView = folderDefaultView;
    }

    /** The rights granted, as the mailbox ACL's bits. */
    public short getRights() {
        return rights;
    }

    public void setRights(short rights) {
        this.rights = rights;
    }

    public byte getGranteeType() {
        return granteeType;
    }

    public void setGranteeType(byte granteeType) {
        this.granteeType = granteeType;
    }

    public String getGranteeId() {
        return granteeId;
    }

    public void setGranteeId(String granteeId) {
        this.granteeId = granteeId;
    }

    public String getGranteeName() {
        return granteeName;
    }

    public void setGranteeName(String granteeName) {
        this.granteeName = granteeName;
    }

    public String getGranteeDisplayName() {
        return granteeDisplayName;
    }

    public void setGranteeDisplayName(String granteeDisplayName) {
        this.granteeDisplayName = granteeDisplayName;
    }
}
