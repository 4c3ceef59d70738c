// Stand-in for the host server's parsed message: a MIME message with its raw bytes, subject, sender,
// date (when given) and parts, as the mailbox adds it.
package com.lorlanix.cs.mime;

import com.lorlanix.common.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ParsedMessage {

    private final MimeMessage mm;
    private final byte[] raw;
    private final String subject;
    private final String sender;

    public ParsedMessage(MimeMessage mm, boolean indexAttachments) throws ServiceException {
        this.mm = mm;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                mm.writeTo(out);
            } catch (IOException e) {
                if (!"No MimeMessage content".equals(e.getMessage())) {
                    throw e;
                }
                // a message of headers only (a task's or appointment's): its headers and an empty body
                out.reset();
                for (java.util.Enumeration<String> lines = mm.getAllHeaderLines(); lines.hasMoreElements();) {
                    out.write((lines.nextElement() + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            raw = out.toByteArray();
            subject = mm.getSubject();
            sender = mm.getHeader("From", ", ");
        } catch (IOException | MessagingException e) {
            throw ServiceException.FAILURE("parsing message", e);
        }
    }

    public MimeMessage getMimeMessage() {
        return mm;
    }

    public byte[] getRawData() {
        return raw.clone();
    }

    public String getSubject() {
        return subject;
    }

    public String getSender() {
        return sender;
    }

    private long receivedDate;
    private java.util.List<MPartInfo> parts;

    /** The message of the date (milliseconds) given. */
    public ParsedMessage(MimeMessage mm, long receivedDate, boolean indexAttachments) throws ServiceException {
        this(mm, indexAttachments);
        this.receivedDate = receivedDate;
    }

    /** The message that the options give. */
    public ParsedMessage(ParsedMessageOptions opt) throws ServiceException {
        this(opt.getMimeMessage(), opt.getAttachmentIndexing());
    }

    /** The message's date, or 0 when none was given. */
    public long getReceivedDate() {
        return receivedDate;
    }

    /** The message and its parts, depth first. */
    public java.util.List<MPartInfo> getMessageParts() throws ServiceException {
        if (parts == null) {
            try {
                parts = Mime.getParts(mm);
            } catch (IOException | MessagingException e) {
                throw ServiceException.FAILURE("parsing the parts of a message", e);
            }
        }
        return parts;
    }

    public boolean hasAttachments() throws ServiceException {
        return Mime.hasAttachment(getMessageParts());
    }

    /** The message's first text/calendar part: the calendar it holds and its METHOD. */
    public static class CalendarPartInfo {
        public com.lorlanix.common.calendar.ZCalendar.ZVCalendar cal;
        public String method;
        /** The address the calendar was meant for when it was forwarded (X-Lorlanix-Calendar-Intended-For), else null. */
        public String intendedFor;
    }

    private CalendarPartInfo calendarPartInfo;
    private boolean calendarPartRead;

    /** The message's first text/calendar part, read once, or null when it has none. */
    public synchronized CalendarPartInfo getCalendarPartInfo() throws ServiceException {
        if (!calendarPartRead) {
            calendarPartRead = true;
            try {
                javax.mail.Part part = calendarPart(mm);
                if (part != null) {
                    try (java.io.InputStream in = part.getInputStream()) {
                        CalendarPartInfo cpi = new CalendarPartInfo();
                        cpi.cal = com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder.build(in, "utf-8");
                        cpi.method = cpi.cal.getMethod();
                        String[] intended = mm.getHeader("X-Lorlanix-Calendar-Intended-For");
                        cpi.intendedFor = intended == null || intended.length == 0 ? null : intended[0];
                        calendarPartInfo = cpi;
                    }
                }
            } catch (MessagingException | IOException e) {
                throw ServiceException.FAILURE("reading the calendar part of the message", e);
            }
        }
        return calendarPartInfo;
    }

    private static javax.mail.Part calendarPart(javax.mail.Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/calendar")) {
            return part;
        }
        if (part.isMimeType("multipart/*")) {
            javax.mail.Multipart mp = (javax.mail.Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                javax.mail.Part found = calendarPart(mp.getBodyPart(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
