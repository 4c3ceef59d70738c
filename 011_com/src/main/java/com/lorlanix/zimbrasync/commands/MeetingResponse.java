/*
 * Handles a device's meeting-response command, which accepts, tentatively accepts or declines
 * meeting invitations. parseRequest turns the binary XML body into Request objects in the shared
 * requests list. process then applies each reply to the calendar item in the user's mailbox, or in
 * the sharing owner's mailbox when the folder is a mountpoint, and can email a REPLY or COUNTER to
 * the organizer. encodeResponse writes one Result per request from the status and calendar ids
 * that process left on it, so the three must run in that order. The inherited mbox field is
 * switched per request and restored at the start of each loop pass.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.CalendarDataSource;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/**
 * One instance serves one command: the same Request objects are filled while parsing, updated
 * while processing and read back while encoding.
 */
public class MeetingResponse extends LorlanixSyncCommand {
    /**
     * Only the text before the first separator is kept as the item id, so a RequestId of "257-3"
     * is resolved as item 257; encodeResponse uses the same separator to join ids for orphan
     * items.
     */
    private static final String REQUEST_ID_SEPARATOR = "-";

    /**
     * Holds one Request element's input fields and the result fields (status, calendarId,
     * isOrphan) that encodeResponse reports.
     */
    private class Request {
        // 1 == /AC/, 2 == /TE/, 3 == /DE/
        int userResponse;
        String requestId;
        /**
         * Stays 0 unless a live calendar item is found, and encodeResponse writes CalendarId only
         * when it is positive.
         */
        int calendarId;
        /**
         * Starts at 2. process sets it to 1 when the reply goes through, and to 4 when the item
         * lookup fails or the meeting or its invite is gone.
         */
        int status = 2;
        boolean isOrphan;
        /**
         * Replaced by the mountpoint's remote folder id when the folder is shared, so later
         * lookups use the owner's folder numbering.
         */
        int collectionId;
        /**
         * UTC date-time text naming one occurrence of a recurring meeting; it is parsed with
         * ParsedDateTime.parseUtcOnly and echoed unchanged in the result.
         */
        String instanceId;
        /**
         * Set only when neither CollectionId nor RequestId appeared earlier in the request; it is
         * then parsed as a message id.
         */
        String longId;
        /**
         * Set only when a SendResponse element arrives and the protocol version is at least 16.0.
         */
        boolean sendResponse = false;
        /**
         * Mapped through BodyType.getBodyType; only PlainText and HTML place the body in the
         * outgoing mail.
         */
        int bodyType;
        String body;
        /**
         * A tentative reply becomes a COUNTER proposal only when both the proposed start and end
         * are non-empty.
         */
        String propStartTime;
        String propEndTime;
    }

    /**
     * Filled in document order by parseRequest, so process and encodeResponse handle and report
     * requests in that same order.
     */
    List<Request> requests = new ArrayList<Request>();

