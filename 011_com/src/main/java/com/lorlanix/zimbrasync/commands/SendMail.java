/*
 * Sends a message submitted by a mobile sync client, handling meeting requests, cancellations and
 * replies specially. process drives the flow: it checks the account id and client id, builds a
 * MimeMessage from the parsed Mime element (protocol 14.0 and later) or from the raw request body,
 * normalizes the sender and recipients, then tries processAsMeetingMessage before falling back to
 * plain sending through sendMail. For 14.0 and later, parseRequest must run before process to fill
 * mime, isSaveInSent, clientId and accountId; process records the outcome in status, which
 * needsEncodeResponse and encodeResponse then report. The sync state loaded in the constructor is
 * shared by validateClientId and sendMail to refuse a second send with the same client id.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar;
import com.lorlanix.common.mime.shim.JavaMailInternetAddress;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Identity;
import com.lorlanix.cs.index.SearchParams;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.index.LorlanixHit;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.CalendarMailSender;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.CalendarUtils;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.cs.util.tnef.mapi.TnefTimeZone;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.CalendarUID;
import com.lorlanix.zimbrasync.data.Forwardee;
import com.lorlanix.zimbrasync.data.InviteUid;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.CalendarSyncUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import net.freeutils.tnef.MAPIProp;
import net.freeutils.tnef.MAPIValue;
import net.freeutils.tnef.RawInputStream;
import net.freeutils.tnef.TNEFInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Purpose: Send Mail Implementation
 *
 */
public class SendMail extends LorlanixSyncCommand {

    /**
     * Method names compared with the calendar part's method parameter and the parsed invite's
     * method; REQUEST and CANCEL send the device-built invite, REPLY sends a reply built from the
     * stored invite.
     */
    private static final String METHOD_REQUEST = "REQUEST";
    private static final String METHOD_REPLY = "REPLY";
    private static final String METHOD_CANCEL = "CANCEL";
    /**
     * Prefix of ORGANIZER and ATTENDEE values; both this form and its lowercase form are stripped
     * before addresses are compared.
     */
    private static final String MAIL_TO = "MAILTO:";
    private static final int UUID_LENGTH = 36;

    /**
     * Message source: set by parseRequest for 14.0 and later, or assigned the raw request body in
     * process; process closes it in its finally block.
     */
    protected InputStream mime = null;
    /**
     * Set from the request in process; for 14.0 and later it makes needsEncodeResponse return true
     * even when status is unchanged.
     */
    private boolean isFromOutlook = false;
    /**
     * Stays null when the cache reports the device as out of sync; every user checks for null and
     * then skips client id bookkeeping.
     */
    protected SyncState syncState;
    /**
     * Set true by the presence of a SaveInSentItems element; when still false on 14.0 and later,
     * the account's save-to-sent preference decides.
     */
    protected boolean isSaveInSent = false;
    protected boolean replaceMime = false;
    /**
     * Client-chosen id of this send; added to the sync state only after a send that raised no
     * exception, and checked by validateClientId before sending.
     */
    protected String clientId = null;
    /**
     * Read only for 14.1 and later; a nonempty value that differs from the mailbox's account id
     * stops process before anything is sent.
     */
    protected String accountId = null;
    /**
     * Each entry becomes an extra To recipient in processMimeMessage when the list is non-null and
     * nonempty.
     */
    protected List<Forwardee> forwardees;

    public SendMail(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
        try {
            // The key combines the collection class with a fixed suffix. An out-of-sync state is
            // not fatal: the command is still built and syncState stays null, which turns off
            // duplicate-send detection.
            syncState = SyncStateCache.getInstance().get(octxt, mbox, deviceId,
                    getCollectionClass() + ":" + 5, false);
        } catch (OutOfSyncException oos) {
            LorlanixLog.sync.debug(
                    "Failed to get sync state, SendMail will go ahead without maintaining client ids");
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized and must not rely on them.
     */
    protected CollectionSync.CollectionClass getCollectionClass() {
        return CollectionSync.CollectionClass.Email;
    }

    /**
     * Order matters: display name and forwardees change headers first, then transfer encodings and
     * base64 line folding are repaired, and saveChanges refreshes headers before the optional log
     * writes the message out.
     */
    protected final void processMimeMessage(MimeMessage mm, boolean isLogging)
            throws ServiceException, MessagingException, IOException {
        // Replace From displayName with saved default
        fixDisplayName(mm);
        // Add all forwardees to mime.
        if (forwardees != null && !forwardees.isEmpty()) {
            addForwardees(mm);
        }
        Mime.recursiveRepairTransferEncoding(mm);
        Mime.fixBase64MimePartLineFolding(mm);
        mm.saveChanges();
        if (isLogging) {
            logMimeMessage(mm);
        }
    }

    /**
     * Overload for callers without an account; it passes null for the account.
     */
    protected final void sendMail(MimeMessage mm, boolean saveInSent, String replyType, int origId)
            throws ServiceException, MessagingException {
        sendMail(mm, saveInSent, replyType, origId, null);
    }

    /**
     * Sends through the mailbox's sender with partial sending enabled, so some recipients can fail
     * without aborting the whole send. Partial-address and complete send failures are turned into
     * an unread notice in the Inbox and swallowed; other service errors propagate. When origId is
     * positive the original message is marked afterwards, even after a swallowed failure.
     */
    protected final void sendMail(MimeMessage mm, boolean saveInSent, String replyType, int origId,
            Account account) throws ServiceException, MessagingException {
        // Check Quota before sending
        AccountUtil.checkQuotaWhenSendMail(mbox);
        // getAllRecipients covers To, Cc and Bcc, so a message with none of them is rejected
        // before any delivery attempt, though after the quota check.
        Address[] addrs = mm.getAllRecipients();
        if (addrs == null || addrs.length <= 0) {
            throw new MessagingException("No valid recipients");
        }

        // Zero or a negative origId means no original message, so no item id is handed to the
        // sender.
        ItemId iidOrigId = origId <= 0 ? null : new ItemId(mbox, origId);
        try {
            mbox.getMailSender().setSendPartial(true).sendMimeMessage(octxt, mbox, saveInSent, mm,
                    null, iidOrigId, replyType, null, false);
            // Recording the id lets validateClientId refuse the same id later; it needs a loaded
            // sync state, a nonempty id and protocol 14.0 or later, and is skipped whenever the
            // send threw.
            if (syncState != null && !StringUtil.isNullOrEmpty(clientId)
                    && getProtocolVersion().isAtLeast14dot0()) {
                syncState.addClientIdToList(clientId);
                LorlanixLog.sync.debug("Added client id %s in SyncState", clientId);
            } else {
                LorlanixLog.sync.debug("Continuing without updating client ids list");
            }
        } catch (ServiceException x) {
            if (x instanceof MailServiceException) {
                // Some addresses failed: a report naming the failed addresses from the exception
                // arguments is delivered to the Inbox as unread with iCalendar processing turned
                // off. Any error while adding the notice is only logged, so the caller still sees
                // the send as completed.
                if ("mail.SEND_PARTIAL_ADDRESS_FAILURE".equals(x.getCode())) {
                    LorlanixLog.sync.warn("SendMail: %s %s", "mail.SEND_PARTIAL_ADDRESS_FAILURE",
                            ", adding failure notice to user's INBOX");
                    try {
                        MimeMessage failedDeliverymm = new Mime.FixedMimeMessage(JMSession.getSession());
                        InternetAddress iAddr = generateAddress();
                        SyncUtil.populatePartialSendReportFields(failedDeliverymm, mm.getSubject(),
                                mbox.getAccount(), x.getArgs(), iAddr);
                        ParsedMessage pm = new ParsedMessage(failedDeliverymm, true);
                        DeliveryOptions dopt = new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX)
                                .setNoICal(true).setFlags(Flag.BITMASK_UNREAD);
                        mbox.addMessage(octxt, pm, dopt, null);
                    } catch (Exception e) {
                        LorlanixLog.sync.warn("Can't add partial send failure notice to the user's INBOX ", e);
                    }
                } else if ("mail.SEND_FAILURE".equals(x.getCode())) {
                    LorlanixLog.sync.warn("SendMail: %s %s", x.getMessage(),
                            ", adding failure notice to user's INBOX");
                    try {
                        MimeMessage failedDeliverymm = new Mime.FixedMimeMessage(JMSession.getSession());
                        InternetAddress iAddr = generateAddress();
                        SyncUtil.populateSendFailedReportField(failedDeliverymm, mm.getSubject(),
                                mbox.getAccount(), x.getArgs(), iAddr);
                        ParsedMessage pm = new ParsedMessage(failedDeliverymm, true);
                        DeliveryOptions dopt = new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX)
                                .setNoICal(true).setFlags(Flag.BITMASK_UNREAD);
                        mbox.addMessage(octxt, pm, dopt, null);
                    } catch (Exception e) {
                        LorlanixLog.sync.warn("Can't add send failure notice to the user's INBOX ", e);
                    }
                } else {
                    // Any other mail error propagates to process, which maps it to a status or an
                    // HTTP error depending on protocol version.
                    throw x;
                }
            } else {
                throw x;
            }
        }
        // A missing original (deleted meanwhile) leaves message null, and marking is skipped
        // instead of failing the send.
        if (origId > 0) {
            Message message = null;
            try {
                message = mbox.getMessageById(octxt, origId);
            } catch (MailServiceException.NoSuchItemException e) {
                // original message is gone, nothing to mark
            }
            if (message != null) {
                EmailSync.markMessage(octxt, mbox, origId, false);
            }
        }
    }

