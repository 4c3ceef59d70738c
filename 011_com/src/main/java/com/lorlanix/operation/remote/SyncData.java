package com.lorlanix.operation.remote;

import com.lorlanix.cs.mailbox.MailItem;

import java.util.List;

/**
 * What the owner's server answered to a SyncRequest for one shared folder: the ids of the items
 * changed and deleted since the token asked for, the folder's id, parent id and view (the item
 * type the folder holds), and the token to ask from next time.
 */
public class SyncData {

    private MailItem.Type type;
    private int folderId;
    private int parentId;
    private List<Integer> modItemIds;
    private List<Integer> delItemIds;
    private String token;

    public MailItem.Type getType() {
        return type;
    }

    public void setType(MailItem.Type type) {
        this.type = type;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public List<Integer> getModItemIds() {
        return modItemIds;
    }

    public void setModItemIds(List<Integer> modItemIds) {
        this.modItemIds = modItemIds;
    }

    public List<Integer> getDelItemIds() {
        return delItemIds;
    }

    public void setDelItemIds(List<Integer> delItemIds) {
        this.delItemIds = delItemIds;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
