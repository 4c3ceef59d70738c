/*
 * Converts mailbox messages and contacts into the EWS schema types, and converts EWS addresses
 * back into JavaMail ones. For a reply, setEmailFieldUri is called once per requested field URI
 * and fills one property of a MessageType. It reads that property from the stored MIME message,
 * the mailbox flag bitmask or the custom metadata the client stored. setEmailExtendedField does
 * the same for one extended property tag. On the sending side, getRecipients and getSender build
 * InternetAddress values, checkEffectiveMessageSizeLimit refuses an oversized MIME message, and
 * generateFailureMessageForLargeAttachment with addMessageToMailbox can place a notice of that in
 * a folder. Every method is static and works only on its arguments and the global config.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.InternetHeaderType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.MimeContentType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfInternetHeadersType;
import com.microsoft.schemas.exchange.services._2006.types.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SingleRecipientType;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.mime.ParsedMessageOptions;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.ews.service.EwsProperty;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.MailAttachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Message.RecipientType;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;

/**
 * Helpers of the EWS message operations: the message fields of GetItem and FindItem replies, the
 * recipients and sender of a message a client sends, the size check and the notices of a send
 * that failed, and the MIME content of messages and contacts.
 */
public final class EmailUtils {

    /**
     * PidTagMessageFlags bits (MS-OXCMSG) that the mailbox flags give.
     */
    private static final int MSGFLAG_READ = 0x0001;
    /**
     * Each constant is a distinct bit, so generateMessageMapiFlagMask can OR them together. For
     * example, a read draft gives 0x0001 | 0x0008 = 0x0009.
     */
    private static final int MSGFLAG_UNSENT = 0x0008;
    private static final int MSGFLAG_HASATTACH = 0x0010;
    private static final int MSGFLAG_FROMME = 0x0020;

    /**
     * vCard property lines end in CRLF; getMimeContentForContact and its helpers write one after
     * every line, including END:VCARD.
     */
    private static final String CRLF = "\r\n";

    private EmailUtils() {
    }

    /**
     * Puts the whole message, Base64 encoded, in the MimeContent of msgType.
     */
    public static void setMsgMimeContent(MessageType msgType, Message zMsg, Mailbox mailbox) throws LorlanixOperationException {
        // Any failure to read, parse or serialize the message is logged and rethrown as
        // LorlanixOperationException, so callers see one exception type carrying the cause's
        // message.
        try {
            MimeMessage mimeMsg = zMsg.getMimeMessage(false);
            // The MIME that is written out comes from a ParsedMessage built on the stored message,
            // with its stored size and digest and the mailbox's attachment indexing setting.
            ParsedMessageOptions opt = new ParsedMessageOptions().setContent(mimeMsg)
                    .setAttachmentIndexing(mailbox.attachmentsIndexingEnabled()).setSize(zMsg.getSize())
                    .setDigest(zMsg.getDigest());
            ParsedMessage pm = new ParsedMessage(opt);
            MimeMessage mm = pm.getMimeMessage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole message is serialized into memory before it is encoded, so the message
            // size bounds what this call holds.
            mm.writeTo(baos);
            MimeContentType mct = new MimeContentType();
            // CharacterSet is the charset parameter of the top-level Content-Type, and it is null
            // when that header has none, as a multipart top level often does.
            mct.setCharacterSet(new ContentType(mm.getContentType()).getParameter("charset"));
            mct.setValue(Base64.encodeBase64String(baos.toByteArray()));
            msgType.setMimeContent(mct);
        } catch (ServiceException | IOException | MessagingException e) {
            LorlanixLog.ews.errorQuietly("Error retrieving mime content for message " + zMsg.getId(), e);
            throw new LorlanixOperationException("Error retrieving mime content for message, " + e.getMessage());
        }
    }

