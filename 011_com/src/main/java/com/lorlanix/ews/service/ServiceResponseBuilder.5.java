package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxTypeType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingCancellationMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingRequestMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.MimeContentType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsDeleteType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.ContactAutoComplete;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.ItemUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * Static helpers that build EWS response and change objects for sync items, name resolution and contacts.
 */
public class ServiceResponseBuilder {

    /**
     * Builds a create or update change that carries only an id and a few summary fields. Item
     * types other than message, contact, appointment and task produce an empty change that is
     * still returned.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeResp(SyncItem sItem) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        MailItem item = sItem.getMailItem();
        if (item.getType() == MailItem.Type.MESSAGE) {
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            Message zMsg = (Message) item;
            String itemClass = EwsResponseUtil.getEwsItemClass(zMsg);
            MessageType messageType = EwsResponseUtil.getEwsMsgClass(zMsg);
            messageType.setItemId(id);
            messageType.setSubject(item.getSubject());
            // The three meeting subtypes are tested before the plain fallback, because a meeting
            // message is still a MessageType and would otherwise be stored as an ordinary message.
            if (messageType instanceof MeetingResponseMessageType)
                change.setMeetingResponse((MeetingResponseMessageType) messageType);
            else if (messageType instanceof MeetingRequestMessageType)
                change.setMeetingRequest((MeetingRequestMessageType) messageType);
            else if (messageType instanceof MeetingCancellationMessageType)
                change.setMeetingCancellation((MeetingCancellationMessageType) messageType);
            else
                change.setMessage(messageType);
            // This runs after the object is attached to the change; the change holds the same
            // reference, so the class still appears in the response.
            messageType.setItemClass(itemClass);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contact = new ContactItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            contact.setItemId(id);
            contact.setSubject(item.getSubject());
            change.setContact(contact);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            CalendarItemType calendar = new CalendarItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            calendar.setItemId(id);
            change.setCalendarItem(calendar);
        } else if (item.getType() == MailItem.Type.TASK) {
            TaskType task = new TaskType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            task.setItemId(id);
            change.setTask(task);
        }

        // Only ADD becomes a Create element. Every other change type is sent as Update.
        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }

    /**
     * Builds a calendar change for one invite. The item id also carries the invite's mail item id,
     * so each invite of an appointment gets its own id.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeResp(SyncItem sItem, Invite invite) {
        MailItem item = sItem.getMailItem();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        CalendarItemType calendar = new CalendarItemType();
        ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId(), invite.getMailItemId());
        calendar.setItemId(id);
        change.setCalendarItem(calendar);
        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }

    /**
     * Builds a create or update change shaped by the client's response shape. Only messages get
     * property-level detail; contacts and appointments get at most their id.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeRespForNativeMac(SyncItem sItem, ItemResponseShapeType respShape, String ownerId) throws MessagingException, ServiceException, DatatypeConfigurationException, IOException {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        MailItem item = sItem.getMailItem();
        // If the shape leaves IncludeMimeContent unset, MIME is not sent.
        boolean includeMimeContent = false;
        if(respShape.isIncludeMimeContent() != null)
            includeMimeContent = respShape.isIncludeMimeContent();

        // If the shape has no base shape, it is treated as ID_ONLY. The item id is set only when
        // the shape is ID_ONLY.
        int respDetailsType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if(respShape.getBaseShape() != null)
            respDetailsType = respShape.getBaseShape().ordinal();

        List<JAXBElement<? extends BasePathToElementType>> props = null;
        if (respShape.getAdditionalProperties() != null) {
            props = respShape.getAdditionalProperties().getPath();
        }
        MessageType msgType = new MessageType();
        if (item.getType() == MailItem.Type.MESSAGE) {
            Message zMsg = (Message) item;

            // Both DateTimeSent and DateTimeReceived below are filled from this one value, the
            // message date.
            GregorianCalendar  emailModTime = new GregorianCalendar();
            emailModTime.setTimeInMillis(zMsg.getDate());
            // DatatypeFactory.newInstance can throw DatatypeConfigurationException, which this
            // method declares.
            XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(emailModTime);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
                ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
                msgType.setItemId(id);
            }
            msgType.setIsRead(!zMsg.isUnread());

            if(includeMimeContent) {
                MimeMessage mimeMessage = zMsg.getMimeMessage(false);
                String mimeContent = ItemUtil.getMimeContent2(mimeMessage);
                Base64 encoder = new Base64();
                // getBytes() uses the platform default charset, so the encoded bytes depend on the
                // JVM's default encoding.
                mimeContent = new String(encoder.encode(mimeContent.getBytes()));
                MimeContentType mct = new MimeContentType();
                mct.setCharacterSet(mimeMessage.getEncoding());
                mct.setValue(mimeContent);
                msgType.setMimeContent(mct);
            }

            // With no additional properties, the loop below runs zero times and only the id, read
            // state and MIME are set.
            if(props == null)
                props = new ArrayList<JAXBElement<? extends BasePathToElementType>>();
            for(JAXBElement<? extends BasePathToElementType> prop : props) {
                BasePathToElementType type = prop.getValue();
                if(type instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType indexedField = (PathToUnindexedFieldType)type;
                    String fieldName = indexedField.getFieldURI().value();
                    // Field URIs are matched by substring and the first match wins. Keep the more
                    // specific names ahead of broader ones when adding cases.
                    if(fieldName.contains("item:DateTimeSent")) {
                        msgType.setDateTimeSent(startDate);
                    } else if(fieldName.contains("item:DateTimeReceived")) {
                        msgType.setDateTimeReceived(startDate);
                    } else if(fieldName.contains("Subject")) {
                        msgType.setSubject(zMsg.getSubject());
                    } else if(fieldName.contains("ItemClass")) {
                        msgType.setItemClass("IPM.Note");
                    } else if(fieldName.contains("Size")) {
                        msgType.setSize((int)zMsg.getSize());
                    }else if(fieldName.contains("Importance")) {
                        int flags = zMsg.getFlagBitmask();
                        // If both priority bits are set, HIGH wins. If neither is set, the
                        // importance is NORMAL.
                        if( (flags & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                            msgType.setImportance(ImportanceChoicesType.HIGH);
                        } else if( (flags & Flag.BITMASK_LOW_PRIORITY) > 0) {
                            msgType.setImportance(ImportanceChoicesType.LOW);
                        } else {
                            msgType.setImportance(ImportanceChoicesType.NORMAL);
                        }
                    }
                } else if(type instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType extendedField = (PathToExtendedFieldType)type;
                    String fieldName = ItemUtil.getPropertyName(extendedField);
                    // A property whose name cannot be resolved is skipped without logging.
                    if(fieldName == null)
                        continue;
                    ExtendedPropertyType ept = null;
                    // Names are upper-cased before matching, so tags compare in the "0X..." form.
                    // Both "0X0E07" and "0XE07" reach the same branch.
                    fieldName = fieldName.toUpperCase();
                    if (fieldName.contains(EwsProperty.PR_INTERNET_MESSAGE_ID)) {
                        String value = zMsg.getMimeMessage(false).getMessageID();
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0XE17")) {
                        String value = String.valueOf(zMsg.isUnread());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X0E07") || fieldName.equals("0XE07")) {
                        String value = String.valueOf(EmailUtils.generateMessageMapiFlagMask(zMsg.getFlagBitmask()));
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X1090")) {
                        int flags = zMsg.getFlagBitmask();
                        // The property is added only for flagged messages. For an unflagged
                        // message it is left out rather than sent with a cleared value.
                        if( (flags & Flag.BITMASK_FLAGGED) != 0) {
                            String value = String.valueOf(EwsConstants.FlagStatus.FOLLOWUP.ordinal());
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0X1095")) {
                        int flags = zMsg.getFlagBitmask();
                        // Same rule as the branch above: added only when the flagged bit is set.
                        if( (flags & Flag.BITMASK_FLAGGED) != 0) {
                            String value = String.valueOf(EwsConstants.FlagStatus.FOLLOWUP.ordinal());
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0X1081")) {
                        int flags = zMsg.getFlagBitmask();
                        String value = null;
                        // Replied is checked first, so a message that is both replied and
                        // forwarded reports 102. If neither bit is set, no property is added.
                        if( (flags & Flag.BITMASK_REPLIED) != 0) {
                            value = String.valueOf(102);
                        } else if( (flags & Flag.BITMASK_FORWARDED) != 0) {
                            value = String.valueOf(104);
                        }
                        if(value != null) {
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0XE1B")) {
                        String value = String.valueOf(zMsg.hasAttachment());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X7D")) {
                        // known property, deliberately left out of the response
                    } else if (fieldName.contains("MessageNotJunkFlag")) {
                        String value = String.valueOf(zMsg.inSpam());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageJunkFlag")) {
                        String value = String.valueOf(zMsg.inSpam() == false);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageJunkRecordedFlag")) {
                        String value = String.valueOf(Boolean.FALSE);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageRedirectedFlag")) {
                        String value = String.valueOf(Boolean.FALSE);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else {
                        // Unmapped properties are logged and dropped. The item is still returned
                        // without them.
                        LorlanixLog.ews.info(fieldName + " has not been mapped");
                    }
                } else
                    LorlanixLog.ews.info("Unsupported additional property field type.");
            }
            // Read receipts are always reported as not requested.
            msgType.setIsReadReceiptRequested(false);
            change.setMessage(msgType);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contact = new ContactItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal())
                contact.setItemId(id);
            change.setContact(contact);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            CalendarItemType calendar = new CalendarItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
                calendar.setItemId(id);
            }
            change.setCalendarItem(calendar);
        }

        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }


    /**
     * Builds a delete change. Its id has no modified sequence. With an owner it is owner + "_" +
     * item id, e.g. owner "abc" and id 257 give "abc_257"; without an owner it is just "257".
     */
    public static JAXBElement<SyncFolderItemsDeleteType> buildSyncItemsDeleteChangeResp(SyncItem sItem) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsDeleteType change = new SyncFolderItemsDeleteType();
        ItemIdType id = new ItemIdType();
        if (sItem.getOwnerId() == null) {
            id.setId(String.valueOf(sItem.getId()));
        } else {
            id.setId(String.valueOf(sItem.getOwnerId() + "_" + sItem.getId()));
        }
        change.setItemId(id);
        return typeFactory.createSyncFolderItemsChangesTypeDelete(change);
    }

    /**
     * Builds a delete change from a bare item id with no owner prefix, e.g. 42 gives "42".
     */
    public static JAXBElement<SyncFolderItemsDeleteType> buildSyncItemsChangeResp(int itemId) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsDeleteType change = typeFactory.createSyncFolderItemsDeleteType();
        ItemIdType id = new ItemIdType();
        id.setId(String.valueOf(itemId));
        change.setItemId(id);
        return typeFactory.createSyncFolderItemsChangesTypeDelete(change);
    }

    /**
     * includesAllChanges goes straight into IncludesLastItemInRange. The sync state is stored as
     * passed; String.valueOf writes a null state as the text "null".
     */
    public static SyncFolderItemsResponseMessageType buildSyncFolderItemsSuccessResp(SyncFolderItemsChangesType changes, boolean includesAllChanges, String previousSyncState) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderItemsResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderItemsResponseMessageType();
        syncFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        syncFolderResponseMessage.setIncludesLastItemInRange(includesAllChanges);
        syncFolderResponseMessage.setSyncState(String.valueOf(previousSyncState));
        syncFolderResponseMessage.setChanges(changes);
        return syncFolderResponseMessage;
    }

    /**
     * The error response carries only code, class and text. No changes or sync state are set.
     */
    public static SyncFolderItemsResponseMessageType buildSyncFolderItemFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderItemsResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderItemsResponseMessageType();
        syncFolderResponseMessage.setResponseCode(code);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        syncFolderResponseMessage.setMessageText(message);
        return syncFolderResponseMessage;
    }

    /**
     * Builds a ResolveNames error response with no resolution set.
     */
    public static ResolveNamesResponseMessageType buildResolveNamesFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ResolveNamesResponseMessageType resolveNamesRespMsg = objFactory.createResolveNamesResponseMessageType();
        resolveNamesRespMsg.setMessageText(message);
        resolveNamesRespMsg.setResponseClass(ResponseClassType.ERROR);
        resolveNamesRespMsg.setResponseCode(code);
        return resolveNamesRespMsg;
    }

    /**
     * Builds one resolution from an autocomplete entry: the mailbox from its email and the contact
     * from its attributes.
     */
    public static ResolutionType buildResolutionType(ContactAutoComplete.ContactEntry entry) {
        ResolutionType resolutionType = new ResolutionType();
        ItemId itemId = entry.getId();
        if (itemId != null){
            ItemIdType idType = new ItemIdType();
            idType.setId(String.valueOf(itemId.getId()));
        }
        EmailAddressType emailAddr = new EmailAddressType();
        // The first part of the parsed pair is the address and the second is the display name.
        Pair<String,String> contactDetails = ItemUtil.parseEmail(entry.getEmail());
        emailAddr.setEmailAddress(contactDetails.getFirst());
        emailAddr.setName(contactDetails.getSecond());
        // Groups are sent as public distribution lists with MAPIDL routing. Everything else is an
        // SMTP mailbox.
        if(entry.isGroup()) {
            emailAddr.setMailboxType(MailboxTypeType.PUBLIC_DL);
            emailAddr.setRoutingType("MAPIDL");
        } else {
            emailAddr.setMailboxType(MailboxTypeType.MAILBOX);
            emailAddr.setRoutingType("SMTP");
        }
        resolutionType.setMailbox(emailAddr);
        resolutionType.setContact(buildContactItemType(entry));
        return resolutionType;
    }

    /**
     * Copies autocomplete attributes into a contact. The item class is always IPM.Contact.
     */
    public static ContactItemType buildContactItemType(ContactAutoComplete.ContactEntry entry) {
        ContactItemType contact = new ContactItemType();
        contact.setItemClass("IPM.Contact");

        Map<String,? extends Object> attrs = entry.getAttrs();
        if (attrs != null) {
            String fieldValue = null;
            for (String fieldName : attrs.keySet()) {
                Object value = attrs.get(fieldName);
                if (value instanceof String) {
                    fieldValue = (String) value;
                } else if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    if (values.length > 0) {
                      fieldValue = values[0];
                    }
                }
                // Empty or null values are not written to the contact.
                if (!StringUtil.isNullOrEmpty(fieldValue))
                    ContactUtil.setContactField(fieldName, fieldValue, contact);
            }

        }
        return contact;
    }

    /**
     * resolutionType must not be null, since it is changed in place below. The whole set is
     * reported as one page, with entryCount as the view total.
     */
    public static ResolveNamesResponseMessageType buildResolveNamesSuccessResp(ArrayOfResolutionType resolutionType, int entryCount) {
        ObjectFactory objFactory = new ObjectFactory();
        ResolveNamesResponseMessageType resolveNamesRespMsg = objFactory.createResolveNamesResponseMessageType();
        resolveNamesRespMsg.setResolutionSet(resolutionType);
        resolutionType.setIncludesLastItemInRange(true);
        resolutionType.setTotalItemsInView(entryCount);
        resolveNamesRespMsg.setResponseClass(ResponseClassType.SUCCESS);
        resolveNamesRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        return resolveNamesRespMsg;
    }
}
