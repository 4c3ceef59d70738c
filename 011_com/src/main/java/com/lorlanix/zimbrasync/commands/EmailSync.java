/*
 * Maps mail messages to and from WBXML sync elements for an email collection. Server-side messages
 * are read through one of the EmailAdd constructors, which extract addresses, flags, a possibly
 * truncated body, attachment descriptors and a message class. The encode methods then write those
 * fields in a fixed element order, and EmailFetch and EmailChange reuse this with a different
 * verb; for changes outside Drafts, EmailChange writes a reduced element set. Client requests go
 * the other way: parseClientChange fills an EmailChange from parser events, and
 * executeClientChange applies it to the mailbox by saving or sending drafts, toggling read and
 * flag tags or storing categories. Body selection reads the sync object's body preferences and
 * multipart setting, so those must be set before an EmailAdd is constructed or encoded.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.client.ZEmailAddress;
import com.lorlanix.client.ZInvite;
import com.lorlanix.client.ZMessage;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.mime.shim.JavaMailInternetAddress;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.CharsetUtil;
import com.lorlanix.common.util.HtmlBodyTextExtractor;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMessage;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.SendDeliveryReport;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.CalendarAppData;
import com.lorlanix.zimbrasync.data.InternetCPID;
import com.lorlanix.zimbrasync.data.MailboxAppData;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.MailboxMailAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.data.SyncServiceException;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.freeutils.tnef.TNEFUtils;

/**
 * Adds email handling to the collection sync. The static helpers markMessage, flagMessage and
 * sendDeliveryReport each return a modified-sequence value, and executeClientChange passes that
 * value back as the result of a client change.
 */
public class EmailSync extends CollectionSync {
    public static final String CONTENT_CLASS_MESSAGE = "urn:content-classes:message";
    public static final String CONTENT_CLASS_CALENDARMESSAGE = "urn:content-classes:calendarmessage";
    public static final String FLAG_TYPE_STR = "Flag for follow up";
    /**
     * Truncation limit used whenever no size comes from a preference: parseBody falls back to it
     * when neither a plain-text nor an HTML preference exists, when the request has no body
     * preferences at all, and when the client types checked in parseBody ask for zero.
     */
    public static final int DEFAULT_TRUNC_SIZE = 2 * 1024; // default truncation size
    /**
     * Dispositions set by constructMime on client-added attachments: isInline 1 gets the inline
     * value and every other value gets this one.
     */
    public static final String CONTENT_DISPOSITION_ATTACHMENT = "Attachment";
    public static final String CONTENT_DISPOSITION_INLINE_ATTACHMENT = "inline";
    /**
     * Multipart subtypes used when executeClientChange rebuilds an HTML draft: related holds the
     * HTML with its inline images, alternative holds the text views, and mixed adds the remaining
     * attachments.
     */
    public static final String MULTIPART_ALTERNATIVE = "alternative";
    public static final String MULTIPART_MIXED = "mixed";
    public static final String MULTIPART_RELATED = "related";

    /**
     * Written by its ordinal in encodeMutableProperties, so the constant order sets the wire
     * values: Unknown 0, REPLYTOSENDER 1, REPLYTOALL 2, FORWARD 3. Reordering the constants would
     * change what clients receive.
     */
    private static enum LastVerbExecuted {
        Unknown,
        REPLYTOSENDER,
        REPLYTOALL,
        FORWARD;
    }

    protected static enum FlagStatus {
        CLEAR,
        COMPLETE,
        SET;

        /**
         * Maps a wire FlagStatus integer to a constant. Any value other than 0, 1 or 2 yields
         * null; parseClientChange stores that null, and executeClientChange then makes no flag
         * change.
         */
        public static final FlagStatus getFlagStatus(int status) {
            switch (status) {
            case 0:
                return CLEAR;
            case 1:
                return COMPLETE;
            case 2:
                return SET;
            default:
                return null;
            }
        }

        /**
         * Inverse of the integer mapping. None of the three constants reaches the -1 branch, and a
         * null argument throws NullPointerException, as any switch on a null enum does.
         */
        public static final int getFlagStatus(FlagStatus status) {
            switch (status) {
            case CLEAR:
                return 0;
            case COMPLETE:
                return 1;
            case SET:
                return 2;
            default:
                return -1;
            }
        }

        public static final void encodeFlag(BinarySerializer serializer, FlagStatus flagStatus,
                ProtocolVersion version) throws IOException, BinaryCodecException {
            // A Flag element is written only for protocol 12.0 or later, and only when the
            // serializer, version and status are all non-null; otherwise nothing is written.
            if (version != null && version.isAtLeast12dot0() && flagStatus != null && serializer != null) {
                // Only SET produces a full flag, with FlagStatus 2 and the fixed follow-up
                // FlagType. COMPLETE and CLEAR both fall to the else branch and are both written
                // as FlagStatus 0.
                if (flagStatus == SET) {
                    serializer.openTag("POOMMAIL", "Flag");
                    serializer.integerElement("POOMMAIL", "FlagStatus", getFlagStatus(flagStatus));
                    // TODO: Support other flag type?
                    serializer.textElement("POOMMAIL", "FlagType", FLAG_TYPE_STR);
                    // We don't support following start(due) date, so don't put: StartDate, UtcStartDate, DueDate,
                    // UtcDueDate, ReminderSet, ReminderTime, OrdinalDate, SubOrdinalDate
                    serializer.closeTag();
                } else {
                    serializer.openTag("POOMMAIL", "Flag");
                    serializer.integerElement("POOMMAIL", "FlagStatus", getFlagStatus(CLEAR));
                    serializer.closeTag();
                }
            }
        }
    }

    /**
     * Base for outgoing and incoming email commands. Each instance owns a fresh mail app-data
     * object, which holds the categories loaded by the EmailAdd constructors or parsed in
     * parseClientChange.
     */
    private static abstract class EmailCommand extends AirSyncCommand {
        MailboxMailAppData mailAppData;

        public EmailCommand() {
            mailAppData = new MailboxMailAppData();
        }

        @Override
        MailboxAppData getMailboxAppData() {
            return mailAppData;
        }

        abstract void encode(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException,
                ServiceException, IOException;

        /**
         * -1 means the read state was not supplied, and executeClientChange then skips
         * markMessage. The constructors that build items from messages always set 0 or 1.
         */
        int isUnread = -1;
        /**
         * Null means no flag was supplied: encodeFlag writes nothing and executeClientChange
         * leaves the flagged tag untouched.
         */
        EmailSync.FlagStatus flagStatus = null;
        EmailSync.LastVerbExecuted lastVerbExecuted = null;

        @Override
        public String toString() {
            return itemId + ":UnRead(" + isUnread + "):Flag(" + flagStatus + ")";
        }
    }

    /**
     * Carries every field of one email item. The constructors fill it from a stored message, a
     * remote message or the blocked-sender notice, and parseClientChange fills the same fields
     * from a client request for executeClientChange and constructMime.
     */
    protected class EmailAdd extends EmailCommand {
        String to;
        String cc;
        String bcc;
        String from;
        String subject;
        String replyTo;
        String dateReceived;
        String displayTo;
        /**
         * Defaults to NORMAL. The constructors raise it to HIGH or lower it to LOW from the
         * priority flag bits, and the client parser sets it from the Importance value.
         */
        Priority importance = Priority.NORMAL;
        /**
         * Limit on body characters or MIME bytes sent. It starts as the constructor argument, and
         * parseBody may replace it with the size from the matching body preference.
         */
        int truncationSize;

        /**
         * Written to the client as 0 or 1; it is set to 1 when the body or MIME size exceeds
         * truncationSize.
         */
        int bodyTruncated = 0;
        int bodySize = 0;
        /**
         * Text to send. For client changes it holds the raw Data text, which may be MIME, HTML or
         * plain text depending on bodyType.
         */
        String body;

        /**
         * Used only on the path for protocols below 12.0, by parseBody25 and encodeBody25.
         */
        int mimeTruncated = 0;
        int mimeSize = 0;

        /**
         * The stored-message and notice constructors set msg, and the remote-message constructor
         * sets zMsg. The body encoders stream MIME from whichever is present, msg first.
         */
        Message msg;
        ZMessage zMsg;

        String messageClass;
        /**
         * Null for multipart/signed messages, so that encodeBody writes no ContentClass element.
         */
        String contentClass;

        /**
         * Describes one attachment in both directions. Outgoing entries fill attName, attSize,
         * displayName, attMethod, isInline and contentId. Entries added by the client also carry
         * clientId and the content stream that constructMime wraps.
         */
        public class Attachment {
            String attName;
            int attSize;
            String displayName;
            int attMethod;
            int isInline;
            String contentId;
            String clientId;
            InputStream content;
            String contentLocation;
            String contentType;

            @Override
            public String toString() {
                return "Attachment [attSize=" + attSize + ", displayName=" + displayName + "]";
            }
        }

        /**
         * Collects the client's FileReference values from Attachments/Delete, possibly still in
         * square brackets. executeClientChange strips the brackets before comparing them with
         * references encoded from the stored draft's parts.
         */
        ArrayList<String> fileRef = new ArrayList<String>();

        /**
         * nativeBodyType is the format of the stored content and bodyType the format actually
         * sent. They differ when HTML is detagged into plain text.
         */
        int nativeBodyType;
        int bodyType;
        /**
         * Part index: encodeItemOperationsFetchResponse sets it and encodeMultiPartBody writes it.
         */
        int part;
        /**
         * Stays null when the message has no attachments; both attachment encoders check for null
         * before writing an Attachments element.
         */
        Collection<Attachment> attachments;

        /**
         * Only the stored-message constructor builds this, for meeting messages that have an
         * organizer. When it is non-null, encode appends a MeetingRequest element.
         */
        CalendarAppData.EventData eventData;