    /**
     * Fills the one property of msgType that fieldUri names, such as "item:Subject" or
     * "message:ToRecipients". custom holds what the client stored on the message (its
     * sensitivity, under "item:Sensitivity"). Unknown names are only logged.
     */
    public static void setEmailFieldUri(String fieldUri, MessageType msgType, Message zMsg, Mailbox mailbox,
            Account account, MailItem.CustomMetadata custom, String ownerId, short effectiveRights)
            throws ServiceException, MessagingException, LorlanixOperationException {
        // Only the recipient and Reply-To cases use this factory, but it is built on every call
        // whatever the field.
        ObjectFactory typeFactory = new ObjectFactory();
        switch (fieldUri) {
        case "item:Subject":
            msgType.setSubject(zMsg.getSubject());
            break;
        case "item:Body": {
            // HTML is preferred here; a message with neither an HTML nor a plain text part leaves
            // Body unset rather than empty.
            Pair<String, String> bodyData = getTextBody(zMsg, true);
            if (bodyData != null) {
                BodyType bodyType = new BodyType();
                String contentType = bodyData.getSecond();
                // The body type follows the part's full Content-Type, ignoring case. For example,
                // "text/html; charset=utf-8" gives HTML, while "text/plain" or a null type gives
                // TEXT.
                if (contentType != null && contentType.toLowerCase().contains("html")) {
                    bodyType.setBodyType(BodyTypeType.HTML);
                } else {
                    bodyType.setBodyType(BodyTypeType.TEXT);
                }
                bodyType.setValue(bodyData.getFirst());
                msgType.setBody(bodyType);
            }
            break;
        }
        case "item:MimeContent":
            setMsgMimeContent(msgType, zMsg, mailbox);
            break;
        case "item:DateTimeReceived":
            // DateTimeReceived, DateTimeSent and DateTimeCreated all report the single date the
            // mailbox keeps for the message, zMsg.getDate().
            msgType.setDateTimeReceived(EwsResponseUtil.parseTime(zMsg.getDate()));
            break;
        case "item:DateTimeSent":
            msgType.setDateTimeSent(EwsResponseUtil.parseTime(zMsg.getDate()));
            break;
        case "item:DateTimeCreated":
            msgType.setDateTimeCreated(EwsResponseUtil.parseTime(zMsg.getDate()));
            break;
        case "item:Size":
            // The long size is narrowed to the int that the EWS Size field holds.
            msgType.setSize((int) zMsg.getSize());
            break;
        case "item:Categories":
            msgType.setCategories(EwsResponseUtil.createTagRespObj(zMsg.getTags()));
            break;
        case "item:Importance": {
            // High wins when both priority bits are set, and no priority bit means NORMAL. For
            // example, a message with only BITMASK_LOW_PRIORITY reports LOW.
            int flags = zMsg.getFlagBitmask();
            if ((flags & Flag.BITMASK_HIGH_PRIORITY) != 0) {
                msgType.setImportance(ImportanceChoicesType.HIGH);
            } else if ((flags & Flag.BITMASK_LOW_PRIORITY) != 0) {
                msgType.setImportance(ImportanceChoicesType.LOW);
            } else {
                msgType.setImportance(ImportanceChoicesType.NORMAL);
            }
            break;
        }
        case "item:Sensitivity": {
            // stored by CreateItem and UpdateItem as CON, PRI or NOR
            String sensitivity = custom.get("item:Sensitivity");
            // Any other stored value, or null when nothing was stored, reads as NORMAL.
            if ("CON".equals(sensitivity)) {
                msgType.setSensitivity(SensitivityChoicesType.CONFIDENTIAL);
            } else if ("PRI".equals(sensitivity)) {
                msgType.setSensitivity(SensitivityChoicesType.PRIVATE);
            } else {
                msgType.setSensitivity(SensitivityChoicesType.NORMAL);
            }
            break;
        }
        case "item:HasAttachments":
            msgType.setHasAttachments(zMsg.hasAttachment());
            break;
        case "item:Attachments": {
            // The item id as a string, with ownerId for a folder seen through a share, goes to
            // ItemUtil.getAttachments, which lists the attachments from the stored MIME.
            String itemId = String.valueOf(zMsg.getId());
            List<MailAttachment> attachments = ItemUtil.getAttachments(zMsg.getMimeMessage(false), zMsg.getSize(),
                    zMsg.getDigest(), itemId, mailbox.attachmentsIndexingEnabled(), ownerId, null);
            // A message without attachments gets no Attachments element, so an empty
            // NonEmptyArrayOfAttachmentsType is never set.
            if (attachments != null && !attachments.isEmpty()) {
                NonEmptyArrayOfAttachmentsType attachmentList = new NonEmptyArrayOfAttachmentsType();
                for (MailAttachment attachment : attachments) {
                    // Every attachment is reported as a FileAttachment; no ItemAttachment is built
                    // here.
                    FileAttachmentType attachType = new FileAttachmentType();
                    AttachmentIdType idType = new AttachmentIdType();
                    idType.setId(attachment.getAttachmentId());
                    attachType.setAttachmentId(idType);
                    attachType.setName(attachment.getAttachmentName());
                    attachType.setContentType(attachment.getContentType());
                    attachType.setContentId(attachment.getContentId());
                    attachType.setSize(attachment.getSize());
                    attachType.setIsInline(attachment.isInline());
                    attachmentList.getItemAttachmentOrFileAttachment().add(attachType);
                }
                msgType.setAttachments(attachmentList);
            }
            break;
        }
        case "item:ItemClass":
            msgType.setItemClass(EwsResponseUtil.getEwsItemClass(zMsg));
            break;
        case "item:ParentFolderId": {
            FolderIdType parentFolderId = new FolderIdType();
            // For a folder seen through a share the id is qualified by the owner: owner "abc" and
            // folder 2 give "abc_2". Otherwise the id is just "2".
            if (ownerId != null) {
                parentFolderId.setId(ownerId + "_" + zMsg.getFolderId());
            } else {
                parentFolderId.setId(String.valueOf(zMsg.getFolderId()));
            }
            msgType.setParentFolderId(parentFolderId);
            break;
        }
        case "item:ConversationId": {
            ItemIdType convIdType = new ItemIdType();
            convIdType.setId(String.valueOf(zMsg.getConversationId()));
            msgType.setConversationId(convIdType);
            break;
        }
        case "item:IsDraft":
            msgType.setIsDraft(zMsg.isDraft());
            break;
        case "item:IsFromMe":
            msgType.setIsFromMe(zMsg.isFromMe());
            break;
        case "item:InternetMessageHeaders": {
            NonEmptyArrayOfInternetHeadersType headers = new NonEmptyArrayOfInternetHeadersType();
            // Every header of the stored MIME is copied, duplicates included, in the order
            // getAllHeaders yields them.
            Enumeration<?> en = zMsg.getMimeMessage(false).getAllHeaders();
            while (en.hasMoreElements()) {
                Header header = (Header) en.nextElement();
                InternetHeaderType headerType = new InternetHeaderType();
                headerType.setHeaderName(header.getName());
                headerType.setValue(header.getValue());
                headers.getInternetMessageHeader().add(headerType);
            }
            // The element is set only when at least one header was found.
            if (!headers.getInternetMessageHeader().isEmpty()) {
                msgType.setInternetMessageHeaders(headers);
            }
            break;
        }
        case "item:EffectiveRights":
            msgType.setEffectiveRights(EwsResponseUtil.setItemEffectiveRights(effectiveRights));
            break;
        case "message:ToRecipients":
        case "message:CcRecipients":
        case "message:BccRecipients": {
            // The three recipient URIs share this branch. TO is the default, so only Cc and Bcc
            // need a test, and the same type decides which setter receives the result.
            RecipientType type = RecipientType.TO;
            if (fieldUri.equals("message:CcRecipients")) {
                type = RecipientType.CC;
            } else if (fieldUri.equals("message:BccRecipients")) {
                type = RecipientType.BCC;
            }
            InternetAddress[] recipients = (InternetAddress[]) zMsg.getMimeMessage(false).getRecipients(type);
            // A message without that header gives null, and the field is then left unset.
            if (recipients != null) {
                ArrayOfRecipientsType recipientsType = EwsResponseUtil.setRecipientEmailAddress(typeFactory, recipients);
                if (type == RecipientType.TO) {
                    msgType.setToRecipients(recipientsType);
                } else if (type == RecipientType.CC) {
                    msgType.setCcRecipients(recipientsType);
                } else {
                    msgType.setBccRecipients(recipientsType);
                }
            }
            break;
        }
        case "message:ReplyTo": {
            // JavaMail's MimeMessage.getReplyTo returns the From addresses when there is no
            // Reply-To header, so a message with only a From still reports a ReplyTo.
            Address[] replyTo = zMsg.getMimeMessage(false).getReplyTo();
            if (replyTo != null) {
                List<InternetAddress> addrs = new ArrayList<InternetAddress>();
                for (Address addr : replyTo) {
                    // Only InternetAddress entries are kept, because the EWS address builder takes
                    // that type.
                    if (addr instanceof InternetAddress) {
                        addrs.add((InternetAddress) addr);
                    }
                }
                msgType.setReplyTo(EwsResponseUtil.setRecipientEmailAddress(typeFactory,
                        addrs.toArray(new InternetAddress[addrs.size()])));
            }
            break;
        }
        case "message:From":
        case "message:Sender":
            // Both field URIs go through setSender, which fills both Sender and From; a message
            // with no stored sender sets neither.
            if (zMsg.getSender() != null) {
                setSender(msgType, zMsg);
            }
            break;
        case "message:IsRead":
            // IsRead is the inverse of the mailbox's unread state.
            msgType.setIsRead(!zMsg.isUnread());
            break;
        case "message:IsReadReceiptRequested":
            // A read receipt counts as requested whenever a Disposition-Notification-To header
            // exists, whatever its value.
            msgType.setIsReadReceiptRequested(zMsg.getMimeMessage(false).getHeader("Disposition-Notification-To") != null);
            break;
        case "message:InternetMessageId": {
            String[] value = zMsg.getMimeMessage(false).getHeader("Message-ID");
            if (value != null) {
                // When there are several Message-ID headers, only the first is returned.
                msgType.setInternetMessageId(value[0]);
            }
            break;
        }
        default:
            // An unknown URI is logged at debug level and leaves msgType untouched, so the rest of
            // the request still gets its fields.
            LorlanixLog.ews.debug(fieldUri + " is not supported, no data will be returned.");
            break;
        }
    }

