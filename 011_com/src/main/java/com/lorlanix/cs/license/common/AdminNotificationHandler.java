/*
 * Builds a message with a plain-text body and an HTML body, and sends it as a mail SOAP request to
 * the address held in the global config's license notification setting. notifyAdmin looks up the
 * receiver and the sender account through overridable methods. It logs and stops when either is
 * missing, and otherwise passes everything to sendEmail. sendEmail fills the message from
 * getMsgToSend and converts the request to a SOAP element. handleAttachments then uploads any text
 * attachments and links their ids into that element, and the element is sent over a transport that
 * authenticates as the sender on the sender's own server.
 */
package com.lorlanix.cs.license.common;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.service.mail.ToXML;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.SendMsgRequest;
import com.lorlanix.soap.mail.type.EmailAddrInfo;
import com.lorlanix.soap.mail.type.MimePartInfo;
import com.lorlanix.soap.mail.type.MsgToSend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends notification emails to the configured license notification address.
 *
 */
public class AdminNotificationHandler {
    /**
     * Public so that callers building the plain-text and HTML bodies can use the matching line
     * separator in each.
     */
    public static final String NEW_LINE_CHAR = "\n";
    public static final String LINE_BREAK = "<br>";
    /**
     * Local config key read only by getSenderAccountName; the base getSenderAccount does not use
     * it.
     */
    private static final String SENDER_ACCOUNT = "smtp_source";
    /**
     * Set on every new message by getMsgToSend.
     */
    private static final String NORMAL_PRIORITY_FLAG = "d";

    public void notifyAdmin(String subject, String textBody, String htmlBody, Attachments attachments) throws ServiceException {
        // Both lookups run before either check, so a ServiceException from the sender lookup
        // propagates even when no receiver is configured.
        String receiver = getReceiver();
        Account senderAccount = getSenderAccount();

        // A null or empty receiver ends the call with only a log entry and nothing is thrown, so
        // callers cannot tell a skipped notification from a sent one.
        if(StringUtil.isNullOrEmpty(receiver)) {
            LorlanixLog.store.error("LorlanixLicenseNotificationEmail is not set, please set it to receive the notification emails");
            return;
        }
        if (null == senderAccount) {
            LorlanixLog.system.error("Sender Account is not available, skipping sending the notification");
            return;
        }
        sendEmail(subject, textBody, htmlBody, receiver, senderAccount, attachments);
    }

    protected void sendEmail(String subject, String textBodyMessage, String htmlBodyMessage,
                             String receiver, Account senderAccount, Attachments attachments) throws ServiceException {

        // The From address is only the address part of the sender's friendly address, without any
        // display name.
        EmailAddrInfo fromAddress = new EmailAddrInfo(AccountUtil.getFriendlyEmailAddress(senderAccount).getAddress());
        fromAddress.setAddressType(ToXML.EmailType.FROM.toString());

        // The plain part is added before the HTML part because, under multipart/alternative,
        // clients prefer the last part they can show, so HTML wins where it is supported.
        MimePartInfo mpi = new MimePartInfo();
        mpi.setContentType("multipart/alternative");
        List<MimePartInfo> mimeParts = new LinkedList<>();
        mimeParts.add(MimePartInfo.createForContentTypeAndContent("text/plain", textBodyMessage));
        mimeParts.add(MimePartInfo.createForContentTypeAndContent("text/html", htmlBodyMessage));
        mpi.setMimeParts(mimeParts);


        try {
            MsgToSend msg = getMsgToSend();
            msg.addEmailAddress(fromAddress);
            msg.setSubject(subject);
            msg.setMimePart(mpi);

            EmailAddrInfo toAddress = new EmailAddrInfo(receiver);
            toAddress.setAddressType(ToXML.EmailType.TO.toString());
            msg.addEmailAddress(toAddress);

            SendMsgRequest req = new SendMsgRequest();
            req.setMsg(msg);
            req.setNoSaveToSent(true);
            // Attachments are added to this converted element, not to the JAXB object, so
            // handleAttachments must run after the conversion and before invoke.
            Element el = JaxbUtil.jaxbToElement(req);

            if(null != attachments) {
                handleAttachments(el, attachments, senderAccount);
            }

             getSoapHttpTransport(senderAccount).invoke(el);
        } catch (IOException e) {
            // Only IOException is wrapped here; ServiceExceptions, such as those from building the
            // transport, propagate unchanged.
            throw ServiceException.FAILURE("Error while sending email via soap", e);
        }
    }

    /**
     * Each text attachment is encoded as UTF-8 and saved as a text/plain upload under the sender's
     * account id, with .txt appended to its name (report becomes report.txt). A failed upload is
     * only logged and skipped, so the email still goes out with whatever uploads succeeded.
     */
    private void handleAttachments(Element el, Attachments attachments, Account senderAccount) throws ServiceException {
        List<String> textAttachmentIds = new ArrayList<>();
        for(TextAttachment textAttachment: attachments.getTextAttachments()) {
            InputStream inputStream = new ByteArrayInputStream(textAttachment.getContent().getBytes(StandardCharsets.UTF_8));
            FileUploadServlet.Upload upload;
            try {
                upload = FileUploadServlet.saveUpload(inputStream, textAttachment.getAttachmentName()+".txt",
                        "text/plain", senderAccount.getId());
                textAttachmentIds.add(upload.getId());
            } catch (Exception e) {
                LorlanixLog.system.error("Error occurred while uploading the attachment %s", textAttachment.getAttachmentName());
            }
        }
        // When no upload succeeded, the element is left unchanged. Otherwise the ids are joined
        // with commas (ids a and b give aid="a,b") and set on a new attach element under the
        // request's m element.
        if(!textAttachmentIds.isEmpty()) {
            String attachmentsIds = String.join(",", textAttachmentIds);
            el.getElement("m").addElement("attach").addAttribute("aid", attachmentsIds);
        }
    }

    protected String getReceiver() throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        return prov.getConfig().getLicenseNotificationEmail();
    }

    /**
     * Looks up an account by the name from getGlobalAdmin, which reads the same license
     * notification setting as getReceiver. With the base methods, the sender account is therefore
     * the account at the receiver address, and a null result makes notifyAdmin skip sending.
     */
    protected Account getSenderAccount() throws ServiceException {
        String sender = getGlobalAdmin();
        Provisioning prov = Provisioning.getInstance();
        return prov.getAccountByName(sender);
    }

    protected String getGlobalAdmin() throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        return prov.getConfig().getLicenseNotificationEmail();
    }

    protected String getSenderAccountName() {
        return LC.get(SENDER_ACCOUNT);
    }
    /**
     * Uses the SOAP URL of the sender account's server and an AUTH-usage token issued for that
     * account, so the request runs as the sender.
     */
    private SoapHttpTransport getSoapHttpTransport(Account senderAccount) throws ServiceException {
        String url = URLUtil.getSoapURL(senderAccount.getServer(), true);
        SoapHttpTransport transport = new SoapHttpTransport(url);
        AuthToken token = AuthProvider.getAuthToken(senderAccount, AuthToken.Usage.AUTH);
        transport.setAuthToken(token.toZAuthToken());
        return transport;
    }

    /**
     * Protected so that subclasses can prefill the message; sendEmail then adds From, To, the
     * subject and the body parts to whatever this returns.
     */
    protected MsgToSend getMsgToSend() {
        MsgToSend msg = new MsgToSend();
        msg.setFlags(NORMAL_PRIORITY_FLAG);

        return msg;
    }

}
