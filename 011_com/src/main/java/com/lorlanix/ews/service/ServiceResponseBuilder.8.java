package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeResponseType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemTypeType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.ItemAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.MimeContentType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SingleRecipientType;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.cache.FullInstanceData;
import com.lorlanix.cs.mailbox.calendar.cache.InstanceData;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.MailAttachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds EWS response message and item objects.
 */
public class ServiceResponseBuilder {

    private static CalendarItemType buildFindItemResponseForCalendarInstanceData(MailItem zItem, int respDataType,
            boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String id, String ownerId,
            short effectiveRights, String userEmail, String tzId, boolean nativeMacClient, InstanceData instance, Invite invite)
            throws DatatypeConfigurationException, ServiceException {
        CalendarItem zCal = (CalendarItem) zItem;
        CalendarItemType calendarType = new CalendarItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(id, zItem.getModifiedSequence(), ownerId);
        calendarType.setItemId(itemIdType);
        boolean isException = false;
        // A FullInstanceData instance marks an exception. This is the same test
        // setCommonCalendarItemTypeProperties uses to pick EXCEPTION, so the flag and the item
        // type agree.
        if (instance != null && instance instanceof FullInstanceData) {
            isException = true;
        }
        calendarType.setItemId(itemIdType);
        // The shape arrives as an enum ordinal. Shapes other than DEFAULT and ALL_PROPERTIES set
        // only the item id here; everything else comes from the additional properties below.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, invite, instance, zCal);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            calendarType.setReminderIsSet(invite.hasAlarm());
            calendarType.setRequiredAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), true));
            calendarType.setOptionalAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), false));
            // ResponseObjects is left absent rather than empty when the item has no replies.
            if (zCal.getAllReplies().size() > 0) {
                calendarType.setResponseObjects(EwsResponseUtil.createResonseObjs(zCal.getAllReplies()));
            }
            setCommonCalendarItemTypeProperties(calendarType, invite, instance, zCal);
        }

        // Additional properties are applied after the shape-based fields, so anything they set is
        // written last.
        setCalendarItemTypePropertiesForItemShape(calendarType, invite, zCal, respDataType, includeMimeContent,
                mailbox, respProps, tzId, nativeMacClient, -1, ownerId, isException, effectiveRights, userEmail);
        return calendarType;
    }

    private static void setCalendarItemTypePropertiesForItemShape(CalendarItemType calendarType, Invite invite, CalendarItem zCal,
            int respDataType, boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String tzId,
            boolean nativeMacClient, int instanceIndex, String ownerId, boolean isException, short effectiveRights, String userEmail)
            throws DatatypeConfigurationException, ServiceException {
        // Attachment details are filled only for native Mac clients, and only when the item has
        // attachments.
        if (zCal.hasAttachment() && nativeMacClient) {
            CalendarUtil.populateWithAttachmentData(calendarType, zCal, invite, ownerId, instanceIndex);
        }
        if (includeMimeContent) {
            String mimeContent = CalendarUtil.getMimeContentForCalendar(zCal, mailbox);
            if (mimeContent != null) {
                // getBytes() uses the platform default charset before Base64 encoding. No
                // MimeContent element is set when the calendar yields no MIME text.
                mimeContent = Base64.encodeBase64String(mimeContent.getBytes());
                MimeContentType mct = new MimeContentType();
                mct.setValue(mimeContent);
                calendarType.setMimeContent(mct);
            }
        }
        // When the request names no body type, BEST is used. The ordinal, not the enum, is passed
        // on.
        int bodyRespType = BodyTypeResponseType.BEST.ordinal();
        if (respProps.getBodyType() != null) {
            bodyRespType = respProps.getBodyType().ordinal();
        }
        // This is the item's own list, so adding to it puts the extended properties into the
        // response.
        List<ExtendedPropertyType> extProps = calendarType.getExtendedProperty();
        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();
            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    CalendarUtil.populateWithCalendarData(calendarType, zCal, uri, invite, isException, effectiveRights, ownerId, userEmail,
                            bodyRespType, tzId, nativeMacClient, instanceIndex);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    // Indexed fields are looked up as "uri:index". For example, FieldURI
                    // "contacts:PhoneNumber" with index "BusinessPhone" becomes
                    // "contacts:PhoneNumber:BusinessPhone".
                    String tag = uri + ":" + index;
                    CalendarUtil.populateWithCalendarData(calendarType, zCal, tag, invite, isException, effectiveRights, ownerId, userEmail,
                            bodyRespType, tzId, nativeMacClient, instanceIndex);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = CalendarUtil.populateExtPropertiesOfCalendarData(calendarType, zCal, tag,
                            fieldProp, invite, tzId);
                    // Extended properties that resolve to nothing are left out instead of added as
                    // empty entries.
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    // Unrecognised path types are logged and skipped; they do not fail the
                    // request.
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }
    }

    private static void setCommonCalendarItemTypeProperties(CalendarItemType calendarType, Invite invite,
            InstanceData instance, CalendarItem zCal) throws DatatypeConfigurationException, ServiceException {
        calendarType.setSubject(invite.getName());
        calendarType.setStart(EwsResponseUtil.parseTime(invite.getStartTime(), invite.isAllDayEvent()));
        calendarType.setEnd(EwsResponseUtil.parseTime(invite.getEndTime(), invite.isAllDayEvent()));
        calendarType.setHasAttachments(zCal.hasAttachment());
        calendarType.setLegacyFreeBusyStatus(CalendarUtil.mapToEws(invite.getFreeBusyActual()));
        calendarType.setLocation(invite.getLocation());
        // Order of tests matters. A FullInstanceData instance is always an EXCEPTION, recurring or
        // not. Any other instance of a recurring invite is an OCCURRENCE. No instance with
        // recurrence is the RECURRING_MASTER. Everything else, including a non-full instance of a
        // non-recurring invite, is SINGLE.
        if (instance != null && invite.isRecurrence() && !(instance instanceof FullInstanceData)) {
            calendarType.setCalendarItemType(CalendarItemTypeType.OCCURRENCE);
        } else if (instance != null && instance instanceof FullInstanceData) {
            calendarType.setCalendarItemType(CalendarItemTypeType.EXCEPTION);
        } else if (instance == null && invite.isRecurrence()) {
            calendarType.setCalendarItemType(CalendarItemTypeType.RECURRING_MASTER);
        } else {
            calendarType.setCalendarItemType(CalendarItemTypeType.SINGLE);
        }
        // This must run after the invite-based start and end above, because it overwrites them
        // with the instance's own times whenever an instance is given.
        if (instance != null) {
            calendarType.setStart(EwsResponseUtil.parseTime(ParsedDateTime.fromUTCTime(instance.getDtStart()), invite.isAllDayEvent()));
            // The occurrence end is its own start plus the master invite's length. For example, an
            // invite from 09:00 to 10:30 UTC gives 5,400,000 ms, so an instance starting at 14:00
            // UTC ends at 15:30 UTC.
            long duration = invite.getEndTime().getUtcTime() - invite.getStartTime().getUtcTime();
            calendarType.setEnd(EwsResponseUtil.parseTime(ParsedDateTime.fromUTCTime(instance.getDtStart() + duration),
                    invite.isAllDayEvent()));
        }
    }

    public static AttachmentInfoResponseMessageType buildGetAttachmentFailureResponse( ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType getAttachResponseMessage =  objFactory.createAttachmentInfoResponseMessageType();
        getAttachResponseMessage.setResponseCode(code);
        getAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getAttachResponseMessage.setMessageText(message);
        return getAttachResponseMessage;
    }

    /**
     * Builds one GetAttachment entry. message/rfc822 becomes an item attachment and anything else
     * a file attachment. Any exception, including a null content type, is logged and rethrown as
     * LorlanixOperationException carrying the original message.
     */
    public static AttachmentType buildGetAttachmentTypeSuccessResponse(MailAttachment mailAttachment,
            boolean nativeMacClient) throws LorlanixOperationException {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        try{
        // The whole content type must equal message/rfc822, ignoring case. A value carrying
        // parameters takes the file branch.
        if (mailAttachment.getContentType().equalsIgnoreCase("message/rfc822")) {
            ItemAttachmentType attachmentType = typeFactory.createItemAttachmentType();
            AttachmentIdType aId = new AttachmentIdType();
            aId.setId(mailAttachment.getAttachmentId());
            attachmentType.setAttachmentId(aId);
            attachmentType.setName(mailAttachment.getAttachmentName());
            // A parsed MimeMessage is preferred. Only without one is the raw content used.
            if (mailAttachment.getMm() != null) {
                attachmentType.setMessage(buildMessage(mailAttachment.getMm()));
                return attachmentType;
            } 
                attachmentType.setMessage(buildMessage2(mailAttachment.getContent()));
                return attachmentType;
        } else {
            FileAttachmentType attachmentType = typeFactory.createFileAttachmentType();
            AttachmentIdType aId = new AttachmentIdType();
            aId.setId(mailAttachment.getAttachmentId());
            attachmentType.setAttachmentId(aId);
            attachmentType.setName(mailAttachment.getAttachmentName());
            // Native Mac clients get no size, inline or contact-photo fields. All other clients
            // get them, with IsContactPhoto always false.
            if (!nativeMacClient) { 
                attachmentType.setSize(mailAttachment.getSize());
                attachmentType.setIsInline(mailAttachment.isInline());
                attachmentType.setIsContactPhoto(Boolean.FALSE);
            }
            attachmentType.setContentType(mailAttachment.getContentType());
            attachmentType.setContent(mailAttachment.getContent());
            attachmentType.setContentId(mailAttachment.getContentId());
            return attachmentType;
        }
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in buildGetAttachmentTypeSuccessResponse", e);
            throw new LorlanixOperationException("Error parsing the mime content, " + e.getMessage());
        }
    }

    /**
     * Builds a nested message from raw bytes without parsing them. The bytes are decoded with the
     * platform default charset and stored as MimeContent. All three timestamps take the time of
     * building.
     */
    private static MessageType buildMessage2(byte[] content)
            throws DatatypeConfigurationException {
        MessageType msgType = new MessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        msgType.setItemClass("IPM.Note");
        String mimeContent = new String(content);
        Base64 encoder = new Base64();
        MimeContentType mct;
            mct = new MimeContentType();
        mct.setValue(mimeContent);
        msgType.setMimeContent(mct);
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        String body = "";
        BodyType bodyType = new BodyType();
        if (body.contains("html") || body.contains("HTML")) {
            bodyType.setBodyType(BodyTypeType.HTML);
        } else {
            bodyType.setBodyType(BodyTypeType.TEXT);
        }
        bodyType.setValue(body);
        msgType.setBody(bodyType);
        GregorianCalendar c = new GregorianCalendar();
        XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(startDate);
        msgType.setDateTimeReceived(startDate);
        msgType.setDateTimeSent(startDate);
        msgType.setImportance(ImportanceChoicesType.NORMAL);
        ArrayOfRecipientsType recipients = null;
        msgType.setIsRead(false);
        return msgType;
    }

    /**
     * Builds a nested message from a parsed MimeMessage. The full message is written out and
     * Base64-encoded into MimeContent.
     */
    private static MessageType buildMessage(MimeMessage mm) throws MessagingException, DatatypeConfigurationException, LorlanixOperationException, ServiceException, IOException {
        MessageType msgType = new MessageType();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mm.writeTo(baos);
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        msgType.setItemClass("IPM.Note");
        msgType.setSubject(mm.getSubject());
        String mimeContent = ItemUtil.getMimeContent(mm);
        Base64 encoder = new Base64();
        mimeContent = new String(encoder.encode(baos.toByteArray()));
        MimeContentType mct = new MimeContentType();
        mct.setCharacterSet(mm.getEncoding());
        mct.setValue(mimeContent);
        msgType.setMimeContent(mct);
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        Pair<String, String> bodyData = EmailUtils.getTextBody(mm, true);
        if (bodyData != null) {
            BodyType bodyType = new BodyType();
            String contentType = bodyData.getSecond();
            // The second element of the pair decides the body type. A case-insensitive "text/html"
            // anywhere in it means HTML.
            contentType = contentType.toLowerCase();
            if (contentType.contains("text/html")) {
                bodyType.setBodyType(BodyTypeType.HTML);
            } else {
                bodyType.setBodyType(BodyTypeType.TEXT);
            }
            bodyType.setValue(bodyData.getSecond());
            msgType.setBody(bodyType);
        }
        GregorianCalendar c = new GregorianCalendar();
        // getSentDate is null when the message has no Date header. The resulting exception reaches
        // the caller as a LorlanixOperationException. Created, received and sent all share this one
        // value.
        c.setTimeInMillis(mm.getSentDate().getTime());
        XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(startDate);
        msgType.setDateTimeReceived(startDate);
        msgType.setDateTimeSent(startDate);
        msgType.setImportance(ImportanceChoicesType.NORMAL);
        ArrayOfRecipientsType recipients = null;
        // getRecipients returns null when the header is absent. Each recipient list is set only
        // when its header is present.
        InternetAddress[] toRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.TO);
        if (toRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, toRecipients);
            msgType.setToRecipients(recipients);
        }
        // A nested message is always reported without attachments.
        msgType.setHasAttachments(false);
        InternetAddress[] ccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.CC);
        if (ccRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, ccRecipients);
            msgType.setCcRecipients(recipients);
        }
        InternetAddress[] bccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.BCC);
        if (bccRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, bccRecipients);
            msgType.setBccRecipients(recipients);
        }
        // getSender reads the Sender header, not From. A message with only a From header gets no
        // From element here.
        InternetAddress email = (InternetAddress) mm.getSender();
        if (email != null) {
            SingleRecipientType srt = new SingleRecipientType();
            EmailAddressType eat = new EmailAddressType();
            // The routing type is always SMTP, whatever the address.
            eat.setRoutingType("SMTP");
            eat.setEmailAddress(email.getAddress());
            eat.setName(email.getPersonal());
            srt.setMailbox(eat);
            msgType.setFrom(srt);
        }
        msgType.setIsRead(false);
        return msgType;
    }

    /**
     * Attachments keep the order given. An empty list still yields an empty Attachments element
     * with a success code.
     */
    public static AttachmentInfoResponseMessageType buildGetAttachmentSuccessResponse(List<AttachmentType> attachments) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType getAttachResponseMessage =  objFactory.createAttachmentInfoResponseMessageType();
        getAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        getAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        ArrayOfAttachmentsType attachmentTypes = typeFactory.createArrayOfAttachmentsType();
        // The array is attached before it is filled. It is the same object, so the added items
        // still appear in the response.
        getAttachResponseMessage.setAttachments(attachmentTypes);
        attachmentTypes.getItemAttachmentOrFileAttachment().addAll(attachments);
        return getAttachResponseMessage;
    }

    /**
     * Copy and update share one success builder, so both responses have the same shape.
     */
    public static FolderInfoResponseMessageType buildCopyFolderSuccessResponse(String folderId, String ownerId, String changeKey) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(folderId, ownerId, changeKey);
    }

    public static FolderInfoResponseMessageType buildUpdateFolderSuccessResponse(String folderId, String ownerId, String changeKey) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(folderId, ownerId, changeKey);
    }

    /**
     * A null code leaves ResponseCode unset. The class is always ERROR.
     */
    public static FolderInfoResponseMessageType buildUpdateFolderFailureResponse( ResponseCodeType responseCode, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType updateFolderResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        if (responseCode != null) {
            updateFolderResponseMessage.setResponseCode(responseCode);
        }
        updateFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        return updateFolderResponseMessage;
    }

    /**
     * A null code leaves ResponseCode unset. The class is always ERROR.
     */
    public static FolderInfoResponseMessageType buildEmptyFolderFailureResponse( ResponseCodeType errorCode, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType emptyFldrResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        if (errorCode != null) {
            emptyFldrResponseMessage.setResponseCode(errorCode);
        }
        emptyFldrResponseMessage.setResponseClass(ResponseClassType.ERROR);
        return emptyFldrResponseMessage;
    }

    /**
     * Success carries an empty Folders element rather than none.
     */
    public static FolderInfoResponseMessageType buildEmptyFolderSuccessResponse(String folderId, int modSequence) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType emptyFolderResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ArrayOfFoldersType folderTypes = typeFactory.createArrayOfFoldersType();
        emptyFolderResponseMessage.setFolders(folderTypes);
        emptyFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        emptyFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        return emptyFolderResponseMessage;
    }

    /**
     * The change key is the decimal form of the int. The item is a bare ItemType carrying only its
     * id.
     */
    public static ItemInfoResponseMessageType buildMoveItemSuccessResponse(String id, int changeKey) {
        ObjectFactory objFactory = new ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ItemIdType itemId = new ItemIdType();
        itemId.setId(id);
        itemId.setChangeKey(String.valueOf(changeKey));
        ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
        ItemType item = new ItemType();
        item.setItemId(itemId);
        items.getItemOrMessageOrCalendarItem().add(item);
        ItemInfoResponseMessageType moveItemResponseMessage = objFactory.createItemInfoResponseMessageType();
        moveItemResponseMessage.setItems(items);
        moveItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        moveItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        return moveItemResponseMessage;
    }
}
