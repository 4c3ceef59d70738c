/*
 * Static helpers for the EWS layer. They turn timestamps into XML calendars and pull text and
 * attachments out of MIME messages. They build outgoing MIME trees from attachment lists, parse
 * and format the string ids exchanged with clients, and map EWS task and recurrence enums to the
 * mail store's values. They also resolve owner mailboxes for shared items and derive sync keys and
 * per-device sync status. The id helpers share one set of conventions: '_' separates an owner id
 * from an item id or attachment name, '-' separates an item id from an instance index, and a sync
 * key keeps its counter after the last '}'.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekIndexType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.MonthNamesType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.TaskStatusType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.mime.ContentDisposition;
import com.lorlanix.common.mime.ContentType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.cs.mailbox.calendar.CalendarMailSender;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.mime.ParsedMessageOptions;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.zimbrasync.commands.CollectionSync;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.ews.sync.SyncKey;
import com.lorlanix.ews.sync.SyncState;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.MailAttachment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.cxf.common.util.StringUtils;

/**
 * Holds only static members; the one field is the line separator, and every method works from its
 * arguments plus the provisioning and mailbox singletons.
 */
public final class ItemUtil {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ItemUtil() {

    }

    /**
     * The string is first read as epoch milliseconds and, if that fails, as a yyyy-MM-dd date at
     * local midnight. For example, "0" gives the epoch instant and "abc" gives null. Null is also
     * returned when the DatatypeFactory cannot be created.
     */
    public static XMLGregorianCalendar convToXmlGCal(String timeString) {
        GregorianCalendar c = new GregorianCalendar();
        long time;
        try {
            time = Long.parseLong(timeString);
            c.setTimeInMillis(time);
        } catch (NumberFormatException nfe) {
            // A fresh SimpleDateFormat is made on each call, so no formatter is shared between
            // threads. parse(String) only needs the beginning of the text to match, so trailing
            // characters after the date are ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                c.setTime(sdf.parse(timeString));
            } catch (ParseException e) {
                LorlanixLog.ews.debug("unable to parse date", e);
                return null;
            }
        }

        XMLGregorianCalendar date = null;
        try {
            // The XML calendar takes its fields and zone offset from the GregorianCalendar, so the
            // offset is the JVM default zone's.
            date = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (DatatypeConfigurationException e) {
            LorlanixLog.ews.info("Unable to create XMLGCal object from %s", timeString);
        }
        return date;

    }

    /**
     * Same as the string overload but without the date-text fallback: the millisecond value is
     * always used directly. Null comes back only when the DatatypeFactory cannot be created.
     */
    public static XMLGregorianCalendar convToXmlGCal(long time) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(time);

        XMLGregorianCalendar date = null;
        try {
            date = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (DatatypeConfigurationException e) {
            LorlanixLog.ews.info("Unable to create XMLGCal object from " + time);
        }
        return date;

    }

