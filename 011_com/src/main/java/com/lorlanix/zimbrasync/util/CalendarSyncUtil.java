package com.lorlanix.zimbrasync.util;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.util.AccountUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Helpers of the meeting messages that devices send through SendMail: finding their calendar part,
 * mending what devices write into it, and writing the message the server sends in their place.
 */
public class CalendarSyncUtil {

    private CalendarSyncUtil() {
    }

    /**
     * The first part, from index start on, that holds a calendar: text/calendar, or a TNEF
     * (application/ms-tnef) part; null when there is none.
     */
    public static BodyPart getCalendarPart(MimeMultipart mmp, int start) throws MessagingException {
        for (int i = start; i < mmp.getCount(); i++) {
            BodyPart bp = mmp.getBodyPart(i);
            if (bp.isMimeType("text/calendar") || bp.isMimeType("application/ms-tnef")) {
                return bp;
            }
        }
        return null;
    }

    /**
     * Turns the times of the events that name the calendar's own VTIMEZONE by its TZID into UTC,
     * for a calendar whose zone id (as the Outlook app writes it) names no known zone.
     */
    public static void reformatTimeStamp(ZCalendar.ZVCalendar zcal) throws ServiceException {
        ZComponent vtz = zcal.getComponent(ICalTok.VTIMEZONE);
        if (vtz == null) {
            return;
        }
        String tzid = vtz.getPropVal(ICalTok.TZID, null);
        TimeZoneMap tzMap = new TimeZoneMap(ICalTimeZone.getUTC());
        tzMap.add(ICalTimeZone.fromVTimeZone(vtz));
        ICalTok[] times = { ICalTok.DTSTART, ICalTok.DTEND, ICalTok.RECURRENCE_ID };
        for (ZComponent comp : zcal.getComponents()) {
            if (comp.getTok() != ICalTok.VEVENT) {
                continue;
            }
            for (ICalTok tok : times) {
                ZProperty prop = comp.getProperty(tok);
                if (prop == null || tzid == null || !tzid.equals(prop.getParameterVal(ICalTok.TZID, null))) {
                    continue;
                }
                try {
                    ParsedDateTime dt = ParsedDateTime.parse(prop, tzMap);
                    ZProperty utc = new ZProperty(tok, dt.toUTC().getDateTimePartString());
                    for (Iterator<ZParameter> it = prop.parameterIterator(); it.hasNext(); ) {
                        ZParameter param = it.next();
                        if (param.getToken() != ICalTok.TZID) {
                            utc.addParameter(param);
                        }
                    }
                    comp.removeProperties(prop.getName());
                    comp.addProperty(utc);
                } catch (ParseException x) {
                    LorlanixLog.sync.warn("cannot read %s %s", tok, prop.getValue(), x);
                }
            }
        }
    }

    /**
     * Makes the cancellation the Outlook app sends to attendees it took off an instance into an
     * update of the instance for the attendees that stay.
     */
    public static void setMethodCancelToRequest(Invite inv, List<ZAttendee> attendees) {
        inv.setMethod(ICalTok.REQUEST.toString());
        inv.setStatus("CONF");
        inv.clearAttendees();
        for (ZAttendee attendee : attendees) {
            inv.addAttendee(attendee);
        }
    }

    /**
     * The sequence number to send an invite the device changed with: never below the stored
     * one's.
     */
    public static int getupdatedSeqNo(Invite stored, Invite sent) {
        return stored == null ? sent.getSeqNo() : Math.max(stored.getSeqNo(), sent.getSeqNo());
    }

    /**
     * Makes the message a meeting message of the calendar: the subject, the text, when there is
     * one, and the calendar as text/calendar with its method, as alternatives of one another.
     */
    public static void reformatCalendarMessage(MimeMessage mm, String subject, String bodyText,
            ZCalendar.ZVCalendar ical) throws MessagingException {
        MimeMultipart mmp = new MimeMultipart("alternative");
        if (bodyText != null) {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(bodyText, "utf-8");
            mmp.addBodyPart(text);
        }
        MimeBodyPart cal = new MimeBodyPart();
        String method = ical.getMethod();
        cal.setText(ical.toString(), "utf-8");
        cal.setHeader("Content-Type", "text/calendar; charset=utf-8"
                + (method != null && method.length() > 0 ? "; method=" + method : ""));
        mmp.addBodyPart(cal);
        if (subject != null) {
            mm.setSubject(subject, "utf-8");
        }
        mm.setContent(mmp);
        mm.saveChanges();
    }

    /**
     * Takes the account's own addresses off the recipients, so that the server does not send the
     * account the meeting message it sends; the recipients stay when they are only the account.
     */
    public static void fixupRecipients(MimeMessage mm, Account account) throws MessagingException, ServiceException {
        RecipientType[] types = { RecipientType.TO, RecipientType.CC, RecipientType.BCC };
        List<List<Address>> kept = new ArrayList<List<Address>>();
        int count = 0;
        for (RecipientType type : types) {
            List<Address> list = new ArrayList<Address>();
            Address[] addrs = mm.getRecipients(type);
            if (addrs != null) {
                for (Address addr : addrs) {
                    if (addr instanceof InternetAddress
                            && AccountUtil.addressMatchesAccount(account, ((InternetAddress) addr).getAddress())) {
                        continue;
                    }
                    list.add(addr);
                }
            }
            count += list.size();
            kept.add(list);
        }
        if (count == 0) {
            return;
        }
        for (int i = 0; i < types.length; i++) {
            List<Address> list = kept.get(i);
            mm.setRecipients(types[i], list.isEmpty() ? null : list.toArray(new Address[list.size()]));
        }
        mm.saveChanges();
    }
}
