// Stand-in for the host server's CreateFolderRequest: <folder name="" [l="parent id"] [view=""]
// [fie="1"]/> makes the folder under the parent (the user's top folder when none is given); with
// fie, a folder of that name already there is answered instead of refused.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Map;

public class CreateFolder extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        OperationContext octxt = getOperationContext(zsc, context);
        Element f = request.getElement(MailConstants.E_FOLDER);
        String name = f.getAttribute(MailConstants.A_NAME);
        int parentId = Integer.parseInt(f.getAttribute(MailConstants.A_FOLDER, String.valueOf(Mailbox.ID_FOLDER_USER_ROOT)));
        String view = f.getAttribute(MailConstants.A_VIEW, null);
        Folder folder;
        try {
            folder = mbox.createFolder(octxt, name, parentId,
                    new Folder.FolderOptions().setDefaultView(view == null ? MailItem.Type.UNKNOWN : MailItem.Type.of(view)));
        } catch (MailServiceException e) {
            if (!MailServiceException.ALREADY_EXISTS.equals(e.getCode()) || !f.getAttributeBool("fie", false)) {
                throw e;
            }
            folder = mbox.getFolderByName(octxt, parentId, name);
        }
        Element response = zsc.createElement(MailConstants.CREATE_FOLDER_RESPONSE);
        response.addElement(MailConstants.E_FOLDER).addAttribute(MailConstants.A_ID, folder.getId())
                .addAttribute(MailConstants.A_NAME, folder.getName())
                .addAttribute(MailConstants.A_FOLDER, folder.getFolderId());
        return response;
    }
}
