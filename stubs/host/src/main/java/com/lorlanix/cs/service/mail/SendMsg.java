// Stand-in for the host server's send-mail path: builds the message of a SendMsgRequest (its
// addresses, subject, parts and uploaded attachments), hands it to the processor that a subclass
// set (S/MIME signing and encryption), keeps a copy in the sender's Sent folder unless told not to,
// and delivers it to the Inbox of each recipient that has an account here. This stand-in has no
// relay: a recipient without an account here gets nothing.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.MimeProcessor;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.SendMsgRequest;
import com.lorlanix.soap.mail.type.EmailAddrInfo;
import com.lorlanix.soap.mail.type.MimePartInfo;
import com.lorlanix.soap.mail.type.MsgToSend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.dom4j.QName;

public class SendMsg extends DocumentHandler {

    /** What changes the built message before it is saved and delivered, or null. */
    protected MimeProcessor processor;

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        return handle(request, context, MailConstants.SEND_MSG_RESPONSE);
    }

    /** Sends the message of the request and answers with a reply of the name given. */
    protected Element handle(Element request, Map<String, Object> context, QName respQName) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        OperationContext octxt = getOperationContext(zsc, context);
        SendMsgRequest req = JaxbUtil.elementToJaxb(request);
        Element attach = request.getElement("m").getOptionalElement("attach");
        String aids = attach == null ? null : attach.getAttribute("aid", null);
        Element response = zsc.createElement(respQName);
        try {
            MimeMessage mm = build(req.getMsg(), aids, mbox.getAccount(), zsc);
            mm.saveChanges();
            if (processor != null) {
                processor.process(mm, mbox);
            }
            ParsedMessage pm = new ParsedMessage(mm, false);
            Element m = response.addElement("m");
            if (!Boolean.TRUE.equals(req.getNoSaveToSent())) {
                Message sent = mbox.addMessage(octxt, pm, new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_SENT), null);
                m.addAttribute("id", sent.getId());
            }
            deliver(pm, mm.getAllRecipients());
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("cannot send the message", e);
        }
        return response;
    }

    private MimeMessage build(MsgToSend msg, String aids, Account account, LorlanixSoapContext zsc)
            throws MessagingException, ServiceException, IOException {
        MimeMessage mm = new MimeMessage(JMSession.getSession());
        boolean hasFrom = false;
        for (EmailAddrInfo addr : msg.getEmailAddresses()) {
            InternetAddress address = new InternetAddress(addr.getAddress());
            String type = addr.getAddressType() == null ? ToXML.EmailType.TO.toString() : addr.getAddressType();
            if (type.equals(ToXML.EmailType.FROM.toString())) {
                mm.setFrom(address);
                hasFrom = true;
            } else if (type.equals(ToXML.EmailType.TO.toString())) {
                mm.addRecipient(javax.mail.Message.RecipientType.TO, address);
            } else if (type.equals(ToXML.EmailType.CC.toString())) {
                mm.addRecipient(javax.mail.Message.RecipientType.CC, address);
            } else if (type.equals(ToXML.EmailType.BCC.toString())) {
                mm.addRecipient(javax.mail.Message.RecipientType.BCC, address);
            } else if (type.equals(ToXML.EmailType.REPLY_TO.toString())) {
                mm.setReplyTo(new Address[] { address });
            }
        }
        if (!hasFrom) {
            mm.setFrom(new InternetAddress(account.getName()));
        }
        mm.setSubject(msg.getSubject(), "utf-8");
        mm.setSentDate(new Date());
        MimePartInfo body = msg.getMimePart() != null ? msg.getMimePart()
                : MimePartInfo.createForContentTypeAndContent("text/plain", "");
        if (aids == null || aids.isEmpty()) {
            setContent(mm, body);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart text = new MimeBodyPart();
            setContent(text, body);
            mixed.addBodyPart(text);
            for (String aid : aids.split(",")) {
                FileUploadServlet.Upload upload = FileUploadServlet.fetchUpload(zsc.getAuthtokenAccountId(), aid.trim(),
                        zsc.getAuthToken());
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(upload.getInputStream().readAllBytes(),
                        upload.getContentType() == null ? "application/octet-stream" : upload.getContentType())));
                file.setFileName(upload.getName());
                file.setDisposition(Part.ATTACHMENT);
                mixed.addBodyPart(file);
            }
            mm.setContent(mixed);
        }
        return mm;
    }

    private static void setContent(MimePart part, MimePartInfo info) throws MessagingException {
        String contentType = info.getContentType() == null ? "text/plain" : info.getContentType();
        if (contentType.startsWith("multipart/")) {
            MimeMultipart multipart = new MimeMultipart(contentType.substring("multipart/".length()));
            for (MimePartInfo child : info.getMimeParts()) {
                MimeBodyPart childPart = new MimeBodyPart();
                setContent(childPart, child);
                multipart.addBodyPart(childPart);
            }
            part.setContent(multipart);
        } else if (contentType.startsWith("text/")) {
            part.setText(info.getContent() == null ? "" : info.getContent(), "utf-8", contentType.substring("text/".length()));
        } else {
            part.setContent(info.getContent() == null ? "" : info.getContent(), contentType);
        }
    }

    /** Delivers the message as a sent message is delivered: to each recipient that has an account here. */
    public static void deliverToLocalRecipients(ParsedMessage pm, Address[] recipients)
            throws ServiceException, MessagingException {
        new SendMsg().deliver(pm, recipients);
    }

    /**
     * Adds the message, without its Bcc header, unread to the Inbox of each recipient that has an account here,
     * and its invites to the recipient's calendar.
     */
    private void deliver(ParsedMessage pm, Address[] recipients) throws ServiceException, MessagingException {
        if (recipients == null) {
            return;
        }
        MimeMessage delivered = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(pm.getRawData()));
        delivered.removeHeader("Bcc");
        ParsedMessage toDeliver = new ParsedMessage(delivered, false);
        Set<String> accountIds = new LinkedHashSet<>();
        for (Address recipient : recipients) {
            String address = ((InternetAddress) recipient).getAddress();
            Account account = Provisioning.getInstance().get(Key.AccountBy.name, address);
            if (account == null) {
                LorlanixLog.mailbox.info("no account here for %s: not delivered", address);
            } else if (accountIds.add(account.getId())) {
                Mailbox rcptMbox = MailboxManager.getInstance().getMailboxByAccount(account);
                Message msg = rcptMbox.addMessage(new OperationContext(rcptMbox), toDeliver,
                        new DeliveryOptions().setFlags(com.lorlanix.cs.mailbox.Flag.BITMASK_UNREAD), null);
                // an invitation goes on the recipient's calendar; a reply or cancel updates the item it answers
                for (java.util.Iterator<Message.CalendarItemInfo> it = msg.getCalendarItemInfoIterator(); it.hasNext();) {
                    rcptMbox.addInvite(new OperationContext(rcptMbox), it.next().getInvite(), Mailbox.ID_FOLDER_CALENDAR, toDeliver);
                }
            }
        }
    }
}
