// Stand-in for the host server's SyncRequest of a folder: <SyncRequest l="[owner id:]folder id"
// token="change"/> answers <SyncResponse token="last change"><folder id=""><cn ids=""/><m ids=""/>
// </folder><deleted ids=""/></SyncResponse>: the folder's contacts and messages that changes after
// the token made or changed, and (after a token above 0) the items that they deleted from it. A
// caller that may not read the folder gets an empty <folder/>.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Sync extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account caller = zsc.getAuthToken().getAccount();
        ItemId folderId = new ItemId(request.getAttribute(MailConstants.A_FOLDER), getRequestedAccount(zsc).getId());
        int token = (int) request.getAttributeLong("token", 0);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(folderId.getAccountId());
        mbox.beginTrackingSync();
        Element response = zsc.createElement(MailConstants.SYNC_RESPONSE);
        response.addAttribute("token", mbox.getLastChangeID());
        mbox.getFolderById(null, folderId.getId());
        if ((mbox.getEffectivePermissions(caller, zsc.getAuthToken().isAdmin(), folderId.getId(), MailItem.Type.UNKNOWN)
                & ACL.RIGHT_READ) == 0) {
            response.addElement(MailConstants.E_FOLDER);
            return response;
        }
        Element folder = response.addElement(MailConstants.E_FOLDER).addAttribute(MailConstants.A_ID, folderId.toString());
        List<Integer> contacts = new ArrayList<>();
        List<Integer> messages = new ArrayList<>();
        for (int id : mbox.getModifiedItems(null, token, MailItem.Type.UNKNOWN, Collections.singleton(folderId.getId()))
                .getFirst()) {
            MailItem.Type type = mbox.getItemById(null, id, MailItem.Type.UNKNOWN).getType();
            if (type == MailItem.Type.CONTACT) {
                contacts.add(id);
            } else if (type == MailItem.Type.MESSAGE) {
                messages.add(id);
            }
        }
        if (!contacts.isEmpty()) {
            folder.addElement(MailConstants.E_CONTACT).addAttribute("ids", join(contacts));
        }
        if (!messages.isEmpty()) {
            folder.addElement(MailConstants.E_MSG).addAttribute("ids", join(messages));
        }
        if (token > 0) {
            List<Integer> deleted = mbox.getDumpsterItems(token, folderId.getId(), 0);
            if (!deleted.isEmpty()) {
                response.addElement(MailConstants.E_DELETED).addAttribute("ids", join(deleted));
            }
        }
        return response;
    }

    private static String join(List<Integer> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