    /**
     * Builds the sender of failure notices from the account's new-mail notification address, with
     * the RECIPIENT_DOMAIN template variable replaced by the account's domain, and a fixed
     * personal name.
     */
    private InternetAddress generateAddress() throws AddressException, ServiceException,
            UnsupportedEncodingException {
        InternetAddress iAddr = null;
        String postmaster = mbox.getAccount().getAttr("lorlanixNewMailNotificationFrom");
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("RECIPIENT_DOMAIN", mbox.getAccount().getDomainName());
        postmaster = StringUtil.fillTemplate(postmaster, vars);
        iAddr = new JavaMailInternetAddress(postmaster, "Failed Delivery Notifier");
        return iAddr;
    }

    /**
     * Returns the item id of the newest Inbox message with the given Message-ID, or 0 when the id
     * is null, empty or not found. Sorting by date descending with a chunk size of one and id-only
     * fetch means only the first hit is read, so duplicates resolve to the most recent one.
     * Example: id a1@host gives the query under:inbox and msgid:"a1@host".
     */
    private int searchItemByMessageID(String messageId) throws ServiceException {
        int itemId = 0;
        if (messageId == null || messageId.length() == 0) {
            return 0;
        }

        StringBuilder query = new StringBuilder();
        query.append("under:inbox");
        query.append(" and ");
        query.append("msgid:\"" + messageId + "\"");

        LorlanixLog.sync.debug("search query: " + query.toString());

        SearchParams params = new SearchParams();
        params.setQueryString(query.toString());
        params.setTimeZone(null);
        params.setLocale(null);
        params.setTypes(EnumSet.of(MailItem.Type.MESSAGE));
        params.setSortBy(SortBy.DATE_DESC);
        params.setChunkSize(1);
        params.setPrefetch(true);
        params.setFetchMode(SearchParams.Fetch.IDS);
        // Try-with-resources closes the results; an IOException while searching or closing becomes
        // a FAILURE service exception.
        try (LorlanixQueryResults results =
                mbox.index.search(SoapProtocol.Soap12, octxt, params)) {
            if (results.hasNext()) {
                LorlanixHit hit = results.getNext();
                itemId = hit.getItemId();
            }
        } catch (IOException e) {
            throw ServiceException.FAILURE(e.getMessage(), e);
        }
        return itemId;
    }

    /**
     * Chooses the From display name. Only a single InternetAddress sender is handled. With no
     * device name, the address is matched in turn against the default identity, the account
     * preference, then each identity. With a device name, it is kept if it equals the account
     * preference, account display name or default identity name; otherwise it is taken from an
     * identity matching both name and address. Example: "Bobby" <bob@host> with no identity named
     * "Bobby" at that address becomes the account display name.
     */
    private void fixDisplayName(MimeMessage mm)
            throws ServiceException, MessagingException, IOException {
        Address[] froms = mm.getFrom();
        if (froms == null || froms.length != 1 || !(froms[0] instanceof InternetAddress)) {
            return;
        }
        InternetAddress from = (InternetAddress) froms[0];
        String fromAddressFromDevice = from.getAddress();
        Account acc = mbox.getAccount();
        Identity defaultIdentity = acc.getDefaultIdentity();
        List<Identity> accountIdentities = acc.getAllIdentities();
        String displayNamefromDevice = from.getPersonal();
        String displayName = "";

        if (StringUtil.isNullOrEmpty(displayNamefromDevice)) {
            // equalsIgnoreCase is called on the device address, so an unset attribute simply fails
            // to match.
            if (fromAddressFromDevice.equalsIgnoreCase(defaultIdentity.getAttr("lorlanixPrefFromAddress"))) {
                displayName = defaultIdentity.getAttr("lorlanixPrefFromDisplay");
            } else if (fromAddressFromDevice.equalsIgnoreCase(acc.getPrefFromAddress())) {
                displayName = acc.getPrefFromDisplay();
            } else {
                for (Identity identity : accountIdentities) {
                    if (fromAddressFromDevice
                            .equalsIgnoreCase(identity.getAttr("lorlanixPrefFromAddress"))) {
                        displayName = identity.getAttr("lorlanixPrefFromDisplay");
                        break;
                    }
                }
            }
        } else {
            if (displayNamefromDevice.equalsIgnoreCase(acc.getPrefFromDisplay())
                    || displayNamefromDevice.equalsIgnoreCase(acc.getDisplayName())
                    || displayNamefromDevice
                            .equalsIgnoreCase(defaultIdentity.getAttr("lorlanixPrefFromDisplay"))) {
                displayName = displayNamefromDevice;
            } else {
                for (Identity identity : accountIdentities) {
                    if (displayNamefromDevice
                            .equalsIgnoreCase(identity.getAttr("lorlanixPrefFromDisplay"))
                            && fromAddressFromDevice
                                    .equalsIgnoreCase(identity.getAttr("lorlanixPrefFromAddress"))) {
                        displayName = identity.getAttr("lorlanixPrefFromDisplay");
                        break;
                    }
                }
            }
        }
        // An unmatched case falls back to the account display name; if that is empty as well, the
        // From header is left as the device sent it.
        displayName = StringUtil.isNullOrEmpty(displayName) ? acc.getDisplayName() : displayName;
        LorlanixLog.sync.debug("From name from device: %s From address from device: %s From name set to: %s",
                displayNamefromDevice, fromAddressFromDevice, displayName);
        if (!StringUtil.isNullOrEmpty(displayName)) {
            // Encoded as UTF-8 so non-ASCII names survive in the header; saveChanges refreshes the
            // headers after the change.
            from.setPersonal(displayName, "utf-8");
            mm.setFrom(from);
            mm.saveChanges();
        }
    }

    /**
     * Appends each forwardee as a To recipient with a UTF-8 encoded name; recipients already in
     * the message are kept.
     */
    private void addForwardees(MimeMessage mm)
            throws UnsupportedEncodingException, MessagingException {
        for (Forwardee fwd : forwardees) {
            InternetAddress ia = new JavaMailInternetAddress(fwd.getEmail(), fwd.getName(), "utf-8");
            mm.addRecipient(javax.mail.Message.RecipientType.TO, ia);
        }
    }