    public MeetingResponse(
            OperationContext octxt, Mailbox mailbox,
            String deviceId, String deviceType, ProtocolVersion protocolVersion)
            throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest httpReq, SyncRequest syncReq)
    throws LorlanixSyncException, ServiceException {
        // process may point mbox at a shared owner's mailbox; the user's mailbox is saved here and
        // restored on every pass so one request's switch never carries into the next.
        Mailbox userMbox = mbox;
        for (Request req : requests) {
            mbox = userMbox;
            String partStat = null;
            // Any userResponse other than 1, 2 or 3 (including the 0 left by an empty element)
            // leaves partStat null.
            switch (req.userResponse) {
            case 1:
                partStat = "AC";
                break;
            case 2:
                partStat = "TE";
                break;
            case 3:
                partStat = "DE";
                break;
            }
            // The folder is always looked up in the user's own mailbox, before any switch to an
            // owner's mailbox.
            Folder folder = mbox.getFolderById(octxt, req.collectionId);
            boolean isOnBehalfOf = false;
            Account authAccount = mbox.getAccount();
            Account account = null;
            // For a shared folder the reply is applied in the owner's mailbox. The owner account
            // is found by id, collectionId becomes the remote folder id, and isOnBehalfOf later
            // adds SENT-BY and a Sender header to the outgoing mail.
            if(folder instanceof Mountpoint) {
                Mountpoint mountPoint = (Mountpoint)folder;
                String ownerId = mountPoint.getOwnerId();
                account = Provisioning.getInstance().getAccountById(ownerId);
                req.collectionId = mountPoint.getRemoteId();
                mbox = MailboxManager.getInstance().getMailboxByAccount(account);
                isOnBehalfOf = true;
            }
            Message msg = null;
            int itemId = 0;
            if (req.requestId != null && req.requestId.contains(REQUEST_ID_SEPARATOR)) {
                req.requestId = req.requestId.split(REQUEST_ID_SEPARATOR)[0];
            }
            // For clients this check reports, the request is marked status 1 and nothing in the
            // mailbox is read or changed.
            if(isOutlookForAndroidOrIOS()) {
               req.status = 1;
               continue;
            }
            // Resolves the source item. A longId names a message directly; otherwise requestId is
            // an item id, fetched as a calendar item in calendar folders and as a message
            // elsewhere. In the calendar case the fetch only proves the item exists, so msg stays
            // null and itemId carries the id forward.
            try {
                if (!StringUtil.isNullOrEmpty(req.longId)) {
                    LorlanixLog.sync.debug("SyncReq for longId: %s", req.longId);
                    msg = mbox.getMessageById(octxt, Integer.parseInt(req.longId));
                } else {
                    LorlanixLog.sync.debug("SyncReq for :%s and instance: %s", req.collectionId, req.instanceId);
                    CollectionSync.CollectionClass collClass = CollectionSync.getCollectionClassByCollectionId(mbox, octxt, req.collectionId);
                    boolean isCalendarFolder = collClass == CollectionSync.CollectionClass.Calendar;
                    itemId = Integer.parseInt(req.requestId);
                    if (isCalendarFolder) {
                        mbox.getCalendarItemById(octxt, itemId);
                    }else{
                        msg = mbox.getMessageById(octxt, itemId);
                    }
                }
            } catch (ServiceException x) {
                // A failed lookup is logged and marks status 4, yet the block below still runs
                // with whatever msg and itemId hold.
                LorlanixLog.sync.warn("Failed processing meeting response: requestId=" + req.requestId, x);
                req.status = 4;
            }
            try {
                CalendarItem calItem = null;
                if (msg != null) {
                    // Only the first calendar-item entry attached to the message is used.
                    Iterator<Message.CalendarItemInfo> it = msg.getCalendarItemInfoIterator();
                    if(it.hasNext()) {
                        Message.CalendarItemInfo calItemInfo = it.next();
                        // When no calendar item was created from the message, calItem stays null
                        // and processMeetingResponse adds the invite on the fly.
                        if (calItemInfo.calItemCreated()) {
                            try {
                                calItem = mbox.getCalendarItemById(octxt, calItemInfo.getCalendarItemId());
                                // 0x10 is the ACTION right
                                if ((calItem != null) && ((mbox.getEffectivePermissions(octxt, calItemInfo.getCalendarItemId().getId(), MailItem.Type.UNKNOWN) & 0x10) == 0)) {
                                    throw ServiceException.PERM_DENIED("You do not have ACTION rights for CalendarItem " + calItemInfo.getCalendarItemId().getId());
                                }
                            } catch (MailServiceException.NoSuchItemException x) {
                                // A calendar item that has been deleted is not reported as a
                                // failure: status 2 is set and the loop moves to the next request
                                // without touching the mailbox.
                                req.status = 2;
                                LorlanixLog.sync.debug("Meeting with requestId=%s is not available on server. %s", req.requestId, x.getMessage());
                                continue;
                            }
                        }
                        processMeetingResponse(req, calItem, itemId, msg, partStat, calItemInfo, authAccount, isOnBehalfOf);
                        // processMeetingResponse sets 4 for a trashed meeting or an invite it
                        // cannot find; every other outcome is reported as 1.
                        if (req.status != 4) req.status = 1;
                    }
                } else {
                    // Calendar-folder path: the item named by requestId is fetched again, this
                    // time with the ACTION-right check.
                    calItem = mbox.getCalendarItemById(octxt, itemId);
                    if ((calItem != null) && ((mbox.getEffectivePermissions(octxt, itemId, MailItem.Type.UNKNOWN) & 0x10) == 0)) {
                        throw ServiceException.PERM_DENIED("You do not have ACTION rights for CalendarItem " + itemId);
                    }
                    // Resetting to 2 means a 4 from a failed first lookup does not survive when
                    // this lookup succeeds.
                    req.status = 2;
                    processMeetingResponse(req, calItem, itemId, msg, partStat, null, authAccount, isOnBehalfOf);
                    if (req.status != 4) req.status = 1;
                }
            } catch (ServiceException x) {
                // Failures here, including the PERM_DENIED raised above, are only logged; status
                // keeps the value it had when the exception was thrown.
                LorlanixLog.sync.warn("Failed processing meeting response: requestId=" + req.requestId, x);
            }
        }
    }
	/**
	 * Picks the invite to answer, records the new participation status with modifyPartStat,
	 * optionally trashes the invite mail, and, when requested on 16.0 or later, emails the
	 * organizer. On a deleted meeting or a missing invite it sets status 4 and returns without
	 * changing anything.
	 */
	private void processMeetingResponse(Request req, CalendarItem calItem,
										int itemId, Message msg, String partStat,
										Message.CalendarItemInfo calItemInfo, Account authAccount,
										boolean isOnBehalfOf) throws ServiceException {

		// Fetched separately from calItem so that it keeps the state from before any exception
		// instance is added below; it supplies the default invite here and the original times for
		// a COUNTER.
		CalendarItem oldCalItem = null;
		if (msg != null && calItemInfo != null) {
			oldCalItem = mbox.getCalendarItemById(octxt, calItemInfo.getCalendarItemId());
		} else {
			oldCalItem = mbox.getCalendarItemById(octxt, itemId);
		}
		// An invite message whose calendar item was never created is stored now; both references
		// then point to the new item.
		if(calItem == null && partStat != null && msg != null && calItemInfo != null) {
			// invite that hasn't been processed yet;
			// go ahead and process on the fly.
			calItem = addInvite(msg, calItemInfo, null);
			oldCalItem = calItem;
		}
		// Work proceeds when the item exists outside the trash, or when partStat is null;
		// otherwise status 4 is set in the else branch.
		if ((calItem != null && !calItem.inTrash()) || partStat == null) {
			if (calItem != null) {
				req.calendarId = calItem.getId();
				// Orphan status decides whether encodeResponse sends CalendarId as a number or as
				// "calendarId-requestId".
				req.isOrphan = MailboxCalendarAppData.isOrphan(calItem);
			}

			Invite invite = oldCalItem.getDefaultInviteOrNull();
			// Marking the default invite as REPLY lets it pass the method check below when no
			// other invite is chosen.
			invite.setMethod("REPLY");
			// For recurring items the invite to answer is chosen in one of three ways. An
			// instanceId selects that occurrence's exception invite, creating it when absent.
			// Otherwise, with a message, the invite linked to the request id or the message id is
			// used. With neither, the default invite is used.
			if(calItem.isRecurring() && calItem.getInvites() != null) {
				boolean foundInvite = false;
				if(req.instanceId != null) {
					try {//recur-id present implies this is a exception response
						// The occurrence is looked up by a RecurId built from the parsed UTC time,
						// with no range.
						invite = oldCalItem.getInvite(new RecurId(ParsedDateTime.parseUtcOnly(req.instanceId), null));
						if(invite == null) {
							// No exception exists yet, so one is made from the default invite for
							// that time and stored, with the message's MIME when there is one;
							// calItem is then refetched so it holds the new exception.
							invite = oldCalItem.getDefaultInviteOrNull().makeInstanceInvite(ParsedDateTime.parseUtcOnly(req.instanceId));
							Mailbox.AddInviteData aid;
							if(msg != null) {
								ParsedMessage pm = new ParsedMessage(msg.getMimeMessage(false), false);
								aid = mbox.addInvite(octxt, invite, 10, pm, false, true, true);
							} else {
								aid = mbox.addInvite(octxt, invite, 10, null, false, true, true);
							}
							calItem = mbox.getCalendarItemById(octxt, aid.calItemId);
						}
						foundInvite = true;
						LorlanixLog.sync.debug("Invite is %s based on instance:%s ", oldCalItem.getId(), req.instanceId);
					} catch (ParseException e) {
						// An unparsable instanceId or a failure while storing the exception both
						// leave foundInvite false, which ends in status 4.
						LorlanixLog.sync.info("Error parsing instanceId: %s", req.instanceId);
						foundInvite = false;
					} catch (ServiceException e) {
						LorlanixLog.sync.error("Error while creating Exception %s", e);
						foundInvite = false;
					}
				} else if (msg != null) {
					Invite [] invs = calItem.getInvites();
					for(Invite inv : invs) {
						// A match on either id counts; for example a requestId of "257" matches an
						// invite whose mail item id is 257.
						if((req.requestId != null && inv.getMailItemId() == Integer.parseInt(req.requestId)) || inv.getMailItemId() == msg.getId()) {
							foundInvite = true;
							invite = inv;
							break;
						}
					}
				} else {
					invite = calItem.getDefaultInviteOrNull();
					foundInvite = true;
				}
				// No invite could be matched for the recurring item, so the request fails before
				// anything is modified.
				if(!foundInvite) {
					req.status = 4;
					LorlanixLog.sync.debug("Meeting with requestId=%s is already deleted.", req.requestId);
					return;
				}
			}

			if (invite != null && calItem != null) {
				ZCalendar.ICalTok method = ZCalendar.ICalTok.lookup(invite.getMethod());
				// Only PUBLISH, REQUEST and REPLY invites get their participation status updated;
				// other methods skip straight to the optional email.
				if (method == ZCalendar.ICalTok.PUBLISH || method == ZCalendar.ICalTok.REQUEST || method == ZCalendar.ICalTok.REPLY) {
				    // When the account is not an attendee, the reply uses the account name as
				    // address, no common name and role OPT.
				    ZAttendee me = invite.getMatchingAttendee(mbox.getAccount()); 
				    String cnStr = null;
				    String addressStr = mbox.getAccount().getName();
				    String role = "OPT";
				    int seqNo = invite.getSeqNo();
				    long dtStamp = invite.getDTStamp();
				    if (me != null) {
				    	// An unchanged answer returns at once: there is no modifyPartStat, no
				    	// trash move and no email.
				    	if (me.getPartStat().equals(partStat)) {
				    		return;
				    	} else {
				    		if (me.hasCn())
				    			cnStr = me.getCn();
				    		addressStr = me.getAddress();
				    		if (me.hasRole())
				    			role = me.getRole();
				    	}
				    }
				    // The stored participation status is updated for the chosen invite's
				    // recurrence id with RSVP off, using that invite's sequence number and
				    // timestamp.
				    mbox.modifyPartStat(octxt,
				    					calItem.getId(),
				    					invite.getRecurId(),
				    					cnStr,
				    					addressStr,
				    					null,
				    					role,
				    					partStat /* partStat */,
				    					Boolean.FALSE /* RSVP */,
				    					seqNo /* calItem seq no */,
				    					dtStamp);
				    
				    // Move the invite e-mail to the trash after replying if the account prefers so.
				    if (mbox.getAccount().isPrefDeleteInviteOnReply()) {
				        // Only replies that came from an invite message have a message to move.
				        if (msg != null) {
				            try {
				                mbox.move(octxt, msg.getId(), MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_TRASH);
				            } catch (MailServiceException.NoSuchItemException e) {
				                //If the MIME message has been deleted, no point in failing the request.
				            }
				        }
				    }
				}
			}
			// The organizer is emailed only when the client asked for it and the protocol is 16.0
			// or later, even if the method check above skipped the status update.
			if(req.sendResponse && getProtocolVersion().isAtLeast16dot0()) {
				sendResponseEmailToOragnizer(req, calItem, partStat, invite, oldCalItem, authAccount, isOnBehalfOf);
			}
		} else {
			// A missing or trashed calendar item with a non-null partStat is reported as already
			// deleted.
			req.status = 4;
			LorlanixLog.sync.debug("Meeting with requestId=%s is already deleted.", req.requestId);
		}
	}

    /**
     * Builds and sends the reply mail. The body is an iCalendar REPLY, or a COUNTER when tentative
     * proposed times are given, carrying one attendee with the new status, followed by optional
     * plain-text and HTML parts. Every exception is caught and logged, so a failed send never
     * changes req.status.
     */
    private void sendResponseEmailToOragnizer(Request req, CalendarItem calItem, String partStat, Invite invite,
            CalendarItem oldCalItem, Account authAccount, boolean isOnBehalfOf) {
        try {
            Locale lc = null;
            // lc stays null when the account has no preferred locale.
            String prefLocale = mbox.getAccount().getPrefLocale();
            if (!StringUtil.isNullOrEmpty(prefLocale))
                lc = Locale.forLanguageTag(prefLocale);
            //Set subject
            String subject = calItem.getSubject();
            String method = ZCalendar.ICalTok.REPLY.toString(); //e.g. REPLY
            // The invite for the chosen recurrence id is taken from calItem; inviteCopy, not the
            // stored invite, is the object edited and serialized below.
            Invite inviteCopy = calItem.getInvite(invite.getRecurId()).newCopy();
            // a proposed new time is sent as COUNTER, carrying the original start and end
            if (partStat.equals("TE") && !StringUtil.isNullOrEmpty(req.propStartTime) &&
                    !StringUtil.isNullOrEmpty(req.propEndTime)) {
                // Proposed times are parsed with the chosen invite's time zone map, and the method
                // switches to COUNTER.
                subject = "New Time Proposed: " + subject;
                inviteCopy.setDtStart(ParsedDateTime.parse(req.propStartTime, invite.getTimeZoneMap()));
                inviteCopy.setDtEnd(ParsedDateTime.parse(req.propEndTime, invite.getTimeZoneMap()));
                method = ZCalendar.ICalTok.COUNTER.toString();
                // The original start and end come from oldCalItem's invite for the same recurrence
                // id. Each is added as an X-property with a TZID when the time has a zone name,
                // and the old time zones are merged in so those TZIDs resolve.
                Invite oldInvite = oldCalItem.getInvite(invite.getRecurId());
                if (oldInvite != null) {
                    inviteCopy.getTimeZoneMap().add(oldInvite.getTimeZoneMap());
                    ParsedDateTime dt = oldInvite.getStartTime();
                    if (dt != null) {
                        ZCalendar.ZProperty prop = new ZCalendar.ZProperty("X-MS-OLK-ORIGINALSTART");
                        prop.setValue(dt.getDateTimePartString());
                        if (dt.getTZName() != null) {
                            prop.addParameter(new ZCalendar.ZParameter(ZCalendar.ICalTok.TZID, dt.getTZName()));
                        }
                        inviteCopy.addXProp(prop);
                    }
                    dt = oldInvite.getEffectiveEndTime();
                    if (dt != null) {
                        ZCalendar.ZProperty prop = new ZCalendar.ZProperty("X-MS-OLK-ORIGINALEND");
                        prop.setValue(dt.getDateTimePartString());
                        if (dt.getTZName() != null) {
                            prop.addParameter(new ZCalendar.ZParameter(ZCalendar.ICalTok.TZID, dt.getTZName()));
                        }
                        inviteCopy.addXProp(prop);
                    }
                }
            } else if (partStat.equals("TE")){
                subject = L10nUtil.getMessage(L10nUtil.MsgKey.calendarReplySubjectTentative, lc) + ": " + subject;
            } else if (partStat.equals("AC")) {
                subject = L10nUtil.getMessage(L10nUtil.MsgKey.calendarReplySubjectAccept, lc) + ": " + subject;
            } else if (partStat.equals("DE")) {
                subject = L10nUtil.getMessage(L10nUtil.MsgKey.calendarReplySubjectDecline, lc) + ": " + subject;
            } else {
                // The exception is caught at the end of this method, so an unexpected partStat
                // sends no mail.
                throw ServiceException.INVALID_REQUEST("Invalid partstat", null);
            }          
            
            //Set content
            String textBody = null;
            String htmlBody = null;
            String email = mbox.getAccount().getName();
            // A client-supplied body goes to the text or HTML part according to bodyType; any
            // other type drops it.
            if (!StringUtil.isNullOrEmpty(req.body)) {
                if (BodyType.getBodyType(req.bodyType).equals(BodyType.PlainText)) {
                    textBody = req.body;
                } else if (BodyType.getBodyType(req.bodyType).equals(BodyType.HTML)) {
                    htmlBody = req.body;
                }
            }
            // Without a plain-text body, a REPLY gets a localized default line naming the account
            // plus the invite description after a blank line, giving "<default line>\n\nAgenda"
            // for a description of "Agenda". A COUNTER gets the tentative default line with the
            // description appended directly. An HTML-only client body still gets this default text
            // part.
            if (StringUtil.isNullOrEmpty(textBody) && method.equals(ZCalendar.ICalTok.REPLY.toString())) {
                if (partStat.equals("AC")) {
                    textBody = L10nUtil.getMessage(L10nUtil.MsgKey.calendarDefaultReplyAccept, lc, email);
                } else if (partStat.equals("TE")){
                    textBody = L10nUtil.getMessage(L10nUtil.MsgKey.calendarDefaultReplyTentativelyAccept, lc, email);
                } else if (partStat.equals("DE")) {
                    textBody = L10nUtil.getMessage(L10nUtil.MsgKey.calendarDefaultReplyDecline, lc, email);
                }
                textBody += ("\n\n" + (invite.getDescription() == null ? "" : invite.getDescription()));
            } else if (StringUtil.isNullOrEmpty(textBody) && method.equals(ZCalendar.ICalTok.COUNTER.toString())) {
                textBody = L10nUtil.getMessage(L10nUtil.MsgKey.calendarDefaultReplyTentativelyAccept, lc, email);
                textBody += (invite.getDescription() == null ? "" : invite.getDescription());
            }
            inviteCopy.setMethod(method);
            //Set attendees
            //Add attendee property with appropriate PARTSTAT and remove other attendee properties. 
            inviteCopy.clearAttendees();
            // The attendee is matched on the chosen invite, given the new status, and, for a
            // shared mailbox, SENT-BY set to the authenticated user. It becomes the only attendee
            // in the reply.
            ZAttendee attendee = invite.getMatchingAttendee(mbox.getAccount());
            attendee.setPartStat(partStat);
            if(isOnBehalfOf) {
                attendee.setSentBy(authAccount.getName());
            }
            inviteCopy.addAttendee(attendee);

            // create the multipart
            MimeMultipart mmp = new ZMimeMultipart();

            // Add the iCalendar body part
            MimeBodyPart mbp = new ZMimeBodyPart();
            // The calendar part is added first, then the text part, then the HTML part, each only
            // when present.
            mbp.setDataHandler(new DataHandler(new CalendarDataSource(inviteCopy.newToICalendar(true), null)));
            LorlanixLog.sync.debug("Adding new cal body part to mmp");
            mmp.addBodyPart(mbp);

            if(!StringUtil.isNullOrEmpty(textBody)) {
                // Create a text/plain part
                MimeBodyPart textPart = new ZMimeBodyPart();
                textPart.setContent(textBody, "text/plain; charset=utf-8");
                mmp.addBodyPart(textPart);
            }

            if(!StringUtil.isNullOrEmpty(htmlBody)) {
                // Create a text/html part
                MimeBodyPart htmlPart = new ZMimeBodyPart();
                htmlPart.setContent(htmlBody, "text/html; charset=utf-8");
                mmp.addBodyPart(htmlPart);
            }

            // The message uses the SMTP session of the mailbox's account, which is the owner's
            // account in the shared case.
            MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(mbox.getAccount()));
            mm.setSubject(subject);
            mm.setContent(mmp);
            // The organizer is the only recipient.
            mm.addRecipient(javax.mail.Message.RecipientType.TO, invite.getOrganizer().getFriendlyAddress());
            // From is always the mailbox account; when replying on behalf of an owner, Sender is
            // set to the authenticated user's default identity.
            InternetAddress ad = new InternetAddress(mbox.getAccount().getName());
            Address[] from = new Address[1];
            from[0] = ad;
            mm.addFrom(from);
            
            if(isOnBehalfOf) {
                mm.setSender(authAccount.getDefaultIdentity().getFriendlyEmailAddress());
            }
            mm.setSubject(subject);
            SendMail.logMimeMessage(mm);
            MailSender mailSender = mbox.getMailSender();
            // Calendar mode is switched on before sending the iCalendar message.
            mailSender.setCalendarMode(true);
            mailSender.sendMimeMessage(octxt, mbox, mm);
            LorlanixLog.sync.info("Sent mail for MeetingResponse");
        } catch (Exception e) {
            LorlanixLog.sync.warn("Exception occured while sending email for MeetingResponse.");
            LorlanixLog.sync.debug("Exception occured while sending email for MeetingResponse.", e);
        }
    }

    /**
     * Stores an invite that arrived by mail but was never turned into a calendar item. The invite
     * is copied, given the account's default alarm and linked to the message, then added with the
     * parsed MIME. The freshly stored calendar item is returned, and a null result from addInvite
     * raises FAILURE.
     */
    CalendarItem addInvite(Message msg, Message.CalendarItemInfo info,  CalendarItem calItem) throws ServiceException {
        // invite that hasn't been processed yet;
        // go ahead and process on the fly.
        Invite inv = info.getInvite().newCopy();
        Invite.setDefaultAlarm(inv, mbox.getAccount());
        // Linking the invite to the message id is what lets the recurring branch of
        // processMeetingResponse match the invite by message id.
        inv.setMailItemId(msg.getId());
        ParsedMessage pm = new ParsedMessage(msg.getMimeMessage(false), false);

        Mailbox.AddInviteData aid = mbox.addInvite(octxt,
                inv,
                10,
                pm,
                false,
                true,
                true);

        if (aid == null)
            throw ServiceException.FAILURE("Could not create/update calendar item", null);

        return mbox.getCalendarItemById(octxt, aid.calItemId);
    }


    /**
     * Reads MeetingResponse children as Request elements into requests. Unknown elements are
     * skipped, and end tags are checked with require, so a document with the wrong structure
     * raises an exception instead of being read partly.
     */
    @Override
    public void parseRequest(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, IOException {
        parser.openTag("MeetingResponse", "MeetingResponse");
        // token 2 is a start tag, 3 an end tag
        while (parser.next() == 2 && "MeetingResponse".equals(parser.getNamespace())) {
            if ("Request".equals(parser.getName())) {
                Request req = new Request();
                // Reads the Request's children until its end tag, which require then checks.
                while (parser.next() == 2) {
                    if ("UserResponse".equals(parser.getName()) &&
                        "MeetingResponse".equals(parser.getNamespace())) {
                        String userResponse = parser.nextText();
                        // An empty UserResponse leaves 0, which process maps to a null partStat.
                        if (userResponse != null && userResponse.length() > 0) {
                            req.userResponse = Integer.parseInt(userResponse);
                        }
                    } else if ("CollectionId".equals(parser.getName()) &&
                        "MeetingResponse".equals(parser.getNamespace())) {
                        req.collectionId = parser.nextIntegerContent();
                    } else if ("RequestId".equals(parser.getName()) &&
                        "MeetingResponse".equals(parser.getNamespace())) {
                        req.requestId = parser.nextText();
                    } else if ("InstanceId".equals(parser.getName()) &&
                        "MeetingResponse".equals(parser.getNamespace())) {
                        req.instanceId = parser.nextText();
                    } else if ("LongId".equals(parser.getName()) &&
                        "Search".equals(parser.getNamespace())) {
                        // The check depends on element order: CollectionId or RequestId read
                        // before LongId throws, while ones placed after it are still stored.
                        if(req.collectionId <= 0 && StringUtil.isNullOrEmpty(req.requestId)) {
                            req.longId = parser.nextText();
                        } else {
                            LorlanixLog.sync.error("If the search:LongId element is present, the CollectionId (section 2.2.3.30.4) and RequestId (section 2.2.3.151) elements MUST NOT be present.");
                            throw new LorlanixSyncException("If the search:LongId element is present, the CollectionId (section 2.2.3.30.4) and RequestId (section 2.2.3.151) elements MUST NOT be present.");
                        }
                    } else if ("SendResponse".equals(parser.getName()) &&
                            "MeetingResponse".equals(parser.getNamespace()) &&
                            protocolVersion.isAtLeast16dot0()) {
                        req.sendResponse = true;
                        // SendResponse may carry a Body with Type and Data, and ProposedStartTime
                        // and ProposedEndTime; anything else inside it is skipped.
                        while (parser.next() == 2) {
                            if ("Body".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace())) {
                                while (parser.next() == 2) {
                                    if ("Type".equals(parser.getName()) &&
                                            "AirSyncBase".equals(parser.getNamespace())) {
                                        req.bodyType = parser.nextIntegerContent();
                                    } else if ("Data".equals(parser.getName()) &&
                                            "AirSyncBase".equals(parser.getNamespace())) {
                                        req.body = parser.nextText();
                                    } else {
                                        LorlanixLog.sync.debug("Skipping unknown element %s:%s", parser.getNamespace(), parser.getName());
                                        parser.skipElement();
                                    }
                                }
                                // Confirms the Body's end tag before reading the next SendResponse
                                // child.
                                parser.require(3, "AirSyncBase", "Body");
                            } else if ("ProposedStartTime".equals(parser.getName()) &&
                                    "MeetingResponse".equals(parser.getNamespace())) {
                                req.propStartTime = parser.nextText();
                            } else if ("ProposedEndTime".equals(parser.getName()) &&
                                    "MeetingResponse".equals(parser.getNamespace())) {
                                req.propEndTime = parser.nextText();
                            } else {
                                LorlanixLog.sync.debug("Skipping unknown element %s:%s", parser.getNamespace(), parser.getName());
                                parser.skipElement();
                            }
                        }
                    } else {
                        LorlanixLog.sync.debug("Skipping unknown element %s:%s", parser.getNamespace(), parser.getName());
                        parser.skipUnknownElement();
                    }
                }
                parser.require(3, "MeetingResponse", "Request");
                requests.add(req);
            } else {
                parser.skipUnknownElement();
            }
        }
        // The command's own end tag must follow the last Request.
        parser.require(3, "MeetingResponse", "MeetingResponse");
    }

    /**
     * Writes one Result per request in parse order with RequestId and Status. CalendarId is added
     * only for status 1 with a positive id, and InstanceId is echoed when one was given.
     */
    @Override
    public void encodeResponse(BinarySerializer serializer)
    throws LorlanixSyncException, BinaryCodecException, IOException {
        serializer.openTag("MeetingResponse", "MeetingResponse");
        for (Request req : requests) {
            serializer.openTag("MeetingResponse", "Result");
            // A longId is reported as the request id when present; otherwise it is the requestId
            // as shortened in process, so "257-3" is reported as 257.
            int reqId = Integer.parseInt(!StringUtil.isNullOrEmpty(req.longId) ? req.longId : req.requestId);
            serializer.integerElement("MeetingResponse", "RequestId", reqId);
            serializer.integerElement("MeetingResponse", "Status", req.status);
            if (req.status == 1 && req.calendarId > 0) {
                if (req.isOrphan) {
                    // Orphan items send the id as text joined with the request id, so calendar
                    // item 300 for request 257 yields "300-257".
                    serializer.textElement("MeetingResponse", "CalendarId", req.calendarId + "-" + req.requestId);
                } else {
                    serializer.integerElement("MeetingResponse", "CalendarId", req.calendarId);
                }
            }
            if(req.instanceId != null) {
                serializer.textElement("MeetingResponse", "InstanceId", req.instanceId);
            }
            serializer.closeTag();
        }
        serializer.closeTag();
    }
}