        /**
         * Reads the text part into body as at most truncationSize characters, detagging HTML when
         * asked. Example with truncationSize 100 and a text of 300 characters: the string is cut
         * to its first 97 characters plus "...", giving 100 characters and bodyTruncated 1.
         * bodySize is the length measured before the cut.
         */
        private void parseTextPart(MPartInfo textPart, boolean isDetagHtml) throws IOException, MessagingException {
            String charset = textPart.getContentTypeParameter("charset");
            // content-type boundary=ALT_7993719A_3D05_4DCF_B3FA_86AACBE19AFFcharset=utf-8; charset=us-ascii
            if (charset != null) {
                // Cleans charset values from malformed headers. A quoted value such as 'utf-8'
                // loses its quotes, and a value that still starts with charset=, as in the header
                // shown above, loses that prefix. The length check keeps a bare pair of quotes
                // from becoming an empty name.
                if (charset.startsWith("'") && charset.endsWith("'") && charset.length() > 2)
                    charset = charset.substring(1, charset.length() - 1);
                if (charset.startsWith("charset="))
                    charset = charset.substring("charset=".length());
            }
            Charset normalizedCharset = null;
            try {
                // Replaces the charset with its canonical Java name when normalization succeeds.
                // An unsupported name is logged and the raw value kept, and the decoding below may
                // still reject it.
                normalizedCharset = CharsetUtil.normalizeCharset(charset);
                if (normalizedCharset != null)
                    charset = normalizedCharset.name();
            } catch (UnsupportedEncodingException e) {
                LorlanixLog.sync.warn("error when normalizing charset " + charset, e);
            }
            Object content = null;
            // If decoding with the declared charset fails, the raw input stream is used instead,
            // so the stream branch below handles the part.
            try {
                content = textPart.getMimePart().getContent();
            } catch (UnsupportedEncodingException e) {
                content = textPart.getMimePart().getInputStream();
            }
            if (content instanceof InputStream) {
                // HTML is turned into text through a reader for the part's charset. Asking the
                // extractor for one more than truncationSize lets the length check below see that
                // the text overflows. The stream is closed in the finally block here.
                if (isDetagHtml) {
                    Reader reader = Mime.getTextReader((InputStream) content, textPart.getContentType(), charset);
                    try {
                        body = HtmlBodyTextExtractor.extract(reader, truncationSize + 1);
                    } catch (Exception e) {
                        LorlanixLog.sync.warn("Can't extract text from HTML [" + body + "]");
                        body = "";
                    } finally {
                        ByteUtil.closeStream((InputStream) content);
                    }
                } else {
                    // Asks for truncationSize + 1 bytes for the same reason, so a body exactly at
                    // the limit is not marked truncated.
                    byte[] bytes = ByteUtil.getPartialContent((InputStream) content, truncationSize + 1,
                        textPart.getSize());
                    // Decodes with the cleaned charset when one is present. If that charset is
                    // unknown, the warning is logged and body is left unassigned, so the next line
                    // decodes with the platform default charset.
                    if (charset != null && charset.length() > 0) {
                        try {
                            body = new String(bytes, charset);
                        } catch (UnsupportedEncodingException x) {
                            LorlanixLog.sync.warn("charset=%s", charset, x);
                        }
                    }
                    body = body != null ? body:new String(bytes);
                }
            } else {
                // Content that is already decoded, such as a String, is taken through toString.
                // HTML is then detagged; if that fails, the tagged text is kept.
                body = content.toString();
                if (isDetagHtml) {
                    try {
                        body = HtmlBodyTextExtractor.extract(new StringReader(body), truncationSize + 1);
                    } catch (Exception x) {
                        LorlanixLog.sync.warn("Can't detag HTML [" + body + "]");
                    }
                }
            }
            bodySize = body.length();
            if (body.length() > truncationSize) {
                body = body.substring(0, truncationSize - 3) + "...";
                bodyTruncated = 1;
            }
        }

        /**
         * Body handling for protocols below 12.0. With MIME requested, only the whole MIME size
         * and the truncation flag are recorded, because encodeBody25 streams the raw message
         * later. Otherwise the first text part is read, unless truncationSize is 0, in which case
         * no body is prepared. Example: mimeSize 5000 with truncationSize 2048 gives mimeTruncated
         * 1.
         */
        void parseBody25(List<MPartInfo> parts, boolean isMimeRequested, int mimeSize)
                throws MessagingException, IOException {
            if (isMimeRequested) {
                this.mimeSize = mimeSize;
                mimeTruncated = (mimeSize > truncationSize) ? 1:0;
            } else if (truncationSize != 0) {
                MPartInfo textPart = EmailSyncUtils.getTextBody(parts, false);
                if (textPart != null) {
                    // HTML is always detagged on this path, so the body sent is plain text.
                    boolean isDetagHtml = textPart.getContentType().startsWith("text/html");
                    parseTextPart(textPart, isDetagHtml);
                }
            }
        }

        /**
         * Chooses body type and truncation for protocol 12.0 and later from bodyPreferences, a
         * field of the enclosing sync that executeItemOperationsFetch may set per request. MIME
         * wins when requested. Otherwise a text part is selected and its type decides between HTML
         * and plain text. Without any preferences, the older protocol path is emulated with the
         * default size.
         */
        void parseBody(List<MPartInfo> parts, boolean isMimeRequested, int mimeSize) throws ServiceException,
                MessagingException, IOException {
            // MIME stays the reported body type and bodySize is the whole message size. Nothing is
            // read here, because encodeBody streams the content. Example: mimeSize 5000 with
            // truncationSize 2048 marks the body truncated.
            if (isMimeRequested ||
                (bodyPreferences!=null && bodyPreferences.get(BodyType.MIME)!=null)) {
                nativeBodyType = BodyType.getBodyType(BodyType.MIME);
                bodyType = nativeBodyType;
                bodySize = mimeSize;
                bodyTruncated = (mimeSize > truncationSize) ? 1:0;
            } else if (bodyPreferences != null) {
                nativeBodyType = BodyType.getBodyType(BodyType.PlainText);
                MPartInfo textPart = null;
                boolean detagHtml = false;
                // getTextBody is asked for an HTML-capable choice only when the client accepts
                // HTML.
                if (bodyPreferences.get(BodyType.HTML)!=null) {
                    textPart = EmailSyncUtils.getTextBody(parts, true);
                } else {
                    textPart = EmailSyncUtils.getTextBody(parts, false);
                }
                if (textPart != null) {
                    // Trace: preferences contain only PlainText with size 500, and the selected
                    // part is text/html. nativeBodyType becomes HTML, detagHtml is set, bodyType
                    // is PlainText and truncationSize is 500, so the client receives up to 500
                    // characters of extracted text.
                    if (textPart.getContentType().startsWith("text/html")) {
                        nativeBodyType = BodyType.getBodyType(BodyType.HTML);
                        if (bodyPreferences.get(BodyType.HTML) != null) {
                            truncationSize = bodyPreferences.get(BodyType.HTML).getTruncationSize();
                            bodyType = BodyType.getBodyType(BodyType.HTML);
                        } else {
                            // HTML is not wanted: detag it and send it as plain text
                            detagHtml = true;
                            bodyType = BodyType.getBodyType(BodyType.PlainText);
                            if (bodyPreferences.get(BodyType.PlainText)!=null) {
                                truncationSize = bodyPreferences.get(BodyType.PlainText).getTruncationSize();
                            } else {
                                if (bodyPreferences.get(BodyType.HTML)!=null) {
                                    truncationSize = bodyPreferences.get(BodyType.HTML).getTruncationSize();
                                } else {
                                    truncationSize = DEFAULT_TRUNC_SIZE;
                                }
                            }
                        }
                    } else {
                        bodyType = BodyType.getBodyType(BodyType.PlainText);
                        if (bodyPreferences.get(BodyType.PlainText)!=null) {
                            truncationSize = bodyPreferences.get(BodyType.PlainText).getTruncationSize();
                        } else {
                            if (bodyPreferences.get(BodyType.HTML)!=null) {
                                truncationSize = bodyPreferences.get(BodyType.HTML).getTruncationSize();
                            } else {
                                truncationSize = DEFAULT_TRUNC_SIZE;
                            }
                        }
                    }

                    // Zero truncation otherwise means no body text at all, but for the two client
                    // types tested here it is replaced by the default, so they receive up to 2048
                    // characters.
                    if ((isRoadSync() || isNokia()) && truncationSize == 0) {
                        truncationSize = DEFAULT_TRUNC_SIZE;
                    }

                    // With a truncation size of 0, body stays unset and bodySize 0, so encodeBody
                    // writes Type and size but no Data.
                    if (truncationSize > 0) {
                        parseTextPart(textPart, detagHtml);
                    }
                }
            } else {
                // This branch runs only when MIME was not requested, because that case is taken by
                // the first branch. parseBody25 therefore always takes its text branch, with the
                // default size.
                LorlanixLog.sync.warn("bodyPreference is empty");
                // emulate 2.5 request without mimesupport
                truncationSize = DEFAULT_TRUNC_SIZE;
                parseBody25(parts, isMimeRequested, mimeSize);
            }
        }

        /**
         * No-argument form used through EmailChange() for client changes; parseClientChange fills
         * the fields afterwards.
         */
        EmailAdd() {
            super();
        }

        /**
         * Builds the blocked-sender notice from a stored item. The item's name becomes the text of
         * a small MIME message from a no-reply sender at the account's domain to the given
         * address, and the serialized MIME becomes the body with type PlainText. If MIME creation
         * fails, the body keeps the raw name set first. Importance HIGH and unread 1 are fixed.
         */
        public EmailAdd(Message msg, String domainName, String email) throws ServiceException {
            verb = "Add";
            body = msg.getUnderlyingData().name;

            try {
                MimeMessage mmsg = new ZMimeMessage(JMSession.getSession());
                mmsg.setRecipient(javax.mail.Message.RecipientType.TO, new JavaMailInternetAddress(email));
                mmsg.setFrom(new JavaMailInternetAddress("no-reply@" + domainName));
                mmsg.setSender(new JavaMailInternetAddress("no-reply@" + domainName));
                mmsg.setSubject(msg.getUnderlyingData().getSubject());
                mmsg.setDataHandler(new DataHandler(new ByteArrayDataSource(msg.getUnderlyingData().name.getBytes(),
                        "text/plain")));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mmsg.writeTo(out);
                body = new String(out.toByteArray());
            } catch (MessagingException | IOException e) {
                // log exception without stack trace
                LorlanixLog.sync.warn("Creating MIME for blocked dummy email failed for %s", email);
            }
            bodySize = body.length();
            bodyTruncated = 0;
            nativeBodyType = BodyType.getBodyType(BodyType.PlainText);
            bodyType = nativeBodyType;
            // The stored date is multiplied by 1000 before formatting, while the other
            // constructors pass their message date unchanged.
            dateReceived = SyncUtil.getFormattedUtcDateTime(msg.getUnderlyingData().date * 1000L, true);
            from = "no-reply@" + domainName;
            to = email;
            itemId = msg.getUnderlyingData().id;
            this.msg = msg;
            messageClass = "IPM.Note";
            contentClass = CONTENT_CLASS_MESSAGE;
            subject = msg.getUnderlyingData().getSubject();
            importance = Priority.HIGH;
            isUnread = 1;
        }