    /**
     * Writes the combined reply and original text into the part. UTF-8 is used when either charset
     * is missing, illegal, unsupported or when the two resolve to different charsets; only when
     * both resolve to the same Charset is the original's name used for encoding. Example: original
     * "ISO-8859-1" and reply "iso-8859-1" resolve alike, so the text is encoded with "ISO-8859-1"
     * and the header names "iso-8859-1".
     */
    protected static void setTextInSmartReply(MimePart mimePart, String origText, String origCharsetStr,
            String replyText, String replyCharsetStr, Format format) throws MessagingException {
        String resultCharsetStr = "utf-8";
        if (origCharsetStr == null || origCharsetStr.length() <= 0 || replyCharsetStr == null
                || replyCharsetStr.length() <= 0) {
            LorlanixLog.sync.warn("Missing charset: using UTF-8");
            mimePart.setText(getManipulatedText(origText, replyText, format), "utf-8");
        } else {
            Charset origCharset = null;
            Charset replyCharset = null;
            try {
                origCharset = Charset.forName(origCharsetStr.trim());
                replyCharset = Charset.forName(replyCharsetStr.trim());
            } catch (IllegalCharsetNameException e) {
                LorlanixLog.sync.warn("Illegal charset : " + e.getCharsetName() + " using UTF-8");
                mimePart.setText(getManipulatedText(origText, replyText, format), "utf-8");
            } catch (UnsupportedCharsetException e) {
                LorlanixLog.sync.warn("Unsupported charset : " + e.getCharsetName() + " using UTF-8");
                mimePart.setText(getManipulatedText(origText, replyText, format), "utf-8");
            }
            // After a failed lookup origCharset may still be null; then neither branch runs and
            // the text already set in the catch block stays.
            if (origCharset != null && origCharset.equals(replyCharset)) {
                resultCharsetStr = replyCharsetStr;
                mimePart.setText(getManipulatedText(origText, replyText, format),
                        origCharsetStr);
            } else if (origCharset != null) {
                LorlanixLog.sync.warn("Reply charset is different than the original message: using UTF-8");
                mimePart.setText(getManipulatedText(origText, replyText, format), "utf-8");
            }
        }
        // Overwrites the Content-Type that setText produced so the subtype follows the format;
        // CALTEXT and TEXT both get text/plain.
        if (format.equals(Format.HTML)) {
            mimePart.setHeader("Content-Type", "text/html; charset=\"" + resultCharsetStr + "\"");
        } else {
            mimePart.setHeader("Content-Type", "text/plain; charset=\"" + resultCharsetStr + "\"");
        }
    }

    /**
     * Selects how getManipulatedText joins the texts and which Content-Type subtype
     * setTextInSmartReply writes.
     */
    enum Format {
        TEXT, HTML, CALTEXT
    }

    /**
     * A null text becomes empty unless both are null, which means no content. HTML wraps the reply
     * body and original body each in a div, separated by br, and with no content yields only an
     * empty html/body shell. TEXT places the reply directly before the original. CALTEXT repeats
     * the part of the original before the asterisk-tilde separator line, then the separator, then
     * the reply and the whole original. Any other combination with no content returns an empty
     * string.
     */
    @VisibleForTesting
    static String getManipulatedText(String origText, String replyText, Format format) {
        StringBuilder builder = new StringBuilder();
        boolean hasContent = true;
        if (origText == null && replyText == null) {
            hasContent = false;
        }
        if (hasContent && origText == null) {
            origText = "";
        }
        if (hasContent && replyText == null) {
            replyText = "";
        }
        if (format.equals(Format.HTML)) {
            builder.append("<html>");
            builder.append("<body>");
            if (hasContent) {
                builder.append("<div>").append(extractBody(replyText)).append("</div>");
                builder.append("<br>").append("<div>").append(extractBody(origText)).append("</div>");
            }
            builder.append("</body>");
            builder.append("</html>");
        } else if (format.equals(Format.TEXT) && hasContent) {
            builder.append(replyText).append(origText);
        } else if (format.equals(Format.CALTEXT) && hasContent) {
            // Splits on the literal separator; the length exceeds one only when text follows it,
            // since split drops trailing empty strings. Example: original "Meeting\n" + separator
            // + "\nBody" and reply "OK" produce "Meeting\n" + separator + "\n\nOK" followed by the
            // full original.
            String[] origTexts = origText.split("\\*~\\*~\\*~\\*~\\*~\\*~\\*~\\*~\\*~\\*");
            if (origTexts.length > 1) {
                builder.append(origTexts[0]);
                builder.append("*~*~*~*~*~*~*~*~*~*\n\n");
            }
            builder.append(replyText);
            builder.append(origText);
        }
        return builder.toString();
    }

    /**
     * Cuts everything up to the first <body> and first <html>, and everything from the first
     * </body> and </html>, matching case-insensitively; tags with attributes are not matched. The
     * argument must not be null, which getManipulatedText ensures. Example:
     * "<HTML><BODY>hi</BODY></HTML>" loses the prefix through <BODY>, no <html> remains, and the
     * cut at </BODY> leaves "hi".
     */
    @VisibleForTesting
    static String extractBody(String origText) {
        String result = origText;
        if (Pattern.compile(Pattern.quote("<body>"), Pattern.CASE_INSENSITIVE).matcher(origText).find()) {
            result = origText.substring(origText.toLowerCase().indexOf("<body>") + "<body>".length());
        }
        if (Pattern.compile(Pattern.quote("<html>"), Pattern.CASE_INSENSITIVE).matcher(result).find()) {
            result = result.substring(result.toLowerCase().indexOf("<html>") + "<html>".length());
        }
        if (Pattern.compile(Pattern.quote("</body>"), Pattern.CASE_INSENSITIVE).matcher(result).find()) {
            result = result.substring(0, result.toLowerCase().indexOf("</body>"));
        }
        if (Pattern.compile(Pattern.quote("</html>"), Pattern.CASE_INSENSITIVE).matcher(result).find()) {
            result = result.substring(0, result.toLowerCase().indexOf("</html>"));
        }
        return result;
    }

    /**
     * Logs subject and recipients at debug, and writes the full message only when debug is
     * enabled. The anonymous stream overrides both write methods to drop bytes past 64 KiB instead
     * of failing, so large messages are truncated in the log rather than breaking the send.
     */
    public static void logMimeMessage(MimeMessage mm)
            throws MessagingException, IOException {
        String to = StringUtil.join(",", mm.getRecipients(javax.mail.Message.RecipientType.TO));
        String cc = StringUtil.join(",", mm.getRecipients(javax.mail.Message.RecipientType.CC));
        LorlanixLog.sync.debug("Subject=" + Mime.getSubject(mm) + "; To=" + to + "; Cc=" + cc);
        if (LorlanixLog.sync.isDebugEnabled()) {
            LorlanixLog.sync.debug("Default Charset: " + Charset.defaultCharset() + " JavaMail Charset:"
                    + MimeUtility.getDefaultJavaCharset());
            ByteArrayOutputStream tmp = new ByteArrayOutputStream() {
                private static final int LIMIT = 0x10000;  // 64k
                @Override
                public synchronized void write(byte[] b, int off, int len) {
                    // Example: with 65530 bytes buffered, a 100-byte write keeps 6 bytes; once
                    // full, len is zero or less and later writes are ignored.
                    len = ((len > LIMIT - count) ? LIMIT - count : len);
                    if (len > 0) {
                        super.write(b, off, len);
                    }
                }
                @Override
                public synchronized void write(int b) {
                    if (count < LIMIT)
                        super.write(b);
                }
            };
            mm.writeTo(tmp);
            // toString decodes the captured bytes with the platform default charset.
            LorlanixLog.sync.debug("\n" + tmp);
            tmp.close();
        }
    }

