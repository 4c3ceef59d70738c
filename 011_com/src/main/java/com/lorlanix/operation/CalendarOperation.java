/*
 * Turns EWS calendar requests into mailbox appointments and meeting mail. Creation fills a new
 * Invite from a CalendarItemType, wraps it with a MIME message, stores it through setCalendarItem,
 * and can mail it to attendees. Updates copy the stored default or instance invite, apply each
 * set, append or delete change to that copy, store it with addInvite, then mail cancellations to
 * removed attendees and a request to the rest. Cancellation builds a cancel invite for one
 * instance or the whole series, stores it and mails it. Every mailbox call goes through the octxt
 * built in the constructor.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.AppendToItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.AttendeeType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CancelCalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.InternetHeaderType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.LegacyFreeBusyType;
import com.microsoft.schemas.exchange.services._2006.types.MessageDispositionType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseTypeType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SetItemFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.common.AttachEws;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.calendar.Attach;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.mime.ContentDisposition;
import com.lorlanix.common.mime.ContentType;
import com.lorlanix.common.mime.MimeConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.MailUtil;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.ldap.LdapUtil;
import com.lorlanix.cs.mailbox.BadOrganizerException;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.CalendarMailSender;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.CalendarUtils;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.LogUtil;
import com.lorlanix.operation.data.MailAttachment;
import com.lorlanix.operation.data.ReminderData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Uses account, mailbox, octxt and lorlanixAuth, which this class assigns but does not declare, so
 * they come from LorlanixOperation. The static send helpers do not use this state, so other
 * operations can call them directly.
 */
