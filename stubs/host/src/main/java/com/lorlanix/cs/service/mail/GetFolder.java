// Stand-in for the host server's GetFolderRequest: the folder ("[owner id:]id", of the requested
// account when no owner is named) with its sub-folders, if the caller may read it; with visible, only
// the sub-folders that the caller may read. Folders of another account's mailbox are named
// "owner id:id".
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.GetFolderRequest;
import com.lorlanix.soap.mail.message.GetFolderResponse;

import java.util.Map;

public class GetFolder extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        GetFolderRequest req = JaxbUtil.elementToJaxb(request, GetFolderRequest.class);
        Account caller = zsc.getAuthToken().getAccount();
        String requested = getRequestedAccount(zsc).getId();
        String id = req.getFolder() == null || req.getFolder().getFolderId() == null
                ? String.valueOf(Mailbox.ID_FOLDER_USER_ROOT) : req.getFolder().getFolderId();
        ItemId iid = new ItemId(id, requested);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(iid.getAccountId());
        Folder folder = mbox.getFolderById(null, iid.getId());
        if (!canRead(mbox, caller, folder, zsc)) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on folder " + id);
        }
        return zsc.jaxbToElement(new GetFolderResponse(encode(mbox, caller, folder, req.isVisible(), zsc)));
    }

    private static boolean canRead(Mailbox mbox, Account caller, Folder folder, LorlanixSoapContext zsc)
            throws ServiceException {
        return (mbox.getEffectivePermissions(caller, zsc.getAuthToken().isAdmin(), folder.getId(), MailItem.Type.UNKNOWN)
                & ACL.RIGHT_READ) != 0;
    }

    private static com.lorlanix.soap.mail.type.Folder encode(Mailbox mbox, Account caller, Folder folder,
            boolean visibleOnly, LorlanixSoapContext zsc) throws ServiceException {
        String prefix = mbox.getAccountId().equals(caller.getId()) ? "" : mbox.getAccountId() + ":";
        com.lorlanix.soap.mail.type.Folder encoded = new com.lorlanix.soap.mail.type.Folder(prefix + folder.getId(),
                folder.getUuid(), folder.getName(), prefix + folder.getFolderId(),
                folder.getDefaultView() == MailItem.Type.UNKNOWN ? null : folder.getDefaultView().name().toLowerCase());
        for (MailItem item : mbox.getItems()) {
            if (item instanceof Folder && item.getFolderId() == folder.getId() && item.getId() != folder.getId()
                    && (!visibleOnly || canRead(mbox, caller, (Folder) item, zsc))) {
                encoded.addSubfolder(encode(mbox, caller, (Folder) item, visibleOnly, zsc));
            }
        }
        return encoded;
    }
}
