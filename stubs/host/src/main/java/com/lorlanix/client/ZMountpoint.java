// Stand-in for the host server's client mountpoint: a folder that shows a folder of another account.
package com.lorlanix.client;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Mountpoint;

public class ZMountpoint extends ZFolder {

    ZMountpoint(Mountpoint mountpoint) {
        super(mountpoint);
    }

    /** The owner's display name, else its address. */
    public String getOwnerDisplayName() {
        try {
            Account owner = Provisioning.getInstance().get(Key.AccountBy.id, ((Mountpoint) folder).getOwnerId());
            return owner == null ? null : owner.getAttr("displayName", owner.getName());
        } catch (ServiceException e) {
            return null;
        }
    }

    /** The id of the folder in its owner's mailbox. */
    public String getRemoteId() {
        return String.valueOf(((Mountpoint) folder).getRemoteId());
    }
}