    /**
     * The extended property named by tag ("0X1090", ...) with the value that the client stored
     * for it on the message (see EmailOperation), else, for the properties that the message's
     * flags give, the value FindItem reports for them; null when there is neither.
     */
    public static ExtendedPropertyType setEmailExtendedField(String tag, MessageType msgType, Message zMsg,
            PathToExtendedFieldType fieldProp, MailItem.CustomMetadata custom) throws ServiceException {
        // Without a tag there is nothing to look up or derive.
        if (tag == null) {
            return null;
        }
        String value = null;
        // Stored keys are matched ignoring case, so a value stored under "0x1090" is found for tag
        // "0X1090". A non-null stored value always wins over the derived ones below.
        for (String key : custom.keySet()) {
            if (key.equalsIgnoreCase(tag)) {
                value = custom.get(key);
                break;
            }
        }
        if (value == null) {
            int flags = zMsg.getFlagBitmask();
            // The tag is upper-cased so that "0x0e07" and "0X0E07" compare the same in the tests
            // that follow.
            String name = tag.toUpperCase();
            // This test uses contains rather than equals, so any tag holding that constant
            // matches.
            if (name.contains(EwsProperty.PR_INTERNET_MESSAGE_ID)) {
                try {
                    value = zMsg.getMimeMessage(false).getMessageID();
                } catch (MessagingException e) {
                    LorlanixLog.ews.debug("No Message-ID for message " + zMsg.getId(), e);
                }
            } else if (name.equals("0X0E07") || name.equals("0XE07")) {
                // Both spellings, with and without the leading zero, name one tag, and both get
                // the mask from generateMessageMapiFlagMask.
                value = String.valueOf(generateMessageMapiFlagMask(flags));
            } else if ((name.equals("0X1090") || name.equals("0X1095")) && (flags & Flag.BITMASK_FLAGGED) != 0) {
                value = String.valueOf(EwsConstants.FlagStatus.FOLLOWUP.ordinal());
            } else if (name.equals("0X1081")) {
                // Replied takes precedence when both replied and forwarded are set; with neither
                // bit set the value stays null.
                if ((flags & Flag.BITMASK_REPLIED) != 0) {
                    value = String.valueOf(102);
                } else if ((flags & Flag.BITMASK_FORWARDED) != 0) {
                    value = String.valueOf(104);
                }
            }
        }
        return ItemUtil.populateExtendedProperty(value, fieldProp);
    }