public class CalendarOperation extends LorlanixOperation {
	/**
	 * A null mailbox is allowed: the context is then built from the account alone. lorlanixAuth
	 * must not be null, because its user agent and client IP are copied onto the context so that
	 * every later call made through octxt carries them.
	 */
	public CalendarOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
		this.account = account;
		this.mailbox = mailbox;
        if (mailbox == null) {
            this.octxt = new OperationContext(account);
        } else {
            this.octxt = new OperationContext(mailbox);
        }
		this.lorlanixAuth = lorlanixAuth;
		this.octxt.setUserAgent(lorlanixAuth.getUserAgent());
		this.octxt.setRequestIP(lorlanixAuth.getClientIp());
	}

	/**
	 * Returns the stored CalendarItem. It returns null only when an organizer-change
	 * BadOrganizerException was swallowed below, because mailItem is assigned only after every
	 * step has succeeded.
	 */
	public MailItem createCalendarItem(CalendarItemType cal, String folderId, int msgDispType, int meetingInvitationType,
			int calOprType, TimeZoneDefinitionType timeZone) throws LorlanixOperationException {
		MailItem mailItem = null;
		int iFolderId = Mailbox.ID_FOLDER_CALENDAR;
		String ownerId = null;
		Mailbox targetMailbox = mailbox;
		try {
			// An empty folderId keeps the default calendar folder. A shared id is split into owner
			// and folder, and the item then goes into the grantor's mailbox. A non-numeric folder
			// part throws NumberFormatException, which is not among the caught types and so
			// reaches the caller unwrapped.
			if (!StringUtil.isNullOrEmpty(folderId)) {
				if (FolderUtil.isSharedItem(folderId)) {
					Pair<String, String> shareData = FolderUtil.parseItemId(folderId);
					folderId = shareData.getSecond();
					ownerId = shareData.getFirst();
					targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
				}
				iFolderId = Integer.parseInt(folderId);
			}
			// The map is seeded with the account's zone and handed to the Invite.
			// populateWithInviteData adds request zones to the invite's map and falls back to that
			// map's local zone when the request has no start zone.
			TimeZoneMap tzMap = new TimeZoneMap(Util.getAccountTimeZone(account));
			String tags[] = null;
			// Missing categories are created in the target mailbox before the item is stored, so
			// every tag name passed to setCalendarItem already exists there.
			if (cal.getCategories() != null) {
				List<String> categories = cal.getCategories().getString();
				ItemUtil.createNonExistingCatgOnLorlanix(categories, targetMailbox, octxt);
				tags = new String[categories.size()];
				categories.toArray(tags);
			}
			// Only HIGH or LOW sets a priority bit. NORMAL or a null importance leaves flags at 0.
			// The same flag is applied again through alterTag once the item exists.
			int flags = 0;
			if (cal.getImportance() == ImportanceChoicesType.HIGH) {
				flags = Flag.BITMASK_HIGH_PRIORITY;
			} else if (cal.getImportance() == ImportanceChoicesType.LOW) {
				flags = Flag.BITMASK_LOW_PRIORITY;
			}
			Mailbox.SetCalendarItemData defaultInv = new Mailbox.SetCalendarItemData();
			// Starts as PUBLISH, but populateWithInviteData changes the method to REQUEST before
			// anything is stored or sent.
			Invite invite = new Invite(ZCalendar.ICalTok.PUBLISH.toString(), tzMap, true);
			//adding the timezone of the appointment
			String tzName = null;
			// The meeting time zone name wins over the separate timeZone argument. A name that
			// WellKnownTimeZones cannot resolve is still kept in tzName for the all-day metadata
			// below, but no zone is added to the invite.
			if (cal.getMeetingTimeZone() != null) {
				tzName = cal.getMeetingTimeZone().getTimeZoneName();
			} else if (timeZone != null) {
				tzName = timeZone.getId();
			}
			if (tzName != null) {
				ICalTimeZone mtgTimeZone = WellKnownTimeZones.getTimeZoneById(tzName);
				if (mtgTimeZone != null) {
					invite.getTimeZoneMap().add(mtgTimeZone);	
				}
			}
			// Must run before populateMimeMessage, which reads the invite's description, organizer
			// and attendees to build the message headers and body.
			populateWithInviteData(invite, cal, iFolderId, ownerId);
			defaultInv.invite = invite;

			MimeMessage mm = populateMimeMessage(cal, invite);

			ParsedMessage pm = new ParsedMessage(mm, false);
			defaultInv.message = pm;

			List<CalendarItem.ReplyInfo> replies = null;
			// Stores the single default invite with its parsed message, with no exception
			// instances and no replies. Tags and priority flags are set in the same call.
			CalendarItem calendarItem = targetMailbox.setCalendarItem(octxt, iFolderId, flags, tags, defaultInv, null,
					replies, 0);

			// For all-day events, the start zone id is saved in the APPOINTMENT_CUSTOM metadata
			// under startTZID. When the name resolves to a well-known zone with a non-null getID,
			// that id is stored. Otherwise the request's raw name is kept.
			if (invite.isAllDayEvent() && tzName != null) {
				ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(tzName);
				if (zTzId != null) {
					tzName = zTzId.getID() != null ? zTzId.getID() : tzName;
				}
				MailItem.CustomMetadata msgMetadata = new MailItem.CustomMetadata("APPOINTMENT_CUSTOM");
				msgMetadata.put("startTZID", tzName);
				targetMailbox.setCustomData(octxt, calendarItem.getId(), MailItem.Type.APPOINTMENT, msgMetadata);
			}
			// The disposition is compared by ordinal, so callers pass MessageDispositionType
			// ordinals. SEND_ONLY and SEND_AND_SAVE_COPY mail the invite to all its attendees.
			// SAVE_ONLY only stores it.
			if ((msgDispType == MessageDispositionType.SEND_ONLY.ordinal())
					|| (msgDispType == MessageDispositionType.SEND_AND_SAVE_COPY.ordinal())) {
				sendCalendarMtgMsg(invite, cal.getSubject(), targetMailbox, null, account);
			}
			// Sets the priority tag on the stored item through alterTag, in addition to the flags
			// bitmask passed to setCalendarItem.
			if (cal.getImportance() == ImportanceChoicesType.HIGH) {
				targetMailbox.alterTag(octxt, calendarItem.getId(), calendarItem.getType(), Flag.FlagInfo.HIGH_PRIORITY, true, null);
			} else if (cal.getImportance() == ImportanceChoicesType.LOW) {
				targetMailbox.alterTag(octxt, calendarItem.getId(), calendarItem.getType(), Flag.FlagInfo.LOW_PRIORITY, true, null);
			}
			mailItem = calendarItem;
		} catch (ServiceException | MessagingException | ParseException e) {
            // an attempted organizer change is only logged, not reported as a failure
            if (e instanceof BadOrganizerException && e.getMessage() != null && e.getMessage().startsWith("Changing ORGANIZER")) {
                LorlanixLog.ews.debug("Organizer change is not allowed: %s", e.getMessage());
            } else {
			    LorlanixLog.ews.errorQuietly("Error in createCalendarItem", e);
			    // Other failures become a LorlanixOperationException that carries only the message
			    // text.
			    throw new LorlanixOperationException(String.format("Error creating calendar item. %s",(e.getMessage() != null ? e.getMessage() : "")));
            }
		}
		// Null when the organizer-change exception was caught, since the assignment above is then
		// skipped.
		return mailItem;
	}

	/**
	 * Builds the message stored with a new appointment. When MimeContent is present, the base64
	 * value is decoded and parsed as a full message. Otherwise an empty message is made on the
	 * account's SMTP session. In both cases the body is then replaced by a multipart/alternative
	 * holding the description.
	 */
	private MimeMessage populateMimeMessage(CalendarItemType cal, Invite invite) throws MessagingException,
			LorlanixOperationException, ServiceException {
		MimeMessage mm = null;

		if (cal.getMimeContent() != null) {
			String mimeContent = cal.getMimeContent().getValue();
			// Commons Codec decodes the base64 MIME content. The resulting bytes are parsed with
			// the shared JMSession session.
			byte[] rawContent = Base64.decodeBase64(mimeContent);
			mm = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(rawContent));
		} else {
			mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
		}
		MimeMultipart mmp = null;
		// Adding attachment
		if (cal.isHasAttachments() != null && cal.isHasAttachments()) {
			mmp = new ZMimeMultipart("mixed");
			mm.setContent(mmp);
		}

		// Sets From, recipients and subject from the invite, so the invite must already be
		// populated.
		CalendarUtil.setFromAndRecpntAddrAndSubj(cal.getSubject(), invite, mm);

		// Sending content as alternative to incoming mime message
		Multipart multipart = new MimeMultipart("alternative");

		// create and fill the first message part
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		// The invite's description is the only part of the alternative multipart. When there is no
		// description, an empty string is used, so the part always exists.
		if (invite.getDescription() != null) {
			messageBodyPart.setContent(invite.getDescription(), "text/html; charset=utf-8");
		} else {
			messageBodyPart.setContent("", "text/html; charset=utf-8");
		}
		multipart.addBodyPart(messageBodyPart);
		// The alternative multipart becomes the whole message content and replaces any content set
		// earlier in this method.
		mm.setContent(multipart);

		// Setting custom headers with data
		if (cal.getInternetMessageHeaders() != null) {
			List<InternetHeaderType> iHeaders = cal.getInternetMessageHeaders().getInternetMessageHeader();
			for (InternetHeaderType iHeader : iHeaders) {
				String name = iHeader.getHeaderName();
				String value = iHeader.getValue();
				mm.setHeader(name, value);
			}
		}
		// saveChanges is called only on the message parsed from MimeContent, so that its headers
		// reflect the replaced content and the added custom headers.
		if (cal.getMimeContent() != null) {
			mm.saveChanges();
		}

		return mm;
	}

	/**
	 * Populates Invite data from request
	 * 
	 * @param newInv
	 *            :: Invite data passed from the request
	 * @param request
	 *            :: Invite data in EWS format
	 * @param iFolderId
	 *            :: Id of the folder which has to contain new invite
	 * @param ownerId
	 * @throws ParseException
	 * @throws ServiceException
	 */
	public void populateWithInviteData(Invite newInv, CalendarItemType request, int iFolderId, String ownerId)
			throws ParseException, ServiceException {
		// This is the invite's own map. Zones added here become part of the time zones the invite
		// carries.
		TimeZoneMap tzMap = newInv.getTimeZoneMap();
		newInv.setItemType(MailItem.Type.APPOINTMENT);
		// Overrides the PUBLISH method passed to the Invite constructor.
		newInv.setMethod(ZCalendar.ICalTok.REQUEST.name());

		// A request UID is kept so that later updates and replies match the same item. Without
		// one, a fresh id comes from LdapUtil.generateUUID.
		if (request.getUID() != null)
			newInv.setUid(request.getUID());
		else
			newInv.setUid(LdapUtil.generateUUID());

		if (request.getSubject() != null)
			newInv.setName(request.getSubject());

		if (request.getLocation() != null)
			newInv.setLocation(request.getLocation());

		if (request.getCategories() != null) {
			List<String> categories = request.getCategories().getString();
			for (String category : categories) {
				newInv.addCategory(category);
			}
		}
		// public -> PUB
		// private, personal -> PRI
		// confidential ->CON
		newInv.setClassProp(IcalXmlStrMap.CLASS_PUBLIC);
		// NORMAL sensitivity, or a null sensitivity, keeps the public class set just above.
		// PRIVATE and PERSONAL both map to private.
		if (request.getSensitivity() != null) {
			int senstivityChoice = request.getSensitivity().ordinal();
			if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal()) {
				newInv.setClassProp(IcalXmlStrMap.CLASS_CONFIDENTIAL);
			} else if ((senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()) || (senstivityChoice == (SensitivityChoicesType.PERSONAL.ordinal()))) {
				newInv.setClassProp(IcalXmlStrMap.CLASS_PRIVATE);
			}
		}

		// Parsing date and time
		if (request.getStart() != null) {// Handling timezone with time in Start
			// With a meeting time zone, the zone is added to the map by name. The zone used for
			// offsets is then looked up again using the id that the map's alias table holds for
			// that name.
			if (request.getMeetingTimeZone() != null) {
				String id = request.getMeetingTimeZone().getTimeZoneName();
				ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(id);
				tzMap.add(zTzId);
				zTzId = WellKnownTimeZones.getTimeZoneById(tzMap.getAliasMap().get(id));
				int offset = 0;
				// Gives the zone's offset in minutes at that wall time, the unit
				// XMLGregorianCalendar.setTimezone expects. For example, a zone whose standard
				// offset is 3,600,000 ms yields 60, so a 10:00 start without an offset is read as
				// 09:00 UTC.
				offset = getTimezoneOffsetFromUTC(zTzId, request.getStart());
				LorlanixLog.ews.debug("Offset of timezone in calendar appt request: %s", offset);

				XMLGregorianCalendar xgc = request.getStart();
				// Only values without their own offset get the zone's offset. setTimezone changes
				// the request object itself, so later reads of getStart see the offset filled in.
				if (xgc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
					xgc.setTimezone(offset);
				}
				long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				// The absolute instant is turned into a ParsedDateTime expressed in the meeting
				// zone, so the invite keeps both the instant and the zone.
				ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis, zTzId);
				if (LorlanixLog.ews.isDebugEnabled()) {
					LorlanixLog.ews.debug("XMLGregorianCalendar time is %s ms ", timeInMillis);
					LorlanixLog.ews.debug("Parsed date time is %s", dt);
				}

				newInv.setDtStart(dt);

				// End is assumed to be present whenever Start is. It is converted with the same
				// meeting zone, including the same fill-in of a missing offset.
				xgc = request.getEnd();
				if (xgc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
					xgc.setTimezone(getTimezoneOffsetFromUTC(zTzId, xgc));
				}
				timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				dt = ParsedDateTime.fromUTCTime(timeInMillis, zTzId);
				if (LorlanixLog.ews.isDebugEnabled()) {
					LorlanixLog.ews.debug("XMLGregorianCalendar time is %s ms ", timeInMillis);
					LorlanixLog.ews.debug("Parsed date time is %s", dt);
				}
				newInv.setDtEnd(dt);
			} else {// Handling Start, end and timezone separately.
				// Without a meeting time zone, the StartTimeZone id is used if given, otherwise
				// the map's local zone. Start and end are both expressed in that single zone.
				// toGregorianCalendar reads a value that has no offset in the JVM default zone.
				ICalTimeZone tz;
				if (request.getStartTimeZone() != null && request.getStartTimeZone().getId() != null) {
					String tzId = request.getStartTimeZone().getId();
					tz = WellKnownTimeZones.getTimeZoneById(tzId);
				} else {
					tz = tzMap.getLocalTimeZone();
				}

				tzMap.add(tz);

				XMLGregorianCalendar xgc = request.getStart();
				long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime dt = ParsedDateTime.fromUTCTime(timeInMillis, tz);
				newInv.setDtStart(dt);

				xgc = request.getEnd();
				timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime dt2 = ParsedDateTime.fromUTCTime(timeInMillis, tz);
				newInv.setDtEnd(dt2);
			}
		}

		// setting duration
		ParsedDateTime startTime = newInv.getStartTime();
		ParsedDateTime endTime = newInv.getEndTime();
		if (null != request.getDuration()) {
			String duration = request.getDuration();
			ParsedDuration pd = CalendarUtil.parseDuration(duration);
			newInv.setDuration(pd);
		} else if ((startTime != null) && (endTime != null) && !startTime.equals(endTime)) {
			ParsedDuration pd = CalendarUtil.calculateDuration(endTime.getUtcTime() - startTime.getUtcTime());
			newInv.setDuration(pd);
		}

		if (request.getNetShowUrl() != null) {
			newInv.setUrl(request.getNetShowUrl());
		}
		// The extracted text becomes the plain description. The raw body is kept as the HTML
		// description, and the fragment is taken from the same text.
		if (request.getBody() != null) {
			String text = request.getBody().getValue();
			String desc = EwsUtil.extractBodyText(text); // to clean up text portion
			String html = text;
			newInv.setDescription(desc, html);
			newInv.setFragment(EwsUtil.extractBodyText(html));
		}

		if (request.getImportance() != null) {
			// The priority is the importance enum's name, such as HIGH, as stored on the invite.
			String priority = request.getImportance().name();
			newInv.setPriority(priority);
		}

		// All-day handling runs after the start and end parsing above and replaces the start and
		// end it produced.
		if (null != request.isIsAllDayEvent() && request.isIsAllDayEvent()) {// All day event
			newInv.setIsAllDayEvent(request.isIsAllDayEvent());
			XMLGregorianCalendar xgcStart = request.getStart();
			XMLGregorianCalendar xgcEnd = request.getEnd();
			// getTimezone returns 0 only for values labelled UTC. A value without an offset
			// reports DatatypeConstants.FIELD_UNDEFINED and takes the else branch. The UTC path
			// requires StartTimeZone to be present.
			int startTz = xgcStart.getTimezone();
			// UTC times are converted into the start time zone
			if (startTz == 0) {
				String tzId = request.getStartTimeZone().getId();
				ICalTimeZone localTz = WellKnownTimeZones.getTimeZoneById(tzId);
				tzMap.add(localTz);

				// Start date
				long startUtcMillis = xgcStart.toGregorianCalendar().getTimeInMillis();

				// Only the part of the raw offset beyond whole hours shifts the instant. For
				// +5:30, 19,800,000 % 3,600,000 = 1,800,000, so 30 minutes are added. For −3:30,
				// Java's remainder keeps the sign and yields −1,800,000. Whole-hour zones give 0
				// and are not shifted.
				int offsetMillis = localTz.getRawOffset();
				int fractionalMillis = offsetMillis % (60 * 60 * 1000);
				if (fractionalMillis != 0) {
					startUtcMillis = startUtcMillis + fractionalMillis;
				}

				ParsedDateTime localStart = ParsedDateTime.fromUTCTime(startUtcMillis, localTz);
				localStart.setHasTime(false);
				localStart.forceDateOnly();

				// End date
				long endUtcMillis = xgcEnd.toGregorianCalendar().getTimeInMillis();
				if (fractionalMillis != 0) {
					endUtcMillis = endUtcMillis + fractionalMillis;
				}
				ParsedDateTime localEnd = ParsedDateTime.fromUTCTime(endUtcMillis, localTz);
				localEnd.setHasTime(false);
				localEnd.forceDateOnly();

				newInv.setDtStart(localStart);
				newInv.setDtEnd(localEnd);
			} else {
				// treat start and end as UTC
				int tzOffset = TimeZone.getTimeZone("Z").getRawOffset();
				xgcStart.setTimezone(tzOffset);
				long timeInMillis = xgcStart.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime start = ParsedDateTime.fromUTCTime(timeInMillis);
				newInv.setDtStart(start);

				xgcStart = request.getEnd();
				xgcStart.setTimezone(tzOffset);
				timeInMillis = xgcStart.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime end = ParsedDateTime.fromUTCTime(timeInMillis);
				newInv.setDtEnd(end);
			}
			// Both branches end with date-only start and end values, with the time part dropped.
			newInv.getStartTime().setHasTime(false);
			newInv.getEndTime().setHasTime(false);
			newInv.getStartTime().forceDateOnly();
			newInv.getEndTime().forceDateOnly();
		}

		// parsing recurrence
		if (request.getRecurrence() != null) {
			String untilTimeZone = null;
			if (request.getEndTimeZone() != null) {
				untilTimeZone = request.getEndTimeZone().getId();
			} else if (request.getMeetingTimeZone() != null) {
				untilTimeZone = request.getMeetingTimeZone().getTimeZoneName();
			}
			
			Recurrence.IRecurrence recurrence = CalendarUtil.parseRecur(request.getRecurrence(), tzMap, newInv, untilTimeZone);
			newInv.setRecurrence(recurrence);
		}

		// parsing reminder
		if (request.getReminderMinutesBeforeStart() != null) {
			Alarm alarm = CalendarUtil.parseReminder(request.getReminderMinutesBeforeStart());
			if (alarm != null) {
				newInv.addAlarm(alarm);
			}
		}

		if (request.getLegacyFreeBusyStatus() != null) {
			LegacyFreeBusyType fbType = request.getLegacyFreeBusyStatus();
			newInv.setFreeBusy(CalendarUtil.mapLegacyFBToZFB(fbType));
		}

		// No discrimination between meeting and appointment as of now
		if (request.getLocation() != null) {
			String meetingLoc = request.getLocation();
			newInv.setLocation(request.getLocation());
		}

		if (request.isIsResponseRequested() != null) {
			newInv.setRsvp(request.isIsResponseRequested());
		}

		// The folder id is passed as the organizer's dir value. A request organizer is used as
		// given.
		if (request.getOrganizer() != null) {// Meeting Request
			String dir = String.valueOf(iFolderId); // This is folder id according to lorlanix.
			String lang = request.getCulture();
			ZOrganizer org = CalendarUtil.buildZOrganizer(request.getOrganizer(), dir, lang);
			newInv.setOrganizer(org);
		} else { // if organizer is null, substituting in details from the current mailbox account
			String dir = String.valueOf(iFolderId);
			String lang = request.getCulture();
			// Without an organizer, the acting account's delivery address is used. For a shared
			// folder, the owner's delivery address is used, the acting account is recorded as
			// SentBy, and the display name still comes from getDisplayCommonName on the acting
			// account.
			if (ownerId == null) {
				String emailAddr = account.getAttr("lorlanixMailDeliveryAddress");
				String name = getDisplayCommonName();
				ZOrganizer org = new ZOrganizer(emailAddr, name, emailAddr, dir, lang, null);
				newInv.setOrganizer(org);
			} else {
				Provisioning prov = Provisioning.getInstance();
				Account ownerAcct = prov.get(Key.AccountBy.id, ownerId);
				String emailAddr = ownerAcct.getAttr("lorlanixMailDeliveryAddress");
				String name = getDisplayCommonName();
				ZOrganizer org = new ZOrganizer(emailAddr, name, emailAddr, dir, lang, null);
				String emailAddrSender = account.getAttr("lorlanixMailDeliveryAddress");
                org.setSentBy(emailAddrSender);
                newInv.setOrganizer(org);
			}
		}

		// Calendar item type : Single, Occurrence, Exception, recurring master
		if (request.getCalendarItemType() != null) {// Not implementing as of now. Defaults to single type appt
		}

		if (request.getMeetingWorkspaceUrl() != null) {// Not required as of now
		}

		// Required attendees, optional attendees and resources are each added with NEEDS_ACTION
		// status. Resources get the RESOURCE user type with the optional role. The three lists are
		// appended in that order, with no merging across them.
		if (request.getRequiredAttendees() != null) {
			List<AttendeeType> attendeeList = request.getRequiredAttendees().getAttendee();
			for (AttendeeType attendee : attendeeList) {
				String email = attendee.getMailbox().getEmailAddress();
				String cn = attendee.getMailbox().getName();
				String lang = request.getCulture();
				ZAttendee reqAtendee = new ZAttendee(email, cn, null, null, lang, IcalXmlStrMap.CUTYPE_INDIVIDUAL, IcalXmlStrMap.ROLE_REQUIRED,
						IcalXmlStrMap.PARTSTAT_NEEDS_ACTION, true, null, null, null, null);
				newInv.addAttendee(reqAtendee);
			}
		}
		// Optional attendees
		if (request.getOptionalAttendees() != null) {
			List<AttendeeType> attendeeList = request.getOptionalAttendees().getAttendee();
			for (AttendeeType attendee : attendeeList) {
				String email = attendee.getMailbox().getEmailAddress();
				String cn = attendee.getMailbox().getName();
				String lang = request.getCulture();
				ZAttendee reqAtendee = new ZAttendee(email, cn, null, null, lang, IcalXmlStrMap.CUTYPE_INDIVIDUAL, IcalXmlStrMap.ROLE_OPTIONAL,
						IcalXmlStrMap.PARTSTAT_NEEDS_ACTION, true, null, null, null, null);
				newInv.addAttendee(reqAtendee);
			}
		}

		if (request.getResources() != null) {// Lorlanix handles these as OPTIONAL attendees
			List<AttendeeType> attendeeList = request.getResources().getAttendee();
			for (AttendeeType attendee : attendeeList) {
				String email = attendee.getMailbox().getEmailAddress();
				String cn = attendee.getMailbox().getName();
				String lang = request.getCulture();
				ZAttendee reqAtendee = new ZAttendee(email, cn, null, null, lang, IcalXmlStrMap.CUTYPE_RESOURCE, IcalXmlStrMap.ROLE_OPTIONAL,
						IcalXmlStrMap.PARTSTAT_NEEDS_ACTION, true, null, null, null, null);
				newInv.addAttendee(reqAtendee);
			}
		}
		
		// Runs after the regular fields, so extended properties add their x-props and any alarm on
		// top of what was set above.
		processExtendedProperties(request, newInv);
		
		// A zero DTStamp means none has been set. The current time is used then, and an existing
		// stamp is kept.
		if (newInv.getDTStamp() == 0) {// no DTStamp yet, use current date time
			newInv.setDtStamp((new Date()).getTime());
		}
	}
    /**
     * Returns the zone's UTC offset in minutes on the date of the given value, read in that zone,
     * used to fill in start and end values that carry no offset of their own.
     */
    public static int getTimezoneOffsetFromUTC(ICalTimeZone zTzId, XMLGregorianCalendar value) {
        // The value is read in zTzId to find the instant whose daylight state decides which offset
        // applies. The milliseconds are converted to minutes: a daylight offset of 7,200,000 ms
        // returns 120.
        int offset;
        boolean dayLightOn = zTzId.inDaylightTime(value.toGregorianCalendar(zTzId, null, null).getTime());
        if (dayLightOn) {
            offset = zTzId.getDaylightOffset();
        } else {
            offset = zTzId.getStandardOffset();
        }

        if (offset != 0) {
            offset = offset / (1000 * 60);
        }
        return offset;
    }
	/**
	 * Reads EWS extended properties on a new appointment. Known named properties become invite
	 * x-props under the same name, and two hex tags drive a reminder alarm that is added after the
	 * loop.
	 */
	private void processExtendedProperties(CalendarItemType request, Invite inv) throws ServiceException {
	    List<ExtendedPropertyType> extProps = request.getExtendedProperty();
	    if (extProps != null) {
	    	boolean reminderSet = false;
	    	int reminderMinBeforeStart = 0;
	        for (ExtendedPropertyType extProp : extProps) {
	            PathToExtendedFieldType fieldProp = extProp.getExtendedFieldURI();
	            // A named property is matched by its name. Otherwise the property tag is used, and
	            // if that is absent the property id. Numeric values pass through
	            // EwsUtil.converToHex before matching the hex case labels.
	            String tag = fieldProp.getPropertyName();
	            if (tag == null) {
	                tag = fieldProp.getPropertyTag();
	                if (tag == null) {
	                    tag = String.valueOf(fieldProp.getPropertyId());
	                }
	                if (ContactUtil.isNumber(tag)) {
	                    tag = EwsUtil.converToHex(tag);
	                }
	            }
				switch (tag) {
				case "0X8560":
				    CalendarUtil.parseUtcTime(extProp.getValue());
				    break;
				case "0X8502":
				    CalendarUtil.parseUtcTime(extProp.getValue());
					break;
				case "0X8503":
				    // Boolean.valueOf accepts only a case-insensitive "true". Any other value,
				    // including null, clears reminderSet.
				    reminderSet = Boolean.valueOf(extProp.getValue()).booleanValue();
				    break;
				case "0X8501":
				    // A non-numeric value throws NumberFormatException, which is unchecked and
				    // leaves this method and populateWithInviteData.
				    reminderMinBeforeStart = Integer.parseInt(extProp.getValue());
					break;
				case "TravelTimeAfter":
				    // Travel times are parsed as integers and written back, so "015" is stored as
				    // "15" and non-numbers throw.
				    int time = Integer.parseInt(extProp.getValue());
				    ZCalendar.ZProperty xprop = new ZCalendar.ZProperty(tag);
				    xprop.setValue(String.valueOf(time));
				    inv.addXProp(xprop);
					break;
				case "TravelTimeBefore":
				    time = Integer.parseInt(extProp.getValue());
				    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(String.valueOf(time));
					inv.addXProp(xprop);
					break;
				case "ConferenceTelURI":
                    // The remaining named properties are copied unchanged as x-props whose name is
                    // the property name.
                    String value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "OnlineMeetingConfLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "OnlineMeetingExternalLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "OnlineMeetingInternalLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "UCCapabilities":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "UCInband":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "UCMeetingSetting":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "UCMeetingSettingSent":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "UCOpenedConferenceID":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "ConferenceInfo":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				case "IgnoreLiveMeeting":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    inv.addXProp(xprop);
					break;
				default:
				    // Tags not listed are only logged at info level and are not stored.
				    LorlanixLog.ews.info("This property " + tag + "cannot be supported.");
				    break;
				}
			}
	        // Built after the loop, so the order of the flag and minutes properties does not
	        // matter. Without a minutes property the value stays 0, and the relative trigger is at
	        // START.
	        if (reminderSet) {
	            ParsedDuration triggerRelative = ParsedDuration.parse(true, 0, 0, 0, reminderMinBeforeStart, 0);
	            LorlanixLog.ews.info("REM: eminder duration: " + triggerRelative.toString());
	            Alarm reminder =
	                new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.RELATIVE, Alarm.TriggerRelated.START, triggerRelative, null,
	                    null, 0, null, null, null, null, null);
	            inv.addAlarm(reminder);
	        }
	    }
    }

    /*
	 * Builds and sends the mime message for a meeting create/update/delete.
	 */
	public static MimeMessage sendCalendarMtgMsg(Invite inv, String subject, Mailbox targetMailbox,
			List<MailAttachment> fileAttachments, Account authAccount) throws LorlanixOperationException {
		// A null attendee list means the message goes to every attendee on the invite.
		return sendCalendarMtgMsg(inv, subject, targetMailbox, fileAttachments, authAccount, null);
	}
	
	/**
	 * Builds the meeting message from the invite and delivers it through sendMail. The organizer's
	 * address is the From address. The explicit attendees list, when given, replaces the invite's
	 * attendees as recipients. Every checked failure becomes a LorlanixOperationException with a
	 * fixed message and no cause attached.
	 */
	public static MimeMessage sendCalendarMtgMsg(Invite inv, String subject, Mailbox targetMailbox,
			List<MailAttachment> fileAttachments, Account authAccount, List<ZAttendee> attendees) throws LorlanixOperationException {
		MimeMessage mm = null;
		try {
			String org1 = inv.getOrganizer().getAddress();
			InternetAddress fromAddr = new InternetAddress();
			fromAddr.setAddress(org1);

			List<Address> toAddrs = new ArrayList<>();
            // An empty explicit list produces a message with no recipients, and sendMail then
            // delivers nothing.
            if (attendees != null) {
            	toAddrs = ItemUtil.getAddrList(attendees);
            } else {
            	toAddrs = ItemUtil.getAddrList(inv.getAttendees());
            }			
			
			String desc = inv.getDescription();
			// The plain part uses text extracted from the stored description. The HTML part uses
			// the stored HTML description as is.
			desc = EwsUtil.extractBodyText(desc);
			String descHtml = inv.getDescriptionHtml();

			String uid = inv.getUid();
			ZCalendar.ZVCalendar iCal = inv.newToICalendar(true);
			InternetAddress senderAddr = null;
			// The Sender header is set only when the acting account is not the owner of the target
			// mailbox, using the acting account's name and display name.
			if (!authAccount.getId().equals(targetMailbox.getAccountId())) {
				// delegated access, set Sender field accordingly
				senderAddr = new InternetAddress();
				senderAddr.setAddress(authAccount.getName());
				senderAddr.setPersonal(authAccount.getDisplayName());
			}
			// Attach file if any
			List<AttachEws> attachList = null;
			// Each attachment's bytes are base64-encoded for AttachEws. An attachment is marked
			// inline only when it has a non-blank content id. All others become regular
			// attachments.
			if (fileAttachments != null) {
			    attachList = new ArrayList<AttachEws>();
				for (MailAttachment mailAttachmnt : fileAttachments) {
				    AttachEws attach =
						AttachEws.fromEncodedAndContentType(Base64.encodeBase64(mailAttachmnt.getContent()),
								mailAttachmnt.getContentType());
					attach.setFileName(mailAttachmnt.getAttachmentName());
					// Image is inline only if it has content id
					if (StringUtils.isNotBlank(mailAttachmnt.getContentId())) {
						attach.setIsInline(true);
					}
					attachList.add(attach);
				}
			}

			mm = createEwsCalendarMessage(authAccount, fromAddr, senderAddr, toAddrs, subject, desc, descHtml, uid, iCal,
					attachList, false);

			// processMimeMessage runs before delivery and removes a lone From header. The message
			// is then sent as a reply type with no original item id.
			processMimeMessage(mm, true);
			sendMail(mm, true, MailSender.MSGTYPE_REPLY, 0, targetMailbox, authAccount);
			return mm;
		} catch (ServiceException | MessagingException | IOException e) {
			throw new LorlanixOperationException("Error sending calendar meeting requst.");
		}
	}

	/**
	 * Creates the calendar Mime message with text, html, iCal and attachment parts.
	 */
	public static MimeMessage createEwsCalendarMessage(Account account, Address fromAddr, Address senderAddr,
			List<Address> toAddrs, String subject, String desc, String descHtml, String uid, ZCalendar.ZVCalendar cal,
			List<AttachEws> attaches, boolean replyToSender)
			throws ServiceException {
		// Builds the calendar message. With no attachments it is multipart/alternative of text,
		// HTML and iCalendar. With attachments the alternative part sits first inside
		// multipart/mixed and regular files follow it. Inline files go into a multipart/related
		// placed as the last alternative. A null description becomes the empty string.
		if (desc == null) {
			desc = "";
		}
		try {
			MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
			boolean hasInline = false;
			boolean hasAttachment = false;
			// Decides the message structure. One inline attachment is enough to switch the top
			// level to mixed.
			if (attaches != null) {
				for (AttachEws att : attaches) {
					if (att.getIsInline()) {
						hasInline = true;
					} else {
						hasAttachment = true;
					}
				}
			}

			MimeMultipart mpAlternatives = new ZMimeMultipart("alternative");
			MimeMultipart mpMixed = null;

			// mpMixed is non-null exactly when some attachment exists. The regular-attachment loop
			// below relies on this, since it runs only when hasAttachment is set.
			if (!hasAttachment && !hasInline) {
				mm.setContent(mpAlternatives);
			} else {
				mpMixed = new ZMimeMultipart("mixed");
				mm.setContent(mpMixed);
				MimeBodyPart mbpWrapper = new ZMimeBodyPart();
				mbpWrapper.setContent(mpAlternatives);
				mpMixed.addBodyPart(mbpWrapper);
			}

			// The description is added to the iCalendar object before it becomes a MIME part, so
			// the calendar data carries the same text.
			cal.addDescription(desc, null);

			MimeBodyPart textPart = new ZMimeBodyPart();
			textPart.setText(desc, "utf-8");
			mpAlternatives.addBodyPart(textPart);

			MimeBodyPart htmlPart = new ZMimeBodyPart();
			// Given HTML is sent with a UTF-8 text/html header. Without it, the plain description
			// is HTML-escaped and wrapped in a pre block by HtmlPartDataSource.
			if (descHtml != null) {
				ContentType ct = new ContentType(MimeConstants.CT_TEXT_HTML);
				ct.setParameter(MimeConstants.P_CHARSET, MimeConstants.P_CHARSET_UTF8);

				htmlPart.setText(descHtml, MimeConstants.P_CHARSET_UTF8);
				htmlPart.setHeader("Content-Type", ct.toString());
			} else {
				htmlPart.setDataHandler(new DataHandler(new HtmlPartDataSource(desc)));
			}
			mpAlternatives.addBodyPart(htmlPart);

			// The iCalendar part comes after the text and HTML parts in the alternative multipart.
			MimeBodyPart icalPart = CalendarMailSender.makeICalIntoMimePart(cal);
			mpAlternatives.addBodyPart(icalPart);

			if (hasInline) {
				MimeMultipart mpRelated = new ZMimeMultipart("related");
				MimeBodyPart relatedWrapper = new ZMimeBodyPart();
				relatedWrapper.setContent(mpRelated);

				for (AttachEws attach : attaches) {
					if (!attach.getIsInline()) {
						continue;
					}

					// Inline entries with no decoded data are skipped. A missing content type
					// defaults to application/octet-stream, and a blank name defaults to
					// inline-image.png.
					byte[] rawData = attach.getDecodedData();
					if (rawData == null) {
						continue;
					}

					String ctype = attach.getContentType();
					if (ctype == null) {
						ctype = "application/octet-stream";
					}

					String fileName = attach.getFileName();
					if (fileName == null || fileName.trim().isEmpty()) {
						fileName = "inline-image.png";
					}

					// Each inline part gets a fresh random Content-ID of the form uuid@inline,
					// wrapped in angle brackets in the header.
					String contentId = UUID.randomUUID().toString() + "@inline";

					MimeBodyPart inlinePart = new ZMimeBodyPart();

					ByteArrayDataSource bads = new ByteArrayDataSource(rawData, ctype);
					inlinePart.setDataHandler(new DataHandler(bads));

					ContentType ct = new ContentType(ctype);
					ct.setParameter("name", fileName);
					inlinePart.setHeader("Content-Type", ct.toString());

					ContentDisposition disp = new ContentDisposition("inline", true);
					disp.setParameter("filename", fileName);
					inlinePart.setHeader("Content-Disposition", disp.toString());

					inlinePart.setHeader("Content-ID", "<" + contentId + ">");
					inlinePart.setHeader("Content-Transfer-Encoding", "base64");

					mpRelated.addBodyPart(inlinePart);
				}

				mpAlternatives.addBodyPart(relatedWrapper);
			}

			if (hasAttachment) {
				for (AttachEws attach : attaches) {
					// skip inline attachments
					if (attach.getIsInline()) {
						continue;
					}
					byte[] rawData = attach.getDecodedData();
					if (rawData == null) {
						continue;
					}

					// Regular attachments go straight into the mixed multipart after the
					// alternative wrapper. The file name, when present, is set both as the
					// content-type name and as the disposition filename.
					ContentDisposition cdisp = new ContentDisposition(Part.ATTACHMENT, true);

					String ctypeAsString = attach.getContentType();
					if (ctypeAsString == null) {
						ctypeAsString = MimeConstants.CT_APPLICATION_OCTET_STREAM;
					}
					ContentType ctype = new ContentType(ctypeAsString);

					if (attach.getFileName() != null) {
						ctype.setParameter(MimeConstants.P_NAME, attach.getFileName());
						cdisp.setParameter(MimeConstants.P_FILENAME, attach.getFileName());
					}

					MimeBodyPart mbp = new ZMimeBodyPart();

					ByteArrayDataSource bads = new ByteArrayDataSource(rawData, ctypeAsString);
					mbp.setDataHandler(new DataHandler(bads));
					mbp.setHeader("Content-Type", ctype.toString());
					mbp.setHeader("Content-Disposition", cdisp.toString());
					mbp.setHeader("Content-Transfer-Encoding", "base64");
					mpMixed.addBodyPart(mbp);
				}
			}

			// subject header
			if (subject != null) {
				// utf-8 so that non-ASCII subjects display properly
				mm.setSubject(subject, "utf-8");
			}
			// Set to addrs
			if (toAddrs != null) {
				// Recipients are added to any TO addresses already present, not replacing them.
				Address addrs[] = new Address[toAddrs.size()];
				toAddrs.toArray(addrs);
				mm.addRecipients(Message.RecipientType.TO, addrs);
			}

			// from address
			if (fromAddr != null) {
				mm.setFrom(fromAddr);
			}

			// sender address
			if (senderAddr != null) {
				mm.setSender(senderAddr);
				// Reply-To is set only when there is a Sender and the caller asks for it.
				if (replyToSender) {
					mm.setReplyTo(new Address[] { senderAddr });
				}
			}

			mm.setSentDate(new Date());
			// saveChanges brings headers such as Content-Type in line with the assembled parts
			// before the message is returned. MessagingException is turned into
			// ServiceException.FAILURE.
			mm.saveChanges();
			return mm;
		} catch (MessagingException e) {
			throw ServiceException.FAILURE("Messaging Exception while building MimeMessage from invite", e);
		}
	}

	/**
	 * Processes Mime Message.
	 * 
	 * @param mm
	 * @param isLogging
	 *            :: if to print mail
	 * @throws MessagingException
	 * @throws IOException
	 */
	private static void processMimeMessage(MimeMessage mm, boolean isLogging) throws MessagingException, IOException {
		// Order matters: the From header is cleared first, transfer encodings are then repaired
		// across all parts, and saveChanges runs afterwards so headers match. Only then is the
		// message optionally logged.
		fixDisplayName(mm);
		Mime.recursiveRepairTransferEncoding(mm);
		mm.saveChanges();
		if (isLogging) {
			EmailOperation.logMimeMessage(mm);
		}
	}

	/**
	 * Clears a single internet From address.
	 */
	private static void fixDisplayName(MimeMessage mm) throws MessagingException {
		// Only a From header holding exactly one InternetAddress is removed. No From, several
		// addresses, or other address types are left unchanged.
		Address[] froms = mm.getFrom();
		if ((froms != null) && (froms.length == 1) && (froms[0] instanceof InternetAddress)) {
			mm.setFrom((Address)null);
			mm.saveChanges();
		}
	}

	/**
	 * Sends mail. Partial delivery and oversized message failures are reported to the user's INBOX.
	 */
	protected static final void sendMail(MimeMessage mm, boolean saveInSent, String replyType, int origId,
			Mailbox targetMailbox, Account authAccount) throws ServiceException, MessagingException {
    	// The quota is checked before anything else, even when the message has no recipients.
    	AccountUtil.checkQuotaWhenSendMail(targetMailbox);
		// Collects TO, CC and BCC recipients. With none, the method returns without sending.
		Address[] addrs = mm.getAllRecipients();
		MailSender sender = CalendarMailSender.getCalendarMailSender(targetMailbox);
		// The send runs under a context for the acting account, even when the target mailbox
		// belongs to another account.
		OperationContext lOctxt = new OperationContext(authAccount);

		// Declared outside the try so the too-big branch can quote it. If reading the size limit
		// itself fails, it stays 0.
		long effectiveLimit = 0;
		if (addrs != null && addrs.length > 0) {
			// An origId of zero or less means there is no original item to link.
			ItemId iidOrigId = origId <= 0 ? null : new ItemId(targetMailbox, origId);
			try {
				effectiveLimit = EmailUtils.getMessageSizeLimit(targetMailbox);
				EmailUtils.checkEffectiveMessageSizeLimit(mm, effectiveLimit);
				// Partial sending is enabled, and the SEND_PARTIAL_ADDRESS_FAILURE code is handled
				// below.
				sender.setSendPartial(true).sendMimeMessage(lOctxt, targetMailbox,
						saveInSent, mm, null, iidOrigId, replyType,
						null, false);
			} catch (ServiceException x) {
				// On a partial-address failure, a delivery-failure notice is built from the failed
				// message's subject, the mailbox account name, the failed addresses and the
				// Sender, and put in the INBOX. Errors while building the notice are only logged,
				// and the send counts as done.
				if ((x instanceof MailServiceException) && x.getCode() != null && x.getCode().equals("mail.SEND_PARTIAL_ADDRESS_FAILURE")) {
					LorlanixLog.sync.warn("sendMail: mail.SEND_PARTIAL_ADDRESS_FAILURE adding failure notice to user's INBOX");
					try {
						MimeMessage failedDeliverymm = new Mime.FixedMimeMessage(JMSession.getSession());
						InternetAddress from = (InternetAddress) mm.getSender();

						MailUtil.populateFailureDeliveryMessageFields(failedDeliverymm, mm.getSubject(),
								targetMailbox.getAccount().getName(), x.getArgs(), from);
						CalendarOperation.processMimeMessage(failedDeliverymm, false);
						EmailUtils.addMessageToMailbox(targetMailbox, lOctxt, failedDeliverymm, Mailbox.ID_FOLDER_INBOX, true);
					} catch (Exception e) {
						LorlanixLog.sync.warn("Can't add the partial send failure notice to the user's INBOX " + e);
					}
				} else if ((x instanceof MailServiceException) && x.getCode() != null
						&& x.getCode().equals("mail.MESSAGE_TOO_BIG")) {
					try {
						MimeMessage failureMessageForLargeAttachment = CalendarUtil.generateFailureMessageForLargeAttachment(mm,
								effectiveLimit);
						EmailUtils.addMessageToMailbox(targetMailbox, lOctxt, failureMessageForLargeAttachment, Mailbox.ID_FOLDER_INBOX,
								true);
					} catch (Exception e) {
						LorlanixLog.ews.warn(
								"Can't add the message reason : message size is big  send failure notice to the user's INBOX " + e);
					}
				} else {
					// Any other ServiceException reaches the caller.
					throw x;
				}
			} catch (IOException e) {
			    // An IOException, such as one raised while measuring the message size, is wrapped
			    // in an unchecked RuntimeException.
			    throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Returns {html, text} for the body. cal.getBody() must be non-null. When any attachments are
	 * given, inline images referenced as cid: are swapped for data URIs and the text is cleaned.
	 * Otherwise the raw body and its extracted text are returned.
	 */
	public String[] updateBodyForInline(List<MailAttachment> fileAttachments, CalendarItemType cal) throws ServiceException {
		String text = cal.getBody().getValue();
		String desc = EwsUtil.extractBodyText(text); // extract non-html portion
		String html = text;
		String encodehtml = html;
		CalendarUtil calUtil = new CalendarUtil();
		
		// converting inline images into data URI format
		Map<String, String> cidToBase64Map = new HashMap<>();
		List<Attach> attachList = new ArrayList<>();

		if (fileAttachments != null && !fileAttachments.isEmpty()) {
		    for (MailAttachment mailAttachment : fileAttachments) {
		        // Only inline attachments are considered. An attachment without a content id still
		        // gets encoded but cannot be matched in the HTML.
		        if (!mailAttachment.isInline()) {
		            continue;
		        }
		        Attach attach = Attach.fromEncodedAndContentType(
		            Base64.encodeBase64(mailAttachment.getContent()), mailAttachment.getContentType());
		        attachList.add(attach);
		        
		        // Store CID->Base64 mapping
		        String cid = mailAttachment.getContentId();
		        if (cid != null && !cid.isEmpty()) {
		            cidToBase64Map.put(cid, attach.getBinaryB64Data());
		        }
		    }
		    
		    // Replace all CID references with data URIs
		    if (!cidToBase64Map.isEmpty()) {
		        StringBuilder encodeHtmlBuilder = new StringBuilder(html);
		        // The cid is cut at the first @ and the rest of the reference is matched loosely.
		        // For cid logo.png@abc, src="cid:logo.png@anyhost" becomes
		        // src="data:image/png;base64,..." with the image data. References without an @ are
		        // not matched. The data URI always declares image/png.
		        cidToBase64Map.forEach((cid, base64Image) -> {
		            // Extract the image name part (before @)
		            String imageName = cid.split("@", 2)[0];
		            
		            // Create pattern to match all variations
		            StringBuilder cidPatternBuilder = new StringBuilder();
		            cidPatternBuilder.append("src=\"cid:")
		                            .append(Pattern.quote(imageName))  // Just the image name part
		                            .append("@[^\\\"]+\\\"");  // Any domain after @
		            String cidPattern = cidPatternBuilder.toString();
		            
		            // Create replacement string using full data URI
		            StringBuilder imgTagBuilder = new StringBuilder();
		            imgTagBuilder.append("src=\"data:image/png;base64,")
		                        .append(base64Image)
		                        .append("\\\"");
		            String imgTag = imgTagBuilder.toString();
		            
		            // Replace all occurrences
		            String updatedHtml = encodeHtmlBuilder.toString().replaceAll(cidPattern, imgTag);
		            encodeHtmlBuilder.setLength(0);
		            encodeHtmlBuilder.append(updatedHtml);
		        });
		        
		        encodehtml = encodeHtmlBuilder.toString();
		    }
		    
		    // Cleaned only on this path. When no attachments are given, the text is returned as
		    // extracted.
		    desc = CalendarUtil.cleanDesc(desc);
		    return new String[] {encodehtml, desc};
		}
		return new String[] {cal.getBody().getValue(), EwsUtil.extractBodyText(cal.getBody().getValue())};
	}

	/**
	 * Applies EWS item changes to a stored appointment and returns the item's modified sequence
	 * after the update. A non-recurring item, or instanceIndex −1, edits the default invite. A
	 * recurring item with an index edits that instance. Both organizer and attendee edits are
	 * stored. Only the organizer's edits can trigger cancellations to removed attendees.
	 */
	public int updateCalendarItem(List<ItemChangeDescriptionType> changes, MailItem mailItem, String folderId, int msgDispositionType,
			int calendarUpdateType, int instanceIndex, String ownerId, TimeZoneContextType contextTZ) throws LorlanixOperationException, ServiceException {        
        CalendarItem zCal = (CalendarItem) mailItem;
        ReminderData reminder = new ReminderData();
        int newModSequence = -1;
        int itemId = zCal.getId();
        int iFolderId = mailItem.getFolderId();
        // Only a plain numeric folderId moves the item. A shared folder id keeps the item's
        // current folder, and the owner comes from ownerId instead.
        if (!StringUtil.isNullOrEmpty(folderId) && !FolderUtil.isSharedItem(folderId)) {
            iFolderId = Integer.parseInt(folderId);
        }
        Mailbox targetMailbox = mailbox;
        if (ownerId != null) {
        	try {
				targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
			} catch (ServiceException e) {
				throw new LorlanixOperationException(e);
			}
        }
        Invite invite = null;
        Invite defaultInv = zCal.getDefaultInviteOrNull();
        List<ZAttendee> oldAttendees = new ArrayList<ZAttendee>();
        try {

            // oldAttendees is a snapshot taken before any change. The removed and added attendee
            // lists are computed against it later.
            if (zCal.isRecurring() && (instanceIndex != -1)) {
                invite = CalendarUtil.getInviteInstance(instanceIndex, zCal);
                oldAttendees.addAll(invite.getAttendees());
            } else {
                // The default invite is copied rather than changed in place, and the copy keeps
                // the default invite's mail item id.
                invite = zCal.getDefaultInviteOrNull().newCopy();
                invite.setMailItemId(defaultInv.getMailItemId());
                oldAttendees.addAll(defaultInv.getAttendees());
            }
            //assigning html description
			if (defaultInv != null && invite != null) {
				invite.setXLorlanixDescriptionHtml(defaultInv.getXLorlanixDescriptionHtml());
			}

			// The organizer increments the sequence and stamps the current time. For example,
			// default sequence 3 goes out as 4. An attendee keeps the default invite's sequence
			// and stamp.
			if (invite.isOrganizer()) {
				invite.setSeqNo(defaultInv.getSeqNo() + 1);
				invite.setDtStamp((new Date()).getTime());
			} else {
				invite.setSeqNo(defaultInv.getSeqNo());
                        invite.setDtStamp(defaultInv.getDTStamp());
            }
			List<MailAttachment> fileAttachments = null;
			// Attachments are read back from the stored MIME message. For an instance, only an
			// instance invite with a positive mail item id is passed as the source. Otherwise null
			// is passed.
			if (invite.hasAttachment() || zCal.getDigest() != null) {
				MimeMessage mm = zCal.getMimeMessage(false);
				if (instanceIndex == -1) {
                    Invite attachmentSourceInvite =  invite;
					fileAttachments = ItemUtil.getAttachments(mm, zCal.getSize(), zCal.getDigest(), String.valueOf(zCal.getId()),
								true, null, attachmentSourceInvite);
				} else {
                    Invite instanceInvite = CalendarUtil.getInviteInstance(instanceIndex, zCal);
                    Invite attachmentSourceInvite;
                    if (instanceInvite != null && instanceInvite.getMailItemId() > 0) {
                        attachmentSourceInvite = instanceInvite;
                    } else {
                        attachmentSourceInvite = null;
                    }
						fileAttachments = ItemUtil.getAttachments(mm, zCal.getSize(), zCal.getDigest(),
                                                                  String.valueOf(zCal.getId()), true, null,
                                                                  attachmentSourceInvite);
                    }
				}
			String uid = zCal.getUid();
			// The calendar item's UID is forced on the edited invite so that addInvite adds it to
			// this same item.
			invite.setUid(uid);

			// time zones referenced by the changes, plus the request's context time zone
			Map<String, ICalTimeZone> timeZoneMap = getTimeZonesMap(changes);

			if (contextTZ != null) {
				timeZoneMap.put("CalendarTimeZone",
					WellKnownTimeZones.getTimeZoneById(contextTZ.getTimeZoneDefinition().getId()));
			}
			
			// Set and Append changes both go to applyUpdates. For Set, the calendar item stands in
			// when there is no generic item. Deletes go to applyDeletes. Other change types are
			// only logged.
			for (ItemChangeDescriptionType change : changes) {
				if (change instanceof SetItemFieldType) {
					SetItemFieldType setChange = (SetItemFieldType) change;
					CalendarItemType cal = setChange.getCalendarItem();
					ItemType item = setChange.getItem();
					if (item == null) {
						item = setChange.getCalendarItem();
					}
					applyUpdates(change, cal, item, zCal, reminder, invite, targetMailbox, timeZoneMap, fileAttachments, msgDispositionType);
				} else if (change instanceof DeleteItemFieldType) {
					applyDeletes(change, zCal, invite, targetMailbox);
				} else if (change instanceof AppendToItemFieldType) {
					AppendToItemFieldType setChange = (AppendToItemFieldType) change;
					applyUpdates(change, setChange.getCalendarItem(), setChange.getItem(), zCal, reminder, invite, targetMailbox, timeZoneMap, fileAttachments, msgDispositionType);
				} else {
					LorlanixLog.ews.warn("Unknown type for update item.");
				}
			}

			// Setting reminder update.
			if (reminder.isReminderSet()) {
				int reminderMinBeforeStart = reminder.getReminderMinBeforeStart();
				ParsedDuration triggerRelative = ParsedDuration.parse(true, 0, 0, 0, reminderMinBeforeStart, 0);
				LorlanixLog.ews.info("REM: reminder duration: " + triggerRelative.toString());
				Alarm relReminder =
					new Alarm(Alarm.Action.DISPLAY, Alarm.TriggerType.RELATIVE, Alarm.TriggerRelated.START, triggerRelative,
							  null, null, 0, null, null, null, null, null);
				// replace any earlier reminder
				invite.clearAlarms();
				invite.addAlarm(relReminder);
				// Changing custom metadata to refresh reminder at client side
				CalendarItem calItem = invite.getCalendarItem();
				MailItem.CustomMetadata apptMetadata = new MailItem.CustomMetadata("APPOINTMENT_CUSTOM");
				apptMetadata.put("REMINDER_FLAG_DUE_BY", String.valueOf(reminder.getReminderFlagDueTime()));
				targetMailbox.setCustomData(octxt, calItem.getId(), MailItem.Type.APPOINTMENT, apptMetadata);
			} else if(reminder.isReminderChanged()) {
				//Clearing alarm in case of reminder set false.
				invite.clearAlarms();
			}

			//Adding attachment before update
			if (!((fileAttachments == null) || (fileAttachments.size() == 0))) {
				MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(account));
				ItemUtil.addAttachmentToMimeMessage(mm, invite.getDescription(), invite.getDescriptionHtml(),
						fileAttachments);
				ParsedMessage pm = new ParsedMessage(mm, true);
				invite.setHasAttachment(true);
				targetMailbox.addInvite(octxt, invite, iFolderId, pm);
			} else {
			targetMailbox.addInvite(octxt, invite, iFolderId);
			}

			// Read again after addInvite so the returned sequence reflects this update.
			CalendarItem calItem = targetMailbox.getCalendarItemById(octxt, itemId);
			newModSequence = calItem.getModifiedSequence();

			// Removing attendees; only the organizer sends cancellations to removed attendees
			List<ZAttendee> removedAttendees = new ArrayList<>();
			// Removed attendees are computed only when the acting account's name exactly matches
			// the organizer address, so only the organizer sends these cancellations. For example,
			// old {a,b} and new {b,c} give removed {a}.
			if (account.getName().equals(invite.getOrganizer().getAddress())) {
				removedAttendees = CalendarUtils.getRemovedAttendees(oldAttendees, invite.getAttendees(), false, account);
			}
			if (!removedAttendees.isEmpty()) {
		    	ParsedDateTime instance = null;
		    	Invite cancelInvite = null;
				Account targetAccount = targetMailbox.getAccount();
				boolean onBehalfOf = (!account.getId().equals(targetAccount.getId()));
				String text = L10nUtil.getMessage(L10nUtil.MsgKey.calendarCancelRemovedFromAttendeeList);
		    	// For an instance, the cancellation targets the recurrence id of that occurrence.
		    	// Otherwise it cancels the whole invite, using the default invite's attendees. The
		    	// message goes only to the removed attendees.
		    	if (instanceIndex != -1) {
		    		instance = CalendarUtil.getRecurCalItemInstance(zCal, instanceIndex, defaultInv);
					RecurId recurId = new RecurId(instance, null);
					cancelInvite = CalendarUtils.buildCancelInstanceCalendar(account, account, true, onBehalfOf, zCal, invite, text, recurId);
		    	} else {
					cancelInvite =
						CalendarUtils.buildCancelInviteCalendar(account, account, true, onBehalfOf, zCal, invite, text, defaultInv.getAttendees());
		    	}
				ZCalendar.ZVCalendar iCal = cancelInvite.newToICalendar(true);
		    	List<Address> toAddrList = new ArrayList<>();
				for (ZAttendee attendee : removedAttendees) {
					InternetAddress ia = new InternetAddress();
					ia.setAddress(attendee.getAddress());
					ia.setPersonal(attendee.getCn());
					toAddrList.add(ia);
		    	}
				MimeMessage cancelAtndMsg = CalendarMailSender.createCancelMessage(account, account, true, onBehalfOf, toAddrList, zCal, cancelInvite, text, iCal);
				processMimeMessage(cancelAtndMsg, true);
				CalendarOperation.sendMail(cancelAtndMsg, true, null, 0, targetMailbox, account);
		    }

			// SEND_TO_NONE sends nothing. A delegate edit records the acting account as the
			// organizer's SentBy before sending.
			if (calendarUpdateType != EwsConstants.MeetingCancelType.SEND_TO_NONE.ordinal()) {
				List<ZAttendee> addedAttendees = null;
				if (!account.getId().equals(targetMailbox.getAccountId())) {
					invite.getOrganizer().setSentBy(account.getName());
				}
				// The arguments are the reverse of the removed case, so this yields the added
				// attendees: old {a,b} and new {b,c} give {c}. For a non-organizer the list stays
				// empty and no mail goes out. Other update types pass null, so every attendee is
				// mailed.
				if (calendarUpdateType == EwsConstants.MeetingCancelType.SEND_ONLY_TO_CHANGED.getType()) {
					addedAttendees = new ArrayList<>();
					if (account.getName().equals(invite.getOrganizer().getAddress())) {
						addedAttendees = CalendarUtils.getRemovedAttendees(invite.getAttendees(), oldAttendees, false, account);
					}
				}
				CalendarOperation.sendCalendarMtgMsg(invite, invite.getName(), targetMailbox, fileAttachments, account, addedAttendees);
			}
		} catch (ServiceException | MessagingException | IOException e) {
            LorlanixLog.ews.errorQuietly("Error in updateCalendarItem", e);
			// Checked failures are logged and rethrown with the message text. Attachment failures,
			// cancellations and send failures are all reported this way.
			throw new LorlanixOperationException("Error updating calendar data, " + e.getMessage());
        }
        return newModSequence;
    }

	/**
	 * Only categories and attendee lists can be deleted. Deleting categories removes each existing
	 * tag with its own alterTag call, and the first failure stops the loop. Other unindexed fields
	 * are ignored.
	 */
	private void applyDeletes(ItemChangeDescriptionType change, CalendarItem zCal, Invite invite,
			Mailbox targetMailbox) throws LorlanixOperationException {
		JAXBElement<? extends BasePathToElementType> field = change.getPath();
		BasePathToElementType fieldToUpdate = field.getValue(); // datatype for field to be updated

		if ((fieldToUpdate instanceof PathToUnindexedFieldType ) || fieldToUpdate instanceof PathToIndexedFieldType) {
			String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
			if (fieldName.equalsIgnoreCase("item:Categories")) {
				String tags[] = zCal.getTags();
				for (String tag : tags) {
					try {
						targetMailbox.alterTag(octxt, zCal.getId(), MailItem.Type.APPOINTMENT, tag, Boolean.FALSE, null);
					} catch (ServiceException e) {
						throw new LorlanixOperationException("Error deleting appointment tags." + LogUtil.getStackTrace(e));
					}
				}
			} else if (fieldName.equalsIgnoreCase("calendar:RequiredAttendees")) {
				// Removes every attendee whose role matches, ignoring case. Attendees with other
				// roles stay.
				clearAttendees(invite, "REQ");
			} else if (fieldName.equalsIgnoreCase("calendar:OptionalAttendees")) {
				clearAttendees(invite, "OPT");
			}
		}else if (fieldToUpdate instanceof PathToExtendedFieldType) {
			// extended properties are not deleted
		} else {
			LorlanixLog.ews.debug(fieldToUpdate + " type is not supported.");
		}
	}

	/**
	 * The list is copied before clearing so the loop reads a snapshot, not what getAttendees
	 * returns after clearAttendees. Kept attendees are added back in their former order.
	 */
	private void clearAttendees(Invite invite, String attendeeTypeToClear) {
		List<ZAttendee> attendees = new ArrayList<ZAttendee>(invite.getAttendees());
		invite.clearAttendees();
		for (ZAttendee attendee : attendees) {
			if (!(attendee.getRole().equalsIgnoreCase(attendeeTypeToClear))) {
				invite.addAttendee(attendee);
			}
		}
	}

	/**
	 * Helper method - set update fields in invite
	 */
	private void applyUpdates(ItemChangeDescriptionType change, CalendarItemType cal, ItemType item, CalendarItem zCal, ReminderData reminder,
			Invite invite, Mailbox targetMailbox, Map<String, ICalTimeZone> timeZoneMap, List<MailAttachment> fileAttachment
					, int msgDispositionType) throws LorlanixOperationException,
			ServiceException {
		// Applies one change to the working invite. Zones from the change list are added to the
		// invite's map on every call. Reminder fields only record values in the shared
		// ReminderData, which updateCalendarItem applies after all changes.
		int itemId = zCal.getId();
		TimeZoneMap tzMap = invite.getTimeZoneMap();
		if (timeZoneMap.get("calendar:MeetingTimeZone") != null) {
			tzMap.add(timeZoneMap.get("calendar:MeetingTimeZone"));
		} 
		if (timeZoneMap.get("calendar:StartTimeZone") != null) {
			tzMap.add(timeZoneMap.get("calendar:StartTimeZone"));
		}
		if (timeZoneMap.get("calendar:EndTimeZone") != null) {
			tzMap.add(timeZoneMap.get("calendar:EndTimeZone"));
		}

		JAXBElement<? extends BasePathToElementType> field = change.getPath();
		BasePathToElementType fieldToUpdate = field.getValue(); // datatype for field to be updated

		if ((fieldToUpdate instanceof PathToUnindexedFieldType ) || fieldToUpdate instanceof PathToIndexedFieldType) {
			String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
			// The category list comes from the calendar item, or else the generic item. It
			// replaces all of the appointment's tags, and missing categories are created first.
			if (fieldName.equalsIgnoreCase("item:Categories")) {
				List<String> tagList = null;
				if (cal != null) {
					tagList = cal.getCategories().getString();
				} else if (item != null) {
					tagList = item.getCategories().getString(); 
				}
				ItemUtil.createNonExistingCatgOnLorlanix(tagList, targetMailbox, octxt);
				String tags[] = new String[tagList.size()];
				tagList.toArray(tags);
				targetMailbox.setTags(octxt, itemId, MailItem.Type.APPOINTMENT, Integer.MIN_VALUE, tags);
			} else if (fieldName.equalsIgnoreCase("calendar:Start")) {
				XMLGregorianCalendar xgc = cal.getStart();
				// Zone order for Start: StartTimeZone, then MeetingTimeZone, then the request's
				// context zone. With none, the invite's current start zone is kept, or else UTC is
				// used. A value without its own offset gets the chosen zone's offset.
				ICalTimeZone icalTZId = timeZoneMap.get("calendar:StartTimeZone") != null ? timeZoneMap.get("calendar:StartTimeZone") : timeZoneMap.get("calendar:MeetingTimeZone");
				if (icalTZId == null) {
					icalTZId = timeZoneMap.get("CalendarTimeZone");	
				}

				if (icalTZId != null && xgc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
					int  offset = getTimezoneOffsetFromUTC(icalTZId, xgc);
					xgc.setTimezone(offset);
				}
				long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime dt = null;
				if (icalTZId != null) {
					dt = ParsedDateTime.fromUTCTime(timeInMillis, icalTZId);
				} else if ((invite.getStartTime() != null) && (invite.getStartTime().getTimeZone() != null)) {
					dt = ParsedDateTime.fromUTCTime(timeInMillis, invite.getStartTime().getTimeZone());
				} else {
					dt = ParsedDateTime.fromUTCTime(timeInMillis);
				} 
				//check if time is same.
				if (!invite.getStartTime().sameTime(dt) || !invite.getStartTime().equals(dt)) {
					invite.setDtStart(dt);
				}
			} else if (fieldName.equalsIgnoreCase("calendar:End")) {
				XMLGregorianCalendar xgc = cal.getEnd();
				// End uses the same fallback order, with EndTimeZone in place of StartTimeZone.
				ICalTimeZone icalTZId = timeZoneMap.get("calendar:EndTimeZone") != null ? timeZoneMap.get("calendar:EndTimeZone") : timeZoneMap.get("calendar:MeetingTimeZone");
				if (icalTZId == null) {
					icalTZId = timeZoneMap.get("CalendarTimeZone"); 	
				}

				if (icalTZId != null && xgc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
					int offset = getTimezoneOffsetFromUTC(icalTZId, xgc);
					xgc.setTimezone(offset);
				}
				long timeInMillis = xgc.toGregorianCalendar().getTimeInMillis();
				ParsedDateTime dt = null;
				if (icalTZId != null) {
					dt = ParsedDateTime.fromUTCTime(timeInMillis, icalTZId);
				} else if ((invite.getEndTime() != null) && (invite.getEndTime().getTimeZone() != null)) {
					dt = ParsedDateTime.fromUTCTime(timeInMillis, invite.getEndTime().getTimeZone());
				} else {
					dt = ParsedDateTime.fromUTCTime(timeInMillis);
				} 
				//check if time is same.
				if (!invite.getEndTime().sameTime(dt) || !invite.getEndTime().equals(dt)) {
					invite.setDtEnd(dt);
				}
				// The duration uses whatever start the invite holds when this End change runs, so
				// a Start change placed after End in the list is not reflected here.
				ParsedDuration duration = dt.difference(invite.getStartTime());
				invite.setDuration(duration);

				//if appt has changed time and is recurring appt, it is rebuilded
                boolean shouldRebuildRecurrence =
					null != invite.getRecurrence() && null != zCal.getUid() &&
					zCal.getUid().equals(invite.getUid()) &&
					msgDispositionType ==
					MessageDispositionType.SAVE_ONLY.ordinal();
				if (shouldRebuildRecurrence) {
					Recurrence.IRecurrence recurrence = CalendarUtil.rebuildRecur(invite, duration);
					invite.setRecurrence(recurrence);
				}
			}  else if (fieldName.equalsIgnoreCase("calendar:IsAllDayEvent")) {
				invite.setIsAllDayEvent(cal.isIsAllDayEvent());
				// When an all-day event has a start or meeting zone, its id is stored as startTZID
				// in the existing custom metadata, or in new metadata when there is none. Start
				// and end become date-only. Turning all-day off changes only the flag.
				if (cal.isIsAllDayEvent()) {
					ICalTimeZone icalTZId = timeZoneMap.get("calendar:StartTimeZone") != null ? timeZoneMap.get("calendar:StartTimeZone") : timeZoneMap.get("calendar:MeetingTimeZone");
					if (icalTZId != null) {
						MailItem.CustomMetadata msgMetadata = zCal.getCustomData("APPOINTMENT_CUSTOM");
						if (msgMetadata == null) {
							msgMetadata = new MailItem.CustomMetadata("APPOINTMENT_CUSTOM");
						}
                        msgMetadata.put("startTZID", icalTZId.getID());
						targetMailbox.setCustomData(octxt, zCal.getId(), MailItem.Type.APPOINTMENT, msgMetadata);
					}
					invite.getStartTime().setHasTime(false);
                    invite.getEndTime().setHasTime(false);
                    invite.getStartTime().forceDateOnly();
                    invite.getEndTime().forceDateOnly();
				}
			} else if (fieldName.equalsIgnoreCase("calendar:LegacyFreeBusyStatus")) {
				LegacyFreeBusyType fbType = cal.getLegacyFreeBusyStatus();
				invite.setFreeBusy(CalendarUtil.mapLegacyFBToZFB(fbType));

			} else if (fieldName.equalsIgnoreCase("calendar:Location")) {
				invite.setLocation(cal.getLocation());

			} else if (fieldName.equalsIgnoreCase("calendar:IsResponseRequested")) {
				invite.setRsvp(cal.isIsResponseRequested());

			} else if (fieldName.equalsIgnoreCase("calendar:RequiredAttendees")) {
				// attendees , optional attendees, required attendees.
				updateAttendees(cal, invite, "REQ", IcalXmlStrMap.CUTYPE_INDIVIDUAL);

			} else if (fieldName.equalsIgnoreCase("calendar:OptionalAttendees")) {
				updateAttendees(cal, invite, "OPT", IcalXmlStrMap.CUTYPE_INDIVIDUAL);
			} else if (fieldName.equalsIgnoreCase("calendar:Resources")) {
				updateAttendees(cal, invite, "NON", IcalXmlStrMap.CUTYPE_RESOURCE);

			} else if (fieldName.equalsIgnoreCase("calendar:Recurrence")) {
				// The zone for the recurrence end prefers EndTimeZone's id over the meeting zone's
				// id.
				String untilTimeZone = null;
				if (timeZoneMap.get("calendar:EndTimeZone") != null) {
					untilTimeZone = timeZoneMap.get("calendar:EndTimeZone").getID();
				} else if (timeZoneMap.get("calendar:MeetingTimeZone") != null) {
					untilTimeZone = timeZoneMap.get("calendar:MeetingTimeZone").getID();
			}	
				Recurrence.IRecurrence recurrence = CalendarUtil.parseRecur(cal.getRecurrence(), tzMap, invite, untilTimeZone);
				invite.setRecurrence(recurrence);
			} else if (fieldName.equalsIgnoreCase("item:Importance")) {
				// HIGH and LOW set their priority tag. NORMAL changes no tag.
				int impType = -1;
				if (cal != null) {
					impType = cal.getImportance().ordinal();
				} else {
					impType = item.getImportance().ordinal();
				}
				if (impType == ImportanceChoicesType.HIGH.ordinal()) {
					targetMailbox.alterTag(octxt, itemId, MailItem.Type.APPOINTMENT, Flag.FlagInfo.HIGH_PRIORITY, true, null);
				} else if (impType == ImportanceChoicesType.LOW.ordinal()) {
					targetMailbox.alterTag(octxt, itemId, MailItem.Type.APPOINTMENT, Flag.FlagInfo.LOW_PRIORITY, true, null);
				}
			} else if (fieldName.equalsIgnoreCase("item:Subject")) {
				invite.setName(cal.getSubject());
			} else if (fieldName.equalsIgnoreCase("item:Body")) {
				// Inline images are turned into data URIs first. The text and HTML are then
				// cleaned again, and the fragment is set to the cleaned text.
				String attachmentData[] = updateBodyForInline(fileAttachment, cal);
				String html = attachmentData[0];
				String desc = attachmentData[1];
				desc = CalendarUtil.cleanDesc(desc);
				html = CalendarUtil.cleanHtml(html);
				invite.setDescription(desc, html);
				invite.setFragment(desc);
			} else if (fieldName.equalsIgnoreCase("item:Sensitivity")) {
				// Resets the class to public before mapping, so NORMAL sensitivity clears an
				// earlier private or confidential class.
				invite.setClassProp(IcalXmlStrMap.CLASS_PUBLIC);
				int senstivityChoice = -1;
				if (cal != null) {
					senstivityChoice = cal.getSensitivity().ordinal();
				} else if (item != null) {
					senstivityChoice = item.getSensitivity().ordinal();
				}
				if (senstivityChoice == SensitivityChoicesType.CONFIDENTIAL.ordinal()) {
					invite.setClassProp(IcalXmlStrMap.CLASS_CONFIDENTIAL);
				} else if ((senstivityChoice == SensitivityChoicesType.PRIVATE.ordinal()) || (senstivityChoice == (SensitivityChoicesType.PERSONAL.ordinal()))) {
					invite.setClassProp(IcalXmlStrMap.CLASS_PRIVATE);
				}
			} else if(fieldName.equalsIgnoreCase("item:ReminderIsSet")){
				// Marked as changed, so updateCalendarItem clears the alarms even when the new
				// value is false.
				reminder.setReminderSet(cal.isReminderIsSet());
				reminder.setReminderChanged(Boolean.TRUE);
			} else if(fieldName.equalsIgnoreCase("item:ReminderMinutesBeforeStart")) {
				reminder.setReminderMinBeforeStart(Integer.parseInt(cal.getReminderMinutesBeforeStart()));
			}
		} else if (fieldToUpdate instanceof PathToExtendedFieldType) {
			PathToExtendedFieldType extendedField = (PathToExtendedFieldType) fieldToUpdate;
			// Only the first extended property on the change is read. Hex tags feed ReminderData,
			// and named tags become x-props.
			String tag = ItemUtil.extractEwsExtProperty(extendedField);
			ExtendedPropertyType extProp = null;
			if (cal != null) {
				extProp = cal.getExtendedProperty().get(0);
			} else if (item != null) {
				extProp = item.getExtendedProperty().get(0);
			}
			if (extProp != null) {
				switch (tag) {
				case "0X8502":
					reminder.setReminderTime(CalendarUtil.parseUtcTime(extProp.getValue()));
					break;
				case "0X8560":
					// Becomes the REMINDER_FLAG_DUE_BY metadata value when updateCalendarItem
					// applies a set reminder.
					reminder.setReminderFlagDueTime(CalendarUtil.parseUtcTime(extProp.getValue()));
					break;
				case "0X8503":
					reminder.setReminderSet(Boolean.valueOf(extProp.getValue()).booleanValue());
					reminder.setReminderChanged(Boolean.TRUE);
					break;
				case "0X8501":
					// Integer.valueOf throws NumberFormatException on a non-numeric value.
					reminder.setReminderMinBeforeStart(Integer.valueOf(extProp.getValue()));
					break;
				case "TravelTimeAfter":
				    int time = Integer.parseInt(extProp.getValue());
				    ZCalendar.ZProperty xprop = new ZCalendar.ZProperty(tag);
				    xprop.setValue(String.valueOf(time));
				    invite.addXProp(xprop);
					break;
				case "TravelTimeBefore":
					time = Integer.parseInt(extProp.getValue());
				    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(String.valueOf(time));
                    invite.addXProp(xprop);
					break;
				case "ConferenceTelURI":
                    String value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "OnlineMeetingConfLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "OnlineMeetingExternalLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "OnlineMeetingInternalLink":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "UCCapabilities":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "UCInband":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "UCMeetingSetting":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "UCMeetingSettingSent":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "UCOpenedConferenceID":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "ConferenceInfo":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "IgnoreLiveMeeting":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				case "calendar:MeetingTimeZone":
                    value = extProp.getValue();
                    xprop = new ZCalendar.ZProperty(tag);
                    xprop.setValue(value);
                    invite.addXProp(xprop);
					break;
				// Unknown tags are ignored without logging, unlike on creation, where they are
				// logged.
				default:
					break;
			}
		}else {
                LorlanixLog.ews.debug(fieldToUpdate + " type is not supported.");
            }

        }
    }

	/**
	 * Helper method to fix role/ actual subtype of attendee
	 */
	private void updateAttendees(CalendarItemType cal, Invite invite, String role, String attendeeType)
			throws ServiceException {
		// Picks the request list for the role, with NON meaning resources. Existing attendees of
		// that role are cleared and replaced, while other roles stay.
		List<AttendeeType> attendeeList = null;
		switch (role) {
			case "REQ":
				attendeeList = cal.getRequiredAttendees().getAttendee();
				break;
			case "OPT": attendeeList = cal.getOptionalAttendees().getAttendee();
				break;
			case "NON": attendeeList = cal.getResources().getAttendee();
			default: break;
		}
		if (attendeeList != null) {
			List<ZAttendee> existingAttendeeList = new ArrayList<ZAttendee>(invite.getAttendees());
			clearAttendees(invite, role);

			for (AttendeeType attendee : attendeeList) {
				String email = attendee.getMailbox().getEmailAddress();
				String cn = attendee.getMailbox().getName();
				String parstat = IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
				ResponseTypeType response = attendee.getResponseType();
				if (response != null) {
					// ACCEPT and ORGANIZER map to accepted, DECLINE to declined and TENTATIVE to
					// tentative. NO_RESPONSE_RECEIVED and UNKNOWN stay NEEDS_ACTION.
					switch (response) {
						case ACCEPT:
							parstat = IcalXmlStrMap.PARTSTAT_ACCEPTED;
							break;
						case DECLINE:
							parstat = IcalXmlStrMap.PARTSTAT_DECLINED;
                             break;
                        case TENTATIVE:
							parstat = IcalXmlStrMap.PARTSTAT_TENTATIVE;
                             break;
                        case NO_RESPONSE_RECEIVED:
							parstat = IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
                            break;
                        case UNKNOWN:
							parstat = IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
                             break;
                         case ORGANIZER:
							parstat = IcalXmlStrMap.PARTSTAT_ACCEPTED;
                             break;
						default: break;
					}
				}
				String lang = cal.getCulture();
				ZAttendee reqAttendee = new ZAttendee(email, cn, null, null, lang, attendeeType, role, parstat, true,
													  null, null, null, null);
				// When the request gives no response, the earlier snapshot is passed to
				// CalendarUtil so it can adjust the status from the previous attendee list.
				if (response == null) {
					CalendarUtil.fixExistingAttendeeStatus(reqAttendee, existingAttendeeList);
                }
				invite.addAttendee(reqAttendee);
            }
		}
	}

	public MailItem cancelCalendarItem(CancelCalendarItemType item, String folderId, int meetingInvitationType,
			int calOprType, int msgDispType, TimeZoneDefinitionType timeZone, String ownerId) {
    	// Parses the reference id as iid or iid-index. For example, 257-3 gives item 257, instance
    	// 3. For a shared item, everything up to the first underscore is dropped first, so abc_257
    	// gives item 257 and no instance. A malformed number throws NumberFormatException before
    	// the try.
    	ItemIdType itemId = item.getReferenceItemId();
    	String id = itemId.getId();
    	int index = -1;
    	int iid = -1;
    	if (!StringUtil.isNullOrEmpty(id)) {
			if (ownerId == null) {
	    		if(id.indexOf("-") != -1) {
	    			String ids[] = id.split("-");
	    			index = Integer.parseInt(ids[1]);
	    			iid = Integer.parseInt(ids[0]);
	    		} else {
	    			iid = Integer.parseInt(id);
	    		}
			} else {
				int index2 = id.indexOf("_");
	    		String temp = id.substring(index2+1);
	    		if (temp.indexOf("-") != -1) {
	    			String ids[] = temp.split("-");
	    			index = Integer.parseInt(ids[1]); 
	    			iid = Integer.parseInt(ids[0]);
				} else {
					iid = Integer.parseInt(temp);
					index = -1;
				}
			}
    	}
    	CalendarItem calendarItem = null;
    	MailItem mailItem = null;
        try {
        	Mailbox targetMailbox = mailbox;
        	if (ownerId != null) {
        		targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
        	}
    		// Every ServiceException, MessagingException or IOException, including the permission
    		// error for non-organizers, is only logged, and the method returns null.
    		calendarItem = targetMailbox.getCalendarItemById(octxt, iid);
    		
    		cancelInviteInstance(calendarItem, index , calendarItem.getFolderId(), targetMailbox);
            mailItem = calendarItem;
        } catch (ServiceException | MessagingException | IOException e) {
            LorlanixLog.ews.errorQuietly(String.format("Error cancelling calendar item with id %s", id), e);
        }
    	return mailItem;
    }

    /**
     *
     * @param calItem
     * @param index -1 if whole recurring item is cancelled
     * @param folderId
     * @throws ServiceException
     * @throws MessagingException
     * @throws IOException
     */
	private void cancelInviteInstance(CalendarItem calItem, int index,int folderId, Mailbox targetMailbox) throws ServiceException, MessagingException, IOException {
        // Only the organizer, compared by address ignoring case, may cancel. An instance index
        // builds a cancellation for that occurrence. Index −1 cancels the whole series for every
        // attendee found on any invite. The cancel invite is stored first and then mailed.
        Invite defaultInv = calItem.getDefaultInviteOrNull();
        Account targetAccount = targetMailbox.getAccount();
        boolean onBehalfOf = (!account.getId().equals(targetAccount.getId()));
        Invite cancelInvite = null;
        String text = null;
        //Not allowing attendees to cancel an instance as of now. Only organizers can cancel.
        if (!defaultInv.getOrganizer().getAddress().equalsIgnoreCase(account.getName())) {
            throw ServiceException.PERM_DENIED("Attendee cannot cancel the meeting instance");
        }
        if (index != -1) {
        	ParsedDateTime instance = CalendarUtil.getRecurCalItemInstance(calItem, index, defaultInv);
			RecurId recurId = new RecurId(instance, null);
        	text = L10nUtil.getMessage(L10nUtil.MsgKey.calendarCancelAppointment);
			cancelInvite = CalendarUtils.buildCancelInstanceCalendar(account, account, false, onBehalfOf, calItem, defaultInv, text, recurId);
            //copy attendees and other data from existing invite which is not set in cancel invite.
            Invite invite = calItem.getInvite(recurId);
            if (invite != null) {
                // Takes the stored instance's sequence, raised to its last full sequence when that
                // is higher. Sequence 2 with last full 5 gives 5. Sequence 4 with last full 3
                // gives 4.
                if (invite.getSeqNo() != cancelInvite.getSeqNo())
                    cancelInvite.setSeqNo(invite.getSeqNo());

				if (invite.getLastFullSeqNo() > invite.getSeqNo()) {
					cancelInvite.setSeqNo(invite.getLastFullSeqNo());
                }
                if (!Objects.equals(invite.getName(), cancelInvite.getName()))
                    cancelInvite.setName(invite.getName());
                if (!Objects.equals(invite.getLocation(), cancelInvite.getLocation()))
                    cancelInvite.setLocation(invite.getLocation());
                //copying all attendees to cancel invite
				List<ZAttendee> attendees = cancelInvite.getAttendees();
				List<ZAttendee> fullAttendees = invite.getAttendees();
				// The stored instance's attendees replace the cancel invite's only when the two
				// counts differ.
				if (attendees.size() != fullAttendees.size()) {
					cancelInvite.getAttendees().clear();
					for (ZAttendee a : fullAttendees) {
						cancelInvite.addAttendee(a);
					}
				}
			}
        } else {//copying attendees of all invites, without duplicates.
        	text = L10nUtil.getMessage(L10nUtil.MsgKey.calendarCancelAppointment);
			cancelInvite = CalendarUtils.buildCancelInviteCalendar(account, account, false, onBehalfOf, calItem, defaultInv, text);
            // Attendees are deduplicated by exact address across all invites, keeping the first
            // occurrence. A default {a,b} and an exception {b,c} give {a,b,c}.
            Set<String> uniqueAttendees = new HashSet<>();
            List<ZAttendee> fullAttendeeList = new ArrayList<>();
            Invite[] allInvites = calItem.getInvites();
            if (allInvites != null) {
                for (Invite inv : allInvites) {
                    List<ZAttendee> attendees = inv.getAttendees();
                    if (attendees != null) {
                        for (ZAttendee att : attendees) {
                        	String email = att.getAddress();
							if (uniqueAttendees.add(email)) {
								fullAttendeeList.add(att);	
							}	
						}
					}
			}
		}

            cancelInvite.getAttendees().clear();
            for (ZAttendee a : fullAttendeeList) {
                cancelInvite.addAttendee(a);
		}
        }
        // Stored before mailing, so the item reflects the cancellation even if sending fails.
        targetMailbox.addInvite(octxt, cancelInvite, folderId);

        ZCalendar.ZVCalendar iCal = cancelInvite.newToICalendar(true);
		List<Address> toAddrList = ItemUtil.getAddrList(cancelInvite.getAttendees());

        MimeMessage cancelMsg = CalendarMailSender.createCancelMessage(account, account,
                true, onBehalfOf, toAddrList, calItem, cancelInvite, text, iCal);
        processMimeMessage(cancelMsg, true);
        CalendarOperation.sendMail(cancelMsg, true, null, 0, targetMailbox, account);
    }

	/**
	 * Returns map of the time zones set by the changes
	 * @param changes
	 * @return
	 */
	public Map<String, ICalTimeZone> getTimeZonesMap(List<ItemChangeDescriptionType> changes) {
		// Only Set changes on unindexed meeting, start and end zone fields are read. Keys are the
		// field names exactly as returned, and applyUpdates looks them up by those exact strings.
		// A later change to the same field overwrites an earlier one. An unknown zone id is stored
		// as null, which lookups treat as absent.
		Map<String, ICalTimeZone> result = new HashMap<>();
		ICalTimeZone icalTZId = null;

		for (ItemChangeDescriptionType change : changes) {
			if (change instanceof SetItemFieldType) {
				SetItemFieldType setChange = (SetItemFieldType) change;
				CalendarItemType cal = setChange.getCalendarItem();
				JAXBElement<? extends BasePathToElementType> field = change.getPath();
				BasePathToElementType fieldToUpdate = field.getValue(); // datatype for field to be updated
	
				if (fieldToUpdate instanceof PathToUnindexedFieldType) {
					String fieldName = ItemUtil.getItemFieldName(fieldToUpdate);
					if (fieldName.equalsIgnoreCase("calendar:MeetingTimeZone")) {
						String id = cal.getMeetingTimeZone().getTimeZoneName();
						icalTZId = WellKnownTimeZones.getTimeZoneById(id);
						result.put(fieldName, icalTZId);
	
					} else if (fieldName.equalsIgnoreCase("calendar:StartTimeZone")) {
						String id = cal.getStartTimeZone().getId();
						icalTZId = WellKnownTimeZones.getTimeZoneById(id);
						result.put(fieldName, icalTZId);
	
					} else if (fieldName.equalsIgnoreCase("calendar:EndTimeZone")) {
						String id = cal.getEndTimeZone().getId();
						icalTZId = WellKnownTimeZones.getTimeZoneById(id);
						result.put(fieldName, icalTZId);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns prefered display name of account name.
	 * @return
	 */
	private String getDisplayCommonName() {
		// Uses displayName unless it is null or empty, otherwise cn.
		return StringUtil.isNullOrEmpty(account.getAttr("displayName")) ? account.getAttr("cn") : account
				.getAttr("displayName");
	}

	/**
	 * Escapes plain text and wraps it in an html pre block.
	 */
	public static class HtmlPartDataSource implements DataSource {
		private static final String CONTENT_TYPE = "text/html; charset=utf-8";
		private static final String HEAD = "<html><body>\n" +
		"<pre style=\"font-family: monospace; font-size: 14px\">\n";
		private static final String TAIL = "</pre>\n</body></html>\n"; 
		private static final String NAME = "HtmlDataSource";
		
		/**
		 * Holds the escaped text. Escaping happens once, in the constructor.
		 */
		private String mText;
		/**
		 * Lazily filled cache of the encoded page, shared by all later reads.
		 */
		private byte[] mBuf = null;
		
		public HtmlPartDataSource(String text) {
			mText = text;
			// "&" is escaped first so the entities added next are not escaped again. For example,
			// "a<b & c" becomes "a&lt;b &amp; c".
			mText = mText.replaceAll("&", "&amp;");
			mText = mText.replaceAll("<", "&lt;");
			mText = mText.replaceAll(">", "&gt;");
		}
		public String getContentType() {
			return CONTENT_TYPE;
		}
		public InputStream getInputStream() throws IOException {
			// Synchronized so concurrent first reads build the buffer only once. Every call
			// returns a new stream that starts at the beginning of the same bytes.
			synchronized (this) {
				if (mBuf == null) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					// Encodes as UTF-8 to match the charset declared in CONTENT_TYPE.
					OutputStreamWriter wout = new OutputStreamWriter(buf, "utf-8");
					String text = HEAD + mText + TAIL;
					wout.write(text);
					wout.flush();
					mBuf = buf.toByteArray();
				}
			}
			ByteArrayInputStream in = new ByteArrayInputStream(mBuf);
			return in;
		}
		public String getName() {
			return NAME;
		}
		public OutputStream getOutputStream() {
			// Writing is not supported, since the content is fixed at construction.
			throw new UnsupportedOperationException();
		}
	}

}
