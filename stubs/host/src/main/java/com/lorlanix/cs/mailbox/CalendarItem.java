// Stand-in for the host server's calendar item (appointment or task): the invites of one UID (the
// series and its exceptions), an item whose blob is a MIME message holding each invite's message as
// a message/rfc822 part named by the invite's mail item id, public or private as its class says.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.calendar.CalendarDataSource;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CalendarItem extends MailItem {

    /** The header of a part of the blob that names the mail item id of the invite it holds. */
    static final String INVITE_ID_HEADER = "invId";

    private String uid;
    /** The invites: the series (or the single appointment) first, then its exceptions. */
    private final List<Invite> invites = new ArrayList<>();
    /** The raw message of each invite, by its mail item id, in the order of the blob's parts. */
    private final Map<Integer, byte[]> inviteMessages = new LinkedHashMap<>();

    CalendarItem(Mailbox mailbox, int id, Type type, int folderId, String subject, long date) {
        super(mailbox, id, type, folderId, subject, date);
    }

    CalendarItem(Mailbox mailbox, int id, int folderId, String subject, long date, boolean isPublic) {
        this(mailbox, id, Type.APPOINTMENT, folderId, subject, date);
    }

    /** One instance of the item: its start and end, and the invite it comes from. */
    public static class Instance implements Comparable<Instance> {
        private final int calItemId;
        private final Invite invite;
        private final long start;
        private final long end;
        private final boolean isException;

        Instance(int calItemId, Invite invite, long start, long end, boolean isException) {
            this.calItemId = calItemId;
            this.invite = invite;
            this.start = start;
            this.end = end;
            this.isException = isException;
        }

        public int getCalendarItemId() {
            return calItemId;
        }

        public Invite getInvite() {
            return invite;
        }

        public int getMailItemId() {
            return invite.getMailItemId();
        }

        public int getComponentNum() {
            return invite.getComponentNum();
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public boolean isException() {
            return isException;
        }

        public boolean isAllDay() {
            return invite.isAllDayEvent();
        }

        @Override
        public int compareTo(Instance other) {
            return Long.compare(start, other.start);
        }
    }

    /** An attendee's answer kept with the item (the organizer's view of the replies). */
    public static class ReplyInfo {
        private final ZAttendee attendee;
        private final int seq;
        private final long dtStamp;
        private final RecurId recurId;

        public ReplyInfo(ZAttendee attendee, int seq, long dtStamp, RecurId recurId) {
            this.attendee = attendee;
            this.seq = seq;
            this.dtStamp = dtStamp;
            this.recurId = recurId;
        }

        public ZAttendee getAttendee() {
            return attendee;
        }

        public int getSeq() {
            return seq;
        }

        public long getDtStamp() {
            return dtStamp;
        }

        public RecurId getRecurId() {
            return recurId;
        }
    }

    public String getUid() {
        return uid;
    }

    public Invite[] getInvites() {
        synchronized (invites) {
            return invites.toArray(new Invite[0]);
        }
    }

    public int numInvites() {
        synchronized (invites) {
            return invites.size();
        }
    }

    /** The invite at the index, or null. */
    public Invite getInvite(int index) {
        synchronized (invites) {
            return index >= 0 && index < invites.size() ? invites.get(index) : null;
        }
    }

    /** The invite of the recurrence id (the series for null), or null. */
    public Invite getInvite(RecurId rid) {
        for (Invite inv : getInvites()) {
            if (rid == null ? !inv.hasRecurId() : inv.hasRecurId() && inv.getRecurId().getDt().getUtcTime() == rid.getDt().getUtcTime()) {
                return inv;
            }
        }
        return null;
    }

    /** The exception of the recurrence id (yyyyMMdd'T'HHmmss'Z'), else the series' invite (for null too). */
    public Invite getInviteForRecurIdZ(String recurIdZ) {
        if (recurIdZ != null) {
            for (Invite inv : getInvites()) {
                if (inv.hasRecurId() && recurIdZ.equals(inv.getRecurId().getDtZ())) {
                    return inv;
                }
            }
        }
        return getDefaultInviteOrNull();
    }

    /** The invite that the mail item (message) of the id carried, or null. */
    public Invite getInviteByMailItem(int mailItemId) {
        for (Invite inv : getInvites()) {
            if (inv.getMailItemId() == mailItemId) {
                return inv;
            }
        }
        return null;
    }

    /** The series' invite, else the first exception, or null when the item has no invite. */
    public Invite getDefaultInviteOrNull() {
        Invite series = getInvite((RecurId) null);
        return series != null ? series : getInvite(0);
    }

    public boolean isRecurring() {
        Invite def = getInvite((RecurId) null);
        return def != null && def.isRecurrence();
    }

    public boolean isPublic() {
        Invite def = getDefaultInviteOrNull();
        return def == null || def.isPublic();
    }

    /** Whether the item is in the Trash or in a folder under it. */
    public boolean inTrash() throws ServiceException {
        int folderId = getFolderId();
        for (int depth = 0; depth < 64 && folderId != Mailbox.ID_FOLDER_USER_ROOT && folderId != Mailbox.ID_FOLDER_ROOT; depth++) {
            if (folderId == Mailbox.ID_FOLDER_TRASH) {
                return true;
            }
            Folder folder = mailbox.getFolderById(null, folderId);
            if (folder.getFolderId() == folderId) {
                break;
            }
            folderId = folder.getFolderId();
        }
        return false;
    }

    /** Whether the account may see a private appointment: its owner may, and so may an admin. */
    public boolean allowPrivateAccess(Account authAccount, boolean asAdmin) {
        return asAdmin || (authAccount != null && authAccount.getId().equals(mailbox.getAccountId()));
    }

    /** The start of the first instance, 0 when the item has none. */
    public long getStartTime() {
        long start = Long.MAX_VALUE;
        for (Invite inv : getInvites()) {
            if (inv.getStartTime() != null) {
                start = Math.min(start, inv.getStartTime().getUtcTime());
            }
        }
        return start == Long.MAX_VALUE ? 0 : start;
    }

    /**
     * The end of the last instance: the end of the latest time of a series that ends, the end of
     * time (MAX_DATETIME) for one that does not, 0 when the item has no time.
     */
    public long getEndTime() {
        long end = 0;
        long max = ParsedDateTime.MAX_DATETIME.getUtcTime();
        for (Invite inv : getInvites()) {
            ParsedDateTime e = inv.getEffectiveEndTime();
            if (e == null) {
                continue;
            }
            if (inv.isRecurrence()) {
                if (isUnbounded(inv)) {
                    return max;
                }
                List<Long> starts = inv.getRecurrence().expandInstances(inv.getStartTime().getUtcTime(), max);
                long len = e.getUtcTime() - inv.getStartTime().getUtcTime();
                end = Math.max(end, starts.isEmpty() ? e.getUtcTime() : starts.get(starts.size() - 1) + len);
            } else {
                end = Math.max(end, e.getUtcTime());
            }
        }
        return end;
    }

    private static boolean isUnbounded(Invite inv) {
        com.lorlanix.cs.mailbox.calendar.ZRecur rule = com.lorlanix.cs.mailbox.calendar.Recurrence.getFirstRule(inv.getRecurrence());
        return rule != null && rule.getCount() <= 0 && rule.getUntil() == null;
    }

    /**
     * The instances that overlap [start, end): those of the series (less the instances that its
     * exceptions replace) and those of the exceptions, cancelled ones left out, in order of start.
     */
    public Collection<Instance> expandInstances(long start, long end, boolean includeAlarmOnlyInstances) {
        List<Instance> list = new ArrayList<>();
        Invite[] all = getInvites();
        for (Invite inv : all) {
            if (inv.getStartTime() == null || inv.hasRecurId()) {
                continue;
            }
            ParsedDuration dur = inv.getEffectiveDuration();
            long len = dur == null ? 0 : dur.getDurationAsMsecs(inv.getStartTime().getDate());
            List<Long> starts;
            if (inv.isRecurrence()) {
                starts = inv.getRecurrence().expandInstances(start - len, end);
            } else {
                starts = Collections.singletonList(inv.getStartTime().getUtcTime());
            }
            for (long s : starts) {
                if (s < end && s + Math.max(len, 1) > start && !replacedByException(all, s) && !inv.isCancel()) {
                    list.add(new Instance(getId(), inv, s, s + len, false));
                }
            }
        }
        for (Invite inv : all) {
            if (!inv.hasRecurId() || inv.getStartTime() == null || inv.isCancel()) {
                continue;
            }
            long s = inv.getStartTime().getUtcTime();
            ParsedDateTime e = inv.getEffectiveEndTime();
            long eu = e == null ? s : e.getUtcTime();
            if (s < end && Math.max(eu, s + 1) > start) {
                list.add(new Instance(getId(), inv, s, eu, true));
            }
        }
        Collections.sort(list);
        return list;
    }

    private static boolean replacedByException(Invite[] all, long instanceStart) {
        for (Invite inv : all) {
            if (inv.hasRecurId() && inv.getRecurId().withinRange(instanceStart)) {
                return true;
            }
        }
        return false;
    }

    /** The raw MIME message of the appointment. */
    public InputStream getRawMessage() throws ServiceException {
        return getContentStream();
    }

    /** The item's MIME message; this stand-in has no converters to run on it. */
    public MimeMessage getMimeMessage(boolean runConverters) throws ServiceException {
        return getMimeMessage();
    }

    public MimeMessage getMimeMessage() throws ServiceException {
        try {
            return new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(getContent()));
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("parsing appointment " + getId(), e);
        }
    }

    /** The message of the invite that the mail item of the id carried, or null when the item has none. */
    public MimeMessage getSubpartMessage(int invId) throws ServiceException {
        try {
            MimeMessage mm = getMimeMessage();
            if (!mm.isMimeType("multipart/*")) {
                return null;
            }
            Multipart parts = (Multipart) mm.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                String[] ids = part.getHeader(INVITE_ID_HEADER);
                if (ids != null && ids.length > 0 && ids[0].trim().equals(Integer.toString(invId))) {
                    Object content = part.getContent();
                    return content instanceof MimeMessage ? (MimeMessage) content
                            : new MimeMessage(JMSession.getSession(), part.getInputStream());
                }
            }
            return null;
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("reading invite " + invId + " of appointment " + getId(), e);
        }
    }

    // ---- changes, made by the mailbox under its lock ----

    /** Puts the invite in: in place of the one of its recurrence id, or of every invite when it is a new series. */
    void putInvite(Invite inv, byte[] message, boolean discardExisting, boolean preserveAlarms) {
        synchronized (invites) {
            if (uid == null) {
                uid = inv.getUid();
            }
            Invite old = null;
            for (Invite existing : invites) {
                if (sameRecurId(existing, inv)) {
                    old = existing;
                }
            }
            if (preserveAlarms && old != null && !inv.hasAlarm()) {
                old.getAlarms().forEach(a -> inv.addAlarm(a.newCopy()));
            }
            List<Invite> gone = new ArrayList<>();
            for (Invite existing : invites) {
                if (discardExisting || sameRecurId(existing, inv)
                        || (!inv.hasRecurId() && existing.hasRecurId() && inv.isCancel())) {
                    gone.add(existing);
                }
            }
            invites.removeAll(gone);
            for (Invite g : gone) {
                if (getInviteUsingMessage(g.getMailItemId()) == null) {
                    inviteMessages.remove(g.getMailItemId());
                }
            }
            if (inv.hasRecurId()) {
                invites.add(inv);
            } else {
                invites.add(0, inv);
            }
            inv.setCalendarItem(this);
            if (message != null) {
                inviteMessages.put(inv.getMailItemId(), message);
            }
            Invite def = invites.get(0);
            setName(def.getName() == null ? "" : def.getName());
        }
    }

    private Invite getInviteUsingMessage(int mailItemId) {
        for (Invite inv : invites) {
            if (inv.getMailItemId() == mailItemId) {
                return inv;
            }
        }
        return null;
    }

    private static boolean sameRecurId(Invite a, Invite b) {
        if (!a.hasRecurId() && !b.hasRecurId()) {
            return true;
        }
        return a.hasRecurId() && b.hasRecurId() && a.getRecurId().getDt().getUtcTime() == b.getRecurId().getDt().getUtcTime();
    }

    /** The blob: every invite's message as a message/rfc822 part named by its mail item id. */
    byte[] buildBlob() throws ServiceException {
        try {
            MimeMessage mm = new MimeMessage(JMSession.getSession());
            MimeMultipart mmp = new MimeMultipart("digest");
            synchronized (invites) {
                for (Invite inv : invites) {
                    byte[] raw = inviteMessages.get(inv.getMailItemId());
                    if (raw == null) {
                        raw = messageOf(inv);
                        inviteMessages.put(inv.getMailItemId(), raw);
                    }
                    MimeBodyPart part = new MimeBodyPart();
                    part.setContent(new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(raw)), "message/rfc822");
                    part.setHeader(INVITE_ID_HEADER, Integer.toString(inv.getMailItemId()));
                    mmp.addBodyPart(part);
                }
            }
            mm.setSubject(getSubject());
            mm.setContent(mmp);
            mm.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mm.writeTo(out);
            return out.toByteArray();
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("writing appointment " + getId(), e);
        }
    }

    /** A message for an invite that came without one: its description and its iCalendar. */
    static byte[] messageOf(Invite inv) throws ServiceException {
        try {
            MimeMessage mm = new MimeMessage(JMSession.getSession());
            mm.setSubject(inv.getName() == null ? "" : inv.getName(), "utf-8");
            mm.setSentDate(new Date(inv.getDTStamp() == 0 ? System.currentTimeMillis() : inv.getDTStamp()));
            MimeMultipart alt = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            String desc = inv.getDescription();
            text.setText(desc == null ? "" : desc, "utf-8");
            alt.addBodyPart(text);
            if (inv.getDescriptionHtml() != null) {
                MimeBodyPart html = new MimeBodyPart();
                html.setContent(inv.getDescriptionHtml(), "text/html; charset=utf-8");
                alt.addBodyPart(html);
            }
            MimeBodyPart cal = new MimeBodyPart();
            cal.setDataHandler(new DataHandler(new CalendarDataSource(inv.newToICalendar(true), inv.getUid())));
            alt.addBodyPart(cal);
            mm.setContent(alt);
            mm.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mm.writeTo(out);
            return out.toByteArray();
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("writing the message of invite " + inv.getUid(), e);
        }
    }

    /** The raw bytes of the parsed message, or null. */
    static byte[] rawOf(ParsedMessage pm) {
        return pm == null ? null : pm.getRawData();
    }

    /** Sets the attendee's answer on the invite (adding the attendee when the invite lacks it). */
    static void setPartStat(Invite inv, String cn, String address, String sentBy, String role, String partStat,
            Boolean rsvp) {
        ZAttendee at = inv.getMatchingAttendee(address);
        if (at == null) {
            at = new ZAttendee(address, cn, sentBy, null, null, null, role == null ? IcalXmlStrMap.ROLE_OPTIONAL : role,
                    partStat, rsvp, null, null, null, null);
            inv.addAttendee(at);
        } else {
            at.setPartStat(partStat);
            if (rsvp != null) {
                at.setRsvp(rsvp);
            }
            if (sentBy != null) {
                at.setSentBy(sentBy);
            }
        }
    }

    static boolean isMethod(Invite inv, ICalTok tok) {
        return tok.toString().equalsIgnoreCase(inv.getMethod());
    }

    /**
     * Whether the account takes the message's calendar: it holds an event or a task, and it was not
     * forwarded for another address.
     */
    public static boolean isAcceptableInvite(Account account, com.lorlanix.cs.mime.ParsedMessage.CalendarPartInfo cpi) {
        if (cpi == null || cpi.cal == null || (cpi.cal.getComponent(ICalTok.VEVENT) == null
                && cpi.cal.getComponent(ICalTok.VTODO) == null)) {
            return false;
        }
        if (cpi.intendedFor == null) {
            return true;
        }
        String intended = cpi.intendedFor.trim();
        if (intended.equalsIgnoreCase(account.getName())) {
            return true;
        }
        String[] aliases = account.getMultiAttr("lorlanixMailAlias");
        if (aliases != null) {
            for (String alias : aliases) {
                if (intended.equalsIgnoreCase(alias)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The next alarm of the item: when it goes off, for the instance of which start, and the alarm. */
    public static class AlarmData {
        private final long nextAt;
        private final long nextInstanceStart;
        private final com.lorlanix.cs.mailbox.calendar.Alarm alarm;

        AlarmData(long nextAt, long nextInstanceStart, com.lorlanix.cs.mailbox.calendar.Alarm alarm) {
            this.nextAt = nextAt;
            this.nextInstanceStart = nextInstanceStart;
            this.alarm = alarm;
        }

        public long getNextAt() {
            return nextAt;
        }

        public long getNextInstanceStart() {
            return nextInstanceStart;
        }

        public com.lorlanix.cs.mailbox.calendar.Alarm getAlarm() {
            return alarm;
        }
    }

    /** How far ahead the next alarm is looked for. */
    private static final long ALARM_LOOKAHEAD = 366L * 24 * 60 * 60 * 1000;

    /** The alarm that goes off next (from now, within a year), or null when there is none. */
    public AlarmData getAlarmData() {
        long now = System.currentTimeMillis();
        AlarmData next = null;
        for (Instance inst : expandInstances(now - ALARM_LOOKAHEAD, now + ALARM_LOOKAHEAD, true)) {
            for (com.lorlanix.cs.mailbox.calendar.Alarm alarm : inst.getInvite().getAlarms()) {
                long at = alarm.getTriggerTime(inst.getStart(), inst.getEnd());
                if (at >= now && (next == null || at < next.getNextAt())) {
                    next = new AlarmData(at, inst.getStart(), alarm);
                }
            }
        }
        return next;
    }

    /** The attendees' latest answers that the item has had (one for each attendee and instance). */
    private final List<ReplyInfo> replies = new java.util.concurrent.CopyOnWriteArrayList<>();

    public List<ReplyInfo> getAllReplies() {
        return new ArrayList<>(replies);
    }

    /** Keeps the answer in place of the attendee's earlier one to the same instance. */
    void setReply(ReplyInfo reply) {
        replies.removeIf(r -> r.getAttendee().addressMatches(reply.getAttendee().getAddress())
                && java.util.Objects.equals(r.getRecurId(), reply.getRecurId()));
        replies.add(reply);
    }

    /** Whether an invite of the item has attachments. */
    public boolean hasAttachment() {
        for (Invite inv : getInvites()) {
            if (inv.hasAttachment()) {
                return true;
            }
        }
        return false;
    }

    /** Whether an invite of the item has an alarm. */
    public boolean hasAlarm() {
        for (Invite inv : getInvites()) {
            if (inv.hasAlarm()) {
                return true;
            }
        }
        return false;
    }
}