    /**
     * The body of the message as (text, content type): its HTML part when preferHtml and it has
     * one, else its plain text part; null when it has neither.
     */
    public static Pair<String, String> getTextBody(Message zMsg, boolean preferHtml) throws ServiceException, LorlanixOperationException {
        try {
            // Parse and I/O failures become LorlanixOperationException naming the message id,
            // while a ServiceException from getMimeMessage passes through unchanged.
            return getTextBody(zMsg.getMimeMessage(false), preferHtml);
        } catch (MessagingException | IOException e) {
            throw new LorlanixOperationException("Error reading the body of message " + zMsg.getId() + ", " + e.getMessage());
        }
    }

    /**
     * The search order is HTML then plain text with preferHtml, and plain text then HTML without
     * it. For a multipart/alternative holding both, true yields the HTML part and false the plain
     * one. Either way a message with only one kind still yields that kind.
     */
    public static Pair<String, String> getTextBody(MimeMessage mm, boolean preferHtml) throws MessagingException, IOException {
        Part body = null;
        if (preferHtml) {
            body = findBodyPart(mm, "text/html");
        }
        if (body == null) {
            body = findBodyPart(mm, "text/plain");
        }
        // This third search runs only when HTML was not tried first, so no type is searched twice.
        if (body == null && !preferHtml) {
            body = findBodyPart(mm, "text/html");
        }
        if (body == null) {
            return null;
        }
        Object content = body.getContent();
        // A text part's content is normally a String. Anything else is read through
        // Mime.getStringContent, with null passed as its second argument.
        String text = content instanceof String ? (String) content : Mime.getStringContent((javax.mail.internet.MimePart) body, null);
        // The second value is the part's whole Content-Type, parameters included; setEmailFieldUri
        // searches it for "html".
        return new Pair<String, String>(text, body.getContentType());
    }

