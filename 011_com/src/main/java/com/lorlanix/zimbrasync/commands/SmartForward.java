/*
 * Handles the ComposeMail SmartForward command for a mobile sync client. parseRequest reads the
 * binary request into the inherited fields: the MIME stream, the source ids, the flags and the
 * forwardees. process then checks those fields, setting a numeric status and returning early on
 * each rejection. Otherwise it either hands off to the inherited SmartReply flow or builds its own
 * message that attaches the original as message/rfc822. encodeResponse writes only that status, so
 * it must run after process. The protected overrides plug forward behaviour into the inherited
 * flow: they decide part ordering and send calendar items through ForwardAppointmentInvite.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.MailboxBlobDataSource;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.service.mail.ForwardAppointmentInvite;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.Forwardee;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

public class SmartForward extends SmartReply
{
    public SmartForward(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion)
    throws ServiceException 
    {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }
    
    @Override
    protected String getMsgType() {
        return MailSender.MSGTYPE_FORWARD;
    }

    @Override
    protected MimeMultipart constructMimeMultiPart(MimeMultipart mmp,
            List<MPartInfo> replyMParts, List<MPartInfo>orgMParts)
            throws MessagingException, IOException {
        /*
         * Move any original invite parts out of the list of original message parts and append them
         * to the given multipart.
         */
        MimeMultipart mixed;
        // Invite parts go onto mmp first and are removed from orgMParts, so the superclass never
        // sees them and the later append below does not add them a second time.
        List<MPartInfo> calInviteParts = getCalendarInviteMessageParts(orgMParts);
        if(!calInviteParts.isEmpty()) {
            appendBodyParts(mmp, calInviteParts);
            orgMParts.removeAll(calInviteParts);
        }
        
        // The superclass may return mmp itself or a different multipart; the identity check below
        // depends on that distinction.
        mixed = super.constructMimeMultiPart(mmp, replyMParts, orgMParts);
        
        // When orgMParts is empty, whatever the superclass returned is passed back unchanged.
        if(!orgMParts.isEmpty()) {
            // append new parts
            if(mixed == mmp) {
                // Generate MimeMultipart/Mixed Body Part and append old Body Parts
                mixed = new ZMimeMultipart();
                // Because mmp cannot take sibling parts at the top level, it is nested as the
                // content of one body part inside a new multipart, and the original parts are
                // added after it.
                ZMimeBodyPart alternativeBodyPart = new ZMimeBodyPart();
                alternativeBodyPart.setContent(mmp);
                mixed.addBodyPart(alternativeBodyPart);
            }
            // Original parts always come after the composed body, keeping their relative order
            // from orgMParts.
            appendBodyParts(mixed, orgMParts);
        }
        return mixed;
    }
    

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        
        // Clients below protocol 14.0 get status 138. Since parseRequest reads nothing for them,
        // none of the later fields are set.
        if(getProtocolVersion().isAtLeast14dot0() == false) {
            status = 138;
            LorlanixLog.sync.info("SmartForward is not supported in the protocol version specified.");
            return;
        }
        // Status 166 applies only when an AccountId was sent, it differs from the mailbox's
        // account, and the protocol is 14.1 or later. parseRequest reads AccountId only at 14.1 or
        // later anyway.
        if(!StringUtil.isNullOrEmpty(accountId) && accountId.equals(mbox.getAccountId()) == false
                    && getProtocolVersion().isAtLeast14dot1()) {
            status = 166;
            LorlanixLog.sync.info("The AccountId value is not valid.");
            return;
        }
        // A ClientId that fails validation yields status 118; going by the log text, this is a
        // repeat of a mail that was already sent.
        if(!validateClientId()) {
            status = 118;
            LorlanixLog.sync.debug("Mail already sent");
            return;
        }
        // Status 105 when LongId is combined with FolderId or ItemId, since the source must be
        // named one way only.
        if(!StringUtil.isNullOrEmpty(longId) && (!StringUtil.isNullOrEmpty(folderId) || 
                !StringUtil.isNullOrEmpty(itemId))) {
            status = 105;
            LorlanixLog.sync.info("If the LongId element is present, the FolderId and ItemId elements MUST NOT be"
                    + " present.");
            return;
        }
        // InstanceId needs both FolderId and ItemId; if either is missing the status is also 105.
        if(!StringUtil.isNullOrEmpty(instanceId) && (StringUtil.isNullOrEmpty(folderId) || 
                StringUtil.isNullOrEmpty(itemId))) {
            status = 105;
            LorlanixLog.sync.info("If the InstanceId element is present, both the FolderId and ItemId elements "
                    + "SHOULD be present.");
            return;
        }
        // A SaveInSentItems that parseRequest read keeps a copy; without it the request's or
        // account's choice.
        isSaveInSent = isSaveInSent || isSaveInSentFolder(syncReq);
        // Runs before the branch below, so both the inherited path and the RFC-822 path see the
        // resolved original.
        getOriginalMailId(syncReq);
        Account account = mbox.getAccount();
        try {
            // The attach-as-RFC-822 path is taken only when the account enables it and the request
            // did not carry ReplaceMime.
            if (!account.isMobileSmartForwardRFC822Enabled() || replaceMime) {
                // Use the default forward mechanism when RFC-822 forwarding is disabled or we got a replacement MIME.
                super.process(req, syncReq);
            } else {
                if (!StringUtil.isNullOrEmpty(longId)) {
                    // LongId, when present, wins over ItemId. A non-numeric id throws
                    // NumberFormatException, which neither catch below handles.
                    smartForwardRFC822(mime, isSaveInSent, Integer.parseInt(longId));                
                } else {
                    smartForwardRFC822(mime, isSaveInSent, Integer.parseInt(itemId));                
                }
            }
        } catch (MessagingException e) {
            // Both checked MIME and IO failures are rethrown as ServiceException.FAILURE with the
            // same message.
            throw ServiceException.FAILURE("Can't process message", e);
        } catch (IOException e) {
            throw ServiceException.FAILURE("Can't process message", e);
        }
    }

    /**
     * Forwards a message referenced by its item id, attached as message/rfc822.
     * @param in An input stream with the forwarded MIME message
     * @param saveInSent Is the message needed to be saved in the "Sent" folder?
     * @param origId The item id of the original message to forward.
     * @throws ServiceException
     * @throws MessagingException
     * @throws IOException
     */
    private void smartForwardRFC822(InputStream in, boolean saveInSent, int origId) throws ServiceException, MessagingException, IOException {
        // Parse the stream into a MimeMessage and handle the attachments.
        MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSession(), in);
        // The first saveChanges makes the headers, including Content-Type, consistent before the
        // type is read below.
        mm.saveChanges();
        logMimeMessage(mm);
        String ctype = mm.getContentType();
        MimeMultipart mmp = null;
        // The type prefix is matched case-insensitively, so "Multipart/Mixed" also takes the
        // multipart branch.
        if (ctype.toLowerCase().startsWith("multipart/")) {
            mmp = Mime.getMultipartContent(mm, ctype);
        } else {
            // Single-part message
            mmp = new ZMimeMultipart();
            MimeBodyPart mbp = new ZMimeBodyPart();
            // A single-part message has its body and content type moved into one part, so both
            // branches end with a multipart to which the attachment can be added.
            mbp.setContent(mm.getContent(), mm.getContentType());
            mmp.addBodyPart(mbp);
        }        
        // Add the referenced message as an attachment.
        Message origMsg = mbox.getMessageById(octxt, origId);        
        MimeBodyPart mbp = new ZMimeBodyPart();
        // The attachment's bytes come from the stored blob of the original message, not from
        // anything the client sent.
        mbp.setDataHandler(new DataHandler(new MailboxBlobDataSource(origMsg.getBlob())));
        mbp.setHeader("Content-Type", "message/rfc822");
        mbp.setHeader("Content-Disposition", "attachment");
        // Inserting at index getCount() places the forwarded message after every existing part.
        // For example, with 2 parts it becomes part 3.
        mmp.addBodyPart(mbp, mmp.getCount());        
        mm.setContent(mmp);
        // The second saveChanges recomputes the headers after the content is replaced with the
        // extended multipart.
        mm.saveChanges();
        // Send the generated MIME message.
        processMimeMessage(mm, true);
        // The message first passes through processMimeMessage, and is then sent with the forward
        // type and the original item id.
        sendMail(mm, saveInSent, MailSender.MSGTYPE_FORWARD, origId);
    }
    
    @Override
    protected void sendInviteReplyOrForward(MimeMessage mm, CalendarItem calItem, RecurId rid,
            List<MPartInfo> replyMParts)
            throws ServiceException, MessagingException, IOException {
        // forwardCalItem returns two lists of messages. Reply attachments are added only to
        // messages in the first list; the second list is sent exactly as returned.
        Pair<List<MimeMessage>, List<MimeMessage>> msgPair =
                ForwardAppointmentInvite.forwardCalItem(mbox, octxt, calItem, rid, mm, mbox.getAccount());
        // A null or empty replyMParts skips attaching entirely.
        if(replyMParts != null && !replyMParts.isEmpty()) { 
            List<MimeMessage> fwdMimes = msgPair.getFirst();
            for(MimeMessage fwdMime : fwdMimes) { 
                appendReplyInviteAttachments(fwdMime, replyMParts);
            }
        }
        ForwardAppointmentInvite.sendForwardMessages(mbox, octxt, msgPair);
    }
    
    @Override
    protected void sendAppointmentReplyOrForward(MimeMessage mm, Message msg, List<MPartInfo> replyMParts)
            throws ServiceException, MessagingException, IOException {
        Pair<MimeMessage, MimeMessage> pair = 
                ForwardAppointmentInvite.getMessagePair(mbox, mbox.getAccount(), msg, mm);
        // Unlike the invite variant, replyMParts must not be null here, because size() is called
        // on it directly.
        if(replyMParts.size() > 0) {
            appendReplyInviteAttachments(pair.getFirst(), replyMParts);
        }
        // Only the first message of the pair gets the reply attachments before both are forwarded.
        ForwardAppointmentInvite.forwardMessages(mbox, octxt, pair);
    }
    
    @Override
    public void parseRequest(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException 
    {
        // parser event 2 is a start tag, 3 an end tag
        if(getProtocolVersion().isAtLeast14dot0()) {
            // Parsing happens only for protocol 14.0 or later; the outer loop then consumes one
            // child element of SmartForward per pass.
            parser.openTag("ComposeMail", "SmartForward");
            // The loop continues while the next event is a start tag (2). Each branch must consume
            // its element fully, or the next pass would misread the stream.
            while (parser.next() == 2) {
                if (parser.getName().equals("Mime")) {
                    // Mime is kept as a stream rather than text, and it becomes the input to
                    // smartForwardRFC822 or the inherited path.
                    mime = parser.nextInputStream();
                    parser.closeTag();
                } else if (parser.getName().equals("SaveInSentItems")) {
                    // SaveInSentItems and ReplaceMime act as flags: the element's presence alone
                    // sets the value to true.
                    isSaveInSent = true;
                    parser.closeTag();
                } else if("ReplaceMime".equals(parser.getName())) {
                    replaceMime = true;
                    parser.closeTag();                
                } else if("ClientId".equals(parser.getName())) {
                    clientId = parser.nextText();                
                } else if("AccountId".equals(parser.getName()) && getProtocolVersion().isAtLeast14dot1()) {
                    accountId = parser.nextText();
                } else if("Source".equals(parser.getName())) {
                    // Source children are read in a nested start-tag loop; unrecognised children
                    // are skipped, and the end tag of Source is then required.
                    while (parser.next() == 2) {
                        if("FolderId".equals(parser.getName())) {
                            folderId = parser.nextText();
                        } else if("ItemId".equals(parser.getName())) {
                            itemId = parser.nextText();
                        } else if("LongId".equals(parser.getName())) {
                            longId = parser.nextText();
                        } else if("InstanceId".equals(parser.getName())) {
                            instanceId = parser.nextText();
                        } else {
                            LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                            parser.skipUnknownElement();
                        } 
                    }
                    parser.require(3, null, "Source");
                } else if("Forwardees".equals(parser.getName())) {
                    // A fresh list is created each time Forwardees appears, so a repeated element
                    // replaces the earlier entries.
                    forwardees = new ArrayList<Forwardee>();
                    while (parser.next() == 2) {
                        if(parser.getName().equals("Forwardee")) {
                            // Name is optional, but a Forwardee without a non-empty Email is
                            // logged and dropped.
                            String name = null, email = null;
                            while (parser.next() == 2) {
                                if("Email".equals(parser.getName())) {
                                    email = parser.nextText();                                    
                                } else if("Name".equals(parser.getName())) {
                                    name = parser.nextText();
                                } else {
                                    LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                                    parser.skipUnknownElement();
                                } 
                            }
                            if(!StringUtil.isNullOrEmpty(email)) {
                                forwardees.add(new Forwardee(name, email));
                            } else {
                                LorlanixLog.sync.info("Skipping forwardee with empty Email");
                            }
                            parser.require(3, null, "Forwardee");
                        } else {
                            LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                            parser.skipUnknownElement();
                        } 
                    }
                    parser.require(3, null, "Forwardees");
                } else {
                    LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                    parser.skipUnknownElement();
                } 
            }
            // Requires the closing SmartForward tag once no start tags remain.
            parser.require(3, "ComposeMail", "SmartForward");            
        } else {
            // Nothing is read for older clients; process then answers with status 138.
            LorlanixLog.sync.debug("Protocol version must be at least 14.0, Skipped parsing of SmartForward");
        }
    }
    
    @Override
    public void encodeResponse(BinarySerializer serializer)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The response holds only the Status element, whatever value process left in status.
        serializer.openTag("ComposeMail", "SmartForward");
        serializer.integerElement("ComposeMail", "Status", status);
        serializer.closeTag();
    }
}