        /**
         * Builds an item from a remote message. Addresses come from the typed address list, flags
         * and priority from the flag bitmask, and body and attachments from reparsing the raw
         * content stream. Unlike the stored-message constructor, it never builds eventData, so
         * these items get no MeetingRequest. It sets zMsg, which encodeAttachments reads for
         * remote collections.
         */
        EmailAdd(ZMessage msg, boolean isMimeRequested, int truncationSize)
                throws ServiceException, IOException, MessagingException {
            this.truncationSize = truncationSize;
            verb = "Add";

            if (getProtocolVersion().isAtLeast14dot0()) {
                getMailboxAppData().addCategories(octxt, mbox, msg);
            }

            isUnread = msg.isUnread() ? 1 : 0;
            flagStatus = msg.isFlagged() ? FlagStatus.SET : FlagStatus.CLEAR;
            zMsg = msg;

            List<Address> addrTo = new ArrayList<Address>();
            List<Address> addrCc = new ArrayList<Address>();
            List<Address> addrBcc = new ArrayList<Address>();
            List<Address> addrFrom = new ArrayList<Address>();
            List<Address> addrReplyTo = new ArrayList<Address>();
            String sender = null;
            // Each address goes into exactly one list, checked in the order To, Cc, Bcc, From,
            // Reply-To, Sender. The sender is kept only as a bare address for matching REPLY
            // attendees below. An address string that cannot be parsed throws AddressException out
            // of the constructor.
            for (ZEmailAddress zEmail : msg.getEmailAddresses()) {
                if (zEmail.isTo()) {
                    addrTo.add(new InternetAddress(zEmail.getFullAddress()));
                } else if (zEmail.isCc()) {
                    addrCc.add(new InternetAddress(zEmail.getFullAddress()));
                } else if (zEmail.isBcc()) {
                    addrBcc.add(new InternetAddress(zEmail.getFullAddress()));
                } else if (zEmail.isFrom()) {
                    addrFrom.add(new InternetAddress(zEmail.getFullAddress()));
                } else if (zEmail.isReplyTo()) {
                    addrReplyTo.add(new InternetAddress(zEmail.getFullAddress()));
                } else if (zEmail.isSender()) {
                    sender = new InternetAddress(zEmail.getFullAddress()).getAddress();
                } else {
                    LorlanixLog.sync.debug("Invalid email type \"%s\" ignored.", zEmail.getType());
                }
            }
            to = EmailSyncUtils.encodeRecipients(addrTo);
            cc = EmailSyncUtils.encodeRecipients(addrCc);
            bcc = EmailSyncUtils.encodeRecipients(addrBcc);
            from = EmailSyncUtils.encodeRecipients(addrFrom);
            replyTo = EmailSyncUtils.encodeRecipients(addrReplyTo);
            subject = msg.getSubject();
            dateReceived = SyncUtil.getFormattedUtcDateTime(msg.getReceivedDate(), true);
            int flags = msg.getFlagBitmask();
            // High priority wins if both bits are set. With neither bit set, importance keeps its
            // NORMAL default.
            if ((flags & Flag.BITMASK_HIGH_PRIORITY)>0) {
                importance = Priority.HIGH;
            } else if ((flags & Flag.BITMASK_LOW_PRIORITY)>0) {
                importance = Priority.LOW;
            }
            if (getProtocolVersion().isAtLeast14dot0()) {
                // Forwarded takes precedence over replied, so a message that was both replied to
                // and forwarded reports FORWARD.
                if ((flags & Flag.BITMASK_FORWARDED)>0) {
                    lastVerbExecuted = LastVerbExecuted.FORWARD;
                } else if ((flags & Flag.BITMASK_REPLIED)>0) {
                    lastVerbExecuted = LastVerbExecuted.REPLYTOSENDER;
                } else {
                    lastVerbExecuted = LastVerbExecuted.Unknown;
                }
            }

            InputStream contentStream = msg.getContentStream();
            MimeMessage mm;
            try {
                // The JavaMail MimeMessage constructor reads and parses the whole stream, so the
                // stream can be closed right after, even if parsing throws.
                mm = new MimeMessage(null, contentStream);
            } finally {
                ByteUtil.closeStream(contentStream);
            }
            List<MPartInfo> parts = Mime.getParts(mm);

            // mm.getSize() is the size of the parsed content, or -1 when JavaMail cannot determine
            // it; it becomes the MIME size reported to the client.
            if (getProtocolVersion().isAtLeast12dot0()) {
                parseBody(parts, isMimeRequested, mm.getSize());
            } else {
                parseBody25(parts, isMimeRequested, mm.getSize());
            }

            // Attachment descriptors are built only when the parts contain an attachment or an
            // inline attachment; otherwise attachments stays null.
            if (Mime.hasAttachment(parts) || EmailSyncUtils.hasInlineAttachments(parts)) {
                attachments = new ArrayList<Attachment>();
                for (MPartInfo part: parts) {
                    // TNEF parts are never listed, and nested parts are listed only when they are
                    // inline attachments.
                    if (!TNEFUtils.isTNEFMimeType(part.getContentType())) {
                        boolean isInline = EmailSyncUtils.isInlineAttachment(part);
                        if (!part.isTopLevelAttachment() && !isInline) {
                            continue;
                        }
                        Attachment attachment = new Attachment();
                        attachment.isInline = isInline ? 1:0;
                        // The content id is kept exactly as returned, angle brackets included,
                        // whereas the stored-message constructor strips them. The file reference
                        // is encoded from the message id and the part.
                        attachment.contentId = part.getContentID();
                        ItemId iid = new ItemId(msg.getId(), (String)null);
                        attachment.attName = FileReferenceUtils.encodeAttachmentPart(iid.getId(), part);
                        attachment.attSize = part.getMimePart().getSize();
                        attachment.attMethod = 1;
                        // A size of 0 or -1 is accepted only for octet-stream and ms-tnef parts.
                        // For those, the size is recomputed from the part and the display name is
                        // the filename, with no fallback name. Any other part of that size is
                        // logged and skipped.
                        if (attachment.attSize <= 0) {
                            String ctype = part.getContentType();
                            if (!"application/octet-stream".equals(ctype) && !"application/ms-tnef".equals(ctype))
                            {
                                LorlanixLog.sync.warn("msgid=%d; partnum=%d; name=%s; partsize=%d",
                                    msg.getId(), part.getPartNum(), attachment.attName, attachment.attSize);
                                continue;
                            }
                            attachment.attSize = Mime.getSize(part.getMimePart());
                            attachment.displayName = part.getFilename();
                            attachments.add(attachment);
                            continue;
                        } else if (part.isMessage()) {
                            // attached message
                            MimeMessage submm = (MimeMessage) part.getMimePart().getContent();
                            // An attached message is named after its subject with .eml appended
                            // and is reported with method 5. A subject of Minutes gives
                            // Minutes.eml, and an empty subject gives (no subject).eml.
                            attachment.displayName = Mime.getSubject(submm);
                            if (attachment.displayName == null || attachment.displayName.length() == 0) {
                                attachment.displayName = "(no subject)";
                            }
                            attachment.displayName += ".eml";
                            attachment.attMethod = 5;
                        } else {
                            // non-message attachments
                            attachment.displayName = part.getFilename();
                            // Fallback names use the lower-cased content type: text/plain;
                            // charset=us-ascii gives Unknown.txt, and image/png gives Unknown
                            // (image/png).
                            if (attachment.displayName == null || attachment.displayName.length() == 0) {
                                String ct = part.getContentType().toLowerCase();
                                if (ct.startsWith("text/plain")) {
                                    attachment.displayName = "Unknown.txt";
                                } else {
                                    attachment.displayName = "Unknown (" + ct + ")";
                                }
                            }
                            attachment.attMethod = 1;
                        }
                        attachments.add(attachment);
                    }
                }
            }
            // Starts as an ordinary note. A multipart/signed top-level type becomes the signed
            // S/MIME class with no content class. A pkcs7-mime type becomes the plain S/MIME class
            // and keeps the message content class.
            messageClass = "IPM.Note";
            contentClass = CONTENT_CLASS_MESSAGE;
            String ctype = mm.getContentType();
            if (ctype.toLowerCase().startsWith("multipart/signed")) {
                messageClass = "IPM.Note.SMIME.MultipartSigned";
                contentClass = null;
            } else if (ctype.toLowerCase().startsWith("application/x-pkcs7-mime") ||
                       ctype.toLowerCase().startsWith("application/pkcs7-mime")) {
                messageClass = "IPM.Note.SMIME";
            }

            // iCalendar check is done after all other fields in EmailAdd are set up
            ZInvite zInvite = msg.getInvite();
            // An invite switches the content class to calendar message and takes the message class
            // from the iCalendar method. Each unsupported case sets the content class back to
            // message.
            if (zInvite != null) {
                contentClass = CONTENT_CLASS_CALENDARMESSAGE;
                ZInvite.ZComponent zComponent = zInvite.getComponent();
                ZInvite.ZMethod zMethod = zComponent.getMethod();
                if (zMethod.isPublish() || zMethod.isRequest()) {
                    messageClass = "IPM.Schedule.Meeting.Request";
                } else if (zMethod.isCancel()) {
                    messageClass = "IPM.Schedule.Meeting.Canceled";
                } else if (zMethod.isReply()) {
                    // A REPLY counts as a response only when this mailbox is the organizer. The
                    // replying attendee is found by exact match against the Sender address, or
                    // else the first attendee is used. Example: an attendee whose status is
                    // accepted yields IPM.Schedule.Meeting.Resp.Pos.
                    if (zComponent.getIsOrganizer()) {
                        ZInvite.ZAttendee replyer = null;
                        if (!StringUtil.isNullOrEmpty(sender)) {
                            for (ZInvite.ZAttendee att: zComponent.getAttendees()) {
                                // The sender's bare address must equal the attendee address
                                // exactly. With no match, the first attendee is used below.
                                if (att.getAddress().equals(sender)) {
                                    replyer = att;
                                    break;
                                }
                            }
                        }
                        if (replyer == null) {
                            // can't find attendee from sender; have to use the
                            // only attendee in ical; normally there'll only be one
                            // ATTENDEE in ical REPLY
                            List<ZInvite.ZAttendee> atts = zComponent.getAttendees();
                            if (atts != null && atts.size() > 0) {
                                if (atts.size() > 1) {
                                    LorlanixLog.sync.warn("more than 1 attendees in ical REPLY, only using first one");
                                }
                                replyer = atts.get(0);
                            } else {
                                LorlanixLog.sync.warn("can't find attendee from ical; treat as regular email");
                            }
                        }
                        if (replyer != null) {
                            ZInvite.ZParticipantStatus partStat = replyer.getParticipantStatus();
                            if (partStat.isAccepted()) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Pos";
                            } else if (partStat.isTentative()) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Tent";
                            } else if (partStat.isDeclined()) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Neg";
                            } else {
                                LorlanixLog.sync.warn("unknown PARTSTAT %s in REPLY; treat as regular email",
                                    partStat.toString());
                                // treat as regular email
                                contentClass = CONTENT_CLASS_MESSAGE;
                            }
                        }
                    } else {
                        LorlanixLog.sync.warn("received REPLY to meeting of which I'm not organizer; " +
                            "treat as regular email");
                        // treat as regular email
                        contentClass = CONTENT_CLASS_MESSAGE;
                    }
                } else {
                    LorlanixLog.sync.warn("unsupported METHOD %s; treat as regular email", zMethod.toString());
                    // treat as regular email
                    contentClass = CONTENT_CLASS_MESSAGE;
                }

