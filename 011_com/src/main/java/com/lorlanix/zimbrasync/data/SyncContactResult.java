package com.lorlanix.zimbrasync.data;

import com.lorlanix.client.ZContact;

import java.util.ArrayList;
import java.util.List;

/**
 * What one SyncRequest on a shared contacts folder found: the contacts changed since the token,
 * the ids of those that left the folder, and the token to ask from next time.
 */
public class SyncContactResult {
    private int nextToken;
    private List<ZContact> modified = new ArrayList<>();
    private List<Integer> moved = new ArrayList<>();

    public int getNextToken() {
        return nextToken;
    }

    public void setNextToken(int nextToken) {
        this.nextToken = nextToken;
    }

    public List<ZContact> getModified() {
        return modified;
    }

    /**
     * Replaces the list; later adds go into the given list.
     */
    public void setModified(List<ZContact> modified) {
        this.modified = modified;
    }

    public void addModified(ZContact contact) {
        this.modified.add(contact);
    }

    public List<Integer> getMoved() {
        return moved;
    }

    public void addMoved(int itemId) {
        this.moved.add(itemId);
    }
}
