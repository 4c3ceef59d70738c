// Stand-in for the host server's folder access check: the rights that the grants on a folder of an
// owner's mailbox give the operation's account (all for the owner and an admin).
package com.lorlanix.cs.mailbox.acl;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;

public class FolderACL {

    private final OperationContext octxt;
    private final String ownerId;
    private final int folderId;

    public FolderACL(OperationContext octxt, String ownerId, int folderId) {
        this.octxt = octxt;
        this.ownerId = ownerId;
        this.folderId = folderId;
    }

    /** Whether the operation's account has all of the rights on the folder. */
    public boolean canAccess(short rights) throws ServiceException {
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(ownerId);
        return (mbox.getEffectivePermissions(octxt, folderId, MailItem.Type.UNKNOWN) & rights) == rights;
    }
}
