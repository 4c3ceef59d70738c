// Stand-in for the host server's FolderActionRequest: the operation on the folders of the
// comma-separated ids ("[owner id:]id"); of the operations, the one that the program sends,
// "disableactivesync" (turns mobile sync of the folder off), is known.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.FolderActionRequest;

import java.util.Map;

public class FolderAction extends DocumentHandler {

    public static final String OP_DISABLE_ACTIVESYNC = "disableactivesync";

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        FolderActionRequest req = JaxbUtil.elementToJaxb(request, FolderActionRequest.class);
        String op = req.getAction().getOperation();
        if (!OP_DISABLE_ACTIVESYNC.equals(op)) {
            throw ServiceException.INVALID_REQUEST("unknown folder operation: " + op, null);
        }
        OperationContext octxt = new OperationContext(zsc.getAuthToken());
        String requested = getRequestedAccount(zsc).getId();
        for (String id : req.getAction().getIds().split(",")) {
            ItemId iid = new ItemId(id.trim(), requested);
            Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(iid.getAccountId());
            mbox.setActiveSyncDisabled(octxt, iid.getId(), true);
        }
        Element response = zsc.createElement(MailConstants.FOLDER_ACTION_RESPONSE);
        response.addElement("action").addAttribute("id", req.getAction().getIds()).addAttribute("op", op);
        return response;
    }

    /** The account of the address (the grantee of a share), or null when there is none. */
    public static com.lorlanix.cs.account.NamedEntry lookupEmailAddress(String name) throws ServiceException {
        return com.lorlanix.cs.account.Provisioning.getInstance().get(com.lorlanix.common.account.Key.AccountBy.name, name);
    }
}
