/*
 * Turns EWS task requests into mailbox task items, each stored as a calendar-style Invite plus a
 * MIME message. createTask fills a new PUBLISH Invite through populateWithInviteData, which ends
 * by turning reminder extended properties into alarms in processExtendedProperties. It then builds
 * the message in populateMimeMessage, stores both with setCalendarItem, and finally writes
 * priority flags and FOLLOW_UP custom metadata onto the stored item. updateTask edits a copy of
 * the stored default invite: each change goes to applyUpdates or applyDeletes, reminder values
 * gather in a ReminderData, and the alarm is built once at the end before addInvite saves the
 * copy. Every method works through the account, mailbox, octxt and lorlanixAuth fields that the
 * constructor sets.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AppendToItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.InternetHeaderType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SetItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.Task;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.TaskUtil;
import com.lorlanix.operation.data.MailAttachment;
import com.lorlanix.operation.data.ReminderData;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * Task specific EWS operations like create and update.
 */
public class TaskOperation  extends LorlanixOperation {
    /**
     * Constructor.
     */
    public TaskOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
        // Every later mailbox call passes octxt, so the constructor must finish before any
        // operation runs.
        this.account = account;
        this.mailbox = mailbox;
        // The context is bound to the mailbox when one is given and to the account otherwise, so a
        // null mailbox is allowed here even though the create and update paths call methods on the
        // mailbox field.
        if (mailbox == null) {
            this.octxt = new OperationContext(account);
        } else {
            this.octxt = new OperationContext(mailbox);
        }
        this.lorlanixAuth = lorlanixAuth;
        // The caller's user agent and client IP from lorlanixAuth are recorded on the context, so
        // lorlanixAuth must not be null.
        octxt.setUserAgent(lorlanixAuth.getUserAgent());
        octxt.setRequestIP(lorlanixAuth.getClientIp());
    }
    
    /**
     * Creates a Lorlanix Task item.
     */
    public MailItem createTask(TaskType task, int msgDispType,
            TimeZoneDefinitionType timeZone, String folderId) throws LorlanixOperationException {
        MailItem item = null;
        // A non-numeric folderId throws NumberFormatException before the try block, so it reaches
        // the caller unwrapped rather than as a LorlanixOperationException.
        int fldrId = Integer.parseInt(folderId);
        try {
            // The map is built from the account's time zone and becomes the Invite's map, so
            // recurrence parsing in populateWithInviteData works in the account's zone.
            TimeZoneMap tzMap = new TimeZoneMap(Util.getAccountTimeZone(account));
            
            //get the CategoryTags
            String[] tags = null;
            // Categories that do not exist yet are created first, so every name can then be used
            // as a tag; tags stays null when the request has no categories.
            if (task.getCategories() != null) {
                List<String> categories = task.getCategories().getString();
                ItemUtil.createNonExistingCatgOnLorlanix(categories, mailbox, octxt);
                tags = new String[categories.size()];
                categories.toArray(tags);
            }
            
            //Get the importance
            int flags = 0;
            // HIGH and LOW map to the matching priority bitmask, and any other importance,
            // including null, leaves flags at 0.
            if (task.getImportance() == ImportanceChoicesType.HIGH) {
                flags = Flag.BITMASK_HIGH_PRIORITY;
            } else if(task.getImportance() == ImportanceChoicesType.LOW) {
                flags = Flag.BITMASK_LOW_PRIORITY;
            }
            
            //Create default invite
            Mailbox.SetCalendarItemData defaultInv = new Mailbox.SetCalendarItemData();
            Invite invite = new Invite(ZCalendar.ICalTok.PUBLISH.toString(), tzMap, true);
            // The invite is filled with the task data before newToICalendar runs, so that call
            // sees the subject, dates, organizer and alarms.
            populateWithInviteData(invite, task, fldrId);
            invite.newToICalendar(true);
            defaultInv.invite = invite;
            
            //Create MimeMessage and populate it with task data
            MimeMessage mm = populateMimeMessage(task, invite);
            ParsedMessage pm = new ParsedMessage(mm, false);
            defaultInv.message = pm;
            
            List<CalendarItem.ReplyInfo> replies = null;
            //Finally create the task item
            CalendarItem calendarItem = mailbox.setCalendarItem(octxt, fldrId, flags, tags, defaultInv, null, replies, 0L);
            // Writes the priority flags again with MailItem.TAG_UNCHANGED, which keeps the
            // category tags set by the previous call.
            mailbox.setTags(octxt, calendarItem.getId(), MailItem.Type.TASK, flags, MailItem.TAG_UNCHANGED);
            // Reads the stored item back as a TASK, so the returned object and the metadata steps
            // below work on the saved state.
            item = mailbox.getItemById(octxt, calendarItem.getId(), MailItem.Type.TASK);
            
            //CUSTOM TAGS
            MailItem.CustomMetadata msgMetadata = item.getCustomData("FOLLOW_UP");
            if (msgMetadata == null) {
                msgMetadata = new MailItem.CustomMetadata("FOLLOW_UP");
            }
            populateWithMsgMetadata(task, msgMetadata, item.getId(), item.getType());
            mailbox.setCustomData(octxt, item.getId(), MailItem.Type.TASK, msgMetadata);
        } catch (ServiceException | MessagingException | ParseException e) {
            LorlanixLog.ews.errorQuietly("Error creating task item", e);
            throw new LorlanixOperationException("Error creating task item. " + e.getMessage());
        }
        return item;
    }
    
    /**
     * Populated custom meta data with custom metadata provided in the create request.
     */
    private void populateWithMsgMetadata(TaskType task,
            MailItem.CustomMetadata taskMetadata, int itemId, MailItem.Type type) throws ServiceException {
        // Each extended property is stored in the metadata under its tag. The recognized tags are
        // stored under fixed upper-case keys, so a request tag of 0x8530 is saved as 0X8530.
        // Unrecognized tags are logged and still stored under the tag as extracted.
        List<ExtendedPropertyType> extProps = task.getExtendedProperty();
        for (ExtendedPropertyType extProp : extProps) {
            PathToExtendedFieldType extField = extProp.getExtendedFieldURI();
            String tag = ItemUtil.extractEwsExtProperty(extField);
            if (task.getExtendedProperty() != null) {
                String value = extProp.getValue();
                
                // For this tag the value is also compared with the FOLLOWUP ordinal of
                // EwsConstants.FlagStatus, and when they match the item gets the FLAGGED flag; a
                // non-numeric value throws NumberFormatException.
                if (tag.equalsIgnoreCase("0X1090")) {
                    taskMetadata.put("0X1090", value);
                    if (Integer.parseInt(value) == EwsConstants.FlagStatus.FOLLOWUP.ordinal()){
                        mailbox.alterTag(octxt, itemId, type, Flag.FlagInfo.FLAGGED, true, null);
                    }
                } else if (tag.equalsIgnoreCase("0X8530")) {
                    taskMetadata.put("0X8530", value);
                } else if (tag.equalsIgnoreCase("0X0E2B")) {
                    taskMetadata.put("0X0E2B", value);
                } else if (tag.equalsIgnoreCase("0X811C")) {
                    taskMetadata.put("0X811C", value);
                } else if (tag.equalsIgnoreCase("0X8102")) {
                    taskMetadata.put("0X8102", value);
                } else if (tag.equalsIgnoreCase("0X8101")) {
                    taskMetadata.put("0X8101", value);
                } else if (tag.equalsIgnoreCase("0X1095")) {
                    taskMetadata.put("0X1095", value);
                } else if (tag.equalsIgnoreCase("0X8105")) {
                    taskMetadata.put("0X8105", value);
                } else if (tag.equalsIgnoreCase("0X8517")) {
                    taskMetadata.put("0X8517", value);
                } else if (tag.equalsIgnoreCase("0X8104")) {
                    taskMetadata.put("0X8104", value);
                } else if (tag.equalsIgnoreCase("0X8516")) {
                    taskMetadata.put("0X8516", value);
                } else if (tag.equalsIgnoreCase("0X8503")) {
                    taskMetadata.put("0X8503", value);
                } else if (tag.equalsIgnoreCase("0X0E07")) {
                    taskMetadata.put("0X0E07", value);
                } else if (tag.equalsIgnoreCase("0XE9F")) {
                    // this is multivalue property
                    String multiValue = EwsUtil.arrayToString(extProp.getValues().getValue());
                    taskMetadata.put("0XE9F", multiValue);
                } else if (tag.equalsIgnoreCase("0X1082")) {
                    taskMetadata.put("0X1082", value);
                } else {
                    LorlanixLog.ews.info("Unsupported message extended property. " + tag);
                    taskMetadata.put(tag, value);
                }
            }
        }
    }
    
    /**
     * Populates MimeMessage with task data.
     */
    private MimeMessage populateMimeMessage(TaskType task, Invite invite) throws LorlanixOperationException, MessagingException {
        // With MimeContent in the request, the value is Base64-decoded and parsed as a full
        // message. Without it, an empty FixedMimeMessage is created on the account's SMTP session.
        MimeMessage mm = null;
        if (task.getMimeContent() != null) {
            String mimeContent = task.getMimeContent().getValue();
            byte[] rawContent = Base64.decodeBase64(mimeContent);
            mm = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(rawContent));
        } else {
            mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
        }
        
        //Set From, To, Subject
        CalendarUtil.setFromAndRecpntAddrAndSubj(task.getSubject(), invite, mm);
        
        //Set Internet Message headers, if any.
        if (task.getInternetMessageHeaders() != null) {
            List<InternetHeaderType> iHeaders =
                    task.getInternetMessageHeaders().getInternetMessageHeader();
            for (InternetHeaderType iHeader : iHeaders) {
                String name = iHeader.getHeaderName();
                String value = iHeader.getValue();
                mm.setHeader(name, value);
            }
        }        
        //Set X-Priority
        if (task.getImportance() == ImportanceChoicesType.HIGH) {
            mm.addHeader("X-Priority", "1");
            mm.addHeader("Importance", "high");
        } else if(task.getImportance() == ImportanceChoicesType.LOW) {
            mm.addHeader("X-Priority", "5");
            mm.addHeader("Importance", "low");
        }
        // saveChanges updates the message headers to match the content before the message is
        // parsed by the caller.
        mm.saveChanges();
        return mm;
    }
    
    /**
     * Populates invite object with task data.
     */
    private void populateWithInviteData(Invite newInv, TaskType task, int folderId)
            throws ParseException, ServiceException {
        // The invite's own time-zone map is reused below for recurrence parsing.
        TimeZoneMap tzMap = newInv.getTimeZoneMap();
        newInv.setItemType(MailItem.Type.TASK);
        // A random UUID is assigned only when the invite has no UID yet, so an existing UID is
        // kept.
        String uid = newInv.getUid();
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            newInv.setUid(uid);
        }
        //Subject
        if (task.getSubject() != null) {
            newInv.setName(task.getSubject());
        }
        
        //Start Date
        if (task.getStartDate() != null) {
            // The request date is converted to epoch milliseconds and stored as a UTC
            // ParsedDateTime, so any offset in the request is applied here and not kept.
            XMLGregorianCalendar xgc = task.getStartDate();
            long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
            ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis);
            newInv.setDtStart(dt);
        }
        
        //Due Date
        if (task.getDueDate() != null) {
            // The due date is stored as the invite's end time, and applyDeletes clears it through
            // the same setter.
            XMLGregorianCalendar xgc = task.getDueDate();
            long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
            ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis);
            newInv.setDtEnd(dt);
        }
        
        //Task Body
        if (task.getBody() != null) {
            // The same body text is used for both the plain and the HTML description, and the
            // fragment is the text EwsUtil extracts from it.
            String text = task.getBody().getValue();
            String desc = text;
            String html = text;
            newInv.setDescription(desc, html);
            newInv.setFragment(EwsUtil.extractBodyText(html));
        }
        
        if (task.getSensitivity() != null) {
        }
        
        //Sensitivity
        //In Lorlanix, an appointments sensitivity is set by the CLASS property
        //of an Invite.
        newInv.setClassProp("PUB");
        if (task.getSensitivity() != null) {
            int senstivityChoice = task.getSensitivity().ordinal();
            if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal()) {
                newInv.setClassProp("CON");
            } else if (senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()
                    || senstivityChoice == SensitivityChoicesType.PERSONAL.ordinal()) {
                newInv.setClassProp("PRI");
            }
        }
        
        //Recurrence Pattern
        if (task.getRecurrence() != null) {
            // The EWS recurrence is converted with the account time-zone map and the invite
            // itself, then attached to the invite.
            Recurrence.IRecurrence recurrence = TaskUtil.parseRecur(task.getRecurrence(), tzMap, newInv);
            newInv.setRecurrence(recurrence);
        }
        
        // With an owner, the organizer's dir comes from the request's parent folder id, or the
        // numeric target folder id when none is given.
        if (task.getOwner() != null) {
            String dir = task.getParentFolderId() != null
                    ? task.getParentFolderId().getId() : String.valueOf(folderId);
            String lang = task.getCulture();
            ZOrganizer org = TaskUtil.buildZOrganizer(task.getOwner(), dir, lang);
            newInv.setOrganizer(org);
        } else {
            // With no owner, the organizer is the account itself: its mailLorlanix delivery
            // address fills both address arguments and its cn is the display name, with the same
            // dir rule as above.
            String dir = null;
            if (task.getParentFolderId() != null) {
                dir = task.getParentFolderId().getId();            
            } else {
                dir = String.valueOf(folderId);
            }
            String lang = task.getCulture();
            String emailAddr = account.getAttr("lorlanixMailDeliveryAddress");
            String cn = account.getAttr("cn");
            ZOrganizer org = new ZOrganizer(emailAddr, cn, emailAddr, dir, lang, null);
            newInv.setOrganizer(org);
        }
        
        // HIGH becomes invite priority 1 and LOW becomes 6; NORMAL or null leaves the priority
        // unset.
        if (task.getImportance() == ImportanceChoicesType.HIGH) {
            newInv.setPriority("1");
        } else if(task.getImportance() == ImportanceChoicesType.LOW) {
            newInv.setPriority("6");
        }
        
        //Reminder
        processExtendedProperties(task, newInv);
    }
    
    /**
     * Processes extended properties.Currently these properties are supported -
     * 1. PidLidReminderSet 2. PidLidReminderTime 3. PidLidReminderSignalTime
     * 4. PidLidReminderDelta.
     * 
     * @param task
     *            - Task from the request.
     * 
     * @param inv
     *            - Calendar invite.
     */
    private void processExtendedProperties(TaskType task, Invite inv) throws ServiceException {
	// Reminder values are gathered across all properties first and only turned into an alarm after
	// the loop, so the order of the properties does not matter; a repeated tag keeps its last
	// value.
	List<ExtendedPropertyType> extProps = task.getExtendedProperty();
	if (extProps != null) {
	    boolean reminderSet = false;
	    int reminderMinBeforeStart = 0;
	    long reminderTime = 0;
	    for (ExtendedPropertyType extProp : extProps) {
		PathToExtendedFieldType fieldProp = extProp.getExtendedFieldURI();
		String tag = ItemUtil.extractEwsExtProperty(fieldProp);
		// The switch compares strings exactly, so a tag that differs only in case from these
		// literals goes to the default branch and is logged.
		switch (tag) {

		case "0X8560":
		    // parsed but not mapped to the invite
		    CalendarUtil.parseUtcTime(extProp.getValue());
		    break;

		case "0X8502":
		    reminderTime = CalendarUtil.parseUtcTime(extProp.getValue());
		    break;

		case "0X8503":
		    // Boolean.valueOf is true only for "true" in any case; every other value, including
		    // null, turns the reminder off.
		    reminderSet = Boolean.valueOf(extProp.getValue());
		    break;

		case "0X8501":
		    // A non-numeric value throws NumberFormatException, which is not caught here.
		    reminderMinBeforeStart = Integer.parseInt(extProp.getValue());
		    break;

		default:
		    LorlanixLog.ews.info("This property " + tag + "is not supported  for Task item.");
		}
	    }
	    // An alarm is added only when the reminder is set. A minute count of 0 picks an absolute
	    // trigger at reminderTime, which stays 0 if that property was absent. Any other count, for
	    // example 15, gives a trigger relative to START built from that count.
	    if (reminderSet) {
		if (reminderMinBeforeStart == 0) {
		    // Use absolute reminder time
		    ParsedDateTime absTrigrTime = ParsedDateTime.fromUTCTime(reminderTime);
		    Alarm reminder = new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.ABSOLUTE,
			    Alarm.TriggerRelated.START, null, absTrigrTime, null, 0, null, null, null, null,
			    null);
		    inv.addAlarm(reminder);
		} else {
		    // Use relative time
		    ParsedDuration triggerRelative = ParsedDuration.parse(false, 0, 0, 0, reminderMinBeforeStart, 0);
		    Alarm reminder = new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.RELATIVE,
			    Alarm.TriggerRelated.START, triggerRelative, null, null, 0, null, null, null, null,
			    null);
		    inv.addAlarm(reminder);
		}
	    }
	}
    }
    
    /**
     * Updates task object with the input data provided.
     * 
     * @param changes
     *            - Item changes.
     * @param mailItem
     *            - Mailitem database object representing task record in Lorlanix.
     */
    public int updateTask(List<ItemChangeDescriptionType> changes, MailItem mailItem,
            String folderId) throws LorlanixOperationException, ServiceException {
        // The item must be a Task, or the cast throws ClassCastException.
        Task zTask = (Task) mailItem;
        ReminderData reminder = new ReminderData();
        int newModSequence = -1;
        
        int itemId = zTask.getId();
        // A null or empty folderId keeps the default folder id 15; otherwise it must be numeric.
        int iFolderId = 15;
        if (!StringUtil.isNullOrEmpty(folderId)) {
            iFolderId = Integer.parseInt(folderId);
        }
        // The edits go to a copy of the stored default invite, so the stored task is unchanged
        // until addInvite runs below.
        Invite invite = zTask.getDefaultInviteOrNull().newCopy();
        invite.setItemType(MailItem.Type.TASK);
        String uid = zTask.getUid();
        // The copy takes the stored task's UID, so the saved invite keeps the identity of the task
        // being updated.
        invite.setUid(uid);
        List<MailAttachment> fileAttachments = null;
        
        // Existing file attachments are read from the stored message now, so they can be put into
        // the new message built when the invite is saved.
        if (invite.hasAttachment()) {
            MimeMessage mm = zTask.getMimeMessage(false);
            fileAttachments = ItemUtil.getAttachments(mm,
                    zTask.getSize(), zTask.getDigest(), String.valueOf(zTask.getId()),
                    true, null, null);
        }
        
        // Changes run in request order, so a later change to the same field overrides an earlier
        // one. Append changes are handled exactly like set changes, and other change types are
        // only logged.
        for (ItemChangeDescriptionType change : changes) {
            if (change instanceof SetItemFieldType) {
                SetItemFieldType setChange = (SetItemFieldType) change;
                TaskType task = setChange.getTask();
                ItemType item = setChange.getItem();
                applyUpdates(change, task, item, zTask, invite, reminder);
            } else if (change instanceof DeleteItemFieldType) {
                applyDeletes(change, invite, zTask);
            } else if (change instanceof AppendToItemFieldType) {
                AppendToItemFieldType setChange = (AppendToItemFieldType) change;
                applyUpdates(change, setChange.getTask(), setChange.getItem(), zTask, invite, reminder);
            } else {
                LorlanixLog.ews.warn("Unknown type for update item.");
            }
        }
        
        try {
            // Reminder need to be set/update at the end because reminder
            // properties comes as extended properties.
            if (reminder.isReminderSet()) {
                int reminderMinBeforeStart = reminder.getReminderMinBeforeStart();
                long reminderTime = reminder.getReminderTime();
                // If reminder minutes are 0 that means we
                // should use absolute time.
                if (reminder.getReminderMinBeforeStart() == 0) {
                    // Use absolute reminder time
                    ParsedDateTime absTrigrTime = ParsedDateTime.fromUTCTime(reminderTime);
                    Alarm absReminder = new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.ABSOLUTE,
                            Alarm.TriggerRelated.START, null, absTrigrTime, null, 0, null, null, null, null,
                            null);
                    invite.addAlarm(absReminder);
                } else {
                    // Use relative reminder time
                    ParsedDuration triggerRelative = ParsedDuration.parse(false, 0, 0, 0, reminderMinBeforeStart, 0);
                    Alarm relReminder = new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.RELATIVE,
                            Alarm.TriggerRelated.START, triggerRelative, null, null, 0, null, null, null, null,
                            null);
                    invite.addAlarm(relReminder);
                }
            } else {
                invite.clearAlarms();
            }
            
            // Without attachments, only the invite is saved. With attachments, a new message
            // holding just the earlier file attachments is built, and the invite is marked as
            // having attachments.
            if (fileAttachments == null) {
                mailbox.addInvite(octxt, invite, iFolderId);
            } else {
                MimeMessage mm = new Mime.FixedMimeMessage(
                        JMSession.getSmtpSession(account));
                ItemUtil.addAttachmentToMimeMessage(fileAttachments, mm);
                ParsedMessage pm = new ParsedMessage(mm, true);
                invite.setHasAttachment(true);
                mailbox.addInvite(octxt, invite, iFolderId, pm);
            }
            // The modified sequence is read again after the save. Every failure throws, so -1 is
            // never returned.
            newModSequence = mailbox.getTaskById(octxt, itemId).getModifiedSequence();
        } catch (ServiceException | MessagingException e) {
            LorlanixLog.ews.errorQuietly("Error updating task data", e);
            throw new LorlanixOperationException("Error updating task data, " + e.getMessage());
        }
        return newModSequence;
    }
    
    /**
     * Remove the field mentioned in the delete item change from the task.
     */
    private void applyDeletes(ItemChangeDescriptionType change,
            Invite invite, Task zTask) throws LorlanixOperationException {
        // The path element of the change decides which field is cleared; the item data in the
        // change is not read.
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        int itemId = zTask.getId();
        
        if (fieldToUpdate instanceof  PathToUnindexedFieldType
                || fieldToUpdate instanceof PathToIndexedFieldType) {
            // Field names are compared without regard to case. Deleting MimeContent or Importance
            // changes nothing.
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            if (fieldName.equalsIgnoreCase(
                    "item:MimeContent")) {

            } else if (fieldName.equalsIgnoreCase(
                    "task:DueDate")) {
                invite.setDtEnd(null);
            } else if (fieldName.equalsIgnoreCase(
                    "task:StartDate")) {
                invite.setDtStart(null);
            } else if (fieldName.equalsIgnoreCase(
                    "task:Status")) {
                // Deleting the status sets it to CONF instead of leaving it empty.
                invite.setStatus("CONF");
            } else if (fieldName.equalsIgnoreCase(
                    "item:Importance")) {
            } else if (fieldName.equalsIgnoreCase(
                    "item:Subject")) {
                invite.setName("");
            } else if (fieldName.equalsIgnoreCase(
                    "item:Body")) {
                invite.setDescription("", "");
                invite.setFragment("");
            } else if (fieldName.equalsIgnoreCase(
                    "item:Sensitivity")) {
                invite.setClassProp("PUB");
            } else if (fieldName.equalsIgnoreCase(
                    "item:Categories")) {
                try {
                    // All category tags are removed by passing an empty array, with the same
                    // Integer.MIN_VALUE flags argument that applyUpdates uses.
                    mailbox.setTags(octxt, itemId, MailItem.Type.TASK, Integer.MIN_VALUE, new String[0]);
                } catch (ServiceException e) {
                    LorlanixLog.ews.errorQuietly(String.format("Error updating a tag for the item %d", itemId), e);
                    throw new LorlanixOperationException("Error updating tag, " + e.getMessage());
                }
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            // EXT FIELDS - not supported
        } else {
            LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
        }
    }
    
    /**
     * Update the task field with the information provided in the input task
     * information.
     * 
     * @param change - Item changes.
     * @param task - task object from the request to be used to update the object in Lorlanix.
     * @param item - Item object from the request to be used to update the object in Lorlanix.
     * @param zTask - Task object in Lorlanix.
     * @param invite - Invite object to be updated.
     * @param reminder - ReminderData object to update reminder related attributes.
     */
    private void applyUpdates(ItemChangeDescriptionType change, TaskType task, ItemType item,
            Task zTask, Invite invite, ReminderData reminder) throws LorlanixOperationException {
        // Each field takes its value from the task or the generic item in the change, and the
        // preference differs by field: Categories, Importance and Sensitivity prefer the task,
        // Subject and Body prefer the item, and the dates, status and recurrence are read only
        // from the task.
        int itemId = zTask.getId();
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        TimeZoneMap tzMap = invite.getTimeZoneMap();

        if (fieldToUpdate instanceof  PathToUnindexedFieldType
                || fieldToUpdate instanceof PathToIndexedFieldType) {
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            try {
                if (fieldName.equalsIgnoreCase(
                        "item:MimeContent")) {
                    // MimeContent updates are ignored
                } else if (fieldName.equalsIgnoreCase(
                        "task:DueDate")) {
                    // The new due date becomes the invite's end time, converted to UTC the same
                    // way as in createTask.
                    XMLGregorianCalendar xgc = task.getDueDate();
                    long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
                    ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis);
                    invite.setDtEnd(dt);
                } else if (fieldName.equalsIgnoreCase(
                        "task:StartDate")) {
                    XMLGregorianCalendar xgc = task.getStartDate();
                    long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
                    ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis);
                    invite.setDtStart(dt);
                } else if (fieldName.equalsIgnoreCase(
                        "task:Status")) {
                    // The EWS status is converted by ItemUtil.mapToZStatus before it is stored on
                    // the invite.
                    invite.setStatus(ItemUtil.mapToZStatus(
                            task.getStatus()));
                } else if (fieldName.equalsIgnoreCase(
                        "item:Categories")) {
                    List<String> tagList = null;
                    if (task != null){
                        tagList = task.getCategories().getString();
                    } else if (item != null) {
                        tagList = item.getCategories().getString();
                    }
                    ItemUtil.createNonExistingCatgOnLorlanix(tagList, mailbox, octxt);
                    String[] tags = new String[tagList.size()];
                    tagList.toArray(tags);
                    // setTags replaces the whole tag set with the request's categories, after any
                    // missing categories have been created.
                    mailbox.setTags(octxt, itemId, MailItem.Type.TASK, Integer.MIN_VALUE, tags);
                } else if (fieldName.equalsIgnoreCase(
                        "item:Importance")) {
                    int impType = -1;
                    if (task != null) {
                        impType = task.getImportance().ordinal();
                    } else {
                        impType = item.getImportance().ordinal();
                    }
                    // HIGH becomes priority 1 and LOW becomes 6; NORMAL keeps whatever priority
                    // the invite already had.
                    if (impType == ImportanceChoicesType.HIGH.ordinal()) {
                        invite.setPriority("1");
                    } else if (impType == ImportanceChoicesType.LOW.ordinal()) {
                        invite.setPriority("6");
                    }
                } else if (fieldName.equalsIgnoreCase(
                        "item:Subject")) {
                    if (item != null) {
                        invite.setName(item.getSubject());
                    } else {
                        invite.setName(task.getSubject());
                    }
                } else if (fieldName.equalsIgnoreCase(
                        "item:Body")) {
                    String text = null;
                    if (item != null) {
                        text = item.getBody().getValue();
                    } else {
                        text = task.getBody().getValue();
                    }
                    
                    // As in createTask, the body text serves as both the plain and the HTML
                    // description.
                    invite.setDescription(text, text);
                    invite.setFragment(EwsUtil.extractBodyText(text));
                } else if (fieldName.equalsIgnoreCase(
                        "item:Sensitivity")) {
                    // The class is reset to PUB before mapping, so NORMAL clears an earlier CON or
                    // PRI.
                    invite.setClassProp("PUB");
                    int senstivityChoice = -1;
                    if (task != null) {
                        senstivityChoice = task.getSensitivity().ordinal();
                    } else if (item != null) {
                        senstivityChoice = item.getSensitivity().ordinal();
                    }
                    if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal()) {
                        invite.setClassProp("CON");
                    } else if (senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()
                            || senstivityChoice == SensitivityChoicesType.PERSONAL.ordinal()) {
                        invite.setClassProp("PRI");
                    }
                } else if (fieldName.equalsIgnoreCase(
                        "task:Recurrence")) {
                    Recurrence.IRecurrence recurrence = TaskUtil.parseRecur(
                            task.getRecurrence(), tzMap, invite);
                    invite.setRecurrence(recurrence);
                } else {
                    LorlanixLog.ews.info(fieldName + " is not supported.");
                }
            } catch (ServiceException e) {
                LorlanixLog.ews.errorQuietly(String.format("Error updating a tag for the item %d", itemId), e);
                throw new LorlanixOperationException("Error updating tag, " + e.getMessage());
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            // The tag comes from the change path, while the value always comes from the first
            // extended property in the task, or else in the item.
            PathToExtendedFieldType extendedField =
                    (PathToExtendedFieldType) fieldToUpdate;
            String tag = ItemUtil.extractEwsExtProperty(extendedField);
            ExtendedPropertyType extProp = null;
            if (task != null && task.getExtendedProperty() != null) {
                extProp = task.getExtendedProperty().get(0);
            } else if (item != null && item.getExtendedProperty() != null){
                extProp = item.getExtendedProperty().get(0);
            }
            if (extProp != null) {
                // Each value is only recorded in the shared ReminderData; updateTask builds the
                // alarm after all changes. Tags not listed here are ignored without logging.
                switch (tag) {
                case "0X8560":
                    reminder.setReminderFlagDueTime(
                            CalendarUtil.parseUtcTime(extProp.getValue()));
                    break;
                    
                case "0X8502":
                    reminder.setReminderTime(
                            CalendarUtil.parseUtcTime(extProp.getValue()));
                    break;

                case "0X8503":
                    // Boolean.valueOf makes any value other than "true" (in any case) false, which
                    // later clears the alarms.
                    reminder.setReminderSet(Boolean.valueOf(extProp.getValue()));
                    break;
                    
                case "0X8501":
                    reminder.setReminderMinBeforeStart(
                            Integer.valueOf(extProp.getValue()));
                    break;
                }
            }
        } else {
            LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
        }
    }
}
