// Stand-in for the host server's AddMsgRequest: <m l="folder id" aid="upload id"/> adds the
// uploaded RFC 822 message to the folder of the requested account's mailbox.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class AddMsg extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        Element m = request.getElement(MailConstants.E_MSG);
        int folderId = Integer.parseInt(m.getAttribute(MailConstants.A_FOLDER));
        FileUploadServlet.Upload upload = FileUploadServlet.fetchUpload(zsc.getAuthtokenAccountId(),
                m.getAttribute(MailConstants.A_ATTACHMENT_ID), zsc.getAuthToken());
        ParsedMessage pm;
        try (InputStream in = upload.getInputStream()) {
            pm = new ParsedMessage(new MimeMessage(JMSession.getSession(), in), false);
        } catch (IOException | MessagingException e) {
            throw ServiceException.FAILURE("cannot read the uploaded message", e);
        }
        Message msg = mbox.addMessage(getOperationContext(zsc, context), pm, new DeliveryOptions().setFolderId(folderId), null);
        FileUploadServlet.deleteUpload(upload);
        Element response = zsc.createElement(MailConstants.ADD_MSG_RESPONSE);
        response.addElement(MailConstants.E_MSG).addAttribute(MailConstants.A_ID, msg.getId())
                .addAttribute(MailConstants.A_FOLDER, msg.getFolderId());
        return response;
    }
}