    /**
     * Returns true when the message was sent as a meeting message or deliberately skipped, false
     * to make the caller send it as ordinary mail. For a multipart, a text/plain first part, or
     * the first text/plain child of a multipart/alternative first part, supplies the body text,
     * and the calendar part is then searched from index 1 of the outer multipart. Any other first
     * part is itself examined as a TNEF or calendar part, with no body text.
     */
    private boolean processAsMeetingMessage(MimeMessage mm, boolean saveInSent)
            throws ServiceException, MessagingException, IOException {
        String ctype = mm.getContentType();
        if (ctype.toLowerCase().startsWith("multipart/")) {
            String bodyText = null;
            MimeMultipart mmp = Mime.getMultipartContent(mm, ctype);
            BodyPart bp = mmp.getBodyPart(0);
            if (bp != null) {
                if (bp.isMimeType("text/plain")) {
                    String defaultCharset =
                            mbox.getAccount().getAttr("lorlanixPrefMailDefaultCharset", null);
                    bodyText = Mime.getStringContent((MimeBodyPart) bp, defaultCharset);
                    bp = CalendarSyncUtil.getCalendarPart(mmp, 1);
                } else if (bp.isMimeType("multipart/alternative")) {
                    if (bp instanceof MimePart) {
                        MimePart mp = (MimePart) bp;
                        MimeMultipart submmp = Mime.getMultipartContent(mp, "multipart/alternative");
                        bp = submmp.getBodyPart(0);
                        if (bp.isMimeType("text/plain")) {
                            String defaultCharset = mbox.getAccount()
                                    .getAttr("lorlanixPrefMailDefaultCharset", null);
                            bodyText = Mime.getStringContent((MimeBodyPart) bp, defaultCharset);
                        }
                    }
                    bp = CalendarSyncUtil.getCalendarPart(mmp, 1);
                }
            }
            if (bp != null) {
                // TNEF parts go to the MAPI path; text/calendar parts pass the Content-Type method
                // parameter, which the iCalendar path may override with the invite's own method.
                if (bp.isMimeType("application/ms-tnef")) {
                    return processTnefMeetingMessage((InputStream) bp.getContent(), bodyText, mm,
                            saveInSent);
                } else if (bp.isMimeType("text/calendar")) {
                    String method = null;
                    if (bp.getContentType() != null && bp.getContentType().length() > 0) {
                        ContentType cType = new ContentType(bp.getContentType());
                        method = cType.getParameter("method");
                    }
                    // Server doesn't need to perform CANCEL related operation on EAS 16 and above as the command to delete
                    // the calendar item handles it already, except for Outlook app.

                    if (getProtocolVersion().isAtLeast16dot0() && METHOD_CANCEL.equals(method)
                            && !(isOutlookForAndroidOrIOS())) {
                        LorlanixLog.sync.info("Skipping cancel / deletions emails as handeled while deleting items.");
                        // Returning true means the message is neither processed as a meeting nor
                        // sent as plain mail.
                        return true;
                    } else {
                        return processIcalMeetingMessage((InputStream) bp.getContent(), method, bodyText,
                                mm, saveInSent);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds an invite stub from the global object id and exception flag read from MAPI
     * properties; for an exception the time zone comes from a property, else from the stored
     * item's default invite start time, its time zone map, or the account. The message class
     * suffix chooses request, cancel, or one of three reply verbs. A missing id, class, stored
     * invite or unknown class returns false so process sends the message as plain mail.
     */
    private boolean processTnefMeetingMessage(InputStream in, String bodyText, MimeMessage mm,
            boolean saveInSent) throws ServiceException, MessagingException, IOException {
        TNEFInputStream tis = new TNEFInputStream(in);
        net.freeutils.tnef.Message tnefMsg = new net.freeutils.tnef.Message(tis);

        LorlanixLog.sync.debug(tnefMsg.toString());

        Object globalObjId = tnefMsg.getMAPIProps().getPropValue(0x8203);
        if (globalObjId == null) {
            LorlanixLog.sync.warn("UID not found");
            return false;
        }

        boolean isException = false;
        TimeZone timeZone = null;
        CalendarUID.InviteStub invStub = null;
        Object isExceptionObjVal = tnefMsg.getMAPIProps().getPropValue(0x8211);
        if (isExceptionObjVal != null) {
            isException = ((Boolean) isExceptionObjVal).booleanValue();
        }
        if (isException) {
            // An exception's global id encodes the occurrence as well, so a different stub factory
            // is used than for the series.
            byte[] byts = ((RawInputStream) globalObjId).toByteArray();

            invStub = CalendarUID.makeInviteIdFromExceptionGlobalObjId(byts);

            MAPIProp prop = tnefMsg.getMAPIProps().getProp(0x8213);
            if (prop != null && prop.getLength() > 0) {
                MAPIValue value = prop.getValues()[0];
                timeZone = TnefTimeZone.getTimeZone(value.getRawData());
            }
            // Fallback order matters: property time zone first, then the stored series, so
            // findInvite can compare recurrence times in the organizer's zone.
            if (timeZone == null) {
                CalendarItem calItem = mbox.getCalendarItemByUid(octxt, invStub.getUid());
                if (calItem == null) {
                    LorlanixLog.sync.warn("No calendar item found by uid :" + invStub.getUid());
                    return false;
                }
                Invite mainInv = calItem.getDefaultInviteOrNull();
                if (mainInv == null) {
                    throw ServiceException.FAILURE("Missing default invite", null);
                }

                timeZone = mainInv.getStartTime().getTimeZone();

                if (timeZone == null) {
                    timeZone = mainInv.getTimeZoneMap().getLocalTimeZone();
                }
                if (timeZone == null) {
                    timeZone = Util.getAccountTimeZone(calItem.getAccount());
                }
            }
            assert (timeZone != null);
            LorlanixLog.sync.debug(timeZone);
        } else {
            invStub = CalendarUID.makeInviteIdFromGlobalObjId(((RawInputStream) globalObjId).toByteArray());
        }

        Object attValue = tnefMsg.getAttribute(0x8008).getValue();
        if (attValue == null) {
            LorlanixLog.sync.warn("MessageClass attribute not found");
            return false;
        }
        String attMessageClass = (String) attValue;

        String method = null;
        CalendarMailSender.Verb verb = null;
        Invite invite = null;
        if (attMessageClass.endsWith("IPM.Microsoft Schedule.MtgReq")) {
            method = METHOD_REQUEST;
            invite = findInvite(invStub, timeZone);
        } else if (attMessageClass.endsWith("IPM.Microsoft Schedule.MtgCncl")) {
            method = METHOD_CANCEL;
            invite = findInvite(invStub, timeZone);
        } else {
            method = METHOD_REPLY;
            // For replies the Message-ID header is parsed as an item id; a missing, repeated or
            // non-numeric header leaves 0, so findInvite matches by exception time or the default
            // invite instead.
            String[] headers = mm.getHeader("Message-ID");
            int msgId = 0;
            if (headers != null && headers.length == 1) {
                try {
                    msgId = Integer.parseInt(headers[0]);
                } catch (NumberFormatException e) {
                }
            }
            invite = findInvite(invStub, msgId, timeZone);
            if (attMessageClass.endsWith("IPM.Microsoft Schedule.MtgRespP")) {
                verb = CalendarMailSender.VERB_ACCEPT;
            } else if (attMessageClass.endsWith("IPM.Microsoft Schedule.MtgRespA")) {
                verb = CalendarMailSender.VERB_TENTATIVE;
            } else if (attMessageClass.endsWith("IPM.Microsoft Schedule.MtgRespN")) {
                verb = CalendarMailSender.VERB_DECLINE;
            } else {
                LorlanixLog.sync.warn("Unexpected messageClass attribute: " + attMessageClass);
                return false;
            }
        }

        // Reached also when the calendar item or matching occurrence is gone, so the message falls
        // back to ordinary sending.
        if (invite == null) {
            return false;
        }
        sendMeetingMessage(invite, method, verb, bodyText, mm, saveInSent);
        return true;
    }

    /**
     * Finds uid, recurrence id, method and reply verb from the calendar data, looks up the stored
     * item and invite, applies extra handling for Outlook on Android or iOS, then sends either the
     * device-built invite (REQUEST, CANCEL) or a reply built from the stored invite. Returns false
     * when the data cannot be used, so process sends plain mail, and true after sending or after
     * skipping a change by a non-organizer.
     */
    private boolean processIcalMeetingMessage(InputStream in, String method, String bodyText,
            MimeMessage mm, boolean saveInSent)
            throws ServiceException, MessagingException, IOException {
        Invite mobInv = null;
        CalendarMailSender.Verb verb = null;
        String uid = null;
        RecurId rid = null;
        InviteUid invUid = null;
        ZCalendar.ZVCalendar zcal = null;

        // PalmOne data is scanned as raw text: the PARTSTAT marker picks the verb, the method is
        // forced to REPLY, and the UID runs to the next CRLF, so "UID:abc\r\n" yields "abc". A
        // RECURRENCE-ID is parsed in UTC with no range.
        if (deviceType.startsWith("PalmOne")) {
            method = METHOD_REPLY;
            byte[] bytes = SyncUtil.readAllBytes(in);
            String ical = new String(bytes);
            if (ical.indexOf("ATTENDEE;PARTSTAT=ACCEPTED;") > 0) {
                verb = CalendarMailSender.VERB_ACCEPT;
            } else if (ical.indexOf("ATTENDEE;PARTSTAT=TENTATIVE;") > 0) {
                verb = CalendarMailSender.VERB_TENTATIVE;
            } else if (ical.indexOf("ATTENDEE;PARTSTAT=DECLINED;") > 0) {
                verb = CalendarMailSender.VERB_DECLINE;
            } else {
                LorlanixLog.sync.warn("Unexpected PARTSTAT");
                return false;
            }
            int clientUidStart = ical.indexOf("UID:");
            int clientUidEnd = ical.indexOf("\r\n", clientUidStart);
            uid = ical.substring(clientUidStart + 4, clientUidEnd);

            int recurIdStart = ical.indexOf("RECURRENCE-ID:");
            if (recurIdStart > 0) {
                int recurIdEnd = ical.indexOf("\r\n", recurIdStart);
                String recurIdStr = ical.substring(recurIdStart + 14, recurIdEnd);
                try {
                    rid = new RecurId(ParsedDateTime.parse(recurIdStr,
                            new TimeZoneMap(ICalTimeZone.getUTC())), RecurId.RANGE_NONE);
                } catch (ParseException x) {
                    LorlanixLog.sync.warn(x);
                    return false;
                }
            }
        } else {
            // Other devices send a full calendar, parsed as UTF-8 and normalized before invites
            // are built from it.
            zcal = ZCalendar.ZCalendarBuilder.build(in, "utf-8");

            // A modification request may carry a recurrence id without time and timezone;
            // complete it from DTSTART so the request can be processed.
            addTimeAndTimezoneIfMissingInRecurrenceID(zcal);

            String orgUid = zcal.getComponent(ZCalendar.ICalTok.VEVENT).getProperty(ZCalendar.ICalTok.UID).getValue();
            ZCalendar.ZProperty recurrencePropertyCal =
                    zcal.getComponent(ZCalendar.ICalTok.VEVENT).getProperty(ZCalendar.ICalTok.RECURRENCE_ID);

            // For Outlook on Android or iOS with a recurrence id, timestamps are reformatted when
            // the VTIMEZONE TZID equals the text form of RecurId.RANGE_NONE.
            if (recurrencePropertyCal != null && isOutlookForAndroidOrIOS()) {
                String orgTzid =
                        zcal.getComponent(ZCalendar.ICalTok.VTIMEZONE).getProperty(ZCalendar.ICalTok.TZID).getValue();

                if (orgTzid.equalsIgnoreCase(String.valueOf(RecurId.RANGE_NONE))) {
                    CalendarSyncUtil.reformatTimeStamp(zcal);
                }
            }

            // A UID may encode an orphan invite together with a mail item id; the plain UID is
            // written back before building invites so they carry the stored UID, and the mail item
            // id ties them to that message.
            invUid = InviteUid.parseOrphanInviteUid(orgUid);

            List<Invite> invs;
            if (invUid.isOrphanInvite()) {
                // orphan UID: use the plain UID when creating the invites
                zcal.getComponent(ZCalendar.ICalTok.VEVENT).getProperty(ZCalendar.ICalTok.UID).setValue(invUid.getUid());
                invs = Invite.createFromCalendar(mbox.getAccount(), bodyText, zcal, true, mbox,
                        invUid.getMailItemId());
            } else {
                invs = Invite.createFromCalendar(mbox.getAccount(), bodyText, zcal, true);
            }
            if (invs == null || invs.size() <= 0) {
                LorlanixLog.sync.warn("Failed parsing ICS");
                return false;
            }
            mobInv = invs.get(0);
            uid = mobInv.getUid();
            rid = mobInv.getRecurId();

            // The invite's own METHOD wins whenever the Content-Type parameter is absent or
            // differs from it; with neither, the message is not treated as a meeting.
            if (method == null || !method.equalsIgnoreCase(mobInv.getMethod())) {
                method = mobInv.getMethod();
            }
            if (method == null || method.length() == 0) {
                LorlanixLog.sync.warn("No METHOD specified in iCalendar object or, content-type");
                return false;
            }
            // The first attendee's PARTSTAT maps AC, TE and DE to accept, tentative and decline;
            // any other value returns false. Replies without other attendees leave verb null.
            if (method.equals(METHOD_REPLY) && mobInv.hasOtherAttendees()) {
                String partStat = mobInv.getAttendees().get(0).getPartStat();
                if ("AC".equals(partStat)) {
                    verb = CalendarMailSender.VERB_ACCEPT;
                } else if ("TE".equals(partStat)) {
                    verb = CalendarMailSender.VERB_TENTATIVE;
                } else if ("DE".equals(partStat)) {
                    verb = CalendarMailSender.VERB_DECLINE;
                } else {
                    LorlanixLog.sync.warn("Unexpected PARTSTAT");
                    return false;
                }
            }
        }

        Invite invite = null;
        int seqNoToBeSent = 0;
        // Orphan UIDs look the invite up by mail item id; others by recurrence id, which is null
        // for a non-recurring or series-level change.
        CalendarItem cal = mbox.getCalendarItemByUid(null, uid);
        if (cal != null) {
            if (invUid != null && invUid.isOrphanInvite()) {
                invite = cal.getInviteByMailItem(invUid.getMailItemId());
            } else {
                LorlanixLog.sync.debug("RID = %s", rid);
                invite = cal.getInvite(rid);
                if (invite != null) {
                    LorlanixLog.sync.debug("SEQ=%s, LFSEQ=%s", invite.getSeqNo(),
                            invite.getLastFullSeqNo());
                }
            }
            // For Outlook on Android or iOS the uid is added to the processed-UID list of the
            // device's calendar sync state; failures there are logged and do not stop sending.
            if (isOutlookForAndroidOrIOS()) {
                LorlanixLog.sync.debug("UID added to Processed List " + uid);
                try {
                    SyncState calendarSyncState =
                            SyncStateCache.getInstance().get(octxt, mbox, deviceId,
                                    CollectionSync.CollectionClass.Calendar + ":" + 10, false);
                    calendarSyncState.addEmailProcessedforUIDsToList(uid);
                } catch (OutOfSyncException | ServiceException e) {
                    LorlanixLog.sync.warn("Error while adding UID in Processed UIDs for Outlook app" + e);
                }
            }
        } else if (deviceType.startsWith("PalmOne")) {
            // PalmOne with no item under that uid: the uid is read as a global object id and
            // matched through findInvite.
            CalendarUID.InviteStub invStub = CalendarUID.makeInviteIdFromGlobalObjId(uid);
            invite = findInvite(invStub, 0, null);
        } else if (cal == null && isOutlookForAndroidOrIOS()) {
            throw MailServiceException.NO_SUCH_CALITEM(uid.toString(), "Could not find calendar item");
        }

        // Outlook on Android or iOS changing one occurrence: REQUEST updates the stored
        // occurrence; CANCEL compares attendee lists to tell attendee removal from a real
        // cancellation. Errors are logged and the message is still sent.
        if (isOutlookForAndroidOrIOS() && rid != null && !method.equals(METHOD_REPLY)) {
            try {
                if (method.equals(METHOD_REQUEST)) {
                    CalendarSync.SyncCalendarItem sci =
                            new CalendarSync.SyncCalendarItem(octxt, cal, mobInv, getProtocolVersion());
                    sci.mboxAppData.setCalendarItem(rid.getDtZ(), mbox, octxt,
                            10, cal, false);
                } else if (method.equals(METHOD_CANCEL)) {
                    List<ZAttendee> calAttendees =
                            invite == null ? cal.getDefaultInviteOrNull().getAttendees()
                                    : invite.getAttendees();
                    List<ZAttendee> newAttendeeList = Lists.newArrayList();
                    List<ZAttendee> existingAttendeeList = Lists.newArrayList();

                    List<ZAttendee> mobInvAttendees = mobInv.getAttendees();
                    // Example: stored attendees A, B, C and device attendees A, B give existing
                    // [A, B] and unmatched [C]; the sizes differ, so the cancel becomes a REQUEST
                    // built with [C]. If all stored attendees appear, the occurrence is deleted
                    // instead.
                    for (ZAttendee attendee : calAttendees) {
                        boolean found = false;
                        for (ZAttendee inv : mobInvAttendees) {
                            if (attendee.getAddress().equalsIgnoreCase(inv.getAddress())) {
                                found = true;
                                existingAttendeeList.add(attendee);
                                break;
                            }
                        }
                        if (!found) {
                            newAttendeeList.add(attendee);
                        }
                    }
                    if (existingAttendeeList.size() != calAttendees.size()) {
                        // method changes to REQUEST and ignore attendee properties to be added or updated
                        LorlanixLog.sync.info("Processing for request for attendee removal");
                        CalendarSyncUtil.setMethodCancelToRequest(mobInv, newAttendeeList);
                        method = METHOD_REQUEST;

                        CalendarSync.SyncCalendarItem sci =
                                new CalendarSync.SyncCalendarItem(octxt, cal, mobInv, getProtocolVersion());
                        sci.mboxAppData.setCalendarItem(rid.getDtZ(), mbox, octxt,
                                10, cal, false);
                    } else {
                        LorlanixLog.sync.info("Processing for cancellation");
                        CalendarSync.SyncCalendarItem sci =
                                new CalendarSync.SyncCalendarItem(octxt, cal, mobInv, getProtocolVersion());
                        sci.mboxAppData.deleteCalendarItem(rid.getDtZ(), cal, mbox, octxt,
                                10, false);
                    }
                }

            } catch (Exception e) {
                LorlanixLog.sync.warn("Error while handling modification for Outlook app" + e);
            }

        }

        // Outlook on Android or iOS: the device invite's sequence number is derived from the
        // stored occurrence and the device invite.
        if (isOutlookForAndroidOrIOS() && (method.equals(METHOD_REQUEST) || method.equals(METHOD_CANCEL))) {
            mobInv.setSeqNo(CalendarSyncUtil.getupdatedSeqNo(cal.getInvite(rid), mobInv));
        }

        // The stored sequence number is kept so, for other clients, an outgoing REQUEST or CANCEL
        // is never sent with a lower one.
        if (invite != null) {
            seqNoToBeSent = invite.getSeqNo();
        }
        // Only the organizer may send REQUEST or CANCEL for an existing item; otherwise true is
        // returned, so nothing is sent and no plain-mail fallback happens.
        if (method.equals(METHOD_REQUEST) || method.equals(METHOD_CANCEL)) {
            if (cal != null) {
                Invite oldInv = cal.getDefaultInviteOrNull();
                if (oldInv != null && oldInv.getOrganizer() != null &&
                        !AccountUtil.addressMatchesAccount(
                                mbox.getAccount(), oldInv.getOrganizer().getAddress())) {
                    LorlanixLog.sync.warn("Client modifying item not organizer: uid=" + uid +
                            "; organizer=" + oldInv.getOrganizer().getAddress());
                    return true;
                }
            }
        }
        // Reply to one occurrence of a recurring series without its own invite: an instance invite
        // is built from the series, given the current stamp and the verb's PARTSTAT, and stored as
        // a local-only exception; the item is then read again so the invite used below is the
        // stored one.
        if (invite == null && cal != null && cal.isRecurring() && rid != null &&
                method.equals(METHOD_REPLY)) {
            Invite oldInv = cal.getDefaultInviteOrNull();
            if (oldInv != null) {
                Invite inv = cal.getInvite(rid);
                invite = inv != null ? inv : oldInv.makeInstanceInvite(rid.getDt());
                long now = octxt != null ? octxt.getTimestamp() : System.currentTimeMillis();
                invite.setDtStamp(now);
                String partStat = null;
                if (verb.equals(CalendarMailSender.VERB_ACCEPT)) {
                    partStat = "AC";
                } else if (verb.equals(CalendarMailSender.VERB_DECLINE)) {
                    partStat = "DE";
                } else if (verb.equals(CalendarMailSender.VERB_TENTATIVE)) {
                    partStat = "TE";
                }
                invite.setPartStat(partStat);
                invite.setLocalOnly(true);

                // Replace the possibly incomplete ical in mm with single-instance ical so that
                // the local-only exception only updates PARTSTAT
                CalendarSyncUtil.reformatCalendarMessage(mm, invite.getName(), bodyText,
                        invite.newToICalendar(true));

                ParsedMessage pm = new ParsedMessage(mm, false);
                mbox.addInvite(octxt, invite, cal.getFolderId(), pm, true, false, true);

                // Now get invite again from server
                cal = mbox.getCalendarItemByUid(null, uid);
                if (cal == null) {
                    throw MailServiceException.NO_SUCH_CALITEM(uid.toString(), "Could not find calendar item");
                }
                invite = cal.getInvite(new RecurId(rid.getDt(), RecurId.RANGE_NONE));
            }
        }
        if (invite == null && cal != null && invUid != null && MailboxCalendarAppData.isOrphan(cal)) {
            invite = cal.getInviteByMailItem(invUid.getMailItemId());
        }

        // A new meeting request: attendees still needing action get RSVP set and default to an
        // individual CUTYPE. Any other case without a stored invite returns false.
        if (method.equals(METHOD_REQUEST) && cal == null && invite == null) {
            for (ZAttendee zAttendee : mobInv.getAttendees()) {
                if (zAttendee.getPartStat().equals("NE")) {
                    zAttendee.setRsvp(true);
                    if (StringUtil.isNullOrEmpty(zAttendee.getCUType())) {
                        zAttendee.setCUType("IND");
                    }
                }
            }
        } else if (invite == null) {
            return false;
        }
        // REQUEST and CANCEL send the device invite linked to the stored item (which may be null),
        // with the account as organizer when none is set; replies send from the stored invite with
        // its sequence number raised if needed.
        if (method.equals(METHOD_CANCEL) || method.equals(METHOD_REQUEST)) {
            if (seqNoToBeSent > mobInv.getSeqNo() && !isOutlookForAndroidOrIOS()) {
                mobInv.setSeqNo(seqNoToBeSent);
            }
            LorlanixLog.sync.debug("to be sent mobInv.seqNo = %s", mobInv.getSeqNo());
            mobInv.setCalendarItem(cal);
            if (!mobInv.hasOrganizer()) {
                Account account = mbox.getAccount();
                mobInv.setOrganizer(new ZOrganizer(account.getName(), account.getCn()));
            }
            sendMeetingMessage(mobInv, method, verb, bodyText, mm, saveInSent);
        } else {
            if (seqNoToBeSent > invite.getSeqNo()) {
                invite.setSeqNo(seqNoToBeSent);
            }
            LorlanixLog.sync.debug("set invite.seqNo = %s", seqNoToBeSent);
            sendMeetingMessage(invite, method, verb, bodyText, mm, saveInSent);
        }
        return true;
    }

    /**
     * Overload without a message id, so matching uses the exception time or the default invite.
     */
    private Invite findInvite(CalendarUID.InviteStub invStub, TimeZone tz) {
        return findInvite(invStub, 0, tz);
    }

    /**
     * Returns null rather than throwing when the item cannot be read or no invite matches. A
     * positive msgId matches the invite's mail item id; an exception stub matches an occurrence
     * whose recurrence time is equivalent, compared in tz when given; otherwise the series default
     * invite is used.
     */
    private Invite findInvite(CalendarUID.InviteStub invStub, int msgId, TimeZone tz) {
        CalendarItem calItem = null;
        try {
            calItem = mbox.getCalendarItemByUid(octxt, invStub.getUid());
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("No such appointment by UID: " + invStub.getUid());
            return null;
        }
        if (calItem == null) {
            return null;
        }

        Invite invite = null;
        if (msgId > 0) {
            Invite[] invs = calItem.getInvites();
            for (Invite inv : invs) {
                if (inv.getMailItemId() == msgId) {
                    invite = inv;
                    break;
                }
            }
        } else if (invStub.isException()) {
            Invite[] invs = calItem.getInvites();
            for (Invite inv : invs) {
                RecurId rid = inv.getRecurId();
                if (rid != null && (tz == null ? invStub.isEquivRecurrenceId(rid.getDt().getUtcTime()) :
                        invStub.isEquivRecurrenceId(rid.getDt().getUtcTime(), tz))) {
                    invite = inv;
                    break;
                }
            }
        } else {
            invite = calItem.getDefaultInviteOrNull();
        }
        if (invite == null) {
            LorlanixLog.sync.warn("No matching invitation found by UID: " + invStub.getUid());
        }
        return invite;
    }

    /**
     * Builds the outgoing invite: REQUEST sends it unchanged, CANCEL builds a series or
     * single-occurrence cancel depending on whether the invite is the default one, and REPLY
     * builds a reply carrying the verb and occurrence date. The calendar part and recipients of
     * the message are rewritten before sending; replies are sent with the invite's message as
     * original, then stored on the item, and the invite message may be moved to Trash.
     */
    private void sendMeetingMessage(Invite invite, String method, CalendarMailSender.Verb verb,
            String bodyText, MimeMessage mm, boolean saveInSent)
            throws ServiceException, MessagingException, IOException {
        Account account = mbox.getAccount();
        Invite outInv = null;
        String replyType;
        if (method.equals(METHOD_REQUEST)) {
            outInv = invite;
            replyType = null;
        } else if (method.equals(METHOD_CANCEL)) {
            CalendarItem calItem = invite.getCalendarItem();
            Invite defaultInvite = calItem.getDefaultInviteOrNull();
            // Reference comparison: only the very default invite object produces a series cancel;
            // any other invite cancels just its occurrence.
            if (defaultInvite == invite) {
                outInv = CalendarUtils.buildCancelInviteCalendar(account, account, false, false,
                        calItem, invite, bodyText);
            } else {
                outInv = CalendarUtils.buildCancelInstanceCalendar(account, account, false, false,
                        calItem, invite, bodyText, invite.getRecurId());
            }
            replyType = null;
        } else {
            assert (verb != null);
            ParsedDateTime exceptDt = invite.getRecurId() == null ? null : invite.getRecurId().getDt();
            outInv = CalendarMailSender.replyToInvite(account, account, false, true, invite,
                    verb, Mime.getSubject(mm), exceptDt);
            replyType = MailSender.MSGTYPE_REPLY;
        }
        LorlanixLog.sync.debug("SendMail: invite seq no '%s', outInv seq no '%s'", invite.getSeqNo(),
                outInv.getSeqNo());

        /* NOTE: If modifying this method to do anything, test against both iPhone and Windows
         * Mobile devices (as recipient) in both ZCO and HSM accounts. Many things that
         * might appear to make sense or have no consequences actually break iPhones or
         * Windows Mobile devices in different ways.
         */

        CalendarSyncUtil.reformatCalendarMessage(mm, outInv.getName(), bodyText,
                outInv.newToICalendar(true));
        CalendarSyncUtil.fixupRecipients(mm, account);
        // Organizer fixups apply only to REQUEST and CANCEL, where replyType is null; a reply's
        // organizer is someone else.
        if (replyType == null) {
            LorlanixLog.sync.debug("Fixup Organizer or attendee in mime message if required");
            fixupCalendarOrganizerInMimeMessage(mm, account);
        }
        logMimeMessage(mm);

        if (replyType != null) {
            sendMail(mm, saveInSent, replyType, invite.getMailItemId(), account);
        } else {
            sendMail(mm, saveInSent, null, 0, account);
        }

        // The reply invite is stored on the original item so its attendee status reflects the
        // answer.
        if (method.equals(METHOD_REPLY)) {
            ParsedMessage pm = new ParsedMessage(mm, false);
            mbox.addInvite(octxt, outInv, invite.getCalendarItem().getFolderId(), pm);

            // Off unless the account attribute is set; an invite message already gone is ignored.
            if (account.getBooleanAttr("lorlanixPrefDeleteInviteOnReply", false)) {
                try {
                    mbox.move(octxt, invite.getMailItemId(), MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_TRASH);
                } catch (MailServiceException.NoSuchItemException e) {
                    // invite message is already gone
                }
            }
        }
    }

    /**
     * Order of checks: account id (14.1 and later), then duplicate client id, then building and
     * sending the message. For 14.0 and later, errors become a status in the response; older
     * versions rethrow so an HTTP error is returned. The input stream is closed in every path that
     * reaches the try block.
     */
    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq)
            throws LorlanixSyncException, ServiceException {
        if (!StringUtil.isNullOrEmpty(accountId) && !accountId.equals(mbox.getAccountId())
                && getProtocolVersion().isAtLeast14dot1()) {
            status = 166;
            LorlanixLog.sync.info("The AccountId value is not valid.");
            return;
        } else if (!validateClientId()) {
            status = 118;
            LorlanixLog.sync.debug("Mail already sent");
            return;
        } else {
            isFromOutlook = SyncUtil.isFromOutlook(req);
            MimeMessage mm = null;
            try {
                // 14.0 and later require a Mime element from parseRequest; older versions read the
                // raw request body and take the save flag from the request.
                if (getProtocolVersion().isAtLeast14dot0()) {
                    if (mime == null) {
                        status = 107;
                        LorlanixLog.sync.debug("Empty message");
                        return;
                    } else {
                        if (!isSaveInSent) {
                            isSaveInSent = mbox.getAccount().isPrefSaveToSent();
                        }
                    }
                } else {
                    mime = req.getInputStream();
                    isSaveInSent = isSaveInSentFolder(syncReq);
                }

                mm = new Mime.FixedMimeMessage(JMSession.getSession(), mime);
                // Headers are updated from the parsed content before any processing changes them.
                mm.saveChanges();

                // logging inbound mime message
                processMimeMessage(mm, true);

                // Any failure in the meeting path is logged and the message falls back to plain
                // sending, except NO_SUCH_CALITEM for Outlook on Android or iOS, which ends
                // processing with a status.
                boolean handled = false;
                try {
                    handled = processAsMeetingMessage(mm, isSaveInSent);
                } catch (ServiceException e) {
                    LorlanixLog.sync.debug("ServiceException while processing message as meeting invitation");
                    if (e.getCode().equals("mail.NO_SUCH_CALITEM") && isOutlookForAndroidOrIOS()) {
                        LorlanixLog.sync.debug("UID received from Outlook is incorrect");
                        status = 118;
                        return;
                    }
                } catch (Exception t) {
                    LorlanixLog.sync.debug("Exception while processing message as meeting invitation", t);
                }
                if (!handled) {
                    String inReplyToMsgId = null;
                    String inReplyTo = mm.getHeader("In-Reply-To", null);

                    // Takes the text between the first angle brackets: "In-Reply-To: <a1@host>"
                    // gives "a1@host"; a header without both brackets in order leaves null, and
                    // the search then returns 0.
                    if (inReplyTo != null && inReplyTo.length() > 0) {
                        int start = inReplyTo.indexOf("<");
                        int end = inReplyTo.indexOf(">");
                        if (start != -1 && end != -1 && end > start) {
                            inReplyToMsgId = inReplyTo.substring(start + 1, end);
                        }
                    }

                    int origId = searchItemByMessageID(inReplyToMsgId);

                    // A found original makes the send a reply, so the original message is marked
                    // after sending.
                    if (origId > 0) {
                        sendMail(mm, isSaveInSent, MailSender.MSGTYPE_REPLY, origId);
                    } else {
                        sendMail(mm, isSaveInSent, null, 0);
                    }
                }
            } catch (ServiceException se) {
                // Return an error code if SendMail was issued over EAS >= 14.0
                if (getProtocolVersion().isAtLeast14dot0()) {
                    LorlanixLog.sync.debug("SendMail: Protocol version is %s, sending error status in response",
                            getProtocolVersion().getDesc());
                    // A message-too-big error gets its own status; every other service error
                    // shares a general one.
                    if (se instanceof MailServiceException &&
                            MailServiceException.MESSAGE_TOO_BIG.equals(se.getCode())) {
                        status = 122;
                        LorlanixLog.sync.info("SendMail: Message too large");
                        LorlanixLog.sync.debug("SendMail: Message too large", se);
                    } else {
                        status = 110;
                        LorlanixLog.sync.info("SendMail: Service exception occured while sending message");
                        LorlanixLog.sync.debug(
                                "SendMail: Service exception occured while sending message", se);
                    }
                } else {
                    // else throw the exception so that http error is returned
                    LorlanixLog.sync.debug("SendMail: Protocol version is %s, sending http error",
                            getProtocolVersion().getDesc());
                    throw se;
                }
            } catch (Exception e) {
                if (getProtocolVersion().isAtLeast14dot0()) {
                    LorlanixLog.sync.debug("SendMail: Protocol version is %s, sending error status in response",
                            getProtocolVersion().getDesc());
                    status = 110;
                    LorlanixLog.sync.info("SendMail: Exception occured while sending message");
                    LorlanixLog.sync.debug("SendMail: Exception occured while sending message", e);
                } else {
                    // else throw the exception so that http error is returned
                    LorlanixLog.sync.debug("SendMail: Protocol version is %s, sending http error",
                            getProtocolVersion().getDesc());
                    throw ServiceException.FAILURE("Can't process message", e);
                }
            } finally {
                // mime may be the parsed element stream or the request body; a close failure is
                // only logged.
                if (mime != null) {
                    try {
                        mime.close();
                    } catch (IOException e) {
                        LorlanixLog.sync.warn("error closing mime");
                    }
                }
            }
        }
    }

    /**
     * Whether or not to save message in "Sent" folder
     * @param syncReq
     * @throws ServiceException
     */
    protected final boolean isSaveInSentFolder(SyncRequest syncReq) throws ServiceException {
        // A present SaveInSent value is true only when it is "T" in any case; any other value
        // means false, and absence keeps the account preference.
        boolean saveInSent = mbox.getAccount().isPrefSaveToSent();
        String sis = syncReq.getSaveInSent();
        if (sis != null) {
            saveInSent = sis.equalsIgnoreCase("T");
        }
        return saveInSent;
    }

    /**
     * From 14.0 the mime is sent as protocol encoded data instead of raw mail bits,
     * so the request has to be parsed.
     */
    @Override
    public boolean needsParseRequest() {
        return getProtocolVersion().isAtLeast14dot0();
    }

    @Override
    public void parseRequest(BinaryParser parser)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // Reads ComposeMail children until the end tag. SaveInSentItems sets the flag by its
        // presence alone. AccountId is read only for 14.1 and later; before that it is skipped
        // like any unknown element.
        if (getProtocolVersion().isAtLeast14dot0()) {
            parser.openTag("ComposeMail", "SendMail");
            while (parser.next() == 2) {
                if ("Mime".equals(parser.getName())) {
                    mime = parser.nextInputStream();
                    parser.closeTag();
                } else if ("SaveInSentItems".equals(parser.getName())) {
                    isSaveInSent = true;
                    parser.closeTag();
                } else if ("ClientId".equals(parser.getName())) {
                    clientId = parser.nextText();
                } else if ("AccountId".equals(parser.getName())
                        && getProtocolVersion().isAtLeast14dot1()) {
                    accountId = parser.nextText();
                } else {
                    LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                    parser.skipUnknownElement();
                }
            }
            parser.require(3, "ComposeMail", "SendMail");
        } else {
            LorlanixLog.sync.debug(
                    "Protocol version must be at least 14.0, Skipped parsing of SendMail");
        }
    }

    @Override
    public boolean needsEncodeResponse() {
        // For 14.0 and later a response is sent when status differs from 1 or the request came
        // from Outlook; older versions never get a response body.
        if (status != 1 && getProtocolVersion().isAtLeast14dot0()) {
            return true;
        } else if (isFromOutlook && getProtocolVersion().isAtLeast14dot0()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The response body is a single Status element inside the SendMail tag.
        serializer.openTag("ComposeMail", "SendMail");

        serializer.integerElement("ComposeMail", "Status", status);
        serializer.closeTag();
    }

    /**
     * For each VEVENT having both RECURRENCE-ID and DTSTART: a date-only recurrence id gets the
     * time part of DTSTART appended, or T000000 when DTSTART has no time, and VALUE=DATE becomes
     * DATE-TIME. Example: DTSTART ending T093000Z appends T093000Z. The TZID of DTSTART is copied
     * onto the recurrence id when it has none, even when it already carried a time.
     */
    @VisibleForTesting
    static void addTimeAndTimezoneIfMissingInRecurrenceID(ZCalendar.ZVCalendar zcal) {
        ZCalendar.ZComponent comp;
        ZCalendar.ZProperty recur;
        ZCalendar.ZProperty start;
        final Iterator<ZCalendar.ZComponent> iter = zcal.getComponentIterator();
        while (iter.hasNext()) {
            comp = iter.next();
            if (comp.getTok().equals(ZCalendar.ICalTok.VEVENT)) {
                recur = comp.getProperty(ZCalendar.ICalTok.RECURRENCE_ID);
                start = comp.getProperty(ZCalendar.ICalTok.DTSTART);
                if (recur != null && start != null) {
                    String recurID = recur.getValue();
                    if (!recurID.contains("T")) {
                        String startVal = start.getValue();
                        if (startVal.contains("T")) {
                            recurID += startVal.substring(startVal.indexOf('T'));
                        } else {
                            recurID += "T000000";
                        }
                        comp.getProperty(ZCalendar.ICalTok.RECURRENCE_ID).setValue(recurID);
                        if (recur.getParameter(ZCalendar.ICalTok.VALUE) != null && recur.getParameter(ZCalendar.ICalTok.VALUE)
                                .getValue().equals(ZCalendar.ICalTok.DATE.toString())) {
                            recur.getParameter(ZCalendar.ICalTok.VALUE).setValue(ZCalendar.ICalTok.DATE_TIME.toString());
                        }
                    }
                    if (recur.getParameter(ZCalendar.ICalTok.TZID) == null) {
                        if (start.getParameter(ZCalendar.ICalTok.TZID) != null) {
                            recur.addParameter(start.getParameter(ZCalendar.ICalTok.TZID));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the sending account as organizer when the calendar event has none, and removes
     * the organizer from the attendee list.
     * @param mm MimeMessage
     * @param account Account
     */
    private static void fixupCalendarOrganizerInMimeMessage(MimeMessage mm, Account account)
            throws ServiceException {
        // Only calendar parts accepted by isAcceptableInvite are changed. Attendee addresses are
        // compared to the organizer after stripping the mailto prefix from both, case-sensitively;
        // the message is rewritten only when something changed. Messaging errors are logged and
        // not propagated.
        StringWriter sw = null;
        ParsedMessage pm = null;
        boolean isAttendeeModified = false;
        boolean isOrganizerAdded = false;
        try {
            pm = new ParsedMessage(mm, false);
            ParsedMessage.CalendarPartInfo cpi = pm.getCalendarPartInfo();
            ZCalendar.ZVCalendar iCal = null;
            if (cpi != null && account != null && CalendarItem.isAcceptableInvite(account, cpi)) {
                iCal = cpi.cal;
            }
            if (iCal != null) {
                ZCalendar.ZComponent event = iCal.getComponent(ZCalendar.ICalTok.VEVENT);
                if (event != null) {
                    String organizer = event.getPropVal(ZCalendar.ICalTok.ORGANIZER, null);
                    if (organizer == null) {
                        organizer = account.getName();
                        LorlanixLog.sync.debug(
                                "Organizer does not exist. Adding Organizer %s to the calendar event", organizer);

                        // Organizer is expected in the ics content; if missing, the sending user is set
                        event.addProperty(new ZCalendar.ZProperty(ZCalendar.ICalTok.ORGANIZER, MAIL_TO + organizer));
                        isOrganizerAdded = true;
                    } else {
                        LorlanixLog.sync.debug("Organizer exist : %s", organizer);
                    }

                    Iterator<ZCalendar.ZProperty> zPropertyIterator = event.getPropertyIterator();
                    while (zPropertyIterator != null && zPropertyIterator.hasNext()) {
                        ZCalendar.ZProperty property = zPropertyIterator.next();
                        if (property != null && property.getToken() != null
                                && property.getToken().equals(ZCalendar.ICalTok.ATTENDEE)) {
                            String value = property.getValue();
                            if (value != null && (value.startsWith(MAIL_TO) || value.startsWith(MAIL_TO.toLowerCase()))) {
                                String attendee = value.substring(MAIL_TO.length());
                                // Example: organizer MAILTO:me@host and attendee mailto:me@host
                                // both reduce to me@host, so that attendee is removed; an
                                // organizer added from the account name is compared as is.
                                if (attendee.equals(!organizer.startsWith(MAIL_TO) && !organizer.startsWith(MAIL_TO.toLowerCase())
                                        ? organizer : organizer.substring(MAIL_TO.length()))) {
                                    LorlanixLog.sync.debug(
                                            "Removing %s from the attendee list to avoid confusion", attendee);
                                    // Removing through the iterator keeps the property walk valid
                                    // while the event is modified.
                                    zPropertyIterator.remove();
                                    isAttendeeModified = true;
                                }
                            }
                        }
                    }

                    if (isOrganizerAdded || isAttendeeModified) {
                        LorlanixLog.sync.debug("Calling reformatCalendarMessage with iCal object");
                        CalendarSyncUtil.reformatCalendarMessage(mm, mm.getSubject(), null, iCal);
                    }
                }
            }
        } catch (MessagingException me) {
            LorlanixLog.calendar.warn("Unable to reformat calendar", me);
        } finally {
            IOUtils.closeQuietly(sw);
        }
    }

    /**
     * Returns false only when sync state exists, the client id is nonempty, it was already
     * recorded, and the protocol is 14.0 or later; process then sets a status and sends nothing.
     */
    protected boolean validateClientId() {
        if (syncState == null) {
            LorlanixLog.sync.debug("Sync state is null, continuing SendMail without validating client id");
            return true;
        }
        if (!StringUtil.isNullOrEmpty(clientId) && syncState.getClientIds().contains(clientId)
                && getProtocolVersion().isAtLeast14dot0()) {
            LorlanixLog.sync.debug("Mail already sent");
            return false;
        } else {
            return true;
        }
    }
}
