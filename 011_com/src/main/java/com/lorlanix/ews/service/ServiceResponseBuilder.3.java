package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Task;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.TaskUtil;
import com.lorlanix.operation.LorlanixOperationException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class ServiceResponseBuilder {

    /**
     * Builds the EWS task for a GetItem reply. It fills fields by response shape, then applies
     * each requested additional property in order.
     */
    private static TaskType buildGetItemResponseForTaskData(MailItem zItem, int respDataType, ItemResponseShapeType respProps, String ownerId, String tzId) throws DatatypeConfigurationException, ServiceException {

        Task zTask = (Task) zItem;
        TaskType taskType = new TaskType();

        Invite defaultInv = zTask.getDefaultInviteOrNull();

        ItemIdType itemIdType = ItemUtil.createItemIdType(zItem.getId(), zItem.getModifiedSequence(), ownerId);
        taskType.setItemId(itemIdType);

        taskType.setItemId(itemIdType);

        // ID_ONLY receives the same fields as DEFAULT here. ALL_PROPERTIES adds recurrence and
        // importance but not the attachment flag.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal() || respDataType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
            setDefaultProperties(zTask, taskType, defaultInv);
            taskType.setHasAttachments(zTask.hasAttachment());
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            setDefaultProperties(zTask, taskType, defaultInv);
            taskType.setIsRecurring(zTask.isRecurring());

            // The high-priority bit is tested first, so a task with both bits set reports HIGH.
            if ((zTask.getFlagBitmask() & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                taskType.setImportance(ImportanceChoicesType.HIGH);
            } else if ((zTask.getFlagBitmask() & Flag.BITMASK_LOW_PRIORITY) > 0) {
                taskType.setImportance(ImportanceChoicesType.LOW);
            } else {
                taskType.setImportance(ImportanceChoicesType.NORMAL);
            }
        }

        // This is the task's own list, so adds below go straight into the response.
        List<ExtendedPropertyType> extProps = taskType.getExtendedProperty();

        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    TaskUtil.populateWithTaskData(taskType, zTask, uri, tzId);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    // Indexed fields are passed as "uri:index". For example, uri "X" with index
                    // "Y" gives "X:Y".
                    String tag = uri + ":" + index;
                    TaskUtil.populateWithTaskData(taskType, zTask, tag, tzId);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = TaskUtil.populateExtPropertiesOfTaskData(taskType, zTask, tag, fieldProp);
                    // Extended fields that produce no value are left out of the response.
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    // Unrecognised path types are logged and skipped; they do not fail the
                    // request.
                    LorlanixLog.ews.info("Unknown field type for additional properties of a task.");
                }
            }
        }
        return taskType;
    }

    /**
     * Subject is set only when non-empty. The invite's end time becomes the due date and its start
     * time the start date. The invite must not be null.
     */
    private static void setDefaultProperties(Task zTask, TaskType taskType, Invite defaultInv) throws DatatypeConfigurationException {
        if (!StringUtil.isNullOrEmpty(zTask.getSubject())) {
            taskType.setSubject(zTask.getSubject());
        }

        if (defaultInv.getEndTime() != null) {
            taskType.setDueDate(EwsResponseUtil.parseTime(defaultInv.getEndTime(), false));
        }

        if (defaultInv.getStartTime() != null) {
            taskType.setStartDate(EwsResponseUtil.parseTime(defaultInv.getStartTime(), false));
        }
    }

    /**
     * Builds the EWS calendar item for a GetItem reply. When the id carries a "-suffix", it uses
     * the invite for that single occurrence.
     */
    public static CalendarItemType buildGetItemResponseForCalendarData(MailItem zItem, int respDataType, boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String id, String ownerId,
            short effectiveRights, String userEmail, String tzId, boolean nativeMacClient) throws DatatypeConfigurationException, ServiceException {

        CalendarItem zCal = (CalendarItem) zItem;
        CalendarItemType calendarType = new CalendarItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(id, zItem.getModifiedSequence(), ownerId);
        calendarType.setItemId(itemIdType);

        boolean isException = false;
        Invite inv = null;
        inv = zCal.getDefaultInviteOrNull();
        int instanceId = -1;

        // An id containing "-" addresses one occurrence of a recurring item. Only the form "a-b"
        // with a non-empty "b" selects an occurrence. Any other shape still sets isException but
        // keeps the default invite and leaves instanceId at -1. A non-numeric "b" throws
        // NumberFormatException.
        if (id.contains("-")) {
            isException = true;
            String[] idParts = id.split("-");
            int inviteId = -1;
            if (idParts.length == 2 && !StringUtil.isNullOrEmpty(idParts[1])) {
                inviteId = Integer.parseInt(idParts[1]);
                Invite[] invites = zCal.getInvites();
                // The default invite is used here without a null check, so the item is expected to
                // have one.
                if (inv.isOrganizer()) {
                    // For the organizer, the number after the dash is turned into an occurrence
                    // start time. That time is matched against each invite's recurrence id. If
                    // nothing matches, the default invite stays in use.
                    ParsedDateTime instanceStartDate = CalendarUtil.getRecurCalItemInstance(zCal, inviteId, inv);
                    for (Invite invite:invites) {
                        if (invite.getRecurId() != null && instanceStartDate.equals(invite.getRecurId().getDt())) {
                            inv= invite;
                            itemIdType.setId(id);
                            break;
                        }
                    }
                } else {
                    // For an attendee, the number after the dash is compared with each invite's
                    // mail item id instead.
                    for (Invite invite:invites) {
                        if (invite.getMailItemId() == inviteId) {
                            inv = invite;
                            itemIdType.setId(id);
                            break;
                        }
                    }
                }
                // This is set whenever the id has the "a-b" form, even when no invite matched
                // above.
                instanceId = Integer.parseInt(idParts[1]);
            }
        }

        calendarType.setItemId(itemIdType);
        calendarType.setReminderIsSet(inv.hasAlarm());
        // The same attendee list is split in two: the flag true selects required attendees, false
        // selects optional ones.
        calendarType.setRequiredAttendees(EwsResponseUtil.addAttendeeData(inv.getAttendees(), true));
        calendarType.setOptionalAttendees(EwsResponseUtil.addAttendeeData(inv.getAttendees(), false));
        // Response objects are added only when at least one reply exists.
        if (zCal.getAllReplies().size() > 0) {
            calendarType.setResponseObjects(EwsResponseUtil.createResonseObjs(zCal.getAllReplies()));
        }

        // Both DEFAULT and ALL_PROPERTIES get the same common fields. ID_ONLY and any other shape
        // skip them. The shape arrives as an enum ordinal, so reordering DefaultShapeNamesType
        // changes which branch runs.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, inv, null, zCal);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, inv, null, zCal);
        }

        setCalendarItemTypePropertiesForItemShape(calendarType, inv, zCal, respDataType, includeMimeContent, mailbox, respProps, tzId, nativeMacClient, instanceId, ownerId, isException, effectiveRights, userEmail);

        return calendarType;
    }

    /**
     * Builds the EWS message for a GetItem reply. Fields come from the response shape, optional
     * MIME content and requested additional properties.
     */
    private static MessageType buildGetItemSuccessResponseForMsg(Message zMsg, int respDataType, boolean includeMimeContent, Account account, Mailbox mailbox, ItemResponseShapeType respProps, String ownerId, short effectiveRights) throws Exception {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        MessageType msgType = EwsResponseUtil.getEwsMsgClass(zMsg);
        String itemClass = EwsResponseUtil.getEwsItemClass(zMsg);
        ItemIdType itemIdType = ItemUtil.createItemIdType(zMsg.getId(), zMsg.getModifiedSequence(), ownerId);
        msgType.setItemId(itemIdType);
        msgType.setItemClass(itemClass);
        msgType.setIsRead(!zMsg.isUnread());
        // When the message has no FOLLOW_UP metadata, an empty one is created. The field setters
        // below then always receive a non-null object. The new object is not stored on the message
        // here.
        MailItem.CustomMetadata custom = zMsg.getCustomData("FOLLOW_UP");

        if (custom == null) {
            custom = new MailItem.CustomMetadata("FOLLOW_UP");
        }

        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setDefaultMsgProperties(zMsg, account, msgType);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            setDefaultMsgProperties(zMsg, account, msgType);
            ItemIdType convIdType = new ItemIdType();
            convIdType.setId(String.valueOf(zMsg.getConversationId()));
            msgType.setConversationId(convIdType);

            ArrayOfRecipientsType recipients = null;

            MimeMessage mm = zMsg.getMimeMessage(false);
            // getRecipients returns null when the header is absent, and the matching recipient
            // field is then left unset.
            InternetAddress[] toRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.TO);

            if (toRecipients != null) {
                recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, toRecipients);
                msgType.setToRecipients(recipients);
            }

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

            int flags = zMsg.getFlagBitmask();
            // HIGH takes precedence when both priority bits are set.
            if ((flags & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                msgType.setImportance(ImportanceChoicesType.HIGH);
            } else if ((flags & Flag.BITMASK_LOW_PRIORITY) > 0) {
                msgType.setImportance(ImportanceChoicesType.LOW);
            } else {
                msgType.setImportance(ImportanceChoicesType.NORMAL);
            }

            msgType.setIsDraft(zMsg.isDraft());
            msgType.setIsFromMe(zMsg.isFromMe());
            msgType.setIsRead(!zMsg.isUnread());

            FolderIdType parentFolderId = new FolderIdType();
            parentFolderId.setId(String.valueOf(zMsg.getParentId()));
            msgType.setParentFolderId(parentFolderId);

            // Only the first Message-ID header value is used.
            String[] value = zMsg.getMimeMessage(false).getHeader("Message-ID");
            if (value != null) {
                msgType.setInternetMessageId(value[0]);
            }
        }

        // MIME content is added for every shape when requested, not only ALL_PROPERTIES.
        if (includeMimeContent) {
            EmailUtils.setMsgMimeContent(msgType, zMsg, mailbox);
        }

        // Extended properties are collected separately and appended in one step after all paths
        // are processed.
        List<ExtendedPropertyType> extProps = new ArrayList<ExtendedPropertyType>();

        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    EmailUtils.setEmailFieldUri(uri, msgType, zMsg, mailbox, account, custom, ownerId, effectiveRights);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    String tag = uri + ":" + index;
                    EmailUtils.setEmailFieldUri(tag, msgType, zMsg, mailbox, account, custom, ownerId, effectiveRights);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = EmailUtils.setEmailExtendedField(tag, msgType, zMsg, fieldProp, custom);
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }

        msgType.getExtendedProperty().addAll(extProps);
        return msgType;
    }

    /**
     * Define default msg properties to be returned to client
     */

    private static void setDefaultMsgProperties(Message zMsg, Account account, MessageType msgType) throws ServiceException, DatatypeConfigurationException, LorlanixOperationException {
        // Any content type containing "html" is sent as HTML. Everything else, including a null
        // type, is sent as TEXT.
        Pair<String,String> bodyData = EmailUtils.getTextBody(zMsg, true);
        if (bodyData != null) {
            String contentType = bodyData.getSecond();
            String body = bodyData.getFirst();
            BodyType bodyType = new BodyType();
            //TODO We support only text and html, need to support other content types too
            if( null!=contentType && contentType.contains("html")){
                bodyType.setBodyType(BodyTypeType.HTML);
            }else{
                bodyType.setBodyType(BodyTypeType.TEXT);
            }
            bodyType.setValue(body);
            msgType.setBody(bodyType);
        }

        // This size is overwritten at the end of the method by the total size.
        msgType.setSize(zMsg.getContent().length);
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(zMsg.getDate());
        // One timestamp from the message date fills created, received and sent. The calendar uses
        // the JVM's default time zone.
        XMLGregorianCalendar createDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(createDate);
        msgType.setDateTimeReceived(createDate);
        msgType.setDateTimeSent(createDate);

        String sender = zMsg.getSender();
        // The sender is filled only when the message has one.
        if (sender != null) {
            EmailUtils.setSender(msgType, zMsg);
        }

        msgType.setIsRead(!zMsg.isUnread());
        msgType.setHasAttachments(zMsg.hasAttachment());
        // This reflects whether the account has the read-receipt feature, not a flag on the
        // message itself.
        msgType.setIsReadReceiptRequested(account.isFeatureReadReceiptsEnabled());
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        msgType.setSubject(zMsg.getSubject());
        // The long total size is cast to int, so values above Integer.MAX_VALUE wrap.
        msgType.setSize((int) zMsg.getTotalSize());
    }


}