    /**
     * The first part of the given type that is not an attachment, depth first.
     */
    private static Part findBodyPart(Part part, String type) throws MessagingException, IOException {
        // Children are searched in order, depth first, so the first match in document order wins.
        // In multipart/mixed(multipart/alternative(text/plain, text/html), attached text/plain), a
        // text/plain search returns the alternative's part.
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = findBodyPart(mp.getBodyPart(i), type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // A matching part is skipped when its disposition is attachment. No disposition, which
        // gives null, or inline is accepted.
        if (part.isMimeType(type) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return part;
        }
        return null;
    }

    /**
     * Sets the Sender and From of msgType from the message's From ("Name <address>").
     */
    public static void setSender(MessageType msgType, Message zMsg) {
        // parseEmail splits the stored sender into (address, name). The name is set only when it
        // is non-empty, so a bare address gets no display name.
        Pair<String, String> email = ItemUtil.parseEmail(zMsg.getSender());
        EmailAddressType emailAddr = new EmailAddressType();
        emailAddr.setEmailAddress(email.getFirst());
        if (email.getSecond() != null && !email.getSecond().isEmpty()) {
            emailAddr.setName(email.getSecond());
        }
        // Every sender is given the SMTP routing type.
        emailAddr.setRoutingType("SMTP");
        SingleRecipientType sender = new SingleRecipientType();
        sender.setMailbox(emailAddr);
        msgType.setSender(sender);
        // The same SingleRecipientType object is set as both Sender and From.
        msgType.setFrom(sender);
    }

    /**
     * The contact as a vCard 3.0 (RFC 2426), the MIME content of a contact.
     */
    public static String getMimeContentForContact(Contact zContact, Mailbox mailbox) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(CRLF);
        sb.append("VERSION:3.0").append(CRLF);
        String first = zContact.get(ContactConstants.A_firstName);
        String last = zContact.get(ContactConstants.A_lastName);
        String middle = zContact.get(ContactConstants.A_middleName);
        String prefix = zContact.get(ContactConstants.A_namePrefix);
        String suffix = zContact.get(ContactConstants.A_nameSuffix);
        // N has five components in the order last;first;middle;prefix;suffix, with missing ones
        // left empty. Only first name "Ann" gives "N:;Ann;;;".
        sb.append("N:").append(vcfValue(last)).append(';').append(vcfValue(first)).append(';')
          .append(vcfValue(middle)).append(';').append(vcfValue(prefix)).append(';').append(vcfValue(suffix)).append(CRLF);
        StringBuilder fn = new StringBuilder();
        // FN joins the non-empty name parts with single spaces in display order. For example,
        // prefix "Dr" and last name "Lee" give "Dr Lee".
        for (String part : new String[] { prefix, first, middle, last, suffix }) {
            if (part != null && !part.isEmpty()) {
                if (fn.length() > 0) {
                    fn.append(' ');
                }
                fn.append(part);
            }
        }
        // A contact with no name parts falls back to its subject; if that is null too, FN is
        // written empty, so the line is always present.
        if (fn.length() == 0 && zContact.getSubject() != null) {
            fn.append(zContact.getSubject());
        }
        sb.append("FN:").append(vcfValue(fn.toString())).append(CRLF);
        appendVcf(sb, "NICKNAME", zContact.get(ContactConstants.A_nickname));
        String company = zContact.get(ContactConstants.A_company);
        String department = zContact.get(ContactConstants.A_department);
        // ORG is written when either value exists. Department only adds a second component, so a
        // null company with department "Sales" gives "ORG:;Sales".
        if (company != null || department != null) {
            sb.append("ORG:").append(vcfValue(company));
            if (department != null) {
                sb.append(';').append(vcfValue(department));
            }
            sb.append(CRLF);
        }
        appendVcf(sb, "TITLE", zContact.get(ContactConstants.A_jobTitle));
        // The first email is marked PREF; the second and third are plain INTERNET addresses.
        appendVcf(sb, "EMAIL;TYPE=INTERNET,PREF", zContact.get(ContactConstants.A_email));
        appendVcf(sb, "EMAIL;TYPE=INTERNET", zContact.get(ContactConstants.A_email2));
        appendVcf(sb, "EMAIL;TYPE=INTERNET", zContact.get(ContactConstants.A_email3));
        appendVcf(sb, "TEL;TYPE=WORK,VOICE", zContact.get(ContactConstants.A_workPhone));
        appendVcf(sb, "TEL;TYPE=WORK,VOICE", zContact.get(ContactConstants.A_workPhone2));
        appendVcf(sb, "TEL;TYPE=WORK,FAX", zContact.get(ContactConstants.A_workFax));
        appendVcf(sb, "TEL;TYPE=HOME,VOICE", zContact.get(ContactConstants.A_homePhone));
        appendVcf(sb, "TEL;TYPE=HOME,VOICE", zContact.get(ContactConstants.A_homePhone2));
        appendVcf(sb, "TEL;TYPE=HOME,FAX", zContact.get(ContactConstants.A_homeFax));
        appendVcf(sb, "TEL;TYPE=CELL", zContact.get(ContactConstants.A_mobilePhone));
        appendVcf(sb, "TEL;TYPE=PAGER", zContact.get(ContactConstants.A_pager));
        appendVcf(sb, "TEL;TYPE=CAR", zContact.get(ContactConstants.A_carPhone));
        appendVcf(sb, "TEL;TYPE=VOICE", zContact.get(ContactConstants.A_otherPhone));
        // The three addresses get the WORK, HOME and POSTAL types; appendAdr skips an address
        // whose five fields are all null.
        appendAdr(sb, "WORK", zContact.get(ContactConstants.A_workStreet), zContact.get(ContactConstants.A_workCity),
                zContact.get(ContactConstants.A_workState), zContact.get(ContactConstants.A_workPostalCode),
                zContact.get(ContactConstants.A_workCountry));
        appendAdr(sb, "HOME", zContact.get(ContactConstants.A_homeStreet), zContact.get(ContactConstants.A_homeCity),
                zContact.get(ContactConstants.A_homeState), zContact.get(ContactConstants.A_homePostalCode),
                zContact.get(ContactConstants.A_homeCountry));
        appendAdr(sb, "POSTAL", zContact.get(ContactConstants.A_otherStreet), zContact.get(ContactConstants.A_otherCity),
                zContact.get(ContactConstants.A_otherState), zContact.get(ContactConstants.A_otherPostalCode),
                zContact.get(ContactConstants.A_otherCountry));
        appendVcf(sb, "URL", zContact.get(ContactConstants.A_workURL));
        appendVcf(sb, "BDAY", zContact.get(ContactConstants.A_birthday));
        appendVcf(sb, "NOTE", zContact.get(ContactConstants.A_notes));
        // UID is the contact's mailbox id, so this line is written for every contact.
        appendVcf(sb, "UID", String.valueOf(zContact.getId()));
        sb.append("END:VCARD").append(CRLF);
        return sb.toString();
    }

