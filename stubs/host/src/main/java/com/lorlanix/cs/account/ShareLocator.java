// Stand-in for the host server's share locator: the directory entry, found by a share's id, that
// names the owner of the shared folder.
package com.lorlanix.cs.account;

public class ShareLocator {

    private final String shareOwnerAccountId;

    public ShareLocator(String shareOwnerAccountId) {
        this.shareOwnerAccountId = shareOwnerAccountId;
    }

    public String getShareOwnerAccountId() {
        return shareOwnerAccountId;
    }
}