    /**
     * Parses raw RFC 822 bytes with the JavaMail default session and prints each header line to
     * standard output. It then gathers all text content through handleMessage, logs it, prints it
     * and returns it. A MessagingException during parsing prints the stack trace and returns
     * whatever was gathered, which is empty if the failure came before handleMessage.
     */
    public static String parseMessageUsingJavax(byte[] content) {
        Session s = Session.getDefaultInstance(new Properties());
        InputStream is = new ByteArrayInputStream(content);
        StringBuilder sb = new StringBuilder();
        try {
            MimeMessage message = new MimeMessage(s, is);
            Enumeration enumeration = message.getAllHeaderLines();
            while (enumeration.hasMoreElements()) {
                System.out.println(enumeration.nextElement());
            }
            handleMessage(message, sb);
            LorlanixLog.ews.info(sb.toString());
            System.out.println(sb.toString());
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Appends the content if it is a String and recurses through handleMultipart if it is a
     * Multipart. Other content types add nothing. Any exception is printed and leaves sb holding
     * what was appended so far.
     */
    public static void handleMessage(Message message, StringBuilder sb) {
        try {
            Object content = message.getContent();
            if (content instanceof String) {
                sb.append((String) content);
            } else if (content instanceof Multipart) {
                Multipart mp = (Multipart) content;
                handleMultipart(mp, sb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the parts in order, appending text with no separator and recursing into nested
     * messages and multiparts. The result is all text in depth-first order. Parts whose content is
     * an InputStream (binary data) are skipped. The try wraps the whole loop, so an exception on
     * one part also drops every later sibling.
     */
    public static void handleMultipart(Multipart mp, StringBuilder sb) {
        try {
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart bp = mp.getBodyPart(i);

                Object content = bp.getContent();

                if (content instanceof String) {
                    sb.append((String) content);
                } else if (content instanceof InputStream) {
                } else if (content instanceof Message) {
                    Message message = (Message) content;
                    handleMessage(message, sb);
                } else if (content instanceof Multipart) {
                    Multipart mp2 = (Multipart) content;
                    handleMultipart(mp2, sb);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a "Display Name <addr>" string into a Pair of address and name. For example,
     * "\"Display Name\" <addr>" gives ("addr", "Display Name") once the quotes are stripped.
     * Without both angle brackets, the whole string is the address and the name is empty. The
     * first '<' and the first '>' are used, and the '>' must come after the '<' or substring
     * throws. A null sender throws NullPointerException.
     */
    public static Pair<String, String> parseEmail(String sender) {
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Resolve Name result: %s", sender);
        }
        String emailAddr = null;
        String name = null;
        int sIndex = sender.indexOf("<");
        int eIndex = sender.indexOf(">");
        if (sIndex != -1 && eIndex != -1) {
            name = sender.substring(0, sIndex).trim();
            emailAddr = sender.substring(sIndex + 1, eIndex).trim();
            try {
                // MimeUtility.decodeText turns RFC 2047 encoded-words into readable text. If the
                // charset is unsupported, the undecoded name is kept.
                name = MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException e) {
                LorlanixLog.ews.error("Error decoding " + name + " Original string will be returned as is.");
            }
        } else {
            name = "";
            emailAddr = sender;
        }

        // Removes any run of double quotes at the start and at the end; quotes inside the name are
        // left as they are.
        if (!StringUtil.isNullOrEmpty(name)) {
            name = name.replaceAll("^\"*", "");
            name = name.replaceAll("\"*$", "");
        }
        return new Pair<>(emailAddr, name);
    }

    /**
     * Reads one file from a fixed path into a buffer sized to the file's length and runs
     * parseMessageUsingJavax on it. Any exception is printed.
     */
    public static void main(String[] args) {
        try {
            File f = new File("/Users/jdoe/Documents/ews_demo/ewsd_261.txt");
            long len = f.length();
            byte[] buffer = new byte[(int) len];
            FileInputStream in = new FileInputStream(f);
            in.read(buffer);
            in.close();
            parseMessageUsingJavax(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The platform line separator, read once when the class initializes.
     */
    public static String NEWLINE = System.getProperty("line.separator");

    /**
     * Writes the bytes to a file in a fixed directory whose name ends with the id, overwriting any
     * earlier file of that name. Errors are printed, not thrown.
     */
    public static void writeMsgToFile(byte[] content, int id) {
        try {
            File f = new File("/Users/jdoe/Documents/ews_demo/ewsd_" + id + ".txt");
            FileOutputStream fs = new FileOutputStream(f);
            fs.write(content);
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the message's decoded content stream one byte at a time and maps each byte straight to
     * one char. For example, byte 0xC3 becomes char U+00C3, so multibyte charsets are not decoded
     * here. Exceptions are printed and the text read so far is returned.
     */
    public static String getMMContent(MimeMessage mm) {
        StringBuffer sb = new StringBuffer();
        try {
            BufferedInputStream in = new BufferedInputStream(mm.getInputStream());
            int i = -1;
            while ((i = in.read()) != -1) {
                sb.append((char) i);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Concatenates the string content of every part from Mime.getParts, in order and with no
     * separator. Parse errors become LorlanixOperationException.
     */
    public static String getMimeContent(com.lorlanix.cs.mailbox.Message zMsg) throws LorlanixOperationException {
        try {
            MimeMessage mm = zMsg.getMimeMessage(false);
            List<MPartInfo> mpList = Mime.getParts(mm);
            StringBuffer sb = new StringBuffer();
            for (MPartInfo mp : mpList) {

                // Each part is converted with the top-level message's getEncoding value, not with
                // a value taken from the part itself.
                String s = Mime.getStringContent(mp.getMimePart(), mm.getEncoding());
                sb.append(s);
            }
            return sb.toString();
        } catch (ServiceException | IOException | MessagingException e) {
            throw new LorlanixOperationException("Error parsing message, " + e.getMessage());
        }
    }

    /**
     * The same concatenation as the mail-item overload, starting from an already parsed
     * MimeMessage. An empty part list yields "", and IO or parse errors become
     * LorlanixOperationException.
     */
    public static String getMimeContent(MimeMessage mm) throws LorlanixOperationException {
        try {
            List<MPartInfo> mpList = Mime.getParts(mm);
            StringBuffer sb = new StringBuffer();
            String s = null;
            for (MPartInfo mp : mpList) {
                s = Mime.getStringContent(mp.getMimePart(), mm.getEncoding());
                sb.append(s);
            }
            return sb.toString();
        } catch (IOException | MessagingException e) {
            throw new LorlanixOperationException("Error parsing message, " + e.getMessage());
        }
    }

    /**
     * Returns true as soon as any part's disposition equals "inline" exactly (case-sensitive). An
     * empty list gives false.
     */
    public static boolean hasInlineAttachments(List<MPartInfo> parts) {
        for (MPartInfo mpi : parts) {
            if ("inline".equals(mpi.getDisposition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same case-sensitive "inline" test as hasInlineAttachments, applied to a single
     * part.
     */
    public static boolean isInlineAttachment(MPartInfo part) {
        return "inline".equals(part.getDisposition());
    }

    /**
     * Splits an attachment id into (first segment, rest). "12_report.pdf" gives ("12",
     * "report.pdf"). With more underscores, only the first one splits, so "12_a_b.txt" gives
     * ("12", "a_b.txt") and "u1_12_file" gives ("u1", "12_file"). An id with no '_' yields a
     * one-element array, and reading idParts[1] then throws ArrayIndexOutOfBoundsException.
     */
    public static Pair<String, String> getAttachmentDetails(String id) {
        String[] idParts = id.split("_");
        Pair<String, String> attachmentIds = null;
        if (idParts.length == 2) {
            attachmentIds = new Pair<>(idParts[0], idParts[1]);
        } else {
            idParts = id.split("_", 2);
            attachmentIds = new Pair<>(idParts[0], idParts[1]);
        }

        return attachmentIds;
    }

    /**
     * Checks only the top-level Content-Disposition of the whole message, using the same
     * case-sensitive "inline" match.
     */
    public static boolean isInlineAttachment(MimeMessage mimeMessage) throws MessagingException {
        return "inline".equals(mimeMessage.getDisposition());
    }

    /**
     * The change key is the item's modified sequence as a decimal string. It changes whenever the
     * store raises that sequence, which is how clients detect a stale copy.
     */
    public static String createItemChangeKey(MailItem mailItem) {
        String key = String.valueOf(mailItem.getModifiedSequence());
        return key;
    }

    /**
     * Parses the text after the last '}' as an int; without a '}', lastIndexOf gives -1 and the
     * whole key is parsed. For example, "{abc}17" gives 17. A key still carrying a suffix, such as
     * "{abc}17-42", throws NumberFormatException; removeLastItemIdInfo produces the form this
     * method accepts.
     */
    public static int getLastSyncState(String clientKey) {
        String syncState = clientKey.substring(clientKey.lastIndexOf('}') + 1);
        return Integer.parseInt(syncState);
    }

    /**
     * Lowercases the user agent and matches three literal substring pairs: "macosx" with "mail",
     * "mac+os+x" with "calendaragent", or "macosx" with "contacts". Any other agent gives false,
     * and a null user agent throws NullPointerException.
     */
    public static boolean isNativeMac(LorlanixAuth lorlanixAuth) {
        String userAgent = lorlanixAuth.getUserAgent().toLowerCase();

        if (
                 ((userAgent.contains("macosx") && userAgent.contains("mail")) ||
                         (userAgent.contains("mac+os+x") && userAgent.contains("calendaragent")) ||
                         (userAgent.contains("macosx") && userAgent.contains("contacts")))
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts ids with a '_' after the first character. With exactly two '_' segments, the first
     * must be an int or "int-int", as in "12_x" or "12-3_x". With more segments, the first is
     * tried as a UUID and the second must then be an int or "int-int". NumberFormatException is a
     * subclass of IllegalArgumentException, so a bad second segment also falls into the fallback,
     * which re-checks the first segment as in the two-segment case. Any other exception leaves
     * valid false.
     */
    public static boolean isValidAttachmentId(String id) {
        boolean valid = false;
        if (StringUtil.isNullOrEmpty(id)) {
            return valid;
        }

        // indexOf > 0 rejects ids that start with '_' as well as ids without one.
        if (id.indexOf("_") > 0) {
            String[] idParts = id.split("_");
            try {
                if (idParts.length == 2) {
                    if (idParts[0].contains("-")) {
                        String[] temp = idParts[0].split("-");
                        Integer.parseInt(temp[0]);
                        Integer.parseInt(temp[1]);
                        valid = true;
                    } else {
                        Integer.parseInt(idParts[0]);
                        valid = true;
                    }
                } else {
                    try {
                        // UUID.fromString throws IllegalArgumentException for non-UUID text, which
                        // sends control to the catch below. For example, "12_" splits to one
                        // segment, fails as a UUID, and is then accepted because "12" parses.
                        UUID.fromString(idParts[0]);
                        if (idParts[1].contains("-")) {
                            String[] temp = idParts[1].split("-");
                            Integer.parseInt(temp[0]);
                            Integer.parseInt(temp[1]);
                            valid = true;
                        } else {
                            Integer.parseInt(idParts[1]);
                            valid = true;
                        }
                    } catch (IllegalArgumentException e) {
                        if (idParts[0].contains("-")) {
                            String[] temp = idParts[0].split("-");
                            Integer.parseInt(temp[0]);
                            Integer.parseInt(temp[1]);
                            valid = true;
                        } else {
                            Integer.parseInt(idParts[0]);
                            valid = true;
                        }
                    }

                }
            } catch (Exception e) {
            }
        }

        return valid;
    }

    /**
     * Turns the numeric character reference for '&' back into a literal '&'. The pattern has no
     * regex metacharacters, so replaceAll acts as a plain replace; other entities are left
     * untouched.
     */
    public static String sanitizeHtmlRefs(String id) {
        if (id.contains("&#38;")) {
            id = id.replaceAll("&#38;", "&");
        }
        return id;
    }

    /**
     * Reads the number after the first '-' that follows the last '}'. "{abc}17-42" gives 42, while
     * "{abc}17" has no '-' there and gives -1. Non-numeric text after the '-' throws
     * NumberFormatException.
     */
    public static int getItemIdForLastItemReturned(String clientSyncState) {
        String syncState = clientSyncState.substring(clientSyncState.lastIndexOf('}') + 1);
        int index = syncState.indexOf("-");
        int itemId = -1;
        if (index != -1) {
            String temp = syncState.substring(index + 1);
            itemId = Integer.parseInt(temp);
        }
        return itemId;
    }

    /**
     * Drops the trailing "-itemId" only when the last '-' lies after the last '}'. "{a-b}17-42"
     * becomes "{a-b}17", but "{a-b}17" stays unchanged because its only '-' is inside the braces.
     */
    public static String removeLastItemIdInfo(String clientSyncState) {
        int index1 = clientSyncState.lastIndexOf("}");
        int index2 = clientSyncState.lastIndexOf("-");
        if (index2 > index1) {
            clientSyncState = clientSyncState.substring(0, index2);
        }
        return clientSyncState;
    }

    /**
     * Applies the same test as removeLastItemIdInfo: a '-' after the last '}' means a last-item
     * marker is still present, so not every item has been returned.
     */
    public static boolean havAllItemsReturnedToClient(String serverKey) {
        int index1 = serverKey.lastIndexOf("}");
        int index2 = serverKey.lastIndexOf("-");
        if (index2 > index1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null for a null value. Otherwise it wraps the value in an ExtendedPropertyType whose
     * path is a new object copied field by field from fieldProp, so the result does not share the
     * request's path instance.
     */
    public static ExtendedPropertyType populateExtendedProperty(String value, PathToExtendedFieldType fieldProp) {
        ExtendedPropertyType ext = null;
        if (value != null) {
            PathToExtendedFieldType path = new PathToExtendedFieldType();
            path.setPropertySetId(fieldProp.getPropertySetId());
            path.setPropertyId(fieldProp.getPropertyId());
            path.setPropertyName(fieldProp.getPropertyName());
            path.setPropertyType(fieldProp.getPropertyType());
            path.setPropertyTag(fieldProp.getPropertyTag());
            if (fieldProp.getDistinguishedPropertySetId() != null) {
                path.setDistinguishedPropertySetId(fieldProp.getDistinguishedPropertySetId());
            }
            ext = new ExtendedPropertyType();
            ext.setExtendedFieldURI(path);
            ext.setValue(value);
        }
        return ext;
    }

    /**
     * Maps EWS task status to the store's status codes. NOT_STARTED becomes "CONF", not "NEED",
     * and any constant not listed keeps the default "NEED". A null status throws
     * NullPointerException from the enum switch.
     */
    public static String mapToZStatus(TaskStatusType status) {
        String zStatus = "NEED";
        switch (status) {
            case NOT_STARTED:
                zStatus = "CONF";
                break;
            case IN_PROGRESS:
                zStatus = "INPR";
                break;
            case COMPLETED:
                zStatus = "COMP";
                break;
            case WAITING_ON_OTHERS:
                zStatus = "WAITING";
                break;
            case DEFERRED:
                zStatus = "DEFERRED";
        }
        return zStatus;
    }

    /**
     * The reverse of mapToZStatus. Both "NEED" and "CONF" map to NOT_STARTED, so a round trip of
     * NOT_STARTED returns NOT_STARTED. Codes are matched case-sensitively, an unknown code falls
     * back to IN_PROGRESS, and a null string throws NullPointerException.
     */
    public static TaskStatusType mapToEwsStatus(String status) {
        TaskStatusType ewsStatus = TaskStatusType.IN_PROGRESS;
        switch (status) {
            case "NEED":
            case "CONF":
                ewsStatus = TaskStatusType.NOT_STARTED;
                break;
            case "INPR":
                ewsStatus = TaskStatusType.IN_PROGRESS;
                break;
            case "COMP":
                ewsStatus = TaskStatusType.COMPLETED;
                break;
            case "WAITING":
                ewsStatus = TaskStatusType.WAITING_ON_OTHERS;
                break;
            case "DEFERRED":
                ewsStatus = TaskStatusType.DEFERRED;
        }
        return ewsStatus;
    }

    /**
     * Returns months 1 to 12, January being 1; a constant not listed returns 0.
     */
    static int mapToZMonth(MonthNamesType month) {
        int mnth = 0;
        switch (month) {
            case JANUARY:
                mnth = 1;
                break;
            case FEBRUARY:
                mnth = 2;
                break;
            case MARCH:
                mnth = 3;
                break;
            case APRIL:
                mnth = 4;
                break;
            case MAY:
                mnth = 5;
                break;
            case JUNE:
                mnth = 6;
                break;
            case JULY:
                mnth = 7;
                break;
            case AUGUST:
                mnth = 8;
                break;
            case SEPTEMBER:
                mnth = 9;
                break;
            case OCTOBER:
                mnth = 10;
                break;
            case NOVEMBER:
                mnth = 11;
                break;
            case DECEMBER:
                mnth = 12;
                break;
        }
        return mnth;
    }

    /**
     * FIRST to FOURTH map to 1 to 4, and LAST maps to -1. -1 is also the starting value, so a
     * constant not listed here returns the same -1 as LAST.
     */
    static int mapToWeekDayIndexZ(DayOfWeekIndexType dowI) {
        int index = -1;
        switch (dowI) {
            case FIRST:
                index = 1;
                break;
            case SECOND:
                index = 2;
                break;
            case THIRD:
                index = 3;
                break;
            case FOURTH:
                index = 4;
                break;
            case LAST:
                index = -1;
                break;
        }
        return index;
    }

    /**
     * Maps each EWS day to the matching ZWeekDay constant; anything else leaves null.
     */
    static ZWeekDay mapToZWkDay(DayOfWeekType d) {
        ZWeekDay weekDay = null;
        switch (d) {
            case SUNDAY:
                weekDay = ZWeekDay.SU;
                break;
            case MONDAY:
                weekDay = ZWeekDay.MO;
                break;
            case TUESDAY:
                weekDay = ZWeekDay.TU;
                break;
            case WEDNESDAY:
                weekDay = ZWeekDay.WE;
                break;
            case THURSDAY:
                weekDay = ZWeekDay.TH;
                break;
            case FRIDAY:
                weekDay = ZWeekDay.FR;
                break;
            case SATURDAY:
                weekDay = ZWeekDay.SA;
                break;
            default:
                break;
        }
        return weekDay;
    }

    /**
     * Delegates with addMessageRfc822Attachment set to false, so embedded messages are never
     * returned as attachments themselves.
     */
    public static List<MailAttachment> getAttachments(MimeMessage mimeMsg, long size, String digest, String itemId,
                                                      boolean indexingEnabled, String ownerId, Invite invite)
            throws LorlanixOperationException {
        return getAttachments(mimeMsg, size, digest, itemId, indexingEnabled, ownerId, false, invite);
    }

    /**
     * Collects the attachments to expose for a message. Without an invite, every top-level or
     * inline part qualifies. With an invite, only inline parts qualify, plus parts under the
     * embedded message whose invId header equals the invite's mail item id. Any exception is
     * logged and rethrown as LorlanixOperationException.
     */
    public static List<MailAttachment> getAttachments(MimeMessage mimeMsg, long size, String digest, String itemId,
            boolean indexingEnabled, String ownerId, boolean addMessageRfc822Attachment, Invite invite)
            throws LorlanixOperationException {
        List<MailAttachment> fileAttachments = new ArrayList<MailAttachment>();

        try {
            // A null message yields an empty list instead of an error.
            if (mimeMsg == null) {
                return fileAttachments;
            }

            // The ParsedMessage is built from the given content, size and digest, and its part
            // list drives all of the selection below.
            ParsedMessageOptions opt = new ParsedMessageOptions().setContent(mimeMsg)
                    .setAttachmentIndexing(true).setSize(size).setDigest(digest);
            ParsedMessage pm = new ParsedMessage(opt);
            List<MPartInfo> parts = pm.getMessageParts();
            String partName = null;
            String recdInvId = null;
            if (invite != null) {
                // The invite's mail item id as text; it is compared with each embedded message's
                // invId header.
                recdInvId = String.valueOf(invite.getMailItemId());
            }
            MailAttachment attachment = null;
            // A message with neither top-level attachments nor inline parts skips the scan and
            // returns the empty list.
            if (pm.hasAttachments() || hasInlineAttachments(parts)) {
                // Holds the descendants of embedded messages already attached whole, so their
                // parts are not added again one by one.
                List<MPartInfo> addedParts = new ArrayList<MPartInfo>();
                for (MPartInfo part : parts) {
                    boolean isInline = isInlineAttachment(part);
                    if (!addedParts.contains(part) && (part.isTopLevelAttachment() || isInline)) {

                        String contentType = part.getContentType();
                        // Inline plain-text and HTML parts are body content, not attachments, so
                        // they are skipped.
                        if ((contentType.equalsIgnoreCase("text/plain") || contentType.equalsIgnoreCase("text/html"))
                                && isInline) {
                            continue;
                        }

                        attachment = new MailAttachment();
                        String attachName = part.getFilename();

                        MimePart attachmentPart = part.getMimePart();

                        attachment.setContentType(part.getContentType());

                        MimeMessage mm = null;
                        if (part.getContentType().equalsIgnoreCase("message/rfc822")) {

                            String inv = "";
                            // Only the first invId header value is used; a missing header leaves
                            // "", which never equals a non-null invite id.
                            if (part.getMimePart().getHeader("invId") != null) {
                                inv = part.getMimePart().getHeader("invId")[0];
                            }

                            // partName persists across later iterations. Once set, parts after it
                            // whose names start with it, such as "2.1" under "2", pass the check
                            // at the bottom of the loop. This runs before the continue below, so
                            // it works even when the embedded message itself is not attached.
                            if (recdInvId != null && inv.equalsIgnoreCase(recdInvId)) {
                                partName = part.getPartName();
                            }

                            if (!addMessageRfc822Attachment) {
                                continue;
                            } else {
                                // When embedded messages are kept, the message is attached whole,
                                // takes its subject as a name if it has no filename, and has all
                                // its descendants marked as added.
                                mm = Mime.getMessageContent(attachmentPart);
                                if (StringUtils.isEmpty(attachName)) {
                                    attachName = mm.getSubject();
                                }
                                attachment.setMm(mm);
                                if(part.getChildren() != null) {
                                    addChildParts(part.getChildren(), addedParts);
                                }
                            }
                        }
                        // Without an invite every qualifying part is kept. With an invite, only
                        // inline parts and parts under the matched embedded message are kept.
                        if ((partName != null && part.getPartName().startsWith(partName)) || invite == null || isInline) {
                            attachment.setContent(getAttachmentData(attachmentPart));
                            if (attachName == null || attachName.equals("")) {
                                attachName = "Unknown";
                            }
                            // The id has the form "owner_item_name" or "item_name", which
                            // getAttachmentDetails and isValidAttachmentId later split on '_'. For
                            // example, item "257" with no owner and file "a.pdf" gives
                            // "257_a.pdf".
                            if (ownerId != null) {
                                attachment.setAttachmentId(ownerId + "_" + itemId + "_" + attachName);
                            } else {
                                attachment.setAttachmentId(itemId + "_" + attachName);
                            }
                            attachment.setAttachmentName(attachName);
                            // MimePart.getSize returns -1 when JavaMail cannot determine the size.
                            attachment.setSize(part.getMimePart().getSize());
                            attachment.setInline(isInline);
                            // The Content-ID is stored without angle brackets, so "<img1>" becomes
                            // "img1"; the second addAttachmentToMimeMessage overload adds them
                            // back.
                            if (part.getContentID() != null && !part.getContentID().equals("")) {
                                String cid = part.getContentID();
                                cid = cid.replace("<", "");
                                cid = cid.replace(">", "");
                                attachment.setContentId(cid);
                            }

                            // Whether two attachments count as duplicates depends on how
                            // MailAttachment defines equality.
                            if (!fileAttachments.contains(attachment)) {
                                fileAttachments.add(attachment);
                            }
                        }
                    }
                }
            }
            return fileAttachments;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error parsing attachments", e);
            throw new LorlanixOperationException("Error parsing the mime content, " +e.getMessage());
        }
    }

    /**
     * Adds each child and then, depth-first, its own children, so every descendant ends up in
     * addedParts before its later siblings.
     */
    private static void addChildParts(List<MPartInfo> childParts, List<MPartInfo> addedParts) {
        for(MPartInfo part: childParts) {
            addedParts.add(part);
            if(part.getChildren() != null) {
                addChildParts(part.getChildren(), addedParts);
            }
        }
    }

    /**
     * Knows one Windows zone name; any other name returns null, and a null name throws
     * NullPointerException from the string switch.
     */
    public static String mapToZTZId(String ewzTZName) {
        String tzId = null;
        switch (ewzTZName) {
            case "India Standard Time":
                tzId = "Asia/Kolkata";
                break;
        }
        return tzId;
    }

    /**
     * Prefers the property name. Without one, it uses the tag, or else the property id
     * upper-cased, and only in that fallback path is numeric text converted through
     * EwsUtil.converToHex.
     */
    public static String extractEwsExtProperty(PathToExtendedFieldType extField) {

        String tag = extField.getPropertyName();
        if(tag == null) {
            tag = extField.getPropertyTag();
            if(tag == null) {
                tag = String.valueOf(extField.getPropertyId()).toUpperCase();
            }

            if(ContactUtil.isNumber(tag)) {
                tag = EwsUtil.converToHex(tag);
            }
        }
        return tag;
    }

    /**
     * Creates a tag for each category name the mailbox lacks, with color byte 0. A lookup
     * ServiceException is only logged and the name is treated as missing, so creation is then
     * tried. A ServiceException from createTag stops the loop, and the remaining names are not
     * processed.
     */
    public static void createNonExistingCatgOnLorlanix(List<String> categories, Mailbox mailbox, OperationContext octxt) throws ServiceException {
        for(String tag: categories) {
            Tag zTag = null;
            try {
                zTag = (Tag)mailbox.getTagByName(octxt, tag);
            } catch (ServiceException e) {
                LorlanixLog.ews.errorQuietly("Error creating tag", e);
            }
            if(zTag == null) {
                mailbox.createTag(octxt, tag, (byte)0);
            }
        }
    }

    /**
     * Builds one InternetAddress per attendee, from its address and its CN as the personal name.
     * setPersonal encodes non-ASCII names and throws UnsupportedEncodingException if it cannot. An
     * empty list gives an empty result.
     */
    public static List<Address> getAddrList(List<ZAttendee> attendeeList) throws UnsupportedEncodingException {
        List<Address> toAddrList = new ArrayList<Address>();
        for(ZAttendee attendee: attendeeList) {
            InternetAddress ia = new InternetAddress();
            ia.setAddress(attendee.getAddress());
            ia.setPersonal(attendee.getCn());
            toAddrList.add(ia);
        }
        return toAddrList;
    }

    /**
     * Copies the part's decoded content (transfer encoding removed by getInputStream) into a byte
     * array in 8 KB chunks.
     */
    public static byte[] getAttachmentData(MimePart attachmentPart) throws IOException, MessagingException {
        BufferedInputStream bis = new BufferedInputStream(attachmentPart.getInputStream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readCount = -1;
        while((readCount = bis.read(buffer)) != -1) {
            baos.write(buffer, 0, readCount);
        }
        bis.close();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Unlike getMimeContent, this uses getRawInputStream, so the body keeps its transfer encoding,
     * and the headers are not included. The bytes are turned into a String with the platform
     * default charset.
     */
    public static String getMimeContent2(MimeMessage mm) throws IOException, MessagingException {
        BufferedInputStream bis = new BufferedInputStream(mm.getRawInputStream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readCount = -1;
        while((readCount = bis.read(buffer)) != -1) {
            baos.write(buffer, 0, readCount);
        }
        bis.close();
        baos.close();
        return new String(baos.toByteArray());
    }

    /**
     * The id is "owner_id" when an owner is given, otherwise the plain number; for example, owner
     * "u1" and id 257 give "u1_257". A change key of 0 is treated as absent and not set.
     */
    public static ItemIdType createItemIdType(int id, int changeKey, String ownerId) {
        ItemIdType idType = new ItemIdType();
        if(ownerId == null) {
            idType.setId(String.valueOf(id));
        } else {
            idType.setId(ownerId +"_"+ id);
        }
        if(changeKey != 0) {
            idType.setChangeKey(String.valueOf(changeKey));
        }
        return idType;
    }

    /**
     * A nonzero instanceId takes priority and gives "id-instance" with no owner prefix; for
     * example, 257 and 3 give "257-3". Otherwise the id is formed as in the three-argument
     * overload.
     */
    public static ItemIdType createItemIdType(int id, int changeKey, String ownerId, int instanceId) {
        ItemIdType idType = new ItemIdType();
        if(instanceId != 0) {
            idType.setId(id + "-" +instanceId);
        } else if(ownerId == null) {
            idType.setId(String.valueOf(id));
        } else {
            idType.setId(ownerId +"_"+ id);
        }
        if(changeKey != 0) {
            idType.setChangeKey(String.valueOf(changeKey));
        }
        return idType;
    }

    /**
     * Unindexed paths return their field URI. Any other path is cast to an indexed path and
     * returns "uri:index", so an extended-field path throws ClassCastException here.
     */
    public static String getItemFieldName(BasePathToElementType fieldToUpdate) {
        String fieldName = null;
        if (fieldToUpdate instanceof PathToUnindexedFieldType) {
            PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) fieldToUpdate;
            fieldName = fieldProp.getFieldURI().value();
        } else {
            PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) fieldToUpdate;
            fieldName = fieldProp.getFieldURI().value();
            fieldName = fieldName + ":" + fieldProp.getFieldIndex();
        }
        return fieldName;
    }

    /**
     * Resolves the account by id through Provisioning and returns that account's mailbox from
     * MailboxManager.
     */
    public static Mailbox getGrantorMailbox(String ownerId) throws ServiceException {

        Provisioning prov = Provisioning.getInstance();
        Account ownerAcct = prov.get(Key.AccountBy.id, ownerId);
        Mailbox mailboxOwnr = MailboxManager.getInstance().getMailboxByAccount(ownerAcct);

        return mailboxOwnr;

    }

    /**
     * Same as getGrantorMailbox, but resolves the account by its name.
     */
    public static Mailbox getGrantorMailboxByEmail(String emailId) throws ServiceException {

        Provisioning prov = Provisioning.getInstance();
        Account ownerAcct = prov.get(Key.AccountBy.name, emailId);

        Mailbox mailboxOwnr = MailboxManager.getInstance().getMailboxByAccount(ownerAcct);

        return mailboxOwnr;

    }

    /**
     * The rights are those the context holds on the item's folder, not on the item itself, in
     * ACL.rightsToString form. itemId must be decimal or Integer.parseInt throws
     * NumberFormatException.
     */
    public static String getPermissionRightsForItem(String ownerId, String itemId, OperationContext octxt, Account granteeAcct)
            throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account ownerAcct = prov.get(Key.AccountBy.id, ownerId);
        Mailbox ownerMailbox = MailboxManager.getInstance().getMailboxByAccount(ownerAcct);
        int id = Integer.parseInt(itemId);
        MailItem item = (MailItem)ownerMailbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
        int folderId = item.getFolderId();
        Folder ownerFoldr = (Folder)ownerMailbox.getFolderById(octxt, folderId);
        short rights = ownerMailbox.getEffectivePermissions(octxt, ownerFoldr.getId(), ownerFoldr.getType());
        String rightsStr = ACL.rightsToString(rights);
        return rightsStr;
    }

    /**
     * True when the text before the first '_' contains a '-'. For example, "a-b_12_file" gives
     * true and "12_file" gives false; an id without '_' is always false.
     */
    public static boolean isSharedItemAttachment(String itemId) {
        if(itemId.indexOf("_") != -1) {
            String[] idParts = itemId.split("_");
            if(idParts[0].contains("-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the message's whole content with a multipart/mixed of the non-inline attachments
     * only; inline entries are skipped and any earlier body is lost. A null or text/plain content
     * type is sent as application/octet-stream. saveChanges then refreshes the headers from the
     * new content.
     */
    public static void addAttachmentToMimeMessage(List<MailAttachment> fileAttachments, MimeMessage mm) throws MessagingException {
        MimeMultipart multi = new ZMimeMultipart("mixed");
        for(MailAttachment attach: fileAttachments) {
            if(attach.isInline()) {
                continue;
            }
            ContentDisposition cdisp = new ContentDisposition("attachment");
            cdisp.setParameter("filename", attach.getAttachmentName());
            String contentType = attach.getContentType() == null ? "application/octet-stream" : attach.getContentType();
            MimeBodyPart bp = new ZMimeBodyPart();
            bp.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.getContent(), contentType)));
            bp.addHeader("Content-Disposition", cdisp.toString());
            if(attach.getContentType() != null && !attach.getContentType().equalsIgnoreCase("text/plain")) {
                bp.addHeader("Content-Type", attach.getContentType());
            } else {
                bp.addHeader("Content-Type", "application/octet-stream");
            }
            multi.addBodyPart(bp);
        }
        mm.setContent(multi);
        mm.saveChanges();
    }

    /**
     * Builds the tree mixed → related → alternative (text, html), with inline parts as siblings of
     * the alternative inside related and regular attachments after related inside mixed. Both text
     * and HTML parts are always present, empty when their input is null.
     */
    public static void addAttachmentToMimeMessage(MimeMessage mm, String plainText, String html,
                                                  List<MailAttachment> fileAttachments)
            throws MessagingException {

        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeMultipart related = new MimeMultipart("related");
        MimeMultipart alternative = new MimeMultipart("alternative");

        // Add plain text part (empty if none)
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(plainText == null ? "" : plainText, "UTF-8");
        alternative.addBodyPart(textPart);

        // Add HTML part (empty if none)
        MimeBodyPart htmlPart = new MimeBodyPart();
        if (html != null) {
            // setText marks the part as text/plain, so the Content-Type header must be set after
            // it to make the part text/html with the UTF-8 charset.
            ContentType ct = new ContentType("text/html");
            ct.setParameter("charset", "UTF-8");
            htmlPart.setText(html, "UTF-8");
            htmlPart.setHeader("Content-Type", ct.toString());
        } else {
            htmlPart.setText("", "UTF-8");
        }
        alternative.addBodyPart(htmlPart);
        MimeBodyPart alternativeWrapper = new MimeBodyPart();
        alternativeWrapper.setContent(alternative);
        related.addBodyPart(alternativeWrapper);

        for(MailAttachment attach: fileAttachments) {
            if(!attach.isInline()) {
                continue;
            }

            MimeBodyPart inlinePart = new MimeBodyPart();
            inlinePart.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.getContent(), attach.getContentType())));
            // The stored Content-ID has no angle brackets, so they are added back here for cid:
            // references in the HTML to match.
            inlinePart.setHeader("Content-ID", "<" + attach.getContentId() + ">");
            ContentDisposition inlineDisp = new ContentDisposition("inline");
            inlineDisp.setParameter("filename", attach.getAttachmentName());
            inlinePart.setHeader("Content-Disposition", inlineDisp.toString());
            related.addBodyPart(inlinePart);
        }

        final MimeBodyPart relatedWrapper = new MimeBodyPart();
        relatedWrapper.setContent(related);
        mixed.addBodyPart(relatedWrapper);

        for(MailAttachment attach: fileAttachments) {
            // Inline attachments were already placed in the related part, so only the others go
            // into mixed here.
            if(attach.isInline() || attach.isInline()) {
                continue;
            }

            MimeBodyPart attachmentPart = new MimeBodyPart();
            String contentType = attach.getContentType() == null ? "application/octet-stream" : attach.getContentType();
            attachmentPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.getContent(), contentType)));
            ContentDisposition cdisp = new ContentDisposition("attachment");
            cdisp.setParameter("filename", attach.getAttachmentName());
            attachmentPart.addHeader("Content-Disposition", cdisp.toString());
            if(attach.getContentType() != null && !attach.getContentType().equalsIgnoreCase("text/plain")) {
                attachmentPart.addHeader("Content-Type", attach.getContentType());
            } else {
                attachmentPart.addHeader("Content-Type", "application/octet-stream");
            }
            mixed.addBodyPart(attachmentPart);
        }

        mm.setContent(mixed);
        mm.saveChanges();
    }


    /**
     * A shared folder id (one that FolderUtil.isSharedItem accepts) makes the item load from the
     * owner's mailbox; otherwise the caller's mailbox is used. The type is passed through to
     * getItemById.
     */
    public static MailItem getMailItem(String folderId, int itemId,
                                               Mailbox mailbox, OperationContext octxt,
                                               MailItem.Type type) throws ServiceException {
        MailItem item = null;
        if(FolderUtil.isSharedItem(folderId)) {
            Pair<String, String> ids = FolderUtil.parseItemId(folderId);
            String ownerId = (String) ids.getFirst();
            Mailbox targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
            item = (MailItem) targetMailbox.getItemById(octxt, itemId, type);
        } else  {
            item = (MailItem) mailbox.getItemById(octxt, itemId, type);
        }
        return item;
    }

    /**
     * Picks the first non-null of the property tag, property set id, distinguished set name and
     * property name, in that order. Numeric text is then converted with EwsUtil.converToHex.
     */
    public static String getPropertyName(PathToExtendedFieldType fieldPath) {
        String name = null;
        if(fieldPath.getPropertyTag() != null) {
            name = fieldPath.getPropertyTag();
        } else if(fieldPath.getPropertySetId() != null) {
            name = fieldPath.getPropertySetId();
        } else if(fieldPath.getDistinguishedPropertySetId() != null) {
            name = fieldPath.getDistinguishedPropertySetId().name();
        } else if(fieldPath.getPropertyName() != null) {
            name = fieldPath.getPropertyName();
        }

        if(ContactUtil.isNumber(name)) {
            name = EwsUtil.converToHex(name);
        }
        return name;
    }

    /**
     * The device entry is either a plain "true"/"false" or a ':'-separated list of "key_status" or
     * "owner_folder_status" entries. For example, with the entry "u1_257_true:12_false" and value
     * "u1_257", the result is true. A missing device entry returns false, and when no list entry
     * matches, the incoming syncComplete is returned unchanged.
     */
    private static boolean getSyncStatus(String deviceId, boolean syncComplete,
                                         MailItem.CustomMetadata syncData, String value) {
        String existingValue = (String) syncData.get(deviceId);
        if (existingValue == null) {
            LorlanixLog.ews.debug("SyncData does not contain sync information for device %s", deviceId);
            return false;
        }

        if (existingValue.equals(Boolean.toString(Boolean.FALSE))
                || existingValue.equals(Boolean.toString(Boolean.TRUE))) {
            syncComplete = existingValue.equals("true");
            return syncComplete;
        } else {
            // Entries look like "<id>_<status>" or "<owner>_<folder>_<status>", separated by ':'
            String[] tempArray = existingValue.split(":");

            for (int i = 0; i < tempArray.length; i++) {
                String[] tempData =  tempArray[i].split("_");
                String statusData = null;
                String test = null;
                if(tempData.length == 3) {
                    test = tempData[0] + "_" + tempData[1];
                    statusData = tempData[2];
                } else {
                    test = tempData[0];
                    statusData = tempData[1];
                }

                if (test.equals(value)) {
                    syncComplete = statusData.equals("true");
                    return syncComplete;
                }
            }
        }
        return syncComplete;
    }

    /**
     * A null mailbox counts as complete. Otherwise the initial-sync metadata is read from a folder
     * chosen by item type: 10 for appointments, 7 for contacts, 15 for tasks, and 2 for everything
     * else. The lookup key joins the owner part of itemId with the item's folder id; for example,
     * owner "u1" and folder 257 give "u1_257". With no metadata on that folder the result is
     * false.
     */
    public static boolean isMtptFolderInitialSyncComplete(Mailbox mailbox, MailItem mailItem,
                                                          String deviceId, String itemId) throws ServiceException {
        if (mailbox == null) {
            return true;
        } else {
            boolean syncComplete = false;
            OperationContext octxt = new OperationContext(mailbox);
            int targetFolderId = 2;

            if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
                targetFolderId = 10;
            } else if (mailItem.getType() == MailItem.Type.CONTACT) {
                targetFolderId = 7;
            } else if(mailItem.getType() == MailItem.Type.TASK) {
                targetFolderId = 15;
            }

            Folder folder = mailbox.getFolderById(octxt, targetFolderId);
            MailItem.CustomMetadata syncData = null;

            Pair<String, String> mtptData = FolderUtil.parseItemId(itemId);
            String value = (String) mtptData.getFirst() + "_" + mailItem.getFolderId();

            syncData = (MailItem.CustomMetadata) folder.getCustomData("EWS_INITIAL_SYNC");

            if (syncData != null) {
                syncComplete = getSyncStatus(deviceId, syncComplete, syncData, value);
            }

            return syncComplete;
        }
    }

    /**
     * The operation context is built for the requesting user's account id, so the permissions
     * returned are that user's rights on the item inside the owner's mailbox.
     */
    public static short getEffectiveRights(String userAcctId, String ownerId, MailItem item) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account ownerAcct = prov.get(Key.AccountBy.id, ownerId);
        Mailbox mailboxOwnr = MailboxManager.getInstance().getMailboxByAccount(ownerAcct);
        OperationContext octxt = new OperationContext(userAcctId);
        short rights = mailboxOwnr.getEffectivePermissions(octxt, item.getId(), item.getType());

        return rights;
    }

    /**
     * Returns a sorted copy holding every input item, ordered by SyncItem's natural order; the
     * input list is not changed. The paired id is that of the last item in the sorted order, but
     * only when the list is non-empty and hasMoreData is true; otherwise it is -1.
     */
    public static Pair<List<SyncItem>, Integer> populateListToMaxItemLimit(List<SyncItem> syncItems, int limit,
                                                                           int lastItemIdReturned, int actualDataSize,
                                                                           boolean hasMoreData) {

        LorlanixLog.ews.debug("Size of data to be synched %s, and more data is available: %s", syncItems.size(), hasMoreData);
        List<SyncItem> limitSyncItems = new ArrayList<SyncItem>();
        limitSyncItems.addAll(syncItems);
        Collections.sort(limitSyncItems);
        int itemId = -1;
        if(syncItems.size() != 0 && hasMoreData) {
            itemId = limitSyncItems.get(limitSyncItems.size() -1).getId();
        }

        List<SyncItem> syncItemList = new ArrayList<SyncItem>();
        syncItemList.addAll(limitSyncItems);
        LorlanixLog.ews.debug("Last item id returned during this sync: %s", itemId);
        return new Pair<>(syncItemList, itemId);
    }

    /**
     * Unlike the int overloads, the change key is always set, so a change key of 0 becomes "0".
     */
    public static ItemIdType createItemIdType(String id, int changeKey, String ownerId) {
        ItemIdType idType = new ItemIdType();
        if(ownerId == null) {
            idType.setId(String.valueOf(id));
        } else {
            idType.setId(ownerId +"_"+ id);
        }
        idType.setChangeKey(String.valueOf(changeKey));
        return idType;
    }

    /**
     * The default invite gives "calId_name", and any other invite gives "calId-instance_name".
     * Either form is prefixed with "owner_" when an owner is given; for example, owner "u1",
     * calendar 40, instance 2 and a non-default invite give "u1_40-2_name".
     */
    public static String createCalAttachmentId(CalendarItem zCal, Invite invite, String attachmentName, String ownerId, int instanceId) {
        Invite defaultInv = zCal.getDefaultInviteOrNull();
        StringBuilder builder = new StringBuilder();
        if(ownerId != null) {
            builder.append(ownerId + "_");
        }
        if(invite.getMailItemId() == defaultInv.getMailItemId()) {
            builder.append(zCal.getId() + "_");
        } else {
            builder.append(zCal.getId() + "-" + instanceId + "_");
        }
        builder.append(attachmentName);
        return builder.toString();
    }

    /**
     * Returns null, not an error, when no account has that name.
     */
    public static String getAccountId(String emailAddress) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account ownerAcct = prov.get(Key.AccountBy.name, emailAddress);
        return ownerAcct == null ? null : ownerAcct.getId();
    }

    /**
     * Scans from the end and returns the last entry that has a mail item and is not a DELETE
     * change, or null if none does. getServerKey takes its modified sequence from this item.
     */
    public static SyncItem getUpdateOrCreateItem(List<SyncItem> syncItems) {
        int size = syncItems.size();
        SyncItem item = null;

        for(int i=size-1; i >= 0; i--) {
            SyncItem syncItem = syncItems.get(i);
            if(syncItem.getMailItem() != null && syncItem.getChangeType() != MailItemChangeType.DELETE) {
                item = syncItem;
                break;
            }
        }
        if(item != null) {
            LorlanixLog.ews.info("SyncKey item :" + item.getId() + "," + item.getModSequence());
        }
        return item;
    }

    /**
     * Without an owner, "257-3" gives (257, 3) and "257" gives (257, -1). With an owner,
     * everything up to and including the first '_' is dropped first, so "u1_257-3" gives (257, 3).
     * Non-numeric pieces throw NumberFormatException.
     */
    public static Pair<Integer, Integer> parseItemIdAndIndex(String id, String ownerId) {
        Pair<Integer, Integer> iids = null;
        int iid = -1;
        int index = -1;

        if(StringUtil.isNullOrEmpty(ownerId)) {
            if(id.indexOf("-") != -1) {
                String[] ids = id.split("-");
                iid = Integer.parseInt(ids[0]);
                index = Integer.parseInt(ids[1]);
            } else {
                iid = Integer.parseInt(id);
            }
        } else {
            String temp = id.substring(id.indexOf("_") + 1);
            if(temp.indexOf("-") != -1) {
                String[] ids = temp.split("-");
                iid = Integer.parseInt(ids[0]);
                index = Integer.parseInt(ids[1]);
            } else {
                iid = Integer.parseInt(temp);
            }
        }
        iids = new Pair<>(iid, index);
        return iids;
    }

    /**
     * Recurses through the children of multipart/mixed parts. For the other accepted type, it adds
     * the direct children to bpParts once each. Any exception is printed and ends the walk of that
     * part.
     */
    private static void getBodyPart(MimeBodyPart bp, List<ZMimeBodyPart> bpParts) {
        try {
            if (bp.isMimeType("multipart/mixed") || bp.isMimeType("message/rfc822")) {
                Multipart mp = (Multipart) bp.getContent();

                for (int i = 0; i < mp.getCount(); i++) {
                    ZMimeBodyPart zbt = (ZMimeBodyPart) mp.getBodyPart(i);
                    if(bp.isMimeType("multipart/mixed")) {
                        getBodyPart(zbt, bpParts);
                    } else {
                        if(!bpParts.contains(zbt)) {
                            bpParts.add((ZMimeBodyPart) zbt);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * prevFolders holds "modseq:folderId" entries. The folder of the first entry, in list order,
     * whose modseq is at least the given one is returned. For example, with "5:2;9:7", modseq 6
     * gives 7, 3 gives 2 and 10 gives -1. At most maxFolderTracking entries are read, and a
     * malformed entry gives -1.
     */
    public static int getPrevFolderAtModseq(int modseq, String prevFolders, int maxFolderTracking) {
        if (StringUtil.isNullOrEmpty(prevFolders)) {
            return -1;
        }

        // Entries are "<modseq>:<folderId>" separated by ';'
        String[] modseq2FolderId = prevFolders.split(";");

        if (modseq2FolderId.length > 0) {
            int index = 0;
            try {
                while (index < modseq2FolderId.length && index < maxFolderTracking) {
                    String md2id = modseq2FolderId[index++];
                    String[] pair = md2id.split(":");
                    int md = Integer.parseInt(pair[0]);
                    if (modseq <= md) {
                        return Integer.parseInt(pair[1]);
                    }
                }
            } catch(Exception e) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Strips a trailing instance index. "257-3" has two '-' pieces and gives "257". A UUID has
     * four dashes, so a UUID plus a suffix splits into six pieces and everything before the last
     * '-' is kept. Ids of any other shape are returned unchanged.
     */
    public static String getItemId(String sharedItemId) {
        String itemId = sharedItemId;
        if(sharedItemId.indexOf("-") != -1) {
            if(sharedItemId.split("-").length == 2) {
                itemId = sharedItemId.split("-")[0];
            } else if(sharedItemId.split("-").length == 6) {
                int index = sharedItemId.lastIndexOf('-');
                itemId = sharedItemId.substring(0, index);
            }

        }
        return itemId;
    }

    /**
     * The counterpart of getItemId: it returns the text after the instance '-' for the same two
     * shapes, and null for every other shape.
     */
    public static String getInstanceIndex(String sharedItemId) {
        String instanceIndex = null;
        if(sharedItemId.indexOf("-") != -1) {
            if(sharedItemId.split("-").length == 2) {
                instanceIndex = sharedItemId.split("-")[1];
            } else if(sharedItemId.split("-").length == 6) {
                int index = sharedItemId.lastIndexOf('-');
                instanceIndex = sharedItemId.substring(index+1);
            }

        }
        return instanceIndex;
    }

    /**
     * Chooses a case-insensitive pattern by device family, from the lowercase device-id prefix,
     * and passes it to Mailbox.getConfig. Without a folder id, keys ending ":Folder" are searched.
     * With one, the pattern ends ":type:folderId", and if that finds nothing, ":type" followed by
     * anything. A ServiceException is logged and null is returned.
     */
    public static String getPreviousId(String deviceId, MailItem.Type type, OperationContext octxt, String folderId, String clientKey, Mailbox mailbox) {
        String previousId = null;
        try {
            String temp = deviceId.toLowerCase();
            Pattern pattern = null;
            if(StringUtil.isNullOrEmpty(folderId)) {
                if(temp.startsWith("macoutlook")) {
                    pattern = Pattern.compile("(macoutlook/\\(intelxmacosxversion)(\\(Build[A-Z]\\))??\\):Folder", Pattern.CASE_INSENSITIVE);
                } else if(temp.startsWith("macosx")) {
                    pattern = Pattern.compile("macosx.*:Folder", Pattern.CASE_INSENSITIVE);
                } else if(temp.startsWith("mac+os+x")) {
                    pattern = Pattern.compile("mac\\+os\\+x.*:Folder", Pattern.CASE_INSENSITIVE);
                }
                previousId = mailbox.getConfig(octxt, pattern);
            } else {
                if(temp.startsWith("macoutlook")) {
                    pattern = Pattern.compile("(macoutlook/\\(intelxmacosxversion)(\\(Build[A-Z]\\))??\\):"+ type + ":" + folderId, Pattern.CASE_INSENSITIVE);
                } else if(temp.startsWith("macosx")) {
                    pattern = Pattern.compile("macosx.*:" + type + ":" + folderId, Pattern.CASE_INSENSITIVE);
                } else if(temp.startsWith("mac+os+x")) {
                    pattern = Pattern.compile("mac\\+os\\+x.*:" + type + ":" + folderId, Pattern.CASE_INSENSITIVE);
                }
                previousId = mailbox.getConfig(octxt, pattern);
                if (previousId == null) {
                    // Fall back to any folder of the same item type
                    if(temp.startsWith("macoutlook")) {
                        pattern = Pattern.compile("(macoutlook/\\(intelxmacosxversion)(\\(Build[A-Z]\\))??\\):" + type + ".*", Pattern.CASE_INSENSITIVE);
                    } else if(temp.startsWith("macosx")) {
                        pattern = Pattern.compile("macosx.*:" + type + ".*", Pattern.CASE_INSENSITIVE);
                    } else if(temp.startsWith("mac+os+x")) {
                        pattern = Pattern.compile("mac\\+os\\+x.*:" + type + ".*", Pattern.CASE_INSENSITIVE);
                    }
                    previousId = mailbox.getConfig(octxt, pattern);
                }
            }
        } catch (ServiceException e) {
            LorlanixLog.ews.info("Error while finding the matching device info, during sync info.");
            LorlanixLog.ews.debug(e);
        }

        LorlanixLog.ews.debug("Recd: %s , returning : %s", deviceId, previousId);
        return  previousId;
    }

    /**
     * Delegates with a null sync token, so the new version comes from the item's own modified
     * sequence.
     */
    public static String getServerKey(SyncState serverSyncState, SyncKey syncKey,
                                      List<SyncItem> syncItems, String serverKey) throws LorlanixOperationException {
        return getServerKey(serverSyncState, syncKey, syncItems, serverKey, null);
    }

    /**
     * When there are items and one of them is an update or create, the sync state is forced to
     * that item's modified sequence, or to the sync token when one is given. Otherwise the state
     * is refreshed at its current mod sequence. The server key is then built from the new version,
     * replacing the incoming serverKey value. The state is committed only when items were returned
     * or the client key differs from the confirmed one. A non-numeric syncToken throws
     * NumberFormatException, which is not wrapped.
     */
    public static String getServerKey(SyncState serverSyncState, SyncKey syncKey,
                                      List<SyncItem> syncItems, String serverKey,
                                      String syncToken) throws LorlanixOperationException {
        try {
            int newVersion;
            if (syncItems.size() > 0) {
                SyncItem item = getUpdateOrCreateItem(syncItems);
                if (item != null && item.getMailItem() != null) {
                    if(syncToken == null) {
                        newVersion = serverSyncState.forceUpdateSyncState(item.getMailItem().getModifiedSequence(),
                                CollectionSync.FilterType.PAST_ALL);
                    } else {
                        newVersion = serverSyncState.forceUpdateSyncState(Integer.parseInt(syncToken),
                                CollectionSync.FilterType.PAST_ALL);
                    }
                } else {
                    newVersion = serverSyncState.updateSyncState(serverSyncState.getModSequence(),
                            CollectionSync.FilterType.PAST_ALL, true, false);
                }
            } else {
                newVersion = serverSyncState.updateSyncState(serverSyncState.getModSequence(),
                        CollectionSync.FilterType.PAST_ALL, true, false);
            }

            serverKey = syncKey.getServerKey(newVersion);

            boolean metaDataChanged = false;
            if (syncKey.getClientSyncKey() != serverSyncState.getClientConfirmedSyncKey()) {
                metaDataChanged = true;
            }
            if (syncItems.size() > 0 || metaDataChanged) {
                serverSyncState.commit();
            }

            return serverKey;
        } catch (ServiceException | LorlanixSyncException e) {
            LorlanixLog.ews.errorQuietly("Error storing item sync state meta data to the database", e);
            throw new LorlanixOperationException("Error is synchronizing folder items. " + e);
        }
    }

    /**
     * A shared id gives (owner, folder), and a plain id gives (null, folder). The folder part must
     * be decimal or Integer.parseInt throws NumberFormatException.
     */
    public static Pair<String, Integer> getOwnerAndFolderIds(String reqFolderId) {
        String ownerId = null;
        int folderId = -1;
        if(FolderUtil.isSharedItem(reqFolderId)) {
            Pair<String, String> mtpt = FolderUtil.parseItemId(reqFolderId);
            ownerId = (String) mtpt.getFirst();
            folderId = Integer.parseInt((String) mtpt.getSecond());
        } else {
            folderId = Integer.parseInt(reqFolderId);
        }
        Pair<String, Integer> ownerFolderIdPair = new Pair(ownerId, folderId);
        return ownerFolderIdPair;
    }

    /**
     * A null owner means the caller's own mailbox; otherwise the owner's mailbox is resolved by
     * account id.
     */
    public static Mailbox getTargetMailbox(Mailbox mailbox, String ownerId) throws ServiceException {
       Mailbox targetMailbox ;
        if(ownerId == null) {
            targetMailbox = mailbox;
        } else {
            targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
        }
        return targetMailbox;
    }

    /**
     * If an invite with the same recurrence id is already cancelled, nothing is stored or sent and
     * false is returned. Otherwise the cancel invite is stored first, so it remains stored even if
     * sending then throws. The cancel message goes out only for the two "send" cancellation types,
     * compared by ordinal. True is returned whether or not a message was sent.
     */
    public static boolean cancelAppointmentInstance(CalendarItem calItem, Invite cancelInvite, OperationContext octxt,
                                                    Mailbox targetMailbox, int folderId, int cancellationType,
                                                    Account account, String text)
            throws ServiceException, UnsupportedEncodingException {
        Invite[] invites = calItem.getInvites();
        boolean ignoreCancel = false;

        for(Invite invite : invites) {
            if(invite.getRecurId() != null && invite.getRecurId().equals(cancelInvite.getRecurId())
                    && "CANC".equals(invite.getStatus())){
                ignoreCancel = true;
                break;
            }
        }

        if(!ignoreCancel) {
            targetMailbox.addInvite(octxt, cancelInvite, folderId);
            ZCalendar.ZVCalendar iCal = cancelInvite.newToICalendar(true);
            List<Address> toAddrList = ItemUtil.getAddrList(cancelInvite.getAttendees());
            if(cancellationType == EwsConstants.MeetingCancelType.SEND_ONLY_TO_ALL.ordinal()
                    || cancellationType == EwsConstants.MeetingCancelType.SEND_TO_ALL_AND_SAVE_COPY.ordinal()) {
                MimeMessage cancelMsg = CalendarMailSender.createCancelMessage(account, account, true, false, toAddrList, calItem, cancelInvite, text, iCal);
                MailSender mailSender = CalendarMailSender.getCalendarMailSender(targetMailbox);
                mailSender.sendMimeMessage(octxt, targetMailbox, cancelMsg);
            }
            return  true;
        }

        return false;
    }

    /**
     * Only an id with exactly two '_' segments is reduced, to its second segment: "u1_257" gives
     * "257", while "u1_257_file" and "257" come back unchanged.
     */
    public static String extractItemId(String id) {
        String itemIdPart = id;
        if (id.contains("_")) {
            String[] parts = id.split("_");
            if (parts.length == 2) {
                itemIdPart = parts[1];
                return itemIdPart;
            }
        }
        return itemIdPart;
    }

    /**
     * Matches the whole string: five hex groups of lengths 8, 4, 4, 4 and 12 separated by '/',
     * then '+' and a decimal suffix.
     */
    private static final Pattern MALFORMED_ID_PATTERN = Pattern.compile( "^([a-fA-F0-9]{8})/([a-fA-F0-9]{4})/([a-fA-F0-9]{4})/([a-fA-F0-9]{4})/([a-fA-F0-9]{12})\\+(\\d+)$");
    
    /**
     * Validates the input ID against the malformed pattern. If it matches, the ID is formatted
     * by correcting the section separators. Otherwise, the input ID is returned unchanged.
     *
     * @param id the input string to validate and process
     * @return the formatted ID if malformed, or the original ID if valid/non-matching
     * @throws NullPointerException if the input ID is null
     */
    public static String checkAndFormatId(String id) {
        Objects.requireNonNull(id, "Input ID must not be null");
        
        Matcher matcher = MALFORMED_ID_PATTERN.matcher(id);
        if (matcher.matches()) {
            // Reconstruct the UUID by replacing '/' with '-'
            StringBuilder formattedUuid = new StringBuilder()
                    .append(matcher.group(1))
                    .append("-")
                    .append(matcher.group(2))
                    .append("-")
                    .append(matcher.group(3))
                    .append("-")
                    .append(matcher.group(4))
                    .append("-")
                    .append(matcher.group(5));
            
            // Append the suffix after '+' with '_'
            String suffix = matcher.group(6);
            // For example, "hhhhhhhh/hhhh/hhhh/hhhh/hhhhhhhhhhhh+257" becomes
            // "hhhhhhhh-hhhh-hhhh-hhhh-hhhhhhhhhhhh_257"; a string that only partly fits the
            // pattern is returned as it is.
            return formattedUuid.append("_").append(suffix).toString();
        }
        
        return id;
    }
}