    /**
     * Null and empty values write no line, so optional properties are simply absent from the card.
     */
    private static void appendVcf(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(name).append(':').append(vcfValue(value)).append(CRLF);
        }
    }

    private static void appendAdr(StringBuilder sb, String type, String street, String city, String state,
            String postalCode, String country) {
        // Only an address whose fields are all null is skipped; empty strings still produce a
        // line.
        if (street == null && city == null && state == null && postalCode == null && country == null) {
            return;
        }
        // ADR has seven components, and the first two are written empty. Street "1 Main" and city
        // "X" alone give "ADR;TYPE=WORK:;;1 Main;X;;;".
        sb.append("ADR;TYPE=").append(type).append(":;;").append(vcfValue(street)).append(';').append(vcfValue(city))
          .append(';').append(vcfValue(state)).append(';').append(vcfValue(postalCode)).append(';')
          .append(vcfValue(country)).append(CRLF);
    }

    /**
     * A text value with the characters that vCard escapes escaped (RFC 2426, 4): backslash, comma,
     * semicolon and line breaks.
     */
    private static String vcfValue(String value) {
        if (value == null) {
            // Null becomes an empty string, so callers can pass absent fields straight in.
            return "";
        }
        // Backslash is escaped first; otherwise the backslashes added by the later steps would be
        // doubled again. CRLF is replaced before a bare LF, so a CRLF pair becomes one \n escape,
        // not two. A lone CR is kept as it is.
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
            .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /**
     * PidTagMessageFlags (MS-OXCMSG 2.2.1.6) of a message with the given mailbox flags: read,
     * unsent (a draft), has attachments and from me.
     */
    public static int generateMessageMapiFlagMask(int flagBitmask) {
        // Each mailbox flag maps to one bit. A read message with an attachment that is neither a
        // draft nor from me gives 0x0001 | 0x0010 = 17.
        int mask = 0;
        // Read means the absence of the unread flag, so a message with no flags at all counts as
        // read.
        if ((flagBitmask & Flag.BITMASK_UNREAD) == 0) {
            mask |= MSGFLAG_READ;
        }
        if ((flagBitmask & Flag.BITMASK_DRAFT) != 0) {
            mask |= MSGFLAG_UNSENT;
        }
        if ((flagBitmask & Flag.BITMASK_ATTACHED) != 0) {
            mask |= MSGFLAG_HASATTACH;
        }
        if ((flagBitmask & Flag.BITMASK_FROM_ME) != 0) {
            mask |= MSGFLAG_FROMME;
        }
        return mask;
    }

    /**
     * The largest message, in bytes, that the mailbox's account may send: the server's MTA limit
     * (lorlanixMtaMaxMessageSize of the global config); 0 for none.
     */
    public static long getMessageSizeLimit(Mailbox mbox) throws ServiceException {
        // The limit comes only from the global config, so mbox does not affect it. A missing
        // attribute gives 0, which checkEffectiveMessageSizeLimit treats as no limit.
        return Provisioning.getInstance().getConfig().getLongAttr("lorlanixMtaMaxMessageSize", 0);
    }

    /**
     * Refuses (mail.MESSAGE_TOO_BIG) a message larger than the limit; a limit of 0 or less lets
     * everything through.
     */
    public static void checkEffectiveMessageSizeLimit(MimeMessage mm, long effectiveLimit)
            throws ServiceException, MessagingException, IOException {
        // A limit of zero or less means unlimited, and the message is then not serialized at all.
        if (effectiveLimit <= 0) {
            return;
        }
        // The size checked is that of the whole serialized MIME, headers and encoded attachments
        // included. With a limit of 1000, a 1001-byte message is refused and a 1000-byte one
        // passes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mm.writeTo(baos);
        long size = baos.size();
        if (size > effectiveLimit) {
            throw MailServiceException.MESSAGE_TOO_BIG(effectiveLimit, size);
        }
    }

    /**
     * Adds the message, unread, to the folder of the mailbox (without processing any calendar
     * part of it), as the user's notices and kept copies are added.
     */
    public static void addMessageToMailbox(Mailbox mbox, OperationContext octxt, MimeMessage mm, int folderId,
            boolean indexAttachments) throws ServiceException {
        // indexAttachments is handed to the parse, which decides whether the message's attachments
        // are indexed.
        ParsedMessage pm = new ParsedMessage(mm, indexAttachments);
        DeliveryOptions dopt = new DeliveryOptions().setFolderId(folderId).setNoICal(true)
                .setFlags(Flag.BITMASK_UNREAD);
        mbox.addMessage(octxt, pm, dopt, null);
    }

    /**
     * The notice that a message was not sent for its size: from the server's notification address,
     * naming its subject and recipients and the limit.
     */
    public static MimeMessage generateFailureMessageForLargeAttachment(MimeMessage mm, long effectiveLimit)
            throws ServiceException, MessagingException, UnsupportedEncodingException {
        // getAllRecipients gives null when the message has no recipient headers, and the notice
        // then says "(no recipients)".
        Address[] recipients = mm.getAllRecipients();
        String recipientList = null;
        if (recipients != null) {
            recipientList = InternetAddress.toString(recipients);
        }
        // The notice is a new message on the server's JavaMail session with no recipients set
        // here, so where it is placed or sent is up to the caller.
        MimeMessage failMsg = new Mime.FixedMimeMessage(JMSession.getSession());
        failMsg.setSubject("Undelivered Mail Returned to Sender");
        // The sender is the notification address from the global config; when that is unset or
        // empty, the notice has no Sender.
        String email = Provisioning.getInstance().getConfig().getAttr(Provisioning.A_lorlanixVersionCheckNotificationEmail, null);
        if (email != null && !email.isEmpty()) {
            failMsg.setSender(new InternetAddress(email, "System Administrator"));
        }
        StringBuilder contentBuilder = new StringBuilder();
        // The text states the limit in bytes and says a copy was saved in Drafts; this method
        // saves nothing itself.
        contentBuilder.append("<p style=\"margin:0 0 12px 0; padding:0;\">Error: This message could not be sent.</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\"><b>Subject:</b> ")
              .append(mm.getSubject() != null ? mm.getSubject() : "(no subject)").append("</p>")
              .append("<p style=\"margin:0 0 12px 0; padding:0;\"><b>Recipients:</b> ")
              .append(recipientList != null ? recipientList : "(no recipients)").append("</p>")
              .append("<p style=\"margin:0 0 12px 0; padding:0;\"><b>Note:</b> File Upload Fault. Please contact")
              .append(" your system administrator regarding maximum message and attachment sizes.</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Error Code: 413</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Error Text: message is too large</p>")
              .append("<p style=\"margin:0 0 8px 0; padding:0;\">Note: message cannot exceed limit (")
              .append(effectiveLimit).append(" bytes). A copy of it was saved in Drafts.</p>");
        // The body is a single HTML part declared as UTF-8.
        failMsg.setContent(contentBuilder.toString(), "text/html; charset=utf-8");
        return failMsg;
    }

    /**
     * Whether a copy of a message the mailbox's account sends is kept in Sent, as its preference
     * says.
     */
    public static boolean isSaveInSentFolder(Mailbox mbox) throws ServiceException {
        // The account preference is read on every call, not cached.
        return mbox.getAccount().isPrefSaveToSent();
    }

    /**
     * The To, Cc or Bcc recipients of the EWS message; null when it has none of that kind.
     */
    public static Address[] getRecipients(MessageType message, RecipientType type)
            throws MessagingException, UnsupportedEncodingException {
        ArrayOfRecipientsType recipients = null;
        // Any other RecipientType leaves recipients null, so the method returns null.
        if (type == RecipientType.TO) {
            recipients = message.getToRecipients();
        } else if (type == RecipientType.CC) {
            recipients = message.getCcRecipients();
        } else if (type == RecipientType.BCC) {
            recipients = message.getBccRecipients();
        }
        // An absent list and an empty list both give null, never an empty array.
        if (recipients == null || recipients.getMailbox().isEmpty()) {
            return null;
        }
        List<Address> addrs = new ArrayList<Address>();
        for (EmailAddressType emailAddr : recipients.getMailbox()) {
            // Entries without an address are dropped; if all of them are, the result is null too.
            if (emailAddr.getEmailAddress() != null) {
                addrs.add(toInternetAddress(emailAddr));
            }
        }
        return addrs.isEmpty() ? null : addrs.toArray(new Address[addrs.size()]);
    }

    /**
     * The sender of the EWS message, else its From; null when it has neither.
     */
    public static InternetAddress getSender(MessageType message) throws MessagingException, UnsupportedEncodingException {
        SingleRecipientType sender = message.getSender();
        // Sender is used only when it carries an address; otherwise From is tried under the same
        // test.
        if (sender == null || sender.getMailbox() == null || sender.getMailbox().getEmailAddress() == null) {
            sender = message.getFrom();
        }
        if (sender == null || sender.getMailbox() == null || sender.getMailbox().getEmailAddress() == null) {
            return null;
        }
        return toInternetAddress(sender.getMailbox());
    }

    private static InternetAddress toInternetAddress(EmailAddressType emailAddr)
            throws MessagingException, UnsupportedEncodingException {
        // JavaMail's InternetAddress constructor parses the address and throws AddressException,
        // which is a MessagingException, for a malformed one.
        InternetAddress addr = new InternetAddress(emailAddr.getEmailAddress());
        if (emailAddr.getName() != null && !emailAddr.getName().isEmpty()) {
            // The display name is set as UTF-8, so JavaMail encodes a non-ASCII name as an RFC
            // 2047 encoded-word when it is written.
            addr.setPersonal(emailAddr.getName(), "utf-8");
        }
        return addr;
    }

    /**
     * The flags with the priority that newPriority gives (Flag.BITMASK_HIGH_PRIORITY,
     * Flag.BITMASK_LOW_PRIORITY, or any other value for normal priority, which has no flag) in
     * place of the one they had.
     */
    public static int createNewFlagMask(int flagMask, int newPriority) {
        int priorityFlags = Flag.BITMASK_HIGH_PRIORITY | Flag.BITMASK_LOW_PRIORITY;
        // Both priority bits are cleared, and only the priority bits of newPriority are put back,
        // so its other bits are ignored. For example, a mask with unread and high priority, given
        // newPriority 0, keeps unread and drops to normal.
        return (flagMask & ~priorityFlags) | (newPriority & priorityFlags);
    }

    /**
     * The field URI with every character but letters, digits and ':' taken out, fit to be logged
     * or matched.
     */
    public static String sanitizeFieldName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        // Everything but ASCII letters, digits and ':' is removed. For example, "item: Body" gives
        // "item:Body", and a name of only other characters gives "".
        return fieldName.replaceAll("[^A-Za-z0-9:]", "");
    }
}
