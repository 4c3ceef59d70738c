/*
 * Handles email requests built from the EWS request types against a mailbox: saving, sending,
 * replying to meeting invites, forwarding calendar items and updating message fields.
 * createEmailMessage chooses a path from the disposition and meeting-invitation type: saveMessage,
 * saveAndSendMessage, processCalRespMsg or forwardCalendarItem. It then reloads the resulting item
 * and stores extended properties and sensitivity in its "FOLLOW_UP" custom metadata. updateEmail
 * applies set, append and delete changes in order through applyUpdates and applyDeletes,
 * collecting metadata in one CustomMetadata object that it writes once at the end. Outgoing MIME
 * passes through processMimeMessage and sendMail, and every mailbox call shares the
 * OperationContext built in the constructor.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AcceptItemType;
import com.microsoft.schemas.exchange.services._2006.types.AppendToItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemCreateOrDeleteOperationType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.DeclineItemType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ForwardItemType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseObjectCoreType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SetItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TentativelyAcceptItemType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;
import com.lorlanix.common.mime.ContentType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.L10nUtil.MsgKey;
import com.lorlanix.common.util.MailUtil;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.CalendarResource;
import com.lorlanix.cs.index.SearchParams;
import com.lorlanix.cs.index.SearchParams.Fetch;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.index.LorlanixHit;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailItem.CustomMetadata;
import com.lorlanix.cs.mailbox.MailItem.Type;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mailbox.AddInviteData;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Message.CalendarItemInfo;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.CalendarMailSender;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.Mime.FixedMimeMessage;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.ForwardAppointmentInvite;
import com.lorlanix.cs.service.mail.RemoveAttachments;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants.EmailDispositionType;
import com.lorlanix.ews.service.EwsConstants.FlagStatus;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.LogUtil;
import com.lorlanix.operation.data.MailAttachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXBElement;

import org.apache.commons.codec.binary.Base64;

/**
 * Creates, forwards, updates and sends Email item.
 *
 */
public class EmailOperation extends LorlanixOperation {

