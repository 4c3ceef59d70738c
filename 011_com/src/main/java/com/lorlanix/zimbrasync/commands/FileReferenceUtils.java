/*
 * Builds and resolves the string references a device uses to name a mail attachment.
 * encodeAttachmentPart writes the current prefix, the item id, a slash and a part-info string,
 * then URL-encodes the whole string; decodeAttachmentPart undoes that encoding. The two
 * getAttachmentPart entry points split a decoded reference into an item id plus one of two things.
 * A prefixed reference carries a part-info string, and a reference with no prefix carries a bare
 * part number. They then walk the item's MIME parts and return the first top-level or inline
 * attachment that matches, or null. Part-info strings are matched through
 * compareToIgoreUrlEncoding, so the device may send each character either plain or URL-encoded.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.primitives.Chars;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.client.ZMessage;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Appointment;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.mime.ParsedMessageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Stack;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

public class FileReferenceUtils {
    /**
     * Two reference-format prefixes; each one selects which part-info layout getMPartInfoString
     * builds. Both are seven characters long, which FILE_REFERENCE_MAGIC_COOKIE_LEN relies on when
     * stripping the prefix.
     */
    private static final String FILE_REFERENCE_MAGIC_COOKIE_1 = "zS12HbC";
    private static final String FILE_REFERENCE_MAGIC_COOKIE_2 = "zS12IbC";
    private static final int FILE_REFERENCE_MAGIC_COOKIE_LEN = 7;

    /**
     * New references are always written with the second layout, while the first is still accepted
     * when reading.
     */
    private static final String FILE_REFERENCE_MAGIC_COOKIE_CURR = FILE_REFERENCE_MAGIC_COOKIE_2;

    /**
     * Layout for the first prefix: part name, size, disposition, lowercased filename and part
     * number, joined with no separators. For example, name 2, size 1024, disposition attachment,
     * file Report.pdf and number 3 give 21024attachmentreport.pdf3.
     */
    private static String getMPartInfoString_1(MPartInfo part) {
        StringBuilder sb = new StringBuilder();
        sb.append(part.getPartName());
        sb.append(part.getSize());
        sb.append(part.getDisposition());
        sb.append(part.getFilename().toLowerCase());
        sb.append(part.getPartNum());
        return sb.toString();
    }

    /**
     * Same layout but keeps the filename's case, so the same example gives
     * 21024attachmentReport.pdf3. A reference written with one layout only matches a part rebuilt
     * with that same layout.
     */
    private static String getMPartInfoString_2(MPartInfo part) {
        StringBuilder sb = new StringBuilder();
        sb.append(part.getPartName());
        sb.append(part.getSize());
        sb.append(part.getDisposition());
        sb.append(part.getFilename());
        sb.append(part.getPartNum());
        return sb.toString();
    }

    /**
     * Returns null for any string other than the two known prefixes, and compareToIgoreUrlEncoding
     * treats null as no match.
     */
    private static String getMPartInfoString(MPartInfo part, String cookie) {
        if (cookie.equals(FILE_REFERENCE_MAGIC_COOKIE_1))
            return getMPartInfoString_1(part);
        else if (cookie.equals(FILE_REFERENCE_MAGIC_COOKIE_2))
            return getMPartInfoString_2(part);
        return null;
    }

    /**
     * Returns the prefix constant the reference starts with. Null, empty or unprefixed input
     * returns null, which callers treat as the legacy id/partNum form.
     */
    private static String getFileReferenceMagicCookie(String fileReference) {
        if (fileReference == null || fileReference.length() == 0)
            return null;

        if (fileReference.startsWith(FILE_REFERENCE_MAGIC_COOKIE_1))
            return FILE_REFERENCE_MAGIC_COOKIE_1;
        else if (fileReference.startsWith(FILE_REFERENCE_MAGIC_COOKIE_2))
            return FILE_REFERENCE_MAGIC_COOKIE_2;

        return null;
    }

    /**
     * Expects an already decoded reference because a literal '/' is required;
     * encodeAttachmentPart's output carries it as %2F until decodeAttachmentPart is applied. A
     * reference with no slash throws ServiceException.
     */
    public static MimePart getAttachmentPart(Mailbox mbox, OperationContext octxt, String fileReference) throws ServiceException {
        String partStr = "";
        boolean newFormat = false;
        int slash = -1;
        int msgId;
        int partNum = -1;

        MimePart attachmentPart = null;

        String cookie = getFileReferenceMagicCookie(fileReference);
        if (cookie != null && cookie.length() > 0) {
            newFormat = true;
            // Strips the prefix by fixed length and splits on the first slash only, so later
            // slashes remain inside partStr. For example, prefix + 57/21024attachmentReport.pdf3
            // gives msgId 57 and partStr 21024attachmentReport.pdf3.
            String reference = fileReference.substring(FILE_REFERENCE_MAGIC_COOKIE_LEN);
            slash = reference.indexOf('/');
            if (slash == -1)
                throw ServiceException.FAILURE("Invalid file reference " + fileReference, null);
            
            msgId = Integer.parseInt(reference.substring(0,slash));
            partStr = reference.substring(slash + 1);
        } else {
            // Legacy form with no prefix: both sides of the slash must be integers, or
            // Integer.parseInt throws NumberFormatException. For example, 57/3 gives msgId 57 and
            // part number 3.
            slash = fileReference.indexOf('/');
            if (slash == -1)
                throw ServiceException.FAILURE("Invalid file reference " + fileReference, null);

            msgId = Integer.parseInt(fileReference.substring(0, slash));
            partNum = Integer.parseInt(fileReference.substring(slash + 1));
        }
        
        // Looking the item up with type UNKNOWN lets one reference address either a calendar item
        // or a message; any other item type falls through to return null.
        MailItem item = mbox.getItemById(octxt, msgId, MailItem.Type.UNKNOWN);
        if (item instanceof Appointment) {
            return getAttachmentPartFromAppointment(mbox, octxt, msgId, newFormat, cookie, partStr, partNum);
        } else if (item instanceof Message) {
            return getAttachmentPartFromMessage(mbox, (Message)item, newFormat, cookie, partStr, partNum);
        }
        
        return attachmentPart;
    }

    /**
     * Re-parses the stored MIME with the message's size and digest. Returns the first top-level or
     * inline attachment whose part-info string (prefixed form) or part number (legacy form)
     * matches, or null when there are no attachments or nothing matches.
     */
    private static MimePart getAttachmentPartFromMessage(Mailbox mbox, Message msg, boolean newFormat,
            String cookie, String partStr, int partNum) throws ServiceException {
        MimePart attachmentPart = null;
        MimeMessage mm = msg.getMimeMessage();
        ParsedMessageOptions opt = new ParsedMessageOptions().setContent(mm).setAttachmentIndexing(
                mbox.attachmentsIndexingEnabled()).setSize(msg.getSize()).setDigest(msg.getDigest());
        ParsedMessage pm = new ParsedMessage(opt);
        List<MPartInfo> parts = pm.getMessageParts();
        if (pm.hasAttachments() || EmailSyncUtils.hasInlineAttachments(parts)) {
            for (MPartInfo part : parts) {
                if (part.isTopLevelAttachment() || EmailSyncUtils.isInlineAttachment(part)) {
                    if (newFormat) {
                        if (compareToIgoreUrlEncoding(getMPartInfoString(part, cookie), partStr)) {
                            attachmentPart = part.getMimePart();
                            break;
                        }
                    } else {
                        if (partNum == part.getPartNum()) {
                            attachmentPart = part.getMimePart();
                            break;
                        }
                    }
                }
            }
        }
        return attachmentPart;
    }

    /**
     * Resolves the reference against the MIME of the calendar item's default invite. A missing
     * item, invite or MIME returns null, and any exception thrown inside is logged and also yields
     * null instead of propagating.
     */
    private static MimePart getAttachmentPartFromAppointment(Mailbox mbox, OperationContext octxt, int msgId, boolean newFormat,
            String cookie, String partStr, int partNum) throws ServiceException {
        MimePart attachmentPart = null;
        try {
            CalendarItem calItem = mbox.getCalendarItemById(octxt, msgId);
            if (calItem == null) {
                return null;
            }

            Invite invite = calItem.getDefaultInviteOrNull();
            if (invite == null) {
                return null;
            }

            MimeMessage mm = invite.getMimeMessage();
            if (mm == null) {
                return null;
            }

            ParsedMessageOptions opt = new ParsedMessageOptions().setContent(mm).setAttachmentIndexing(
                    mbox.attachmentsIndexingEnabled());
            ParsedMessage pm = new ParsedMessage(opt);
            // Parts come straight from Mime.getParts on the invite MIME; the ParsedMessage is used
            // only for its hasAttachments check.
            List<MPartInfo> parts = Mime.getParts(mm);
            if (pm.hasAttachments() || EmailSyncUtils.hasInlineAttachments(parts)) {
                for (MPartInfo part : parts) {
                    if (part.isTopLevelAttachment() || EmailSyncUtils.isInlineAttachment(part)) {
                        if (newFormat) {
                            if (compareToIgoreUrlEncoding(getMPartInfoString(part, cookie), partStr)) {
                                attachmentPart = part.getMimePart();
                                break;
                            }
                        } else {
                            if (partNum == part.getPartNum()) {
                                attachmentPart = part.getMimePart();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception t) {
            LorlanixLog.sync.error("Unexpected error constructing Attachments from Appointment", t);
        }
        return attachmentPart;

    }

    /**
     * Parses the reference the same way as the Mailbox overload. It then fetches the message
     * through the ZMailbox client by accountId:msgId and builds a MimeMessage from its raw content
     * stream. There is no appointment branch here.
     */
    public static MimePart getAttachmentPart(ZMailbox zMbox, OperationContext octxt, String fileReference) throws ServiceException, MessagingException, IOException {
        String partStr = "";
        boolean newFormat = false;
        int slash = -1;
        int msgId;
        int partNum = -1;

        MimePart attachmentPart = null;

        String cookie = getFileReferenceMagicCookie(fileReference);
        if (cookie != null && cookie.length() > 0) {
            newFormat = true;
            String reference = fileReference.substring(FILE_REFERENCE_MAGIC_COOKIE_LEN);
            slash = reference.indexOf('/');
            if (slash == -1)
                throw ServiceException.FAILURE("Invalid file reference " + fileReference, null);
            
            msgId = Integer.parseInt(reference.substring(0,slash));
            partStr = reference.substring(slash + 1);
        } else {
            slash = fileReference.indexOf('/');
            if (slash == -1)
                throw ServiceException.FAILURE("Invalid file reference " + fileReference, null);

            msgId = Integer.parseInt(fileReference.substring(0, slash));
            partNum = Integer.parseInt(fileReference.substring(slash + 1));
        }
        
        ZMessage msg = zMbox.getMessageById(zMbox.getAccountId() + ":" + msgId);
        MimeMessage mm;
        // Try-with-resources closes the stream once the MimeMessage constructor has read the
        // message from it.
        try (InputStream is = msg.getContentStream()) {
            mm = new MimeMessage(null, is);
        }

        List<MPartInfo> parts = Mime.getParts(mm);
        // Unlike the other two lookups, the attachment check here is Mime.hasAttachment on the
        // part list.
        if (Mime.hasAttachment(parts) || EmailSyncUtils.hasInlineAttachments(parts)) {
            for (MPartInfo part : parts) {
                if (part.isTopLevelAttachment() || EmailSyncUtils.isInlineAttachment(part)) {
                    if (newFormat) {
                        if (compareToIgoreUrlEncoding(getMPartInfoString(part, cookie), partStr)) {
                            attachmentPart = part.getMimePart();
                            break;
                        }
                    } else {
                        if (partNum == part.getPartNum()) {
                            attachmentPart = part.getMimePart();
                            break;
                        }
                    }
                }
            }
        }
        return attachmentPart;
    }

    /*
     * Encodes the message id and the following parts into one URL-encoded file reference string -
     *  body part name
     *  body part size
     *  content disposition
     *  body file name
     *  body part number
     */
    public static String encodeAttachmentPart(int msgId, MPartInfo part) throws ServiceException {
        String fileReference = null;
        try {
            // The whole string is encoded, prefix and slash included, so the slash becomes %2F and
            // spaces become +. For example, message 57 with the example part gives the prefix
            // followed by 57%2F21024attachmentReport.pdf3.
            fileReference = URLEncoder.encode(FILE_REFERENCE_MAGIC_COOKIE_CURR + msgId + "/" + getMPartInfoString(part, FILE_REFERENCE_MAGIC_COOKIE_CURR), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ServiceException.FAILURE("Unable to encode file reference url for attachment part " + msgId + "/" + part.getPartNum() + " " + e.getMessage(), e);
        }
        
        return fileReference;
    }
    
    /**
     * Null or empty input fails with ServiceException. Otherwise returns the UTF-8 URL-decoded
     * string, turning + back into spaces and %XX sequences into characters.
     */
    public static String decodeAttachmentPart(String fileReference) throws ServiceException {
        String partInfoDecoded = null;
        if (fileReference == null || fileReference.length() == 0)
            throw ServiceException.FAILURE("Invalid file reference", null);
        
        try {
            partInfoDecoded = URLDecoder.decode(fileReference, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ServiceException.FAILURE("Unable to decode file reference " + fileReference, e);
        }
        
        return partInfoDecoded;
    }

    /**
     * Walks both strings backward from their last character, and equal characters are consumed
     * from both. On a mismatch, the server character is URL-encoded and its encoded form must
     * match the next device characters. The result is true only when both strings run out
     * together; null or empty on either side gives false.
     */
    static boolean compareToIgoreUrlEncoding(String serverPartStr, String devicePartStr) throws ServiceException {
        if (StringUtil.isNullOrEmpty(serverPartStr) || StringUtil.isNullOrEmpty(devicePartStr))
            return false;

        Stack<Character> serverPartStack = new Stack<Character>();
        serverPartStack.addAll(Chars.asList(serverPartStr.toCharArray()));
        Stack<Character> devicePartStack = new Stack<Character>();
        devicePartStack.addAll(Chars.asList(devicePartStr.toCharArray()));
        while (true) {
            if (serverPartStack.isEmpty() || devicePartStack.isEmpty())
                break;

            if (serverPartStack.peek().equals(devicePartStack.peek())) {
                serverPartStack.pop();
                devicePartStack.pop();
                continue;
            }
            try {
            Character c = serverPartStack.pop();
            Stack<Character> encodedCharStack = new Stack<Character>();
            // Example: server a b against device a+b. The b's match, the space encodes to + which
            // matches, then the a's match and both stacks end empty, giving true. A character such
            // as é becomes %C3%A9 and is checked against the device's last six characters.
            String encodeStr = URLEncoder.encode(c.toString(), "UTF-8");
            encodedCharStack.addAll(Chars.asList(encodeStr.toCharArray()));
            // Returning early when fewer device characters remain than the encoded form needs
            // means the inner loop always consumes the whole encoded form.
            if (devicePartStack.size() < encodedCharStack.size())
                return false;
            while (!encodedCharStack.isEmpty() && !devicePartStack.isEmpty()) {
                if (!encodedCharStack.pop().equals(devicePartStack.pop()))
                    return false;
            }
            } catch (UnsupportedEncodingException e) {
                throw ServiceException.FAILURE("Unable to encode character" + e.getMessage(), e);
            }
        }
        // Leftover characters on either side, such as a device string longer than the server's,
        // mean no match.
        if (serverPartStack.empty() && devicePartStack.isEmpty())
            return true;

        return false;
    }
}