                // A REPLY with no usable attendee keeps IPM.Note, so the calendar content class
                // set above is reverted here.
                if (messageClass.equals("IPM.Note")) {
                    // no implicit MeetingRequest element added in case of IPM.Note
                    contentClass = CONTENT_CLASS_MESSAGE;
                }
            }
        }

        /**
         * Builds an item from a stored message. Header fields come from its MIME form, and body
         * and attachments are extracted as in the remote-message constructor. Last, unless the
         * account itself sent the message, any calendar invite decides the message class and may
         * produce eventData. itemId is not set here; constructCommand assigns it after
         * construction.
         */
        EmailAdd(Message msg, boolean isMimeRequested, int truncationSize)
                throws ServiceException, MessagingException, IOException {
            this.truncationSize = truncationSize;
            verb = "Add";

            if (getProtocolVersion().isAtLeast14dot0()) {
                getMailboxAppData().addCategories(octxt, mbox, msg);
            }

            isUnread = msg.isUnread() ? 1 : 0;
            flagStatus = msg.isFlagged() ? FlagStatus.SET : FlagStatus.CLEAR;
            this.msg = msg; // we have everything in a Message, no need to fetch zMessage

            // JavaMail returns null for a recipient header that is absent, and that null is passed
            // straight to encodeRecipients.
            MimeMessage mm = msg.getMimeMessage();
            Address[] addrs;
            addrs = mm.getRecipients(javax.mail.Message.RecipientType.TO);
            to = EmailSyncUtils.encodeRecipients(addrs);
            addrs = mm.getRecipients(javax.mail.Message.RecipientType.CC);
            cc = EmailSyncUtils.encodeRecipients(addrs);
            addrs = mm.getRecipients(javax.mail.Message.RecipientType.BCC);
            bcc = EmailSyncUtils.encodeRecipients(addrs);
            addrs = mm.getReplyTo();
            replyTo = EmailSyncUtils.encodeRecipients(addrs);
            // From is the stored sender after header decoding, not the MIME From list. It is also
            // the value parsed below to decide whether the account sent the message.
            from = EmailSyncUtils.decodeHeader(msg.getSender());
            subject = Mime.getSubject(mm);
            dateReceived = SyncUtil.getFormattedUtcDateTime(msg.getDate(), true);
            int flags = msg.getFlagBitmask();
            if ((flags & Flag.BITMASK_HIGH_PRIORITY)>0) {
                importance = Priority.HIGH;
            } else if ((flags & Flag.BITMASK_LOW_PRIORITY)>0) {
                importance = Priority.LOW;
            }

            if (getProtocolVersion().isAtLeast14dot0()) {
                if ((flags & Flag.BITMASK_FORWARDED)>0) {
                    lastVerbExecuted = LastVerbExecuted.FORWARD;
                } else if ((flags & Flag.BITMASK_REPLIED)>0) {
                    lastVerbExecuted = LastVerbExecuted.REPLYTOSENDER;
                } else {
                    lastVerbExecuted = LastVerbExecuted.Unknown;
                }
            }

            List<MPartInfo> parts = Mime.getParts(mm);
            if (getProtocolVersion().isAtLeast12dot0()) {
                parseBody(parts, isMimeRequested, mm.getSize());
            } else {
                parseBody25(parts, isMimeRequested, mm.getSize());
            }

            if (Mime.hasAttachment(parts) || EmailSyncUtils.hasInlineAttachments(parts)) {
                attachments = new ArrayList<Attachment>();
                for (MPartInfo part: parts) {
                    if (!TNEFUtils.isTNEFMimeType(part.getContentType())) {
                        boolean isInline = EmailSyncUtils.isInlineAttachment(part);
                        if (!part.isTopLevelAttachment() && !isInline) {
                            continue;
                        }
                        Attachment attachment = new Attachment();
                        attachment.isInline = isInline ? 1:0;
                        // Content ids are stored without angle brackets; for example <img1>
                        // becomes img1.
                        if (part.getContentID() != null) {
                            // remove the angle brackets around the content id
                            attachment.contentId = part.getContentID().replace("<", "").replace(">", "");
                        }
                        attachment.attName = FileReferenceUtils.encodeAttachmentPart(msg.getId(), part);
                        attachment.attSize = part.getMimePart().getSize();
                        attachment.attMethod = 1;
                        if (attachment.attSize <= 0) {
                            String ctype = part.getContentType();
                            if (!"application/octet-stream".equals(ctype) && !"application/ms-tnef".equals(ctype))
                            {
                                LorlanixLog.sync.warn("msgid=%d; partnum=%d; name=%s; partsize=%d",
                                    msg.getId(), part.getPartNum(), attachment.attName, attachment.attSize);
                                continue;
                            }
                            attachment.attSize = Mime.getSize(part.getMimePart());
                            attachment.displayName = part.getFilename();
                            attachments.add(attachment);
                            continue;
                        } else if (part.isMessage()) {
                            // attached message
                            MimeMessage submm = (MimeMessage) part.getMimePart().getContent();
                            attachment.displayName = Mime.getSubject(submm);
                            if (attachment.displayName == null || attachment.displayName.length() == 0) {
                                attachment.displayName = "(no subject)";
                            }
                            attachment.displayName += ".eml";
                            attachment.attMethod = 5;
                        } else {
                            // non-message attachments
                            attachment.displayName = part.getFilename();
                            if (attachment.displayName == null || attachment.displayName.length() == 0) {
                                String ct = part.getContentType().toLowerCase();
                                if (ct.startsWith("text/plain")) {
                                    attachment.displayName = "Unknown.txt";
                                } else {
                                    attachment.displayName = "Unknown (" + ct + ")";
                                }
                            }
                            attachment.attMethod = 1;
                        }
                        attachments.add(attachment);
                    }
                }
            }

            messageClass = "IPM.Note";
            contentClass = CONTENT_CLASS_MESSAGE;
            String ctype = mm.getContentType();
            if (ctype.toLowerCase().startsWith("multipart/signed")) {
                messageClass = "IPM.Note.SMIME.MultipartSigned";
                contentClass = null;
            } else if (ctype.toLowerCase().startsWith("application/x-pkcs7-mime") ||
                       ctype.toLowerCase().startsWith("application/pkcs7-mime")) {
                messageClass = "IPM.Note.SMIME";
            }

            // iCalendar check has to be done last, because other fields in EmailAdd
            // are used to fill up eventData
            boolean sentByMe = false;
            // The bare sender address is matched against the account and its send-as addresses. An
            // unparsable From is only logged and leaves sentByMe false, so the invite is still
            // processed.
            String sender = null;
            try {
                if (from != null && from.length() > 0) {
                    InternetAddress addr = new JavaMailInternetAddress(from);
                    sender = addr.getAddress();
                    sentByMe = AccountUtil.addressMatchesAccountOrSendAs(mbox.getAccount(), sender);
                }
            } catch (AddressException e) {
                LorlanixLog.sync.warn("Can't parse invite sender address: " + from, e);
            }

            if (sentByMe) {
                // do not show meeting invites if they were sent by this
                // account, e.g. copy of meeting invite sent to myself
                return;
            }

            // Only the first calendar item info is used, even when a message carries several.
            if (msg.hasCalendarItemInfos() && msg.getCalendarItemInfoIterator().hasNext()) {
                contentClass = CONTENT_CLASS_CALENDARMESSAGE;
                Message.CalendarItemInfo cii = (Message.CalendarItemInfo) msg.getCalendarItemInfoIterator().next();
                Invite invite = cii.getInvite();
                ZCalendar.ICalTok method = ZCalendar.ICalTok.lookup(invite.getMethod());

                if (method == ZCalendar.ICalTok.REQUEST || method == ZCalendar.ICalTok.PUBLISH) {
                    messageClass = "IPM.Schedule.Meeting.Request";
                } else if (method == ZCalendar.ICalTok.CANCEL) {
                    messageClass = "IPM.Schedule.Meeting.Canceled";
                } else if (method == ZCalendar.ICalTok.REPLY) {
                    // The attendee is looked up through the invite's matching method rather than
                    // by exact string comparison. The participation codes AC, TE and DE map to the
                    // positive, tentative and negative response classes; any other code reverts to
                    // a regular message.
                    if (invite.isOrganizer()) {
                        ZAttendee replyer = null;

                        if (sender != null) {
                            replyer = invite.getMatchingAttendee(sender);
                        }

                        if (replyer == null) {
                            // can't find attendee from sender; have to use the
                            // only attendee in ical; normally there'll only be one
                            // ATTENDEE in ical REPLY
                            List<ZAttendee> attendees = invite.getAttendees();
                            if (attendees != null && attendees.size() > 0) {
                                if (attendees.size() > 1) {
                                    LorlanixLog.sync.warn("more than 1 attendees in ical REPLY, only using first one");
                                }
                                replyer = attendees.get(0);
                            } else {
                                LorlanixLog.sync.warn("can't find attendee from ical; treat as regular email");
                            }
                        }
                        if (replyer != null) {
                            String partStat = replyer.getPartStat();
                            if (partStat.equals("AC")) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Pos";
                            } else if (partStat.equals("TE")) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Tent";
                            } else if (partStat.equals("DE")) {
                                messageClass = "IPM.Schedule.Meeting.Resp.Neg";
                            } else {
                                LorlanixLog.sync.warn("unknown PARTSTAT %s in REPLY; treat as regular email", partStat);
                                // treat as regular email
                                contentClass = CONTENT_CLASS_MESSAGE;
                            }
                        }
                    } else {
                        LorlanixLog.sync.warn("received REPLY to meeting of which I'm not organizer; " +
                            "treat as regular email");
                        // treat as regular email
                        contentClass = CONTENT_CLASS_MESSAGE;
                    }
                } else {
                    LorlanixLog.sync.warn("unsupported METHOD %s; treat as regular email", method.toString());
                    // treat as regular email
                    contentClass = CONTENT_CLASS_MESSAGE;
                }


                // Only meeting classes get eventData. A missing ORGANIZER downgrades the item to a
                // plain note. With an organizer, the calendar item found by the invite's UID
                // supplies the rest of the event data. A missing mandatory field throws
                // UNEXPECTED_DATA, which aborts construction of this item.
                if (!messageClass.equals("IPM.Note")) {
                    // no implicit MeetingRequest element added in case of IPM.Note
                    if (invite.hasOrganizer()) {
                        // if ical has no ORGANIZER, it's not clear who is the originator
                        // of this meeting - and changes are it's not a meeting anyway
                        // so skip adding MeetingRequest element

                        CalendarItem calItem = mbox.getCalendarItemByUid(null, invite.getUid());
                        // The reminder defaults to 15 minutes when the account has no value for
                        // lorlanixPrefCalendarApptReminderWarningTime.
                        this.eventData = new MailboxCalendarAppData.MailboxEventData(octxt, calItem, invite,
                            mbox.getAccount().getIntAttr("lorlanixPrefCalendarApptReminderWarningTime",
                                15), getProtocolVersion());
                        if (!this.eventData.checkMandatoryFields()) {
                            throw SyncServiceException.UNEXPECTED_DATA("mandatory field(s) are missing");
                        }

                        ZOrganizer zorg = invite.getOrganizer();
                        // For protocol 16.0 and later, an organizer whose SENT-BY value differs
                        // from the organizer address marks a forwarded appointment, and the
                        // forwardee list is built from the MIME message.
                        if (getProtocolVersion().isAtLeast16dot0() && !StringUtil.isNullOrEmpty(zorg.getSentBy()) && !zorg.getSentBy().equals(zorg.getAddress())) {
                            LorlanixLog.sync.debug("Forwarded appointment found. Generating forwardees list.");
                            this.eventData.generateForwardees(mm);
                        }
                    } else {
                        messageClass = "IPM.Note";
                        contentClass = CONTENT_CLASS_MESSAGE;
                    }
                }
            }
        }

        /**
         * Writes the elements a client may change: Read, LastVerbExecuted (14.0 and later, when
         * known), Categories and Flag. Read is the inverse of isUnread: isUnread 1 writes 0, and
         * both 0 and the unset -1 write 1. EmailChange.encode sends only these elements for
         * messages outside Drafts.
         */
        void encodeMutableProperties(BinarySerializer serializer)
                throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
            serializer.integerElement("POOMMAIL", "Read", isUnread == 1 ? 0 : 1);

            if (getProtocolVersion().isAtLeast14dot0() && lastVerbExecuted != null) {
                serializer.integerElement("Email2", "LastVerbExecuted", lastVerbExecuted.ordinal());
            }

            getMailboxAppData().encodeCategories(serializer, "POOMMAIL", "Categories", "Category");

            FlagStatus.encodeFlag(serializer, flagStatus, getProtocolVersion());
        }

        /**
         * Writes the full item in a fixed order: draft marker, address and header fields,
         * Importance, the mutable properties, attachments and body, then MessageClass, code page
         * and an optional MeetingRequest. Protocols below 12.0 get the POOMMAIL attachment and
         * body forms instead of the AirSyncBase ones.
         */
        @Override
        void encode(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException,
                ServiceException, IOException {
            // 6 is the Drafts folder
            if (protocolVersion.isAtLeast16dot0() &&
                6 == CollectionSync.getFolderId(getCollectionClass(), getCollectionId())) {
                serializer.integerElement("Email2", "IsDraft", 1);
            }

            // POOMMAIL
            if (to != null && to.length() > 0) {
                // textElementWithEscapeCheck is used for every header-derived text, such as
                // addresses and subject, while MessageClass below uses plain textElement.
                serializer.textElementWithEscapeCheck("POOMMAIL", "To", to);
            }
            if (cc != null && cc.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "Cc", cc);
            }

            //BCC
            if(!StringUtil.isNullOrEmpty(bcc) && getProtocolVersion().isAtLeast16dot0()) {
                serializer.textElementWithEscapeCheck("Email2", "Bcc", bcc);
            }

            if (from != null && from.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "From", from);
            }
            if (replyTo != null && replyTo.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "Reply-To", replyTo);
            }
            if (subject != null && subject.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "Subject", subject);
            }
            if (dateReceived != null && dateReceived.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "DateReceived", dateReceived);
            }
            if (displayTo != null && displayTo.length() > 0) {
                serializer.textElementWithEscapeCheck("POOMMAIL", "DisplayTo", displayTo);
            }

            // 255 is the dummy blocked-sender message
            if (itemId == 255) {
                // For item 255, the flag and last verb are replaced with CLEAR and Unknown before
                // encodeMutableProperties runs. That item is therefore always written as unflagged
                // with last verb 0, where the protocol writes a last verb.
                FlagStatus flagStatus = this.flagStatus;
                this.flagStatus = FlagStatus.CLEAR;
                LastVerbExecuted lastVerbExecuted = this.lastVerbExecuted;
                this.lastVerbExecuted = LastVerbExecuted.Unknown;
            }

            // The client parser maps these values back as 0 to LOW, 2 to HIGH and anything else to
            // NORMAL.
            serializer.integerElement("POOMMAIL", "Importance", importance.getValue());
            encodeMutableProperties(serializer);

            // attachments and body before message class
            if (getProtocolVersion().isAtLeast12dot0()) {
                encodeAttachments(serializer);
                // The part-index body is used only for Fetch items when the sync's multipart
                // setting is on, which executeItemOperationsFetch copies from the request. Add and
                // Change items and other fetches carry the body data inline.
                if (verb.equals("Fetch") && isMultipart()) {
                    encodeMultiPartBody(serializer);
                } else {
                    encodeBody(serializer);
                }
            } else {
                encodeAttachments25(serializer);
                encodeBody25(serializer);
            }

            serializer.textElement("POOMMAIL", "MessageClass", messageClass);
            // The code page is always reported as UTF-8, whatever charset the source part
            // declared.
            serializer.integerElement("POOMMAIL", "InternetCPID", InternetCPID.getInternetCPID("utf-8"));
            // add MeetingRequest element has to be after message class, because it depends on the message being
            // of "IPM.Schedule.Meeting..." message class. Otherwise will send without MeetingRequest
            if (eventData != null) {
                serializer.openTag("POOMMAIL", "MeetingRequest");
                eventData.encodeMeetingRequest(serializer);
                serializer.closeTag();
            }

        }

        /**
         * Attachment list for protocols below 12.0. AttName is written even when empty, whereas
         * DisplayName is skipped when empty.
         */
        void encodeAttachments25(BinarySerializer serializer) throws IOException, BinaryCodecException {
            if (attachments != null && !attachments.isEmpty()) {
                serializer.openTag("POOMMAIL", "Attachments");
                for (Attachment attachment : attachments) {
                    serializer.openTag("POOMMAIL", "Attachment");
                    serializer.integerElement("POOMMAIL", "AttMethod", attachment.attMethod);
                    serializer.integerElement("POOMMAIL", "AttSize", attachment.attSize);
                    if (attachment.displayName != null && attachment.displayName.length() > 0) {
                        serializer.textElement("POOMMAIL", "DisplayName", attachment.displayName);
                    }
                    serializer.textElement("POOMMAIL", "AttName", attachment.attName);
                    serializer.closeTag();
                }
                serializer.closeTag();
            }
        }

        /**
         * AirSyncBase attachment list for 12.0 and later. Each entry writes Method and
         * EstimatedDataSize, then DisplayName, FileReference, ContentId, ClientId and IsInline,
         * each only when it has a value.
         */
        void encodeAttachments(BinarySerializer serializer) throws IOException, BinaryCodecException,
                ServiceException {
            if (attachments != null && !attachments.isEmpty()) {
                serializer.openTag("AirSyncBase", "Attachments");
                for (Attachment attachment : attachments) {
                    serializer.openTag("AirSyncBase", "Attachment");
                    serializer.integerElement("AirSyncBase", "Method", attachment.attMethod);
                    serializer.integerElement("AirSyncBase", "EstimatedDataSize", attachment.attSize);
                    if (attachment.displayName != null && attachment.displayName.length() > 0) {
                        serializer.textElement("AirSyncBase", "DisplayName", attachment.displayName);
                    }
                    if (attachment.attName != null && attachment.attName.length() > 0) {
                        // In a remote mail collection, the reference is prefixed with the remote
                        // account id. Only the remote-message constructor here sets zMsg, so this
                        // branch depends on items built that way.
                        if (EmailSync.this instanceof RemoteMailSync) {
                            // Format of FileReference should be "accountId:attName"
                            serializer.textElement("AirSyncBase", "FileReference", zMsg.getAccountId() + ":" + attachment.attName);
                        } else {
                            serializer.textElement("AirSyncBase", "FileReference", attachment.attName);
                        }
                    }

                    if (attachment.contentId != null && attachment.contentId.length() > 0) {
                        serializer.textElement("AirSyncBase", "ContentId", attachment.contentId);
                    }
                    if (attachment.clientId != null && attachment.clientId.length() > 0) {
                        serializer.textElement("AirSyncBase", "ClientId", attachment.clientId);
                    }
                    if (attachment.isInline > 0) {
                        serializer.integerElement("AirSyncBase", "IsInline", attachment.isInline);
                    }
                    serializer.closeTag();
                }
                serializer.closeTag();
            }
        }

        /**
         * Body for protocols below 12.0. With MIME support above 1 and a message present, the raw
         * message stream is written as MIMEData, limited by truncationSize, and the stream is
         * closed afterwards. Without a message, the prepared body is sent. With MIME support of 1
         * or less, the body elements are written only for non-empty text.
         */
        void encodeBody25(BinarySerializer serializer) throws IOException, BinaryCodecException, ServiceException {
            if (getMimeSupport() > 1) {
                serializer.integerElement("POOMMAIL", "MIMETruncated", mimeTruncated);
                if (mimeTruncated != 0) {
                    serializer.integerElement("POOMMAIL", "MIMESize", mimeSize);
                }
                if (msg != null || zMsg != null) {
                    InputStream in = null;
                    if (msg != null) {
                        in = msg.getContentStream();
                    } else {
                        in = zMsg.getContentStream();
                    }
                    try {
                        serializer.textElement("POOMMAIL", "MIMEData", in, truncationSize);
                    } finally {
                        ByteUtil.closeStream(in);
                    }
                } else {
                    serializer.integerElement("POOMMAIL", "BodyTruncated", bodyTruncated);
                    if (bodyTruncated != 0) {
                        serializer.integerElement("POOMMAIL", "BodySize", bodySize);
                    }
                    serializer.textElement("POOMMAIL", "Body", body);
                }
            } else {
                if (body != null && body.length() > 0) {
                    serializer.integerElement("POOMMAIL", "BodyTruncated", bodyTruncated);
                    if (bodyTruncated != 0) {
                        serializer.integerElement("POOMMAIL", "BodySize", bodySize);
                    }
                    serializer.textElement("POOMMAIL", "Body", body);
                }
            }
        }

        /**
         * AirSyncBase Body for 12.0 and later. For MIME, the raw message stream is written as
         * Data, up to truncationSize. Otherwise the prepared text is written only when non-empty.
         * ContentClass and NativeBodyType follow outside the Body element.
         */
        void encodeBody(BinarySerializer serializer) throws IOException, BinaryCodecException, ServiceException {
            serializer.openTag("AirSyncBase", "Body");

            serializer.integerElement("AirSyncBase", "Type", bodyType);
            serializer.integerElement("AirSyncBase", "EstimatedDataSize", bodySize);

            if (bodyType == BodyType.getBodyType(BodyType.MIME)) {
                if (bodyTruncated != 0) {
                    serializer.integerElement("AirSyncBase", "Truncated", bodyTruncated);
                }
                if (msg != null || zMsg != null) {
                    InputStream in = null;
                    if (msg != null) {
                        in = msg.getContentStream();
                    } else {
                        in = zMsg.getContentStream();
                    }
                    try {
                        serializer.textElement("AirSyncBase", "Data", in, truncationSize);
                    } finally {
                        ByteUtil.closeStream(in);
                    }
                } else {
                    if (bodyTruncated != 0) {
                        serializer.integerElement("AirSyncBase", "Truncated", bodyTruncated);
                    }
                    serializer.textElement("AirSyncBase", "Data", body);
                }
            } else {
                if (body != null && body.length() > 0) {
                    if (bodyTruncated != 0) {
                        serializer.integerElement("AirSyncBase", "Truncated", bodyTruncated);
                    }
                    serializer.textElement("AirSyncBase", "Data", body);
                }
            }
            serializer.closeTag();

            if (contentClass != null) {
                serializer.textElement("POOMMAIL", "ContentClass", contentClass);
            }
            // A MIME native type is reported as plain text. The field itself is overwritten, so
            // later encodes of the same item also see PlainText.
            if (nativeBodyType == BodyType.getBodyType(BodyType.MIME)) {
                nativeBodyType = BodyType.getBodyType(BodyType.PlainText);
            }
            serializer.integerElement("AirSyncBase", "NativeBodyType", nativeBodyType);
        }

        // Adds support for multipart email response
        void encodeMultiPartBody(BinarySerializer serializer) throws IOException, BinaryCodecException {
            // Multipart fetch form: Body carries only Type, size and, when text exists, the Part
            // index. encodeItemOperationsFetchResponse returns the content as a stream after this
            // encode.
            serializer.openTag("AirSyncBase", "Body");

            serializer.integerElement("AirSyncBase", "Type", bodyType);
            serializer.integerElement("AirSyncBase", "EstimatedDataSize", bodySize);

            // Part is written only when a non-empty text body was prepared, so a MIME body, for
            // which no text is prepared, gets no Part element here.
            if (body != null && body.length() > 0) {
                serializer.integerElement("ItemOperations", "Part", part);
            }

            // Body is closed before ContentClass and NativeBodyType because they are siblings of
            // Body, not children of it.
            serializer.closeTag();

            if (contentClass != null) {
                serializer.textElement("POOMMAIL", "ContentClass", contentClass);
            }

            if (nativeBodyType == BodyType.getBodyType(BodyType.MIME)) {
                nativeBodyType = BodyType.getBodyType(BodyType.PlainText);
            }

            serializer.integerElement("AirSyncBase", "NativeBodyType", nativeBodyType);
        }
    }

    /**
     * Same content as EmailAdd but with verb Fetch, which encode checks when choosing the
     * multipart body form.
     */
    protected class EmailFetch extends EmailAdd {
        EmailFetch(Message msg, boolean isMimeRequested, int truncationSize)
                throws ServiceException, MessagingException, IOException {
            super(msg, isMimeRequested, truncationSize);
            verb = "Fetch";
        }

        EmailFetch(ZMessage msg, boolean isMimeRequested, int truncationSize)
                throws ServiceException, MessagingException, IOException {
            super(msg, isMimeRequested, truncationSize);
            verb = "Fetch";
        }

        EmailFetch(Message msg, String domainName, String email) throws ServiceException, MessagingException,
                IOException {
            super(msg, domainName, email);
            verb = "Fetch";
        }
    }

    /**
     * Used both for server-side changes and for parsed client changes. The date and reminder
     * fields are filled only by parseClientChange, from a Flag element.
     */
    protected class EmailChange extends EmailAdd {
        String startDate;
        String startTimeUtc;
        String endDate;
        String endTimeUtc;
        boolean isReminderSet;

        EmailChange(Message msg, boolean isMimeRequested, int truncationSize) throws ServiceException,
                MessagingException, IOException {
            super(msg, isMimeRequested, truncationSize);
            verb = "Change";
        }

        EmailChange(ZMessage msg, boolean isMimeRequested, int truncationSize) throws ServiceException,
                MessagingException, IOException {
            super(msg, isMimeRequested, truncationSize);
            verb = "Change";
        }

        /**
         * Empty change that parseClientChange fills.
         */
        EmailChange() {
            super();
        }

        @Override
        void encode(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException,
                ServiceException, IOException {
            // 6 is the Drafts folder
            if (getFolderId() == 6) {
                // Items in folder 6 are encoded in full, as an Add would be.
                super.encode(serializer);
            } else {
                // snippet of MS-ASWBXML spec section 2.2.2.13.2:
                //
                // "Only the Categories Element and its child elements and the
                // Flag Element and its child elements can be changed, under the
                // Email2 code page for change commands that are used by the
                // client to update an existing e-mail item in the Inbox."
                //
                // So the Sync/Change element's Email2:Categories element can
                // have POOMMAIL:Read & POOMMAIL:Flag appearing as children
                // but not POOMMAIL:From, POOMMAIL:To, etc.
                encodeMutableProperties(serializer);
            }
        }
    }

    /**
     * Sets or clears the unread tag and returns the message's new modified sequence. A
     * ServiceException is logged and 0 returned, and executeClientChange uses that 0 to skip the
     * read receipt.
     */
    public static int markMessage(OperationContext octxt, Mailbox mbox, int itemId, boolean isUnread) {
        int modSeq;
        try {
            mbox.alterTag(octxt, itemId, MailItem.Type.MESSAGE, Flag.FlagInfo.UNREAD, isUnread, null);
            modSeq = mbox.getMessageById(octxt, itemId).getModifiedSequence();
        } catch (ServiceException x) {
            modSeq = 0;
            LorlanixLog.sync.warn("Failed to change message read flag", x);
        }
        return modSeq;
    }

    /**
     * Same pattern for the flagged tag: returns the new modified sequence, or 0 after logging a
     * failure.
     */
    public static int flagMessage(OperationContext octxt, Mailbox mbox, int itemId, boolean flag) {
        int modSeq;
        try {
            mbox.alterTag(octxt, itemId, MailItem.Type.MESSAGE, Flag.FlagInfo.FLAGGED, flag, null);
            modSeq = mbox.getMessageById(octxt, itemId).getModifiedSequence();
        } catch (ServiceException x) {
            modSeq = 0;
            LorlanixLog.sync.warn("Failed to change message follow up flag", x);
        }
        return modSeq;
    }

    /**
     * Sends a read receipt when the message asks for one and is not yet tagged as notified, then
     * sets that tag so a later read does not send again. Returns the message's modified sequence
     * after sending. When nothing is sent or a failure is logged, the modseq passed in is returned
     * unchanged.
     */
    public static int sendDeliveryReport(OperationContext octxt, Mailbox mbox, int itemId, int modseq) {
        try {
            Message msg = mbox.getMessageById(octxt, itemId);
            // TODO: avoid using msg.getMimeMessage()
            String notificationRequestHeader = msg.getMimeMessage().getHeader("Disposition-Notification-To", ",");
            // Multiple Disposition-Notification-To headers are joined with commas; a null or empty
            // value means no receipt was requested.
            if (!StringUtil.isNullOrEmpty(notificationRequestHeader) && !msg.isTagged(Flag.FlagInfo.NOTIFIED)) {
                SendDeliveryReport.sendReport(octxt.getAuthenticatedUser(), msg, true,
                    octxt.getRequestIP(), octxt.getUserAgent());
                mbox.alterTag(octxt, itemId, MailItem.Type.MESSAGE, Flag.FlagInfo.NOTIFIED, true, null);
                modseq = msg.getModifiedSequence();
            }
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Failed to send delivery report", x);
        } catch (MessagingException x) {
            LorlanixLog.sync.warn("Failed to send delivery report", x);
        }
        return modseq;
    }

    public EmailSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion, SyncKey syncKey, String collectionId) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
    }

    @Override
    protected CollectionClass getCollectionClass() {
        return CollectionClass.Email;
    }

    @Override
    protected int executeClientChange(AirSyncCommand asc) throws Exception {
        // Applies one client command and returns its modified sequence; to reject, it sets status
        // 3 on the command and returns 0. A Change in Drafts rebuilds and resaves the draft, a
        // Change elsewhere updates categories and read state, and both then apply any flag. An Add
        // builds MIME and either sends it or saves a new draft. Any other verb is rejected.
        int modseq = -1;
        if (asc.verb.equals("Change")) {
            EmailChange emailChange = (EmailChange) asc;
            // saving draft (6 is the Drafts folder)
            if (getCollectionId().equals(String.valueOf(6))) {
                // Draft changes turn the client's body into a fresh MIME message according to
                // bodyType, save it over the existing item id, then fix up the attachment
                // references.
                try {
                    MimeMessage mm = null;
                    //Push Mime content
                    if (emailChange.bodyType == BodyType.getBodyType(BodyType.MIME)) {
                        // A MIME body is parsed as-is with a null session, after being turned back
                        // into bytes with the platform default encoding.
                        mm = new MimeMessage(null, new ByteArrayInputStream(emailChange.body.getBytes()));
                    } else if (emailChange.bodyType == BodyType.getBodyType(BodyType.HTML)) {
                        // rebuild the draft as mixed / alternative / related parts from the original message
                        LorlanixLog.sync.debug("Mime structure is being proceessed using req html");
                        // The draft is nested as mixed containing alternative. The HTML entry in
                        // alternative is either the HTML alone or a related part holding the HTML
                        // and its inline images. Attachments kept from the stored draft are added
                        // to mixed.
                        MimeMultipart mixedMmp = new ZMimeMultipart(MULTIPART_MIXED);
                        MimeMultipart alternativeMmp = new ZMimeMultipart(MULTIPART_ALTERNATIVE);
                        MimeMultipart relatedMmp = new ZMimeMultipart(MULTIPART_RELATED);

                        MimeBodyPart bodypart = new ZMimeBodyPart();
                        bodypart.setContent(alternativeMmp);
                        mixedMmp.addBodyPart(bodypart);

                        MimeBodyPart htmlPart = new ZMimeBodyPart();
                        htmlPart.setContent(emailChange.body, "text/html; charset=utf-8");
                        htmlPart.addHeader("charset", "utf-8");
                        relatedMmp.addBodyPart(htmlPart);

                        Message origMsg = mbox.getMessageById(octxt, asc.itemId);
                        MimeMessage origMessage = origMsg.getMimeMessage();
                        List<String> fileReferences = new ArrayList<String>();
                        // Brackets are removed from the client's references, so [ref] becomes ref
                        // before it is compared with references encoded from the stored parts.
                        for (String fileReference : emailChange.fileRef) {
                            fileReferences.add(fileReference.replace("[", "").replace("]", ""));
                        }
                        List<MPartInfo> infos = Mime.getParts(origMessage);
                        for (MPartInfo info : infos) {
                            // The part named TEXT is replaced by the new HTML body. Parts with
                            // other names are kept or dropped by their disposition.
                            if ("TEXT".equals(info.getPartName())) {
                                MimeBodyPart textMmp = new ZMimeBodyPart();
                                textMmp.setContent(emailChange.body, "text/html; charset=utf-8");
                                textMmp.addHeader("charset", "utf-8");
                                alternativeMmp.addBodyPart(textMmp);
                            } else if ("inline".equals(info.getDisposition())) {
                                // An inline part is kept only if the new HTML still mentions its
                                // content id without angle brackets. If any inline part is no
                                // longer mentioned, the whole change is rejected with status 3 and
                                // nothing is saved.
                                if (info.getContentID() != null && emailChange.body.contains(info.getContentID().replace("<", "").replace(">", ""))) {
                                    BodyPart inlineBodyPart = (BodyPart)info.getMimePart();
                                    relatedMmp.addBodyPart(inlineBodyPart);
                                } else {
                                    LorlanixLog.sync.debug("request processing skipped due to the absence of inline image");
                                    asc.status = 3;
                                    return 0;
                                }
                            } else if ("attachment".equals(info.getDisposition())) {
                                // A stored attachment is kept unless the client listed its
                                // reference for deletion.
                                String fileReference = FileReferenceUtils.encodeAttachmentPart(emailChange.iid.getId(), info);
                                if (!fileReferences.contains(fileReference)) {
                                    BodyPart mimePart = (BodyPart)info.getMimePart();
                                    mixedMmp.addBodyPart(mimePart);
                                }
                            }
                        }

                        // A count of 2 or more means at least one inline image joined the HTML, so
                        // the related multipart is used; otherwise the HTML part goes straight
                        // into alternative. Likewise, mixed is used only when it holds kept
                        // attachments beside the alternative part.
                        if (relatedMmp.getCount() >= 2) {
                            MimeBodyPart mbp = new MimeBodyPart();
                            mbp.setContent(relatedMmp);
                            alternativeMmp.addBodyPart(mbp);
                        } else {
                            alternativeMmp.addBodyPart(htmlPart);
                        }

                        MimeMultipart emailMmp = (mixedMmp.getCount() >= 2) ? mixedMmp:alternativeMmp;
                        // constructMime adds the client's new attachments to whichever multipart
                        // was chosen and sets the headers from the change.
                        mm = constructMime(emailMmp, emailChange);
                    } else if (emailChange.bodyType == BodyType.getBodyType(BodyType.PlainText)) {
                        MimeBodyPart textPart = new ZMimeBodyPart();
                        textPart.setContent(emailChange.body, "text/plain; charset=utf-8");
                        textPart.addHeader("charset", "utf-8");
                        MimeMultipart mmp = new ZMimeMultipart();
                        mmp.addBodyPart(textPart);
                        mm = constructMime(mmp, emailChange);
                    }

                    // A body type other than MIME, HTML or plain text leaves mm null and rejects
                    // the change.
                    if (mm == null) {
                        LorlanixLog.sync.error("Save Draft failed: unsupported body type %d", emailChange.bodyType);
                        asc.status = 3;
                        return 0;
                    }
                    // The parsed message is dated by the MIME sent date, which constructMime sets
                    // to the current time; the current time is also the fallback when the date is
                    // absent.
                    Date sentDate = mm.getSentDate();
                    ParsedMessage pm = new ParsedMessage(mm,
                            sentDate != null ? sentDate.getTime() : System.currentTimeMillis(),
                            mbox.attachmentsIndexingEnabled());
                    Message msg = mbox.saveDraft(octxt, pm, asc.itemId);
                    List<MPartInfo> parts = Mime.getParts(msg.getMimeMessage());
                    EmailAdd.Attachment attachment = null;
                    // After saving, attachments added by the client are matched to the saved parts
                    // by display name equal to part filename. Their attName is then recomputed
                    // from the saved part, so later encodes of this change report the new file
                    // references.
                    if (emailChange.attachments != null && (Mime.hasAttachment(parts) || EmailSyncUtils.hasInlineAttachments(parts))) {
                        for (MPartInfo part : parts) {
                            if (!TNEFUtils.isTNEFMimeType(part.getContentType())) {
                                if (!part.isTopLevelAttachment() && !EmailSyncUtils.isInlineAttachment(part)) {
                                    continue;
                                }
                                attachment = emailChange.attachments.stream().filter(att -> att.displayName.equals(part.getFilename())).findAny().orElse(null);
                                if (attachment != null) {
                                    try {
                                        attachment.attName = FileReferenceUtils.encodeAttachmentPart(emailChange.iid.getId(), part);
                                    } catch (ServiceException e) {
                                        LorlanixLog.sync.error("Error in calculating fileReference for file: %s", attachment.displayName);
                                    }
                                }
                            }
                        }
                    }
                    modseq = msg.getModifiedSequence();
                    // The draft path changes read state only when the client sent Read.
                    if (emailChange.isUnread != -1) {
                        modseq = markMessage(octxt, mbox, asc.itemId, emailChange.isUnread == 1);
                    }
                } catch (MessagingException | ServiceException | IOException e) {
                    LorlanixLog.sync.error("Save Draft failed with exception.", e);
                    asc.status = 3;
                    return 0;
                }
            } else {
                // 255 is the dummy blocked-sender message
                if (asc.itemId != 255) {
                    // Outside Drafts, only categories, read state and the flag change. Item 255
                    // skips categories and read state but still reaches the flag step below.
                    modseq = emailChange.getMailboxAppData().saveMailItemCategories(octxt, mbox, asc.itemId,
                            MailItem.Type.MESSAGE);
                    if (emailChange.isUnread != -1) {
                        modseq = markMessage(octxt, mbox, asc.itemId, emailChange.isUnread == 1);
                        // send a read receipt when the account always sends them
                        if (emailChange.isUnread == 0 && mbox.getAccount().getPrefMailSendReadReceipts().isAlways() && modseq != 0) {
                            // A receipt is considered only when the message was just marked read,
                            // the account preference is always, and markMessage succeeded with a
                            // non-zero modseq.
                            modseq = sendDeliveryReport(octxt, mbox, asc.itemId, modseq);
                        }
                    }
                }
            }
            // The flag is applied last for every Change, so its modified sequence is the one
            // returned. Example: a client FlagStatus of 1 parses to COMPLETE, which is not SET, so
            // the flag is cleared.
            if (emailChange.flagStatus != null) {
                boolean flag = false;
                if (emailChange.flagStatus == FlagStatus.SET) {
                    flag = true;
                }
                modseq = flagMessage(octxt, mbox, asc.itemId, flag);
            }
        } else if (asc.verb.equals("Add")) {
            EmailAdd emailAdd = (EmailAdd) asc;
            // Client adds take the same body types as draft changes, but use a single-part
            // multipart with no rebuilt structure.
            emailAdd.verb = "Add";
            // constructing mime message.
            try {
                MimeMessage mm = null;
                if (emailAdd.bodyType == BodyType.getBodyType(BodyType.MIME)) {
                    mm = new MimeMessage(null, new ByteArrayInputStream(emailAdd.body.getBytes()));
                } else if (emailAdd.bodyType == BodyType.getBodyType(BodyType.HTML)) {
                    MimeBodyPart htmlPart = new ZMimeBodyPart();
                    htmlPart.setContent(emailAdd.body, "text/html; charset=utf-8");
                    MimeMultipart mmp = new ZMimeMultipart();
                    mmp.addBodyPart(htmlPart);
                    mm = constructMime(mmp, emailAdd);
                } else if (emailAdd.bodyType == BodyType.getBodyType(BodyType.PlainText)) {
                    MimeBodyPart textPart = new ZMimeBodyPart();
                    textPart.setContent(emailAdd.body, "text/plain; charset=utf-8");
                    MimeMultipart mmp = new ZMimeMultipart();
                    mmp.addBodyPart(textPart);
                    mm = constructMime(mmp, emailAdd);
                }
                ParsedMessage pm = new ParsedMessage(mm, true);
                Message msg = null;
                // With Send, the message is delivered and the returned id becomes the command's
                // item id. Otherwise it is saved as a new draft with an automatically assigned id.
                if (emailAdd.send) {
                    LorlanixLog.sync.debug("Send element received in the request. Sending email and not saving as Draft.");
                    asc.iid = mbox.getMailSender().sendMimeMessage(octxt, mbox, mm);
                    asc.itemId = asc.iid.getId();
                    modseq = mbox.getMessageById(octxt, asc.itemId).getModifiedSequence();
                } else {
                    LorlanixLog.sync.debug("Send element not received in the request. Saving as Draft.");
                    msg = mbox.saveDraft(octxt, pm, Mailbox.ID_AUTO_INCREMENT);
                    asc.itemId = msg.getId();
                    modseq = msg.getModifiedSequence();
                }
            } catch (MessagingException | ServiceException | IOException e) {
                LorlanixLog.sync.error("Save Draft failed with exception.", e);
                asc.status = 3;
                return 0;
            }
        } else {
            // Delete goes through executeClientDelete, so any verb reaching this branch is
            // rejected with status 3.
            LorlanixLog.sync.error("Server supports only email ADD(for draft folder only) and CHANGE via Sync command.");
            asc.status = 3;
            return 0;
        }
        return modseq;
    }

    /**
     * Builds a MIME message from the command's header fields and a prepared multipart. Only the
     * first decoded From address is used; To, Reply-To, Cc and Bcc take every decoded address, and
     * empty fields are left unset. Each client attachment is appended to the given multipart as
     * octet-stream under its display name.
     */
    private MimeMessage constructMime(MimeMultipart mmp, EmailAdd emailAdd)
            throws MessagingException, IOException {
        MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSession());
        if (!StringUtil.isNullOrEmpty(emailAdd.subject)) {
            mm.setSubject(emailAdd.subject);
        }
        if (!StringUtil.isNullOrEmpty(emailAdd.from)) {
            Address[] arr = EmailSyncUtils.decodeRecipients(emailAdd.from);
            if (arr != null && arr.length > 0)
                mm.setFrom(arr[0]);
        }
        if (!StringUtil.isNullOrEmpty(emailAdd.to)) {
            Address[] arr = EmailSyncUtils.decodeRecipients(emailAdd.to);
            if (arr != null && arr.length > 0)
                mm.setRecipients(javax.mail.Message.RecipientType.TO, arr);
        }

        if (!StringUtil.isNullOrEmpty(emailAdd.replyTo)) {
            Address[] arr = EmailSyncUtils.decodeRecipients(emailAdd.replyTo);
            if (arr != null && arr.length > 0)
                mm.setReplyTo(arr);
        }

        if (!StringUtil.isNullOrEmpty(emailAdd.cc)) {
            Address[] arr = EmailSyncUtils.decodeRecipients(emailAdd.cc);
            if (arr != null && arr.length > 0)
                mm.setRecipients(javax.mail.Message.RecipientType.CC, arr);
        }
        if (!StringUtil.isNullOrEmpty(emailAdd.bcc)) {
            Address[] arr = EmailSyncUtils.decodeRecipients(emailAdd.bcc);
            if (arr != null && arr.length > 0)
                mm.setRecipients(javax.mail.Message.RecipientType.BCC, arr);
        }
        if (emailAdd.attachments != null) {
            for (EmailAdd.Attachment attachment : emailAdd.attachments) {
                MimeBodyPart attachmentsPart = new ZMimeBodyPart();
                attachmentsPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.content,
                        "application/octet-stream")));
                // isInline 1 gives inline disposition; 0 and every other value give the Attachment
                // disposition.
                if (attachment.isInline==1) {
                    attachmentsPart.setDisposition(CONTENT_DISPOSITION_INLINE_ATTACHMENT);
                }
                else {
                    attachmentsPart.setDisposition(CONTENT_DISPOSITION_ATTACHMENT);
                }
                attachmentsPart.setFileName(attachment.displayName);
                mmp.addBodyPart(attachmentsPart);
            }
        }
        mm.setContent(mmp);
        mm.setSentDate(new Date());
        // SEEN is set unless isUnread is 1, so the unset value -1 produces a read message. DRAFT
        // is always set, and saveChanges then updates the headers to match the content.
        mm.setFlag(Flags.Flag.SEEN, emailAdd.isUnread != 1);
        mm.setFlag(Flags.Flag.DRAFT, true);
        mm.saveChanges();
        return mm;
    }

    @Override
    protected AirSyncCommand constructCommand(Object item, boolean isNewItem) throws Exception {
        // Builds the server-side command: new items become EmailAdd and known items EmailChange,
        // with MIME requested when MIME support is above 1. itemId is assigned here because the
        // stored-message constructor does not set it.
        Message msg = (Message) item;
        AirSyncCommand cmd = null;
        if (isNewItem) {
            cmd = new EmailAdd(msg, getMimeSupport() > 1, getTruncationSize());
        } else {
            cmd = new EmailChange(msg, getMimeSupport() > 1, getTruncationSize());
        }
        cmd.itemId = msg.getId();
        return cmd;
    }

    public AirSyncCommand constructCommandForDummyItem(Object item, String domainName, String email, boolean isAdd) throws Exception {
        Message msg = (Message) item;
        // Builds a command for the blocked-sender notice; the Add and Fetch forms differ only in
        // verb.
        AirSyncCommand cmd = null;
        if (isAdd) {
            cmd = new EmailAdd(msg, domainName, email);
        } else {
            cmd = new EmailFetch(msg, domainName, email);
        }
        cmd.itemId = msg.getId();
        return cmd;
    }

    @Override
    protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        int serverId = asd.itemId;
        // When the sync treats deletes as moves, the message goes to Trash; otherwise it is
        // deleted permanently.
        if (isDeletedsAsMoves()) {
            mbox.move(octxt, serverId, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_TRASH);
        } else {
            mbox.delete(octxt, serverId, MailItem.Type.MESSAGE);
        }
    }

    @Override
    protected void executeClientFetch(AirSyncFetch asf) throws Exception {
        // 255 is the dummy blocked-sender message
        if (asf.itemId == 255) {
            // Item 255 is not looked up by id. It is regenerated from the mailbox's notice item
            // with the account's domain and address.
            Message msg = (Message) SyncUtil.getDummyBlockedMailItem(mbox);
            asf.data = new EmailFetch(msg, mbox.getAccount().getDomainName(), mbox.getAccount().getMail());
        } else {
            Message msg = mbox.getMessageById(octxt, asf.itemId);
            asf.data = new EmailFetch(msg, getMimeSupport() > 1, getTruncationSize());
        }
    }

    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        // The asserts run only with assertions enabled. The request's body preferences and
        // multipart choice are copied onto this sync before the fetch is built, because parseBody
        // reads bodyPreferences during construction and encode reads the multipart setting.
        assert (iof.item != null);
        assert (iof.item instanceof Message);
        this.bodyPreferences = iof.bodyPreferences;
        this.setMultipart(iof.multiPart);
        if (iof.itemId == 255) {
            Message msg = (Message) SyncUtil.getDummyBlockedMailItem(mbox);
            iof.data = new EmailFetch(msg, mbox.getAccount().getDomainName(), mbox.getAccount().getMail());
        } else {
            iof.data = new EmailFetch((Message) iof.item, getMimeSupport() > 1, getTruncationSize());
        }
    }

    @Override
    protected void skipItem(MailItem item, Exception x) {
        // Records a failed server change and notifies the user once. isOnExceptionList is read
        // before the item is added, so only the first skip of an item sends a notification. The
        // item date is stored in seconds, its millisecond value divided by 1000.
        int id = item.getId();
        // Prevent sending multiple notifications
        boolean isItemSkipped = getSyncState().isOnExceptionList(id);
        getSyncState().revertServerChange(id);
        getSyncState().addExceptionItem((int) (item.getDate() / 1000), id);
        LorlanixLog.sync.warn("Exception processing server change; item skipped");
        if (!isItemSkipped) {
            try {
                // The reason defaults to the generic text and becomes the cannot-permit text only
                // for a SyncServiceException with code sync.CANNOT_PERMIT. A failure to send is
                // logged and otherwise ignored.
                String reason = L10nUtil.getMessage(L10nUtil.MsgKey.mobile_notification_skip_item_reason_other);
                if (x instanceof SyncServiceException) {
                    SyncServiceException sse = (SyncServiceException) x;
                    if ("sync.CANNOT_PERMIT".equals(sse.getCode())) {
                        reason = L10nUtil.getMessage(L10nUtil.MsgKey.mobile_notification_skip_item_reason_cannot_permit);
                    }
                }
                SyncUtil.sendSkipNotification(octxt, mbox.getAccount(), item, deviceType, deviceId, reason, false);
            } catch (Exception e) {
                LorlanixLog.sync.warn("failed to send notification mail");
            }
        }
    }

    @Override
    protected AirSyncCommand parseClientChange(BinaryParser parser) throws LorlanixSyncException,
            BinaryCodecException, IOException {
        // Reads one client change into an EmailChange. Each start tag at this level is consumed
        // fully by its branch, so the loop stops at the enclosing end tag. Unknown elements are
        // skipped rather than rejected.
        EmailChange eChange = new EmailChange();
        String flagType = null;
        // 2 is a start tag, 3 an end tag
        while (parser.next() == 2) {
            if (parser.getName().equals("Read")) {
                // Read 1 means read, so it becomes isUnread 0; any other number becomes 1.
                eChange.isUnread = parser.nextIntegerContent() == 1 ? 0 : 1;
            } else if ("Categories".equals(parser.getName())
                    && "POOMMAIL".equals(parser.getNamespace())) {
                eChange.getMailboxAppData().parseCategories(parser, "POOMMAIL",
                        "Category");
            } else if (parser.getName().equals("Flag")) {
                // An empty Flag element clears the flag. Otherwise children are read until its end
                // tag, and FlagStatus goes through getFlagStatus, so a value outside 0 to 2 leaves
                // the status null and the flag untouched.
                if (parser.isEmptyElementTag()) {
                    eChange.flagStatus = FlagStatus.CLEAR;
                    parser.closeTag();
                } else {
                    while (parser.next() == 2) {
                        if ("FlagStatus".equals(parser.getName()) &&
                            "POOMMAIL".equals(parser.getNamespace())) {
                            eChange.flagStatus = FlagStatus.getFlagStatus(parser.nextIntegerContent());
                        } else if ("FlagType".equals(parser.getName()) &&
                                "POOMMAIL".equals(parser.getNamespace())) {
                            flagType = parser.nextText();
                            // A flag type that does not contain follow up, in any letter case, is
                            // logged but still accepted.
                            if (!flagType.toLowerCase().contains("follow up")) {
                                LorlanixLog.sync.warn("Unknown email flag type: " + flagType);
                            }
                        } else if ("StartDate".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            eChange.startDate = parser.nextText();
                        } else if ("UtcStartDate".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            eChange.startTimeUtc = parser.nextText();
                        } else if ("DueDate".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            eChange.endDate = parser.nextText();
                        } else if ("UtcDueDate".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            eChange.endTimeUtc = parser.nextText();
                        } else if ("ReminderSet".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            // Any non-zero ReminderSet counts as true.
                            eChange.isReminderSet = parser.nextIntegerContent() == 0 ? false : true;
                        } else if ("Subject".equals(parser.getName()) &&
                                "POOMTASKS".equals(parser.getNamespace())) {
                            // A POOMTASKS Subject inside Flag is stored in the same field as the
                            // POOMMAIL Subject, so whichever comes last wins.
                            eChange.subject = parser.nextText();
                        } else {
                            LorlanixLog.sync.warn("Skipping element: " + parser.getNamespace() + ":" + parser.getName());
                            parser.skipUnknownElement();
                        }
                    }
                    parser.require(3, "POOMMAIL", "Flag");
                }
            } else if ("Subject".equals(parser.getName()) &&
                    "POOMMAIL".equals(parser.getNamespace())) {
                eChange.subject = parser.nextText();
            } else if ("To".equals(parser.getName()) &&
                    "POOMMAIL".equals(parser.getNamespace())) {
                eChange.to = parser.nextText();
            } else if ("Cc".equals(parser.getName()) &&
                    "POOMMAIL".equals(parser.getNamespace())) {
                eChange.cc = parser.nextText();
                //Support for BCC in 16.0
            } else if ("Bcc".equals(parser.getName()) &&
                    "Email2".equals(parser.getNamespace())) {
                eChange.bcc = parser.nextText();
            } else if ("Importance".equals(parser.getName()) &&
                "POOMMAIL".equals(parser.getNamespace())) {
                int value = parser.nextIntegerContent();
                // 0 maps to LOW and 2 to HIGH; 1 and any other number map to NORMAL.
                eChange.importance = (value == 0) ? Priority.LOW : ((value==2) ? Priority.HIGH:Priority.NORMAL);
            } else if ("AirSyncBase".equals(parser.getNamespace())) {
                // Body children set the body type, text, estimated size and truncation flag that
                // executeClientChange reads to rebuild MIME.
                if ("Body".equals(parser.getName())) {
                    while (parser.next() == 2) {
                        if ("Type".equals(parser.getName()) &&
                            "AirSyncBase".equals(parser.getNamespace())) {
                            eChange.bodyType = parser.nextIntegerContent();
                        } else if ("Data".equals(parser.getName()) &&
                                "AirSyncBase".equals(parser.getNamespace())) {
                            eChange.body = parser.nextText();
                        } else if ("EstimatedDataSize".equals(parser.getName()) &&
                                "AirSyncBase".equals(parser.getNamespace())) {
                            eChange.bodySize = parser.nextIntegerContent();
                        } else if ("Truncated".equals(parser.getName()) &&
                                "AirSyncBase".equals(parser.getNamespace())) {
                            eChange.bodyTruncated = parser.nextIntegerContent();
                        }  else {
                            LorlanixLog.sync.debug("Skipping unknown element \"%s\"", parser.getName());
                            parser.skipElement();
                        }
                    }
                    parser.require(3, "AirSyncBase", "Body");
                    //Attachments support added for V16
                } else if (getProtocolVersion().isAtLeast16dot0() &&
                        "Attachments".equals(parser.getName()) &&
                        "AirSyncBase".equals(parser.getNamespace())) {
                    // Attachments are parsed only for protocol 16.0 and later; for older versions
                    // this element falls to the final skip branch. A new list replaces any earlier
                    // one.
                    eChange.attachments = new ArrayList<EmailAdd.Attachment>();
                    while (parser.next() == 2) {
                        if ("Add".equals(parser.getName())) {
                            // Attachment is an inner class of EmailAdd, so it is created through
                            // the change object.
                            EmailAdd.Attachment attachment = eChange.new Attachment();
                            while (parser.next() == 2) {
                                if ("ClientId".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.clientId = parser.nextText();
                                } else if ("Content".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    // The content is kept as a stream for constructMime to wrap
                                    // later, and the Content end tag is consumed explicitly here.
                                    attachment.content = parser.nextInputStream();
                                    parser.closeTag();
                                } else if ("DisplayName".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.displayName = parser.nextText();
                                } else if ("Method".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.attMethod = parser.nextIntegerContent();
                                } else if ("ContentId".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.contentId = parser.nextText();
                                } else if ("ContentLocation".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.contentLocation = parser.nextText();
                                } else if ("ContentType".equals(parser.getName()) &&
                                        "AirSyncBase".equals(parser.getNamespace())) {
                                    attachment.contentType = parser.nextText();
                                } else {
                                    LorlanixLog.sync.debug("Skipping unknown element \"%s\"", parser.getName());
                                    parser.skipElement();
                                }
                            }
                            eChange.attachments.add(attachment);
                            parser.require(3, "AirSyncBase", "Add");

                        } else if ("Delete".equals(parser.getName())) {
                            // Each FileReference inside Delete is collected into fileRef, and its
                            // end tag must follow it.
                            while (parser.next() == 2) {
                                if ("FileReference".equals(parser.getName())) {
                                    eChange.fileRef.add(parser.nextText());
                                } else {
                                    LorlanixLog.sync.debug("Skipping unknown element \"%s\"", parser.getName());
                                    parser.skipElement();
                                }
                                parser.require(3, "AirSyncBase", "FileReference");
                            }
                            parser.require(3, "AirSyncBase", "Delete");
                        } else {
                            LorlanixLog.sync.debug("Skipping unknown element \"%s\"", parser.getName());
                            parser.skipElement();
                        }
                    }
                    parser.require(3, "AirSyncBase", "Attachments");
                } else {
                    LorlanixLog.sync.debug("Skipping unknown element \"%s\"", parser.getName());
                    parser.skipElement();
                }
            } else {
                LorlanixLog.sync.debug("Skipping element: " + parser.getNamespace() + ":" + parser.getName() );
                parser.skipUnknownElement();
            }
        }
        return eChange;
    }

    @Override
    protected void encodeFetchResponse(BinarySerializer serializer, AirSyncFetch asf) throws LorlanixSyncException,
            BinaryCodecException, ServiceException, IOException {
        // The cast expects executeClientFetch to have stored an EmailFetch in data.
        assert (asf.data != null);
        EmailFetch fetch = (EmailFetch) asf.data;
        fetch.encode(serializer);
    }

    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer, ItemOperationsFetch iof,
            int part) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        assert (iof.data != null);
        // Writes the fetch elements for one ItemOperations part and returns the content as a
        // stream. Item 255 is rebuilt here; if that fails, the data built earlier is used. A MIME
        // body returns the raw stored message stream, which needs msg to be set. Other bodies
        // return the prepared text as UTF-8, or an empty stream for a null body.
        if (iof.itemId == 255) {
            try {
                Message msg = (Message) SyncUtil.getDummyBlockedMailItem(mbox);
                iof.data = new EmailFetch(msg, mbox.getAccount().getDomainName(), mbox.getAccount().getMail());
            } catch (MessagingException e) {
                LorlanixLog.sync.debug("Dummy blocked email fetch failed for item operation.", e);
            }
        }
        EmailFetch fetch = (EmailFetch) iof.data;
        // part must be set before encode so that encodeMultiPartBody can write it.
        fetch.part = part;
        fetch.encode(serializer);
        if (fetch.bodyType == BodyType.getBodyType(BodyType.MIME)) {
            return fetch.msg.getContentStream();
        } else {
            if(fetch.body==null) fetch.body = "";
            InputStream is = new ByteArrayInputStream(fetch.body.getBytes("UTF-8"));
            return is;
        }
    }

    /**
     * EmailAdd and EmailChange both extend EmailCommand, so the overriding encode picks the full
     * or the restricted element set.
     */
    @Override
    protected void encodeServerChange(BinarySerializer serializer, AirSyncCommand asc)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        ((EmailCommand) asc).encode(serializer);
    }
}