     /**
     * Initializes operation arguments.
     * @param account
     * @param mailbox
     * @param lorlanixAuth
     * @throws ServiceException
     */
    public EmailOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
        // The operation context is built from the mailbox when one is given, and from the account
        // otherwise. lorlanixAuth must be non-null, because its user agent and client IP are
        // attached to every operation.
        this.account = account;
        this.mailbox = mailbox;
        if (mailbox == null) {
            octxt = new OperationContext(account);
        } else {
            octxt = new OperationContext(mailbox);
        }
        this.lorlanixAuth = lorlanixAuth;
        octxt.setUserAgent(lorlanixAuth.getUserAgent());
        octxt.setRequestIP(lorlanixAuth.getClientIp());
    }

    /** Saves/sends a message .
    * @param message
    * @param folderId
    * @param msgDispType
    * @param meetingInvType
    * @param calOprType
    * @param timeZone
    * @throws LorlanixOperationException
     * @return
    */
    public MailItem createEmailMessage(MessageType message, String folderId,
            int msgDispType, int meetingInvType, int calOprType, TimeZoneDefinitionType timeZone) throws LorlanixOperationException {
        // The returned item stays null when nothing can be looked up. The forward branch leaves
        // calItemId at -1 and skips the first lookup, so it always returns null. A meeting
        // response returns the calendar item, not the sent reply.
        MailItem item = null;
        CalendarItem calItem = null;
        try {
            // -1 means "no id yet". The lookups below run only when a branch has replaced it.
            int itemId = -1;
            int calItemId = -1;
            Mailbox targetMailbox = mailbox;
            // Parse folder ID and get associate account ID
            if (FolderUtil.isSharedItem(folderId) ||
                    (message.getItemId() != null && FolderUtil.isSharedItem(message.getItemId().getId())) ) {
                // Shared ids carry an owner part and a local part. The owner selects the grantor's
                // mailbox, which every later step uses in place of the caller's own, and the local
                // part is taken as the item id.
                Pair<String, String> ids = FolderUtil.parseItemId(folderId);
                String ownerId = ids.getFirst();
                targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                String tempId = ids.getSecond();
                itemId = Integer.parseInt(ItemUtil.getItemId(tempId));
            }

            // SAVE_ONLY stores the MIME content without sending. saveMessage works out the shared
            // owner from folderId itself, so targetMailbox is not passed.
            if (msgDispType == EmailDispositionType.SAVE_ONLY.ordinal()) {
                itemId = saveMessage(message, folderId);
            } else if (msgDispType == EmailDispositionType.SEND_AND_SAVE.ordinal() ||
                    msgDispType == EmailDispositionType.SEND_ONLY.ordinal()) {
                // -1 marks an ordinary message. The SEND_TO_ALL_AND_SAVE_COPY ordinal marks a
                // meeting response or forward. Any other value does nothing here, and itemId keeps
                // whatever value the shared-id parsing gave it.
                if (meetingInvType == -1 ) {
                    itemId = saveAndSendMessage(message, targetMailbox, msgDispType);
                } else if (meetingInvType
                        == CalendarItemCreateOrDeleteOperationType.SEND_TO_ALL_AND_SAVE_COPY.ordinal()) {


                    // Accept, Decline and Tentative differ only in the CalendarMailSender verb.
                    // processCalRespMsg returns the pair (reply item id, calendar item id), and
                    // the second one is what lets the item lookup below find a result.
                    if ( message instanceof AcceptItemType ) {

                        CalendarMailSender.Verb verb = CalendarMailSender.VERB_ACCEPT;
                        Pair<Integer, Integer> ids = processCalRespMsg(verb, message);
                        itemId = ids.getFirst();
                        calItemId = ids.getSecond();
                    } else if (message instanceof DeclineItemType) {
                        CalendarMailSender.Verb verb = CalendarMailSender.VERB_DECLINE;
                        Pair<Integer, Integer> ids = processCalRespMsg(verb, message);
                        itemId = ids.getFirst();
                        calItemId = ids.getSecond();

                    } else if (message instanceof TentativelyAcceptItemType) {
                        CalendarMailSender.Verb verb = CalendarMailSender.VERB_TENTATIVE;
                        Pair<Integer, Integer> ids = processCalRespMsg(verb, message);
                        itemId = ids.getFirst();
                        calItemId = ids.getSecond();
                    } else if ( message instanceof ForwardItemType ) {
                        ForwardItemType forwardItem = (ForwardItemType) message;
                        // The forwarded calendar item that forwardCalendarItem returns is
                        // discarded, so this branch contributes no item to the result.
                        forwardCalendarItem(forwardItem, folderId, meetingInvType, calOprType, msgDispType, timeZone, targetMailbox);
                    } else {
                        LorlanixLog.ews.info("Unknown response type for calendar request." + meetingInvType);
                    }

                }
            } else {
                // This exception is thrown inside the outer try, so the catch at the end rewraps
                // it with the "Error creating email message, " prefix.
                throw new LorlanixOperationException("Unknowm message disposition type.  while creating email message");
            }

            // Only ordinary messages are reloaded through ItemUtil.getMailItem. For meeting
            // responses, meetingInvType is not -1, so the calendar item id is the fallback below.
            if ( itemId != -1 && meetingInvType == -1 ) {
                item = ItemUtil.getMailItem(folderId, itemId, targetMailbox, octxt, Type.UNKNOWN);
            }
            // For example, an accept whose calendar item has id 300 leaves item null after the
            // first check, and this lookup returns item 300.
            if ( item == null && calItemId != -1 ) {
                item = targetMailbox.getItemById(octxt, calItemId, MailItem.Type.UNKNOWN);
            }
            //associate the extendedproperties from Ews to this saved item as a custom meta data.
            try {
            // Metadata is written only for ordinary messages that could be reloaded. An existing
            // "FOLLOW_UP" section is reused, so keys stored earlier on the item survive.
            if (meetingInvType == -1  && item != null) {
                // In this inner try only a ServiceException fails the request. Other failures are
                // logged at debug level and the item is still returned, for example a
                // NumberFormatException from a non-numeric extended property value.
                CustomMetadata msgMetadata = item.getCustomData("FOLLOW_UP");
                if(msgMetadata == null)
                    msgMetadata = new MailItem.CustomMetadata("FOLLOW_UP");
                populateWithMsgMetadata(message, msgMetadata, item.getId(), item.getType(), targetMailbox);
                targetMailbox.setCustomData(octxt, itemId, MailItem.Type.MESSAGE, msgMetadata);
                if (message.getSensitivity() != null) {
                // The metadata is read back from the stored message after the first write. The
                // sensitivity key is added to that copy and written a second time.
                msgMetadata = targetMailbox.getItemById(octxt, itemId, MailItem.Type.MESSAGE).getCustomData("FOLLOW_UP");
                if(msgMetadata == null) {
                    LorlanixLog.ews.debug("Unexpected msgMetadata == null");
                    msgMetadata = new MailItem.CustomMetadata("FOLLOW_UP");
                }
                // Mapping by ordinal: CONFIDENTIAL is stored as "CON", PRIVATE or PERSONAL as
                // "PRI", and anything else as "NOR". applyUpdates uses the same mapping for
                // item:Sensitivity changes.
                int senstivityChoice = message.getSensitivity().ordinal();
                if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal())
                    msgMetadata.put("item:Sensitivity", "CON");
                else if ((senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()) ||
                        (senstivityChoice == SensitivityChoicesType.PERSONAL.ordinal()))
                    msgMetadata.put("item:Sensitivity", "PRI");
                else
                    msgMetadata.put("item:Sensitivity", "NOR");
                targetMailbox.setCustomData(octxt, itemId, MailItem.Type.MESSAGE, msgMetadata);
            }
            }
            } catch (Exception e) {
                // The inner catch turns a ServiceException into a LorlanixOperationException. The
                // outer catch then wraps that a second time, so the message carries the prefix
                // twice.
                LorlanixLog.ews.warn("Create Email operation completed with error.");
                if (e instanceof ServiceException)
                    throw new LorlanixOperationException("Error creating email message, " + e.getMessage());
                LorlanixLog.ews.debug("Create Email operation completed with error.", e);
            }
        } catch (Exception e) {
            // Every failure on the main path is logged and rethrown as LorlanixOperationException
            // carrying the cause's message.
            LorlanixLog.ews.errorQuietly("Error creating email message", e);
            throw new LorlanixOperationException("Error creating email message, " + e.getMessage());
        }
        return item;
    }

    /**
     * Copies each extended property of the request into msgMetadata, keyed by the tag that
     * ItemUtil.extractEwsExtProperty derives. Matching is case-insensitive, and known tags are
     * stored under the upper-case spelling shown. Two tags also set mailbox flags on the item,
     * which is why itemId, type and the target mailbox are passed.
     */
    private void populateWithMsgMetadata(MessageType message, CustomMetadata msgMetadata, int itemId, Type type,
            Mailbox targetMailbox) throws ServiceException {
        List<ExtendedPropertyType> extProps = message.getExtendedProperty();
        for (ExtendedPropertyType extProp:extProps) {
            PathToExtendedFieldType extField = extProp.getExtendedFieldURI();
            String tag = ItemUtil.extractEwsExtProperty(extField);
             if (message.getExtendedProperty() != null) {
                 String value = extProp.getValue();
                 // "0X1090" sets FLAGGED only when its numeric value equals the FOLLOWUP ordinal.
                 // Other values are stored without touching the flag, unlike
                 // updateExtendedProperties, which clears it for CLEAR or COMPLETE.
                 if (tag.equalsIgnoreCase("0X1090")) {
                     msgMetadata.put("0X1090", value);
                     // A non-numeric value makes Integer.parseInt throw NumberFormatException,
                     // which leaves the loop. Properties later in the list are then not stored.
                     if(Integer.parseInt(value) == FlagStatus.FOLLOWUP.ordinal()) {
                         targetMailbox.alterTag(octxt, itemId, type, Flag.FlagInfo.FLAGGED, true, null);
                     }
                 } else if (tag.equalsIgnoreCase("0X8530")) {
                     msgMetadata.put("0X8530", value);
                 } else if (tag.equalsIgnoreCase("0X0E2B")) {
                     msgMetadata.put("0X0E2B", value);
                 } else if (tag.equalsIgnoreCase("0X811C")) {
                     msgMetadata.put("0X811C", value);
                 } else if (tag.equalsIgnoreCase("0X8102")) {
                     msgMetadata.put("0X8102", value);
                 } else if (tag.equalsIgnoreCase("0X8101")) {
                     msgMetadata.put("0X8101", value);
                 } else if (tag.equalsIgnoreCase("0X1095")) {
                     msgMetadata.put("0X1095", value);
                 } else if (tag.equalsIgnoreCase("0X8105")) {
                     msgMetadata.put("0X8105", value);
                 } else if (tag.equalsIgnoreCase("0X8517")) {
                     msgMetadata.put("0X8517", value);
                 } else if (tag.equalsIgnoreCase("0X8104")) {
                     msgMetadata.put("0X8104", value);
                 } else if (tag.equalsIgnoreCase("0X8516")) {
                     msgMetadata.put("0X8516", value);
                } else if (tag.equalsIgnoreCase("0X8503")) {
                    msgMetadata.put("0X8503", value);
                } else if (tag.equalsIgnoreCase("0X0E07")) {
                    msgMetadata.put("0X0E07", value);
                } else if (tag.equalsIgnoreCase("0XE9F")) {
                    // "0XE9F" is multi-valued, so its values list is joined by
                    // EwsUtil.arrayToString instead of using the single value.
                    String multiValue = EwsUtil.arrayToString(extProp.getValues().getValue());
                    msgMetadata.put("0XE9F", multiValue);
                } else if (tag.equalsIgnoreCase("0X1081")) {
                    msgMetadata.put("0X1081", value);
                    if (value != null) {
                        // The value 102 or 103 sets REPLIED and 104 sets FORWARDED. Any other
                        // number is only stored, and a null value skips the flag step.
                        if(Integer.parseInt(value) == 102) {
                            targetMailbox.alterTag(octxt, itemId, type, Flag.FlagInfo.REPLIED, true, null);
                        } else if (Integer.parseInt(value) == 104) {
                            targetMailbox.alterTag(octxt, itemId, type, Flag.FlagInfo.FORWARDED, true, null);
                        } else if (Integer.parseInt(value) == 103) {
                            targetMailbox.alterTag(octxt, itemId, type, Flag.FlagInfo.REPLIED, true, null);
                        }
                    }
                } else if (tag.equalsIgnoreCase("0X1082")) {
                    msgMetadata.put("0X1082", value);
                }else {
                    // Unrecognised tags are stored under the tag string exactly as extracted, with
                    // only the single value kept.
                    LorlanixLog.ews.info("Unsupported message extended property. " + tag);
                    msgMetadata.put(tag, value);
                }
            }
        }
    }

    /**
     * Sends the user's reply to a meeting invite and records it on the calendar. The reference may
     * be an invite message or an appointment, either one possibly in a shared mailbox and possibly
     * addressing one recurrence instance. Both returned ids stay -1 when no reply is sent.
     */
    private Pair<Integer, Integer> processCalRespMsg(CalendarMailSender.Verb verb, MessageType message) throws LorlanixOperationException {
        int newItemId = -1;
        int calItemId = -1;
        Pair<Integer, Integer> calRespIds = null;
        try {
            ResponseObjectCoreType respObj = (ResponseObjectCoreType) message;
            // The reference id may be in the shared form recognised by FolderUtil. Its local part
            // may end in "-N" to select a recurrence instance.
            String itemId = respObj.getReferenceItemId().getId();
            // Handling a shared item id.
            String id = itemId;
            String ownerId = null;
            Mailbox targetMailbox = mailbox;
            int instanceIndex = -1;
            ParsedDateTime exceptionDt = null;
            // For a shared reference the grantor's mailbox replaces the caller's for every lookup,
            // calendar write and send below.
            if (FolderUtil.isSharedItem(itemId)) {
                Pair<String, String> shareData = FolderUtil.parseItemId(itemId);
                id = shareData.getSecond();
                ownerId = shareData.getFirst();
                targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
            }

             // Separating recurring items from the simple item.
            if ( id.indexOf("-") != -1) {
                // The split happens at the first "-". For example, "57-3" gives item id "57" and
                // instanceIndex 3, while "57" leaves instanceIndex at -1.
                int index = id.indexOf("-");
                String temp = id.substring(0, index);
                instanceIndex = Integer.parseInt(id.substring(index+1));
                id = temp;
            }

            // onBehalf is true only for shared references, and replyToInvite uses it to build the
            // reply for another mailbox's owner.
            boolean onBehalf = ownerId != null;

            MailItem mailItem = targetMailbox.getItemById(octxt, Integer.parseInt(id), MailItem.Type.UNKNOWN);
            ItemId iid = new ItemId(mailItem);
            int inviteMsgId = iid.getId();
            Invite inv = null;
            MimeMessage mimeMsg = null;
            int calItemFolderId = -1;
            CalendarItem calItem = null;
            ParsedDateTime exceptDt = null;
            // For an invite message, only the first calendar item info is used. Its invite and the
            // message's own MIME become the starting point. A message with no linked calendar item
            // is rejected.
            if (mailItem.getType() == MailItem.Type.MESSAGE) {
                Message msg = targetMailbox.getMessageById(octxt, inviteMsgId);
                Iterator<Message.CalendarItemInfo> calItr = msg.getCalendarItemInfoIterator();
                // The iterator must yield at least one element here, because next() is called
                // without checking hasNext().
                CalendarItemInfo info = (CalendarItemInfo) calItr.next();
                if ( info != null && info.getCalendarItemId() != null) {
                    calItem = targetMailbox.getCalendarItemById(octxt, info.getCalendarItemId().getId());
                    calItemId = calItem.getId();
                    calItemFolderId = calItem.getFolderId();
                    inv = info.getInvite();
                    mimeMsg = msg.getMimeMessage(false);
                } else {
                    throw new LorlanixOperationException("This mail item " + mailItem.getId() + " does not have a Calendar Item " +
                     " hence cannot process further.");
                }
            } else if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
                // For an appointment, instanceIndex -1 selects the default invite. Otherwise the
                // invite stored under that index is used, and when there is none the default
                // invite is used with the instance date computed by
                // CalendarUtil.getRecurCalItemInstance.
                calItem = targetMailbox.getCalendarItemById(octxt, inviteMsgId);
                // exceptDt is set only in the fallback case below, and that alone triggers the
                // exception-instance step after this block.
                if (instanceIndex == -1) {
                    inv = calItem.getDefaultInviteOrNull();
                } else {
                    inv = calItem.getInviteByMailItem(instanceIndex);
                    if (inv == null) {
                        // No invite of its own: use the default invite and compute the instance date.
                        inv = calItem.getDefaultInviteOrNull();
                        exceptDt = CalendarUtil.getRecurCalItemInstance(calItem, instanceIndex, inv);
                    }
                }
                calItemId =  calItem.getId();
                mimeMsg = CalendarMailSender.createCalendarMessage(inv);
                calItemFolderId = calItem.getFolderId();
            }

            // When an instance without its own invite was targeted, a local exception invite is
            // made for that date. It carries the verb's part status for the matching attendee and
            // is added to the calendar, so the reply applies only to that occurrence.
            if (inv.isRecurrence() && exceptDt != null) {
                Invite localException = inv.makeInstanceInvite(exceptDt);
                String partStat = verb.getXmlPartStat();
                localException.setPartStat(partStat);
                ZAttendee at = localException.getMatchingAttendee(account, account.getId());
                if (at != null)
                    at.setPartStat(partStat);
                // The default invite's stored MIME subpart, when there is one, becomes the parsed
                // message attached to the new exception.
                MimeMessage mmInv = calItem.getSubpartMessage(inv.getMailItemId());
                ParsedMessage pm = mmInv != null ? new ParsedMessage(mmInv, false) : null;
                int folder = calItem.getFolderId();
                targetMailbox.addInvite(octxt, localException, folder, pm, true, false, true);
                // addInvite changes the calendar item, so it is fetched again. A missing item
                // becomes NO_SUCH_CALITEM, and inv is then switched to the newly stored instance
                // invite.
                calItem = safeGetCalendarItemById(targetMailbox, octxt, calItemId);
                if (calItem == null) {
                    throw MailServiceException.NO_SUCH_CALITEM(iid.toString(), "Could not find calendar item");
                }
                inv = calItem.getInvite(new RecurId(exceptDt, RecurId.RANGE_NONE));
            }
            if (inv != null) {
                Invite oldInv = inv;
                if (calItem != null) {
                    // The caller needs ACTION rights on the calendar item, which matters for
                    // shared calendars. PERM_DENIED is a ServiceException, so the catch at the end
                    // reports it with the generic reply error.
                    if ((targetMailbox.getEffectivePermissions(octxt, calItemId, MailItem.Type.UNKNOWN) &
                            ACL.RIGHT_ACTION) == 0 ) {
                        throw ServiceException.PERM_DENIED("You do not have ACTION rights for CalendarItem " + calItemId);
                    }
                }
                boolean allowPrivateAccess = true;
                boolean isCalendarResource = (account instanceof CalendarResource);
                if (!allowPrivateAccess && !oldInv.isPublic() && !isCalendarResource) {
                    throw ServiceException.PERM_DENIED("Cannot reply to a private appointment/task on behalf of another user");
                }

                // A reply is built only when the invite names an organizer. Without one nothing is
                // sent and newItemId stays -1.
                if (oldInv.hasOrganizer()) {
                    Account organizer = oldInv.getOrganizerAccount();
                    Locale locale;
                    // The organizer's locale is used when the organizer is an account known here,
                    // and the replying account's locale otherwise. That locale decides the
                    // language of the reply subject.
                    if (organizer != null) {
                        locale = organizer.getLocale();
                    } else {
                        locale = account.getLocale();
                    }

                    String subject;
                    if (!allowPrivateAccess && !oldInv.isPublic()) {
                        subject = L10nUtil.getMessage(MsgKey.calendarSubjectWithheld, locale);
                    } else {
                        subject = oldInv.getName();
                    }
                    String replySubject = CalendarMailSender.getReplySubject(verb, subject, locale);

                    // For a single occurrence, the invite's recurrence date is passed on so the
                    // reply refers to that instance.
                    RecurId rid = oldInv.getRecurId();
                    ParsedDateTime ridDt = rid != null ? rid.getDt() : null;
                    // The part status is set on the original invite before the reply and the
                    // calendar MIME are built, so both carry the verb's status.
                    oldInv.setPartStat(verb.getXmlPartStat());

                    // The reply is built for the target mailbox's account on behalf of the
                    // caller's account, using the localized reply subject.
                    Invite reply = CalendarMailSender.replyToInvite(targetMailbox.getAccount(),  account.getId(), account,
                                         onBehalf, allowPrivateAccess, oldInv, verb, replySubject, ridDt);
                    mimeMsg = CalendarMailSender.createCalendarMessage(oldInv);
                    ParsedMessage pm = new ParsedMessage(mimeMsg, false);
                    // The reply is stored in the calendar item's folder, with the regenerated
                    // calendar MIME as its message. A null result aborts with FAILURE before
                    // anything is mailed.
                    AddInviteData aid = targetMailbox.addInvite(octxt, reply, calItemFolderId, pm, false, false, true);
                    if (aid == null) {
                        throw ServiceException.FAILURE("Could not create/update calendar item", null);
                    }
                    String addnMsgBody = null;
                    // The optional body of the response request becomes the reply's fragment and
                    // the extra text of the auto-reply MIME. The invite description is then
                    // cleared.
                    if (respObj.getBody() != null) {
                        String text = respObj.getBody().getValue();
                        addnMsgBody = EwsUtil.extractBodyText(text);
                        reply.setFragment(addnMsgBody);
                    }
                    reply.setDescription(null, null);
                    MimeMessage mm = CalendarMailSender.createResourceAutoReply(octxt,
                     targetMailbox.getAccountId(), account.getId(), targetMailbox, verb, false, addnMsgBody, calItem, oldInv, new Invite[]{reply}, mimeMsg, true);

                    // The reply MIME passes through processMimeMessage, which clears a single From
                    // header and repairs transfer encodings before it is sent.
                    processMimeMessage(mm, true);
                    int origId = mailItem.getId();
                    // With a positive original id the mail is sent as a reply to that item. The id
                    // then reported back is the original item's id, replacing the id sendMail
                    // returned.
                    if (origId > 0) {
                        newItemId = sendMail(mm, true, MailSender.MSGTYPE_REPLY, origId, targetMailbox);
                        newItemId = origId;
                    } else {
                        // Without an original id the reply is sent as a new message with no reply
                        // type.
                        newItemId = sendMail(mm, true, null, 0, targetMailbox);
                    }
                }
            }

        } catch (ServiceException | MessagingException | IOException e) {
            // All three checked exception types become one LorlanixOperationException without a
            // cause. The stack trace is kept only in the info log.
            LorlanixLog.ews.info("Error sending reply message to calendar invite." + LogUtil.getStackTrace(e));
            throw new LorlanixOperationException("Error sending reply message to calendar invite.");
        }
        return new Pair<>(newItemId, calItemId);
    }

    /**
     * Not implemented; always returns null.
     * @param itemId
     * @param saveFolderId
     * @param emailaddress
     * @return
     */
    public String sendEmailMessage(String itemId, String saveFolderId, String emailaddress) {
        String message = null;
        return message;
    }

    /**
     * Builds a MIME message from the request, fills recipients and sender from EWS fields where
     * the MIME lacks them, and links it to an inbox message through In-Reply-To. It then sends
     * through sendMail and returns the saved id, or -1 when nothing was saved.
     */
    private int saveAndSendMessage(MessageType message, Mailbox targetMailbox, int msgDisposition) throws ServiceException{
        // Whether a sent copy is kept follows the mailbox setting, except that SEND_ONLY always
        // turns it off.
        boolean isSaveInSent = EmailUtils.isSaveInSentFolder(targetMailbox);
        if (msgDisposition == EmailDispositionType.SEND_ONLY.ordinal()) {
            isSaveInSent = Boolean.FALSE;
        }

        try {
            MimeMessage mm = null;
            if (message.getMimeContent() != null) {
                String mimeContent = message.getMimeContent().getValue();
                byte[] rawContent = Base64.decodeBase64(mimeContent);
                mm = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(rawContent));
            } else {
                // No MIME content: build a simple HTML message from the body.
                mm = new FixedMimeMessage(JMSession.getSmtpSession(account));
                mm.setSubject(message.getSubject());
                Multipart multipart = new MimeMultipart("alternative");
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(message.getBody().getValue(),
                        "text/html; charset=utf-8");
                multipart.addBodyPart(messageBodyPart);
                mm.setContent(multipart);
            }

            // Mail whose TO list contains an address beginning "mailer-daemon" is not sent, and
            // the method returns -1. For example, "MAILER-DAEMON@host" matches after lower-casing.
            Address[] toRecpnts = mm.getRecipients(RecipientType.TO);
            if ( toRecpnts != null && isRecipientMailDaemon(toRecpnts)) {
                return -1;
            }
            // When the MIME has no recipients at all, each of TO, CC and BCC comes from the EWS
            // fields. Otherwise each type missing from the MIME is filled on its own, and a type
            // already in the MIME is kept unchanged, not merged.
            if (mm.getAllRecipients() == null || mm.getAllRecipients().length == 0) {
                Address[] recipients = EmailUtils.getRecipients(message, RecipientType.TO);
                if (recipients != null) {
                    mm.setRecipients(javax.mail.Message.RecipientType.TO, recipients);
                }
                recipients = EmailUtils.getRecipients(message, RecipientType.CC);
                if (recipients != null) {
                    mm.setRecipients(javax.mail.Message.RecipientType.CC, recipients);
                }
                recipients = EmailUtils.getRecipients(message, RecipientType.BCC);
                if (recipients != null) {
                    mm.setRecipients(javax.mail.Message.RecipientType.BCC, recipients);
                }
            } else {
                // For example, MIME with TO set but no CC takes CC and BCC from the request while
                // keeping its own TO list.
                Address[] recipients = null;
                if (mm.getRecipients(RecipientType.TO) == null) {
                    recipients = EmailUtils.getRecipients(message, RecipientType.TO);
                    if (recipients != null) {
                        mm.setRecipients(javax.mail.Message.RecipientType.TO, recipients);
                    }
                }
                if (mm.getRecipients(RecipientType.CC) == null) {
                    recipients = EmailUtils.getRecipients(message, RecipientType.CC);
                    if (recipients != null) {
                        mm.setRecipients(javax.mail.Message.RecipientType.CC, recipients);
                    }
                }
                if (mm.getRecipients(RecipientType.BCC) == null) {
                    recipients = EmailUtils.getRecipients(message, RecipientType.BCC);
                    if (recipients != null) {
                        mm.setRecipients(javax.mail.Message.RecipientType.BCC, recipients);
                    }
                }

            }

            // The first From address becomes the Sender. The EWS sender is used only when there is
            // no From and no Sender header.
            Address[] fromAddr = mm.getFrom();
            if (fromAddr != null && fromAddr.length > 0) {
                mm.setSender(fromAddr[0]);
            } else if (mm.getSender() == null) {
                InternetAddress sender = EmailUtils.getSender(message);
                mm.setSender(sender);
            }
            // saveChanges updates the headers, including Content-Type, before that header is
            // inspected below.
            mm.saveChanges();
            String contentType = mm.getContentType();
            // Messages of type multipart/signed skip processMimeMessage, so neither their From
            // header nor their encodings are rewritten.
            if (!contentType.contains("multipart/signed")) {
                processMimeMessage(mm, true);
            }

            String inReplyToMsgId = null;
            // The id is the text between the first "<" and the first ">". For example,
            // "<abc@host>" gives "abc@host", while a header without both brackets in that order
            // gives null.
            String inReplyTo = mm.getHeader("In-Reply-To", null);
            if(inReplyTo != null && inReplyTo.length() > 0) {
                int start = inReplyTo.indexOf("<");
                int end = inReplyTo.indexOf(">");
                if (start != -1 && end != -1 && end > start) {
                    inReplyToMsgId = inReplyTo.substring(start+1, end);
                }
            }
            // A null id makes searchItemByMessageID return 0, so the message goes out as new with
            // no reply or forward link.
            int origId = searchItemByMessageID(inReplyToMsgId, targetMailbox);
            boolean fwdMsg = isForwardedMsg(mm);
            // With an original in the inbox, the subject test in isForwardedMsg picks FORWARD or
            // REPLY linkage for it.
            if (origId > 0) {
                if ( fwdMsg ) {
                    origId = sendMail(mm, isSaveInSent, MailSender.MSGTYPE_FORWARD, origId, targetMailbox);
                } else {
                    origId = sendMail(mm, isSaveInSent, MailSender.MSGTYPE_REPLY, origId, targetMailbox);
                }
            } else {
                origId = sendMail(mm, isSaveInSent, null, 0, targetMailbox);
            }
            return origId;
        } catch  (MessagingException e) {
            throw ServiceException.FAILURE("Can't process message", e);
        } catch (IOException e) {
            throw ServiceException.FAILURE("Can't process message", e);
        }
    }

    /**
     * Returns true at the first address whose lower-cased form starts with "mailer-daemon". Null
     * or empty input gives false. Each address is cast to InternetAddress.
     */
    private boolean isRecipientMailDaemon(Address[] recipients) {
        if (recipients == null || recipients.length == 0) {
            return false;
        }
        for (Address address:recipients) {
            InternetAddress emailAddrs = (InternetAddress)address;
            LorlanixLog.ews.info("Checking address: " + emailAddrs.getAddress());
            String temp = emailAddrs.getAddress().toLowerCase();
            if (temp.startsWith("mailer-daemon")) {
                return true;
            }
        }
        return false;
    }

    private boolean isForwardedMsg(MimeMessage mm) {
        boolean fwdMsg = false;
        String subj = "";
        try {
            // With a "" delimiter JavaMail joins repeated Subject headers, and it returns null
            // when there is none.
            subj = mm.getHeader("Subject", "");
            if (subj == null) {
                subj = "";
            }
            // Upper-casing makes the prefix test case-insensitive. The "FWD:" and "FW:" prefixes
            // mark forwarded subjects. A missing Subject counts as not forwarded.
            subj = subj.toUpperCase();
            // Following condition should match for following forward subjects
            // 1) Fwd: <Original Mail Subject>
            // 2) FW: <Original Mail Subject>

            if ( subj.startsWith("FWD:") || (subj.startsWith("FW:"))) {
                fwdMsg = true;
            }

        } catch (MessagingException e) {
            LorlanixLog.ews.info("Error determin whether this message is a forwarded message, returning false as the default." + LogUtil.getStackTrace(e));
        }
        return fwdMsg;
    }

    /**
     * Stores the request's base64 MIME content in a folder without sending it. The MIME content
     * must be present. folderId is either a plain number or the shared form, whose owner part
     * selects the grantor's mailbox. Returns the new item's id.
     */
    private int saveMessage(MessageType message, String folderId) throws IOException, ServiceException, LorlanixOperationException {
        String mimeContent = message.getMimeContent().getValue();
        byte[] rawContent = Base64.decodeBase64(mimeContent);
        String ownerId = null;
        int saveFolderId = -1;
        // Handling a shared folder id.
        if (FolderUtil.isSharedItem(folderId)) {
            // In the shared form the second part is the numeric folder id, and the first part
            // names the owner account.
            Pair<String, String> ids = FolderUtil.parseItemId(folderId);
            saveFolderId = Integer.parseInt(ids.getSecond());
            ownerId = ids.getFirst();
        } else {
            saveFolderId = Integer.parseInt(folderId);
        }
        int itemId = 0;
        try {
            MimeMessage mm;
            mm = new MimeMessage(JMSession.getSession(),
                    new ByteArrayInputStream(rawContent));
            ParsedMessage pm = new ParsedMessage(mm, true);

            Message addedMsg = null;
            // The Drafts folder is saved through saveDraft with a new identifier. Every other
            // folder goes through addMessage.
            if (saveFolderId == Mailbox.ID_FOLDER_DRAFTS) {
                if (ownerId != null) {
                    Mailbox targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                    addedMsg = targetMailbox.saveDraft(octxt, pm, MailItem.IDENTIFIER_UNASSIGNED,
                            null, null, String.valueOf(account.getId()), null, 0);
                } else {
                    addedMsg = mailbox.saveDraft(octxt, pm, MailItem.IDENTIFIER_UNASSIGNED,
                            null, null, String.valueOf(account.getId()), null, 0);
                }
            } else {
                // Delivery options target the parsed folder with NoICal set.
                DeliveryOptions dopt = new DeliveryOptions().setFolderId(saveFolderId).setNoICal(true);
                // Messages saved anywhere except Sent are flagged unread. For example, a save into
                // Inbox arrives unread, while a save into Sent does not.
                if (saveFolderId != Mailbox.ID_FOLDER_SENT) {
                    dopt.setFlags(Flag.BITMASK_UNREAD);
                }
                if (ownerId != null) {
                    Mailbox targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                    addedMsg = targetMailbox.addMessage(octxt, pm, dopt, null);
                } else {
                    addedMsg = mailbox.addMessage(octxt, pm, dopt, null);
                }
            }
            itemId = addedMsg.getId();
            return itemId;
        } catch (MessagingException e) {
            // Only parse failures are converted here. IOException and ServiceException reach the
            // caller unchanged.
            LorlanixLog.ews.errorQuietly("Error while creating a message", e);
            throw new LorlanixOperationException("Error while parsing message. " + e.getMessage());
        }
    }

    /**
     * Finds the newest inbox message with the given Message-ID. It returns the item id, or 0 for a
     * null or empty id or when nothing matches.
     */
    private int searchItemByMessageID(String messageId, Mailbox targetMailbox) throws ServiceException {
        if (messageId == null || messageId.length() == 0) {
            return 0;
        }
        int itemId = 0;
        // The query is, for example, under:inbox and msgid:"abc@host". Only messages directly or
        // below the inbox are considered, so a sent or archived original is not linked.
        StringBuilder query = new StringBuilder();
        query.append("under:inbox");
        query.append(" and ");
        query.append("msgid:\"" + messageId + "\"");
        LorlanixLog.sync.debug("search query : " + query.toString());
        SearchParams params = new SearchParams();
        params.setQueryString(query.toString()); //query
        params.setTimeZone(null);      // no localized date parsing
        params.setLocale(null);
        params.setTypes(EnumSet.of(MailItem.Type.MESSAGE));
        params.setSortBy(SortBy.DATE_DESC);
        // One hit in date-descending order is enough, and only ids are fetched.
        params.setChunkSize(1);     // Return only one record
        params.setPrefetch(true);
        params.setFetchMode(Fetch.IDS);

        // Results are closed by try-with-resources. An IOException from the search or the close is
        // swallowed, leaving the id found so far, or 0.
        try (LorlanixQueryResults results = targetMailbox.index.search(SoapProtocol.Soap12, octxt, params)) {
            if (results.hasNext()) {
                LorlanixHit hit = results.getNext();
                itemId = hit.getItemId();
            }
        } catch (IOException e) {
        }
        return itemId;
    }

    /**
     * Prepares outgoing MIME in a fixed order. The From header is cleared first, transfer
     * encodings are repaired next, and saveChanges runs before logging so the logged headers match
     * what is sent.
     */
    private void processMimeMessage(MimeMessage mm, boolean isLogging)
            throws MessagingException, IOException {
        // fixDisplayName runs before the encoding repair and its own saveChanges, so the final
        // saveChanges covers both edits.
        fixDisplayName(mm);
        Mime.recursiveRepairTransferEncoding(mm);
        mm.saveChanges();
        if (isLogging ) {
            logMimeMessage(mm);
        }
    }

    /**
     * Removes the From header when it holds exactly one InternetAddress. Messages with no From,
     * several From addresses or a different address type are left unchanged.
     */
    private void fixDisplayName(MimeMessage mm) throws MessagingException {
        Address[] froms = mm.getFrom();
        if (froms != null && froms.length == 1 && froms[0] instanceof InternetAddress) {
            mm.setFrom((Address)null);
            mm.saveChanges();
        }
    }

    /**
     * Logs subject, To and Cc at info level. At debug level it also logs the default charsets and
     * the raw message, truncated to 64 KiB.
     */
    @SuppressWarnings({
        "serial", "rawtypes", "unchecked"
    })
    public static void logMimeMessage(MimeMessage mm)
            throws MessagingException, IOException {

        // StringUtil.join gets the TO and CC arrays, which are null when the header is absent.
        String to = StringUtil.join("", mm
                .getRecipients(javax.mail.Message.RecipientType.TO));
        String cc = StringUtil.join("", mm
                .getRecipients(javax.mail.Message.RecipientType.CC));

        LorlanixLog.sync.info("Subject=" + Mime.getSubject(mm) + "; To=" + to
                + "; Cc=" + cc);

        if (LorlanixLog.sync.isDebugEnabled()) {
            LorlanixLog.sync.debug("Default Charset: "
                    + Charset.defaultCharset() + " JavaMail Charset:"
                    + MimeUtility.getDefaultJavaCharset());

            ByteArrayOutputStream tmp = new ByteArrayOutputStream() {

                // LIMIT is 64 * 1024 = 65536 bytes. Writes past it are dropped instead of failing,
                // so mm.writeTo finishes even for large messages.
                private static final int LIMIT = 64 * 1024;

                @Override
                public synchronized void write(byte[] b, int off, int len) {
                    // The length is clipped to the room left. For example, count 65000 and len
                    // 1000 gives len 536, and a full buffer makes len 0 so nothing is written.
                    len = (len > LIMIT - count) ? LIMIT - count
                            : len;
                    if (len > 0) {

                        super.write(b, off, len);
                    }
                }

                @Override
                public synchronized void write(int b) {
                    if (count < LIMIT) {
                        super.write(b);
                    }
                }
            };
            // The whole message is serialised, but the buffer keeps only the first 64 KiB. Logging
            // tmp prints its bytes in the platform charset.
            mm.writeTo(tmp);

            LorlanixLog.sync.debug("\n" + tmp);
        }
    }

    /**
     * Sends mm from the target mailbox and returns the saved copy's id, or -1. The quota check
     * comes before anything else. Two send failures are handled here: partial address failure and
     * oversized message. Other ServiceExceptions are rethrown.
     */
    protected final int sendMail(MimeMessage mm, boolean saveInSent, String replyType, int origId, Mailbox targetMailbox)
            throws ServiceException, MessagingException {
         // now check quota if sending
        AccountUtil.checkQuotaWhenSendMail(targetMailbox);
        // With no recipients at all nothing is sent and the method returns -1.
        Address[] addrs = mm.getAllRecipients();
        MailSender sender = targetMailbox.getMailSender();
        ItemId newId = null;
        long effectiveLimit = 0;
        // The message must fit the mailbox's effective size limit before the mail sender is called
        // with partial sending enabled.
        if (addrs != null && addrs.length > 0) {
            // A non-positive origId means there is no original item, so no reply or forward link
            // is passed.
            ItemId iidOrigId = (origId <= 0 ? null : new ItemId(targetMailbox, origId));
            try {
                effectiveLimit = EmailUtils.getMessageSizeLimit(targetMailbox);
                EmailUtils.checkEffectiveMessageSizeLimit(mm, effectiveLimit);
                newId =
                        sender.setSendPartial(true).sendMimeMessage(
                                octxt, targetMailbox, Boolean.valueOf(saveInSent), mm, null, iidOrigId, replyType,
                                null, false);
            } catch (ServiceException x) {
                // On a partial address failure a delivery-failure notice is built from the
                // subject, the account name and the exception's args, and added to the Inbox.
                // Errors while adding it are only logged, and the method returns -1.
                if (x instanceof MailServiceException && x.getCode() != null && x.getCode().equals(MailServiceException.SEND_PARTIAL_ADDRESS_FAILURE)) {
                    LorlanixLog.sync.warn("sendMail: mail.SEND_PARTIAL_ADDRESS_FAILURE adding failure notice to user's INBOX");
                    try {
                            MimeMessage failedDeliverymm = new Mime.FixedMimeMessage(
                                    JMSession.getSession());
                            InternetAddress from = (InternetAddress) mm.getSender();
                            MailUtil.populateFailureDeliveryMessageFields(
                                    failedDeliverymm, mm.getSubject(),
                                    targetMailbox.getAccount().getName(), x.getArgs(), from);

                            // Finally process mime message, then add it to mailbox.
                            processMimeMessage(failedDeliverymm, false);
                            EmailUtils.addMessageToMailbox(targetMailbox, octxt, failedDeliverymm, Mailbox.ID_FOLDER_INBOX, true);
                    } catch (Exception e) {
                        LorlanixLog.sync.warn("Can't add the partial send failure notice to the user's INBOX " + e);
                    }
                } else if (x instanceof MailServiceException && x.getCode() != null && x.getCode().equals(MailServiceException.MESSAGE_TOO_BIG)) {
                    // On MESSAGE_TOO_BIG the message is saved to Drafts and a notice naming the
                    // effective limit is added to the Inbox. Both steps log their own errors, and
                    // the method returns -1.
                    try {
                        ParsedMessage origPm = new ParsedMessage(mm, true);
                        EmailUtils.addMessageToMailbox(targetMailbox, octxt, origPm.getMimeMessage(), Mailbox.ID_FOLDER_DRAFTS, true);
                        MimeMessage failureMessageForLargeAttachment = EmailUtils.generateFailureMessageForLargeAttachment(mm, effectiveLimit);
                        EmailUtils.addMessageToMailbox(targetMailbox, octxt, failureMessageForLargeAttachment, Mailbox.ID_FOLDER_INBOX, true);
                    } catch (Exception e) {
                        LorlanixLog.ews.warn("Can't add the message reason : message size is big  send failure notice to the user's INBOX " + e);
                    }
                }
                else {
                    // Every other ServiceException goes to the caller unchanged.
                    throw x;
                }
            } catch (IOException e) {
                // IOException is wrapped unchecked, because the method declares only
                // ServiceException and MessagingException.
                throw new RuntimeException(e);
            }
        }
        // newId stays null when there were no recipients, when a handled failure occurred, or when
        // the sender returned none.
        if (newId != null) {
            return newId.getId();
        } else {
            return -1;
        }
    }

    /**
     * Applies the change list to a message and returns its new modified sequence. mailItem must be
     * a Message. For a shared item, ownerId selects the grantor's mailbox, and rights of "" or "r"
     * reject the update. Metadata changes collect in one CustomMetadata object written after the
     * loop.
     */
    public int updateEmail(
            List<ItemChangeDescriptionType> changes, MailItem mailItem, String ownerId, int msgDispositionType) throws LorlanixOperationException{
        Message zMsg = (Message) mailItem;
        int newModSequence = -1;
        int itemId = zMsg.getId();
        CustomMetadata custom = null;
        try {
            // The existing "FOLLOW_UP" section is the starting point, so keys not touched by this
            // update are kept.
            custom = mailItem.getCustomData("FOLLOW_UP");
            if (custom == null) {
                custom = new MailItem.CustomMetadata("FOLLOW_UP");
            }
        } catch (ServiceException e) {
            throw new LorlanixOperationException("Error getting custom data for update operation" + e.getMessage());
        }
        Mailbox targetMailbox = mailbox;
        // Lookup failures for the shared mailbox or its rights are rethrown with a generic
        // message.
        if (ownerId != null) {
            try {
                targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                String rightsStr = ItemUtil.getPermissionRightsForItem(ownerId,
                    String.valueOf(itemId), octxt, account);
                // Only the two rights strings "" and "r" are refused. Any other string lets the
                // update proceed.
                if (rightsStr.equalsIgnoreCase("") || rightsStr.equalsIgnoreCase("r")) {
                    throw new LorlanixOperationException("Account does not have right to modify/edit");
                }
            } catch (ServiceException e) {
                throw new LorlanixOperationException("Error fetching target mailbox.");
            }
        }
        // Changes are applied in list order. A set change may replace the message, and later
        // changes then act on the replacement.
        for (ItemChangeDescriptionType change : changes) {
            try {
                 if (change instanceof SetItemFieldType) {
                    SetItemFieldType setChange = (SetItemFieldType) change;
                    MessageType message = setChange.getMessage();
                    ItemType item = setChange.getItem();
                    int tempId = applyUpdates(change, message, zMsg, custom, item, targetMailbox, msgDispositionType);
                    // A MimeContent change can give the message a new id. For example, 120
                    // becoming 135 makes all later changes and the final metadata write use 135.
                    if (tempId != itemId) {
                        itemId = tempId;
                        zMsg = targetMailbox.getMessageById(octxt, itemId);
                    }
                } else if (change instanceof DeleteItemFieldType) {
                    applyDeletes(change, zMsg, targetMailbox, custom);
                } else if (change instanceof AppendToItemFieldType) {
                    AppendToItemFieldType setChange = (AppendToItemFieldType) change;
                    // Append changes go through the same update path without an ItemType, and any
                    // new id they return is ignored.
                    applyUpdates(change, setChange.getMessage(), zMsg, custom, null, targetMailbox, msgDispositionType);
                 }   else  {
                     LorlanixLog.ews.warn("Unknown type for update item operation.");
                }
            } catch (LorlanixOperationException|ServiceException e) {
                // Outside Drafts a failed change aborts the whole update. In Drafts the loop
                // stops, the remaining changes are skipped, and the metadata write below still
                // runs.
                if (zMsg.getFolderId() != Mailbox.ID_FOLDER_DRAFTS) {
                    throw new LorlanixOperationException("Error updating email with id " + mailItem.getId(), e);
                } else {
                    newModSequence = zMsg.getModifiedSequence();
                    break;
                }
            }

        }
          try {
            // The metadata is written once under the current id but with the original item's type.
            // The modified sequence is read after that write so it includes it.
            targetMailbox.setCustomData(octxt, itemId, mailItem.getType(), custom);
            newModSequence = targetMailbox.getMessageById(octxt, itemId).getModifiedSequence();
         } catch (ServiceException e) {
             // In Drafts a failed metadata write is tolerated, and the sequence falls back to the
             // one held by zMsg.
             if (zMsg.getFolderId() != Mailbox.ID_FOLDER_DRAFTS) {
                 LorlanixLog.ews.errorQuietly("Error updating message data", e);
                 throw new LorlanixOperationException("Error updating message data, " + e.getMessage(), e);
             } else {
                 newModSequence = zMsg.getModifiedSequence();
             }
         }
        return newModSequence;
    }

    /**
     * Handles delete changes. Deleting item:Categories removes every tag now on the message, one
     * at a time, stopping at the first failure. Deleting "0X1090" clears FLAGGED, and "0X1095" is
     * removed from custom, which updateEmail writes later. Other extended fields are ignored.
     */
    private void applyDeletes(ItemChangeDescriptionType change,
            Message zMsg, Mailbox targetMailbox, CustomMetadata custom) throws LorlanixOperationException {
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        int itemId = zMsg.getId();

        if (fieldToUpdate instanceof PathToUnindexedFieldType
                || fieldToUpdate instanceof PathToIndexedFieldType ) {
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            // Only item:Categories is acted on among plain and indexed fields. Other field names
            // are ignored without a log entry.
            if  ( fieldName.equalsIgnoreCase("item:Categories") ) {
                String[] tags = zMsg.getTags();
                for (String tag: tags) {
                    try {
                        targetMailbox.alterTag(octxt, itemId, MailItem.Type.MESSAGE, tag, Boolean.FALSE, null);
                    } catch (ServiceException e) {
                        throw new LorlanixOperationException("Error deleting message  categories." + LogUtil.getStackTrace(e));
                    }
                }
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            // Update request for an Extended property.
             try {
            PathToExtendedFieldType extendedField = (PathToExtendedFieldType) fieldToUpdate;
            String fieldName = ItemUtil.getPropertyName(extendedField);
            // Here the name from ItemUtil.getPropertyName is compared case-sensitively, unlike the
            // update path.
            if (fieldName.equals("0X1090")) {
                targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.FLAGGED, false, null);
            } else if (fieldName.equals("0X1095")) {
                custom.remove("0X1095");
            }
            } catch (ServiceException e) {
                throw new LorlanixOperationException("Error updating message " + LogUtil.getStackTrace(e));
            }
        }
        else {
            LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
        }
    }

    /**
     * Applies one set or append change and returns the message id, which changes only when
     * MimeContent is replaced. Field values come from the MessageType when present and from the
     * ItemType otherwise. Sensitivity writes into custom, which updateEmail persists.
     */
    private int applyUpdates(ItemChangeDescriptionType change, MessageType message, Message zMsg,
            CustomMetadata custom, ItemType item, Mailbox targetMailbox, int msgDispositionType) throws LorlanixOperationException{
        int itemId = zMsg.getId();
        JAXBElement<? extends BasePathToElementType> field = change.getPath();
        BasePathToElementType fieldToUpdate = field.getValue();
        // Plain and indexed paths are matched by field name. Extended paths go to
        // updateExtendedProperties, and other path types are only logged.
        if (fieldToUpdate instanceof PathToUnindexedFieldType
                || fieldToUpdate instanceof PathToIndexedFieldType ) {
            String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
            try {
                // UnRead flag of the message.
                if  ( fieldName.equalsIgnoreCase("message:IsRead") ) {
                    // IsRead is inverted into the UNREAD flag. For example, IsRead true clears
                    // UNREAD. This field needs the MessageType form of the change.
                    boolean isUnread = ! message.isIsRead();
                    targetMailbox.alterTag(octxt, itemId, MailItem.Type.MESSAGE, Flag.FlagInfo.UNREAD, isUnread, null);
                    zMsg = targetMailbox.getMessageById(octxt, itemId);

                    // MimeContent of the message.
                } else if ( fieldName.equalsIgnoreCase("item:MimeContent")) {
                    // With neither a message nor an item, a null content reaches
                    // modifyMimeContent.
                    String mimeContent = null;
                    if ( message != null ) {
                        mimeContent = message.getMimeContent().getValue();
                    } else if ( item != null) {
                        mimeContent = item.getMimeContent().getValue();
                    }
                    int tempId = modifyMimeContent(zMsg, mimeContent, targetMailbox, msgDispositionType);
                    if (tempId != itemId) {
                        itemId = tempId;
                    }

                 // priority tag of the message.
                } else if  ( fieldName.equalsIgnoreCase("item:Importance") ) {
                    // HIGH and LOW map to their priority flags. Any other value, including -1 when
                    // no source was given, is treated as normal.
                    int impType = -1;
                    if ( message != null ) {
                        impType = message.getImportance().ordinal();
                    } else if ( item != null) {
                        impType = item.getImportance().ordinal();
                    }
                    int flagMask = zMsg.getFlagBitmask();
                    setItemPriorityFlag(impType, flagMask, zMsg.getType(), itemId, targetMailbox);

                } else if  ( fieldName.equalsIgnoreCase("item:Categories") ) {
                    // Categories that do not exist yet are created first so setTags can refer to
                    // them. The message's tag set is then replaced by exactly this list, with
                    // FLAG_UNCHANGED keeping its flags.
                    List<String> tagList = null;
                    if ( message != null ) {
                        tagList = message.getCategories().getString();
                    } else {
                        tagList = item.getCategories().getString();
                    }
                    // Create non-existing categories
                    if(targetMailbox != null)
                        ItemUtil.createNonExistingCatgOnLorlanix(tagList, targetMailbox, octxt);
                    String[] tags = new String[tagList.size()];
                    tagList.toArray(tags);
                    // An empty category list gives an empty array, so all tags are removed.
                    targetMailbox.setTags(octxt, itemId, MailItem.Type.MESSAGE, MailItem.FLAG_UNCHANGED, tags);

                } else if ( fieldName.equalsIgnoreCase("item:Sensitivity")) {
                    // Uses the same mapping as createEmailMessage: CONFIDENTIAL gives "CON",
                    // PRIVATE or PERSONAL gives "PRI", and anything else gives "NOR".
                    int senstivityChoice = SensitivityChoicesType.NORMAL.ordinal();
                    if ( message != null ) {
                        senstivityChoice = message.getSensitivity().ordinal();
                    } else {
                        senstivityChoice = item.getSensitivity().ordinal();
                    }
                    if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal())
                        custom.put("item:Sensitivity", "CON");
                    else if ((senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()) ||
                            (senstivityChoice == SensitivityChoicesType.PERSONAL.ordinal()))
                        custom.put("item:Sensitivity", "PRI");
                    else
                        custom.put("item:Sensitivity", "NOR");
                }
                else {
                    LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
                }
            } catch (ServiceException e) {
                // Service failures in this branch become LorlanixOperationException, keeping the
                // cause's message.
                LorlanixLog.ews.info("Error updating a tag for the item. " + itemId, LogUtil.getStackTrace(e));
                throw new LorlanixOperationException("Error updating tag, " + e.getMessage());
            }
        } else if (fieldToUpdate instanceof PathToExtendedFieldType) {
            try {
                updateExtendedProperties(message, item, zMsg, custom, itemId, fieldToUpdate, targetMailbox);
            } catch (ServiceException e) {
                // A NoSuchItemException while updating extended properties is only logged, so
                // updateEmail goes on with the next change. Other failures stop it.
                if (e  instanceof MailServiceException.NoSuchItemException) {
                    LorlanixLog.ews.info("Error updating item in the drafts folder.");
                } else {
                    LorlanixLog.ews.info("Error updating extended properties for Email." + LogUtil.getStackTrace(e));
                    throw new LorlanixOperationException("Error updating extended properties for Email." + e.getMessage());
                }
            }
        } else {
            LorlanixLog.ews.info(fieldToUpdate + " type is not supported.");
        }
        return itemId;
    }

    /**
     * Replaces the priority part of the flag bitmask and keeps the item's tags through
     * TAG_UNCHANGED. flagMask is the item's current bitmask, and EmailUtils.createNewFlagMask
     * combines it with the chosen priority bit.
     */
    public void setItemPriorityFlag(int impType, int flagMask, Type type, int itemId,
            Mailbox targetMailbox) throws ServiceException {
        // HIGH adds HIGH_PRIORITY and LOW adds LOW_PRIORITY. Anything else passes 0x1, which the
        // comment below describes as removing the priority flags.
        if  ( impType == ImportanceChoicesType.HIGH.ordinal() ) {
            flagMask = EmailUtils.createNewFlagMask(flagMask, Flag.FlagInfo.HIGH_PRIORITY.toBitmask());
        } else if ( impType == ImportanceChoicesType.LOW.ordinal()) {
            flagMask = EmailUtils.createNewFlagMask(flagMask, Flag.FlagInfo.LOW_PRIORITY.toBitmask());
        } else {
            // Removing all the important flags for normal priority.
            flagMask = EmailUtils.createNewFlagMask(flagMask, 0x1);
        }
        // The flags are written with a null operation context instead of octxt.
        targetMailbox.setTags(null, itemId, type, flagMask, MailItem.TAG_UNCHANGED);
    }

    /**
     * Applies one extended-property change. Only the first extended property of the message, or
     * else the item, is read. The tag comes from the path, so each change carries one property.
     */
    private void updateExtendedProperties(ItemType message, ItemType item, Message zMsg, MailItem.CustomMetadata custom,
            int itemId, BasePathToElementType fieldToUpdate, Mailbox targetMailbox) throws ServiceException {
        PathToExtendedFieldType extendedField = (PathToExtendedFieldType) fieldToUpdate;
        String tag = ItemUtil.extractEwsExtProperty(extendedField);
        ExtendedPropertyType extPropType = null;
        if ( message != null ) {
            // The message source wins over the item. When both are null, extPropType stays null
            // and nothing changes.
            extPropType = message.getExtendedProperty().get(0);
        } else if ( item != null) {
            extPropType = item.getExtendedProperty().get(0);
        }
        if (extPropType != null) {
            String value = extPropType.getValue();
            // A numeric "0X1090" value equal to FOLLOWUP sets FLAGGED, and one equal to CLEAR or
            // COMPLETE clears it. Any other number is only stored.
            if (tag.equalsIgnoreCase("0X1090")) {
                custom.put("0X1090", value);
                if(Integer.parseInt(value) == FlagStatus.FOLLOWUP.ordinal()) {
                    targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.FLAGGED, true, null);
                } else if(Integer.parseInt(value) == FlagStatus.CLEAR.ordinal() ||
                        Integer.parseInt(value) == FlagStatus.COMPLETE.ordinal() ) {
                    // Clearing here is what lets an update remove a follow-up flag that
                    // populateWithMsgMetadata only ever sets.
                    targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.FLAGGED, false, null);
                }
            } else if (tag.equalsIgnoreCase("0X8530")) {
                custom.put("0X8530", value);
            } else if (tag.equalsIgnoreCase("0X0E2B")) {
                custom.put("0X0E2B", value);
            } else if (tag.equalsIgnoreCase("0X811C")) {
                custom.put("0X811C", value);
            } else if (tag.equalsIgnoreCase("0X8102")) {
                custom.put("0X8102", value);
            } else if (tag.equalsIgnoreCase("0X8101")) {
                custom.put("0X8101", value);
            } else if (tag.equalsIgnoreCase("0X1095")) {
                custom.put("0X1095", value);
            } else if (tag.equalsIgnoreCase("0X8105")) {
                custom.put("0X8105", value);
            } else if (tag.equalsIgnoreCase("0X8517")) {
                custom.put("0X8517", value);
            } else if (tag.equalsIgnoreCase("0X8104")) {
                custom.put("0X8104", value);
            } else if (tag.equalsIgnoreCase("0X8516")) {
                custom.put("0X8516", value);
            } else if (tag.equalsIgnoreCase("0X8503")) {
                custom.put("0X8503", value);
            } else if (tag.equalsIgnoreCase("0X0E07")) {
                custom.put("0X0E07", value);
            } else if (tag.equalsIgnoreCase("0XE9F")) {
                String multiValue = EwsUtil.arrayToString(extPropType.getValues().getValue());
                custom.put("0XE9F", multiValue);
            }  else if (tag.equalsIgnoreCase("0X1081")) {
                custom.put("0X1081", value);
                // The value must be numeric. 102 or 103 sets REPLIED and 104 sets FORWARDED, and
                // other numbers are only stored.
                if(Integer.parseInt(value) == 102) {
                        targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.REPLIED, true, null);
                } else if (Integer.parseInt(value) == 104) {
                        targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.FORWARDED, true, null);
                } else if (Integer.parseInt(value) == 103){
                        targetMailbox.alterTag(octxt, itemId, zMsg.getType(), Flag.FlagInfo.REPLIED, true, null);
                }
            } else if (tag.equalsIgnoreCase("0X1082")) {
                custom.put("0X1082", value);
            } else {
                // Any other extended property is stored as received and returned in meta data.
                if (extPropType.getValues() != null) {
                    // For unknown tags, multi-valued properties are stored joined by
                    // EwsUtil.arrayToString. Otherwise the single value is stored under the tag as
                    // extracted.
                    String multiValue = EwsUtil.arrayToString(extPropType.getValues().getValue());
                    custom.put(tag, multiValue);
                } else {
                    custom.put(tag, value);
                }
                LorlanixLog.ews.debug("Unknown message extended property. " + tag +
                        " . Data will be stored and returned as received.");
            }
        }
    }

    /**
     * Replaces the stored message with new base64 MIME content and returns the id of the resulting
     * message, which can differ from the original. All failures are rethrown as
     * LorlanixOperationException.
     */
    private int modifyMimeContent( Message zMsg, String mimeContent, Mailbox targetMailbox,
           int msgDispositionType ) throws LorlanixOperationException{
        int itemId = zMsg.getId();
        LorlanixLog.ews.debug("Email message id before updating mime content:%s", itemId);
        try {
            // The content is decoded from base64 and parsed with the default JavaMail session.
            byte[] rawContent = Base64.decodeBase64(mimeContent);
            MimeMessage mm = new MimeMessage(JMSession.getSession(),
                    new ByteArrayInputStream(rawContent));
            ParsedMessage pm = null;
            // For SAVE_ONLY on a message that is not a draft, the stored message's date is passed
            // to ParsedMessage. Otherwise the parsed message is built without it.
            if(msgDispositionType == EmailDispositionType.SAVE_ONLY.ordinal()
                    && !zMsg.isDraft()){
                MimeMessage mmOrg = zMsg.getMimeMessage(false);
                Date orgDate = mmOrg.getSentDate();
                Date modDate = mm.getSentDate();
                LorlanixLog.ews.debug("Original msg sent date: %s,  modified email sent date:%s ",  orgDate, modDate);
                // The original and new sent dates are read only for the debug log above. They play
                // no part in the date passed here.
                pm = new ParsedMessage(mm, zMsg.getDate(), targetMailbox.attachmentsIndexingEnabled());
            } else {
                pm = new ParsedMessage(mm, targetMailbox.attachmentsIndexingEnabled());
            }

            // RemoveAttachments.removeAttachmentOperation stores the parsed message in place of
            // zMsg. Its returned message supplies the id reported to applyUpdates and updateEmail.
            zMsg =  RemoveAttachments.removeAttachmentOperation(targetMailbox, octxt, pm, zMsg);
            itemId = zMsg.getId();

        } catch (IOException | MessagingException | ServiceException e) {
            LorlanixLog.ews.errorQuietly("Error updating the mime content", e);
            throw new LorlanixOperationException("Error while updating the mimeContent. " + e.getMessage());
        }
        LorlanixLog.ews.debug("Email message id after updating mime content:%s", itemId);
        return itemId;
    }

    /**
     * Returns the specified calendar item, returning null if it doesn't exist.
     */
    private static CalendarItem safeGetCalendarItemById(Mailbox mbox, OperationContext octxt, int calItemId)
    throws ServiceException {
        try {
            return mbox.getCalendarItemById(octxt, calItemId);
        } catch (MailServiceException e) {
            String code = e.getCode();
            // The four not-found codes NO_SUCH_ITEM, NO_SUCH_CALITEM, NO_SUCH_APPT and
            // NO_SUCH_TASK give null. Any other MailServiceException is rethrown.
            if (MailServiceException.NO_SUCH_ITEM.equals(code) ||
                MailServiceException.NO_SUCH_CALITEM.equals(code) ||
                MailServiceException.NO_SUCH_APPT.equals(code) ||
                MailServiceException.NO_SUCH_TASK.equals(code) ) {
                return null;
            } else
                throw e;
        }
    }

    /** Forwards a calendar item as a message to the recipients of the given forward item. */
    public MailItem forwardCalendarItem(ForwardItemType item,
            String folderId, int meetingInvitationType, int calOprType,
            int msgDispType, TimeZoneDefinitionType timeZone, Mailbox targetMailbox) throws LorlanixOperationException {

        // Forwards a calendar item, or one occurrence of it, to the recipients named in the
        // forward request. Failures after the id is parsed are logged, not thrown, and the
        // resolved calendar item is returned regardless. Only an empty id is rejected with an
        // exception.
        ItemIdType itemId = item.getReferenceItemId();
        String id = itemId.getId();
        // The extracted id may still carry an instance index, which ItemUtil.parseItemIdAndIndex
        // splits off below.
        id = ItemUtil.extractItemId(id);
        int index = -1;
        int iid = -1;
        String ownerId = null;
        // ownerId is set only when the target mailbox belongs to another account, and is passed on
        // to the id parser.
        if (!targetMailbox.getAccountId().equals(mailbox.getAccountId())) {
            ownerId = targetMailbox.getAccountId();
        }

        if (!StringUtil.isNullOrEmpty(id)) {
            // The pair holds (item id, instance index). An index of -1 forwards the whole series.
            Pair<Integer, Integer> iids = ItemUtil.parseItemIdAndIndex(id, ownerId);
            index = iids.getSecond();
            iid = iids.getFirst();

            CalendarItem zItem = null;
            try {
                // A reference to an invite message resolves to its first linked calendar item. A
                // reference to a calendar item is used directly. Any other item leaves zItem null.
                MailItem mailItem = targetMailbox.getItemById(octxt, iid, MailItem.Type.UNKNOWN);
                // Resolve the calendar item from an invite message or the item itself.
                if (mailItem instanceof Message) {
                    Message msg = targetMailbox.getMessageById(octxt,  iid);
                    if (msg.isInvite() && msg.hasCalendarItemInfos()) {
                        // Only invite messages that carry calendar item infos are followed, and
                        // only the first info is used.
                        CalendarItemInfo calInfo =  msg.getCalendarItemInfoIterator().next();
                        zItem = targetMailbox.getCalendarItemById(octxt, calInfo.getCalendarItemId());
                    }
                } else if (mailItem instanceof CalendarItem) {
                    zItem = targetMailbox.getCalendarItemById(octxt, iid);
                }
                RecurId rid = null;
                // For one occurrence, timeZone must be given. The occurrence date is computed from
                // the default invite, converted into the well-known zone with the request's time
                // zone id, and turned into a single-instance RecurId.
                if (index != -1) {
                    String ewsTimezone = timeZone.getId();
                    ParsedDateTime instance = CalendarUtil.getRecurCalItemInstance(zItem, index, zItem.getDefaultInviteOrNull());
                    ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(ewsTimezone);
                    instance.toTimeZone(zTzId);
                    rid = new RecurId(instance, RecurId.RANGE_NONE);
                }
                List<MailAttachment> fileAttachments = null;
                Invite invite = null;
                // This assert is checked only when the JVM runs with assertions enabled.
                assert zItem != null;
                MimeMessage message = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
                MimeMessage mm = null;
                // The default invite decides which of the two body-building paths below is taken.
                Invite defaultInv = zItem.getDefaultInviteOrNull();
                // Without attachments, build the message from the forwarded body.
                if (!defaultInv.hasAttachment() && zItem.getDigest() == null) {
                    // Without attachments or a stored digest, the request's HTML body becomes the
                    // invite description. It is set on the default invite object in memory before
                    // the iCalendar is generated from it.
                    String bodyhtml = item.getBody().getValue();
                    invite = defaultInv;
                    // The plain-text copy comes from htmlToPlainText. For example, "<p>a &amp;
                    // b</p>" becomes "a & b".
                    String plainDesc = htmlToPlainText(bodyhtml);
                    invite.setDescription(plainDesc, bodyhtml);
                    invite.setXLorlanixDescriptionHtml(bodyhtml);
                    ZVCalendar iCal = invite.newToICalendar(true);
                    mm = buildForwardMimeMessage(message, item.getSubject(), plainDesc,
                     bodyhtml, iCal, fileAttachments);
                }else {
                    // With attachments, they are read from the stored MIME for the selected
                    // occurrence's invite, or the default invite. The description comes from that
                    // invite instead of the request body.
                    MimeMessage origMm = zItem.getMimeMessage(false);
                    if (index != -1) {
                        Invite instanceInvite = CalendarUtil.getInviteInstance(index, zItem);
                        fileAttachments = ItemUtil.getAttachments(
                                origMm, zItem.getSize(), zItem.getDigest(), String.valueOf(zItem.getId()), true, null, instanceInvite);
                        invite = instanceInvite;
                    } else {
                        fileAttachments = ItemUtil.getAttachments(
                                origMm, zItem.getSize(), zItem.getDigest(), String.valueOf(zItem.getId()), true, null, defaultInv);
                        invite = defaultInv;
                    }
                    ZVCalendar iCal = invite.newToICalendar(true);
                    mm = buildForwardMimeMessage(message, item.getSubject(), invite.getDescription(), invite.getDescriptionHtml(), iCal, fileAttachments);
                }
                // TO is set from the request even when empty. CC and BCC are set only when
                // present.
                Address[] recipients = EmailUtils.getRecipients(item, RecipientType.TO);
                mm.setRecipients(javax.mail.Message.RecipientType.TO, recipients);
                recipients = EmailUtils.getRecipients(item, RecipientType.CC);
                if (recipients != null) {
                    mm.setRecipients(javax.mail.Message.RecipientType.CC, recipients);
                }
                recipients = EmailUtils.getRecipients(item, RecipientType.BCC);
                if (recipients != null) {
                    mm.setRecipients(javax.mail.Message.RecipientType.BCC, recipients);
                }
                // saveChanges updates the headers before mm is handed on and later read by
                // restructure.
                mm.saveChanges();
                // forwardCalItem returns two lists of messages. Only the first list is rebuilt by
                // restructure below, and the second is sent as returned.
                Pair<List<MimeMessage>, List<MimeMessage>> mimePair = ForwardAppointmentInvite.forwardCalItem(targetMailbox, octxt, zItem, rid, mm, account);

                // Each message of the first list is rebuilt from its own parts plus the calendar
                // part and bodies of mm.
                List<MimeMessage> rebuilt = new ArrayList<>();
                for (MimeMessage msg : mimePair.getFirst()) {
                    rebuilt.add(restructure(mm, msg, account));
                }
                mimePair = new Pair<>(rebuilt, mimePair.getSecond());
                ForwardAppointmentInvite.sendForwardMessages(targetMailbox, octxt, mimePair);
            } catch (ServiceException|MessagingException|IOException e) {
                // Messaging, IO and service failures are logged and swallowed, so the caller still
                // receives zItem.
                LorlanixLog.ews.errorQuietly(String.format("Error cancelling calendar item with id %s", id), e);
            }
            return zItem;
        } else {
            throw new LorlanixOperationException("Invalid item Id " + id + " received.");
        }

    }

    /**
     * Builds a new message with the subject, first From address, TO and CC of original (BCC is not
     * copied). The body is rebuilt as mixed[alternative[plain, html, calendar, related[inline
     * images]], attachments]. Bodies and inline parts come from original, the calendar part from
     * mm, and missing bodies from mm.
     */
    public MimeMessage restructure(MimeMessage mm, MimeMessage original, Account account) throws IOException, MessagingException {
        MimeMessage newMsg = new FixedMimeMessage(JMSession.getSmtpSession(account));
        // The subject is re-encoded as UTF-8 on the new message.
        newMsg.setSubject(original.getSubject(), "UTF-8");
        if (original.getFrom() != null && original.getFrom().length > 0) {
            newMsg.setFrom(original.getFrom()[0]);
        }
        if (original.getRecipients(RecipientType.TO) != null) {
            newMsg.setRecipients(RecipientType.TO,  original.getRecipients(RecipientType.TO));
        }
        if (original.getRecipients(RecipientType.CC) != null) {
            newMsg.setRecipients(RecipientType.CC,  original.getRecipients(RecipientType.CC));
        }

        MimeBodyPart plainPart = null;
        MimeBodyPart htmlPart = null;
        List<MimeBodyPart> inlineImages = new ArrayList<>();

        // Only a multipart original is searched. For a single-part original every body and
        // attachment comes from mm instead.
        Object content = original.getContent();
        if (content instanceof MimeMultipart) {
            MimeMultipart mixed = (MimeMultipart) content;
            for (int i = 0; i < mixed.getCount(); i++) {
                BodyPart bp = mixed.getBodyPart(i);

                // Only the multipart/alternative parts of original are scanned for bodies. A later
                // text part of a type replaces an earlier one.
                if (bp.isMimeType("multipart/alternative")) {
                    MimeMultipart alt = (MimeMultipart) bp.getContent();
                    for (int j = 0; j < alt.getCount(); j++) {
                        BodyPart sub = alt.getBodyPart(j);
                        // The original's own calendar part is skipped, so the calendar part from
                        // mm is the only one kept.
                        if (sub.isMimeType("text/calendar")) {
                            continue;
                        } else if (sub.isMimeType("text/plain")) {
                            plainPart = clonePart((MimeBodyPart) sub);
                        } else if (sub.isMimeType("text/html")) {
                            htmlPart = clonePart((MimeBodyPart) sub);
                        }else if (sub.isMimeType("multipart/related")) {
                            // Inside multipart/related, an HTML part replaces any earlier HTML,
                            // and parts with inline disposition are collected as images.
                            MimeMultipart related = (MimeMultipart) sub.getContent();
                            for (int k = 0; k < related.getCount(); k++) {
                                BodyPart inner = related.getBodyPart(k);
                                if (inner.isMimeType("text/html")) {
                                    htmlPart = clonePart((MimeBodyPart) inner);
                                } else if ("inline".equalsIgnoreCase(inner.getDisposition())) {
                                    inlineImages.add(clonePart((MimeBodyPart) inner));
                                }
                            }
                        }
                    }
                }
            }
        }

        MimeBodyPart calendarPart = null;
        // mm must have multipart content, which buildForwardMimeMessage guarantees by setting a
        // mixed multipart. Only the first text/calendar part found in its alternative parts is
        // kept.
        MimeMultipart mmMixed = (MimeMultipart) mm.getContent();
        for (int i = 0; i < mmMixed.getCount(); i++) {
            BodyPart wrapper = mmMixed.getBodyPart(i);
            if (wrapper.isMimeType("multipart/alternative")) {
                MimeMultipart mmAlt = (MimeMultipart) wrapper.getContent();
                for (int j = 0; j < mmAlt.getCount(); j++) {
                    BodyPart bp = mmAlt.getBodyPart(j);
                    if (bp.isMimeType("text/calendar")) {
                        calendarPart = clonePart((MimeBodyPart) bp);
                        break;
                    }
                }
            }
            if (calendarPart != null) break;
        }

        // A plain or HTML body missing from original is taken from mm. Each null check keeps the
        // first match found.
        if (plainPart == null || htmlPart == null) {
            for (int i = 0; i < mmMixed.getCount(); i++) {
                BodyPart wrapper = mmMixed.getBodyPart(i);
                if (wrapper.isMimeType("multipart/alternative")) {
                    MimeMultipart mmAlt = (MimeMultipart) wrapper.getContent();
                    for (int j = 0; j < mmAlt.getCount(); j++) {
                        BodyPart bp = mmAlt.getBodyPart(j);
                        if (plainPart == null && bp.isMimeType("text/plain")) {
                            plainPart = clonePart((MimeBodyPart) bp);
                        }
                        if (htmlPart == null && bp.isMimeType("text/html")) {
                            htmlPart = clonePart((MimeBodyPart) bp);
                        }
                    }
                }
            }
        }
        // The new tree is assembled in the order plain, HTML, calendar, then the related wrapper.
        // Null parts are left out.
        MimeMultipart newMixed = new MimeMultipart("mixed");
        newMsg.setContent(newMixed);

        MimeBodyPart altWrapperNew = new MimeBodyPart();
        MimeMultipart newAlt = new MimeMultipart("alternative");
        altWrapperNew.setContent(newAlt);
        newMixed.addBodyPart(altWrapperNew);

        if (plainPart != null) newAlt.addBodyPart(plainPart);
        if (htmlPart != null) newAlt.addBodyPart(htmlPart);
        if (calendarPart != null) newAlt.addBodyPart(calendarPart);

        // The related wrapper is added only when at least one inline image was found.
        if (!inlineImages.isEmpty()) {
            MimeBodyPart relatedWrapper = new MimeBodyPart();
            MimeMultipart newRelated = new MimeMultipart("related");
            relatedWrapper.setContent(newRelated);
            for (MimeBodyPart img : inlineImages) {
                newRelated.addBodyPart(img);
            }
            newAlt.addBodyPart(relatedWrapper);
        }

        // Only top-level parts of original whose disposition is "attachment" are copied.
        // Alternative bodies, calendar parts and inline parts are skipped because they were
        // handled above.
        if (content instanceof MimeMultipart) {
            MimeMultipart origMixed = (MimeMultipart) content;
            for (int i = 0; i < origMixed.getCount(); i++) {
                BodyPart bp = origMixed.getBodyPart(i);
                if (bp.isMimeType("multipart/alternative") || bp.isMimeType("text/calendar") || "inline".equalsIgnoreCase(bp.getDisposition())) {
                    continue;
                }
                // Top-level parts with no disposition are dropped as well.
                if ("attachment".equalsIgnoreCase(bp.getDisposition())) {
                    newMixed.addBodyPart(clonePart((MimeBodyPart) bp));
                }
            }
        }

        newMsg.saveChanges();
        return newMsg;
    }
    /**
     * Makes an independent copy by writing the part with its headers and parsing it back. The copy
     * can then go into the new multipart while the source structure is left as it was.
     */
    private MimeBodyPart clonePart(MimeBodyPart original) throws IOException, MessagingException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        original.writeTo(bos);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return new MimeBodyPart(bis);
    }

    /**
     * Fills message with the layout mixed[alternative[text, html, calendar?, related[inline]?],
     * attachments]. The subject is set as UTF-8. Attachments are split by their inline flag, and
     * the same list is walked twice, once for each kind.
     */
    public MimeMessage buildForwardMimeMessage(MimeMessage message, String subject, String textBody, String htmlBody,
     ZVCalendar cal, List<MailAttachment> fileAttachments) throws ServiceException {
        // A null text body becomes empty, so the plain part and the HTML fallback always have text
        // to wrap.
        if (textBody == null) textBody = "";
        try {
            message.setSubject(subject, "utf-8");

            MimeMultipart mixedMultipart = new MimeMultipart("mixed");
            message.setContent(mixedMultipart);

            MimeMultipart alternativeMultipart = new MimeMultipart("alternative");
            MimeBodyPart alternativeWrapper = new MimeBodyPart();
            alternativeWrapper.setContent(alternativeMultipart);
            mixedMultipart.addBodyPart(alternativeWrapper);

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(textBody, "utf-8");
            alternativeMultipart.addBodyPart(textPart);

            // With an HTML body the part is UTF-8 text with an explicit text/html Content-Type.
            // Without one, the HTML part is produced from the plain text through
            // CalendarOperation.HtmlPartDataSource.
            MimeBodyPart htmlPart = new ZMimeBodyPart();
                if (htmlBody != null) {
                    ContentType ct = new ContentType("text/html");
                    ct.setParameter("charset", "utf-8");
                    htmlPart.setText(htmlBody, "utf-8");
                    htmlPart.setHeader("Content-Type", ct.toString());
                } else {
                    htmlPart.setDataHandler(new DataHandler(new CalendarOperation.HtmlPartDataSource(textBody)));
                }
            alternativeMultipart.addBodyPart(htmlPart);

            // The iCalendar part is added only when a calendar is given, and it sits after the
            // HTML part inside the alternative.
            if (cal != null) {
                MimeBodyPart icalPart = CalendarMailSender.makeICalIntoMimePart(cal);
                alternativeMultipart.addBodyPart(icalPart);
            }

            // The related wrapper is built up front but added only if an inline attachment is
            // found.
            MimeMultipart relatedMultipart = new MimeMultipart("related");
            MimeBodyPart relatedWrapper = new MimeBodyPart();
            relatedWrapper.setContent(relatedMultipart);
            boolean hasInlineImages = false;

            if (fileAttachments != null) {
                for (MailAttachment attach : fileAttachments) {
                    if (!attach.isInline()) {
                        continue;
                    }
                    hasInlineImages = true;
                    MimeBodyPart inlinePart = new MimeBodyPart();
                    ByteArrayDataSource ds = new ByteArrayDataSource(attach.getContent(), attach.getContentType());
                    inlinePart.setDataHandler(new DataHandler(ds));
                    inlinePart.setDisposition(MimeBodyPart.INLINE);
                    inlinePart.setHeader("Content-Transfer-Encoding", "base64");
                    // A missing or empty Content-ID becomes a random UUID followed by "@inline".
                    String cid = attach.getContentId();
                    if (cid == null || cid.isEmpty()) {
                        cid = UUID.randomUUID().toString() + "@inline";
                    }
                    // Angle brackets are stripped and added back once. For example, "<img1@x>" and
                    // "img1@x" both give the header "<img1@x>".
                    cid = cid.replaceAll("[<>]", "");
                    inlinePart.setHeader("Content-ID", "<" + cid + ">");
                    if (attach.getAttachmentName() != null) {
                        inlinePart.setFileName(attach.getAttachmentName());
                    }
                    relatedMultipart.addBodyPart(inlinePart);
                }
            }

            // With no inline attachments the empty related wrapper is discarded.
            if (hasInlineImages) {
                alternativeMultipart.addBodyPart(relatedWrapper);
            }

            // Non-inline attachments go at the top level of the mixed multipart, after the
            // alternative part, in list order.
            if (fileAttachments != null) {
                for (MailAttachment attach : fileAttachments) {
                    if (attach.isInline()) {
                        continue;
                    }

                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    ByteArrayDataSource ds = new ByteArrayDataSource(attach.getContent(), attach.getContentType());
                    attachmentPart.setDataHandler(new DataHandler(ds));
                    attachmentPart.setDisposition(MimeBodyPart.ATTACHMENT);

                    if (attach.getAttachmentName() != null) {
                        attachmentPart.setFileName(attach.getAttachmentName());
                    }
                    mixedMultipart.addBodyPart(attachmentPart);
                }
            }
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("Messaging Exception while building MimeMessage from invite", e);
        }
        return message;
    }


    private static String htmlToPlainText(String html) {
        if (html == null) return null;
        // Tags become line breaks or are dropped before entities are decoded, and "&amp;" is
        // decoded last, so "&amp;lt;" ends as the literal text "&lt;" and not "<". For example
        // "<p>a &amp; b</p>" gives "a & b". A null input returns null.
        return html
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?i)</p>", "\n")
            .replaceAll("<[^>]*>", "")
            .replaceAll("&nbsp;", " ")
            .replaceAll("&lt;", "<")
            .replaceAll("&gt;", ">")
            .replaceAll("&amp;", "&")
            .trim();
    }
    //Special handing for tag. Tag on lorlanix and exchange are different so creating accordingly.
    public void checkCreateTag(ItemChangeType item ) {
        // Before an update is applied, every SetItemField change to item:Categories has its
        // categories created in the caller's own mailbox field, not a shared target. The list is
        // taken from the message, item or calendar item, in that order of preference.
        List<ItemChangeDescriptionType> changes = item.getUpdates().getAppendToItemFieldOrSetItemFieldOrDeleteItemField();
            for (ItemChangeDescriptionType change : changes) {
                if  (change instanceof SetItemFieldType) {
                    SetItemFieldType setChange = (SetItemFieldType) change;
                    MessageType message = setChange.getMessage();
                    ItemType itemType = setChange.getItem();
                    CalendarItemType calendarType = setChange.getCalendarItem();
                    JAXBElement<? extends BasePathToElementType> field = change.getPath();
                    BasePathToElementType fieldToUpdate = field.getValue();
                    if (fieldToUpdate instanceof PathToUnindexedFieldType
                            || fieldToUpdate instanceof PathToIndexedFieldType ) {
                        String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
                        // Only item:Categories on plain or indexed paths is examined. Append and
                        // delete changes are skipped.
                        if  ( fieldName.equalsIgnoreCase("item:Categories") ) {
                            List<String> tagList = null;
                            if ( message != null ) {
                                tagList = message.getCategories().getString();
                            } else if (itemType != null) {
                                tagList = itemType.getCategories().getString();
                            } else if (calendarType != null){
                                tagList = calendarType.getCategories().getString();
                            }
                            try {
                                // A null list, when no source element was given, creates nothing.
                                // Creation failures are only logged, so the update itself
                                // continues.
                                if ( tagList != null)
                                    ItemUtil.createNonExistingCatgOnLorlanix(tagList, mailbox, octxt);
                            } catch (ServiceException e) {
                                LorlanixLog.ews.errorQuietly("Error creating tag", e);
                            }
                        }
                    }
                }
            }
    }
}
