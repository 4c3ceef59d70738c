/*
 * Handles the ComposeMail SmartReply command by turning a device's reply into a sent mail.
 * parseRequest reads the binary request into fields: the MIME stream, the SaveInSentItems and
 * ReplaceMime flags, ClientId, AccountId and the Source ids. process checks those fields and then
 * either sends the MIME as given or merges it with the original message or calendar invite.
 * encodeResponse writes back the status that process set. The three calls rely on that order,
 * because process and encodeResponse only read state left by the earlier call. Without ReplaceMime
 * the merged body is a multipart/alternative of text and HTML. Inline parts sit with the HTML in
 * multipart/related, and leftover reply parts are wrapped in multipart/mixed.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.zmime.ZMimeBodyPart;
import com.lorlanix.common.zmime.ZMimeMultipart;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

/**
 * Relies on state inherited from SendMail: mime, replaceMime, isSaveInSent, clientId, accountId
 * and status. parseRequest fills that state, process reads it, and the send hooks are protected so
 * a subclass can reroute a path.
 */
public class SmartReply extends SendMail {
    protected String folderId;
    protected String itemId;
    /**
     * Source LongId. process rejects a request that has it together with FolderId or ItemId, and
     * when it is set it takes precedence over ItemId for every lookup and send.
     */
    protected String longId;
    /**
     * Taken as the recurrence instance in preference to the request's own InstanceId, and process
     * refuses it unless both FolderId and ItemId are also present.
     */
    protected String instanceId; //for recurring events

    /**
     * Compared with the parsed message's Content-Type, and on a match the header is replaced with
     * text/plain before any part is read.
     */
    private static final String UNKNOWN_CONTENT_TYPE = "/";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    /**
     * Ids are cut at the first '-' and only the leading piece is parsed as an integer, so "57-3"
     * addresses item 57.
     */
    private static final String REQUEST_ID_SEPARATOR = "-";

    public SmartReply(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    /**
     * Fills itemId from the SyncRequest only when the protocol is below 14.0 and neither ItemId
     * nor LongId was parsed. A null or empty request value then throws FAILURE, and at 14.0 and
     * later the fields are left as they are.
     */
    protected final void getOriginalMailId(SyncRequest syncReq) throws ServiceException {
        if (!protocolVersion.isAtLeast14dot0() && StringUtil.isNullOrEmpty(this.itemId) && StringUtil.isNullOrEmpty(longId)) {
            String itemId = syncReq.getItemId();
            if (itemId == null || itemId.length() == 0) {
                LorlanixLog.sync.warn("Invalid ItemId " + itemId);
                throw ServiceException.FAILURE("invalid itemId", null);
            } else {
                this.itemId = itemId;
            }
        }
    }

    /**
     * Message type handed to every sendMail call in this class, so overriding it changes the type
     * on each send path at once.
     */
    protected String getMsgType() {
        return MailSender.MSGTYPE_REPLY;
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        if (!getProtocolVersion().isAtLeast14dot0()) {
            status = 138;
            LorlanixLog.sync.info("SmartReply is not supported in the protocol version specified.");
            return;
        }

        if (!StringUtil.isNullOrEmpty(accountId) && !accountId.equals(mbox.getAccountId()) && getProtocolVersion().isAtLeast14dot1()) {
            status = 166;
            LorlanixLog.sync.info("The AccountId value is not valid.");
            return;
        }

        if (!validateClientId()) {
            status = 118;
            LorlanixLog.sync.info("Mail already sent");
            return;
        }

        if (!StringUtil.isNullOrEmpty(longId) && (!StringUtil.isNullOrEmpty(folderId) || !StringUtil.isNullOrEmpty(itemId))) {
            status = 105;
            LorlanixLog.sync.info("If the LongId element is present, the FolderId and ItemId elements MUST NOT be present.");
            return;
        }

        if (!StringUtil.isNullOrEmpty(instanceId) && (StringUtil.isNullOrEmpty(folderId) || StringUtil.isNullOrEmpty(itemId))) {
            status = 105;
            LorlanixLog.sync.info("If the InstanceId element is present, both the FolderId and ItemId elements SHOULD be present.");
            return;
        }

        // A SaveInSentItems of the request keeps a copy; without it the request's or account's choice.
        this.isSaveInSent = isSaveInSent || isSaveInSentFolder(syncReq);
        // Runs before any id is parsed below, since it may be what supplies itemId.
        getOriginalMailId(syncReq);

        // The parsed InstanceId wins, and otherwise the SyncRequest's value is used. A null result
        // later makes getRecurId fall back to the default invite.
        String expId = StringUtil.isNullOrEmpty(instanceId) ? syncReq.getInstanceId() : instanceId;

        try {
            // Every later path edits and sends this one message, built from the device's MIME
            // stream.
            MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSession(), mime);

            // unknown content type, assume text
            if (UNKNOWN_CONTENT_TYPE.equals(mm.getContentType())) {
                mm.setHeader(CONTENT_TYPE_HEADER, "text/plain");
            }
            // Commits the header change so that Mime.getParts below sees the text/plain type.
            mm.saveChanges();

            logMimeMessage(mm);

            CalendarItem calItem = null;
            RecurId rid = null;

            // Without ReplaceMime the device sent only its new content, so the original's body and
            // parts are merged in on this branch.
            if (!replaceMime) {
                LorlanixLog.sync.debug("SmartReply: ReplaceMime is false, operating mime message");

                // Passed as the default charset to each getStringContent call in this branch.
                final String defaultCharset = mbox.getAccount().getAttr("lorlanixPrefMailDefaultCharset", null);

                List<MPartInfo> replyMParts = Mime.getParts(mm);
                List<String> replyCTypes = getContentTypes(replyMParts);
                String replyText = "";
                String replyTextCharset = "";
                String replyHtml = "";
                String replyHtmlCharset = "";

                // Either may be null, because getTextPart discards a body that is not of the exact
                // kind asked for.
                MPartInfo replyTextMPart = getTextPart(replyMParts, false);
                MPartInfo replyHtmlMPart = getTextPart(replyMParts, true);

                // Holds parts already used as a body, an inline part or a container. They are
                // removed from the part lists later, so only true attachments are appended.
                List<MPartInfo> skipParts = new ArrayList<MPartInfo>();

                if (replyTextMPart != null) {
                    replyTextCharset = replyTextMPart.getContentTypeParameter("charset");
                    replyText = Mime.getStringContent(replyTextMPart.getMimePart(), defaultCharset);
                    skipParts.add(replyTextMPart);
                }

                if (replyHtmlMPart != null) {
                    replyHtmlCharset = replyHtmlMPart.getContentTypeParameter("charset");
                    replyHtml = Mime.getStringContent(replyHtmlMPart.getMimePart(), defaultCharset);
                    skipParts.add(replyHtmlMPart);
                }

                // Derives the missing kind from the other so both alternatives can be merged. If
                // both are empty, nothing is derived and both stay empty.
                if (StringUtil.isNullOrEmpty(replyText) && !StringUtil.isNullOrEmpty(replyHtml)) {
                    replyText = EmailSyncUtils.HtmltoText(replyHtml);
                    replyTextCharset = replyHtmlCharset;
                } else if (!StringUtil.isNullOrEmpty(replyText) && StringUtil.isNullOrEmpty(replyHtml)) {
                    replyHtml = EmailSyncUtils.textToHtml(replyText);
                    replyHtmlCharset = replyTextCharset;
                }

                String orgText = "";
                String orgTextCharset = "";
                String orgHtml = "";
                String orgHtmlCharset = "";
                ParsedMessage pm = null;
                MPartInfo textPart = null;
                Message origMsg;

                try {
                    // The original is looked up by LongId's leading number, else ItemId's, so
                    // "412-9" looks up message 412.
                    if (!StringUtil.isNullOrEmpty(longId)) {
                        origMsg = mbox.getMessageById(octxt, Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]));
                    } else {
                        origMsg = mbox.getMessageById(octxt, Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]));
                    }

                    // textPart stays null when the original has no text body, and in that case the
                    // merge below is skipped.
                    pm = new ParsedMessage(origMsg.getMimeMessage(), mbox.attachmentsIndexingEnabled());
                    List<MPartInfo> parts = pm.getMessageParts();
                    textPart = Mime.getTextBody(parts, false);
                } catch (MailServiceException.NoSuchItemException nsie) {
                    if (!StringUtil.isNullOrEmpty(longId)) {
                        calItem = mbox.getCalendarItemById(octxt, Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]));
                    } else {
                        calItem = mbox.getCalendarItemById(octxt, Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]));
                    }
                    // A recurrence id is sought only for an explicit instance or an orphan item.
                    // Otherwise rid stays null and getInvite picks the single or default invite.
                    if (!StringUtil.isNullOrEmpty(expId) || MailboxCalendarAppData.isOrphan(calItem)) {
                        rid = getRecurId(calItem, expId);
                    }

                    Invite inv = getInvite(calItem, rid);
                    orgText = inv.getDescription();
                    orgHtml = inv.getDescriptionHtml();

                    // The device's body is replaced entirely by this text-plus-HTML alternative
                    // built from the invite and the reply.
                    MimeMultipart cover = new ZMimeMultipart("alternative");

                    if (StringUtil.isNullOrEmpty(orgText) && !StringUtil.isNullOrEmpty(orgHtml)) {
                        orgText = EmailSyncUtils.HtmltoText(orgHtml);
                        orgTextCharset = orgHtmlCharset;
                    } else if (!StringUtil.isNullOrEmpty(orgText) && StringUtil.isNullOrEmpty(orgHtml)) {
                        orgHtml = EmailSyncUtils.textToHtml(orgText);
                        orgHtmlCharset = orgTextCharset;
                    }

                    ZMimeBodyPart mergedTextBodyPart = new ZMimeBodyPart();
                    // The text alternative is merged from the description, converted from HTML when
                    // the invite stores only HTML.
                    setTextInSmartReply(mergedTextBodyPart, orgText, orgTextCharset, replyText, replyTextCharset, Format.CALTEXT);
                    cover.addBodyPart(mergedTextBodyPart);

                    ZMimeBodyPart mergedHtmlBodyPart = new ZMimeBodyPart();
                    setTextInSmartReply(mergedHtmlBodyPart, orgHtml, orgHtmlCharset, replyHtml, replyHtmlCharset, Format.HTML);
                    cover.addBodyPart(mergedHtmlBodyPart);

                    mm.setContent(cover);
                    mm.saveChanges();

                    // Containers and the reply's own text and HTML bodies are removed. What is
                    // left of the reply is attached by sendInviteReplyOrForward, and the early
                    // return skips the common send below.
                    skipParts.addAll(getProcessedMultiparts(replyMParts));
                    replyMParts.removeAll(skipParts);

                    sendInviteReplyOrForward(mm, calItem, rid, replyMParts);
                    return;
                }

                // When the original has no text body this block is skipped, and the device's
                // message is sent unchanged by the common path below.
                if (textPart != null) {
                    List<MPartInfo> orgMParts = Mime.getParts(pm.getMimeMessage());
                    List<String> orgCTypes = getContentTypes(orgMParts);

                    // When both sides are plain text, whole messages are read as strings and
                    // merged into mm directly, with no multipart built.
                    if (isOnlyTextMessage(replyCTypes, orgCTypes)) {
                        replyText = Mime.getStringContent(mm, defaultCharset);
                        replyTextCharset = Mime.getCharset(mm.getContentType());
                        orgText = Mime.getStringContent(pm.getMimeMessage(), defaultCharset);
                        orgTextCharset = Mime.getCharset(pm.getMimeMessage().getContentType());
                        setTextInSmartReply(mm, orgText, orgTextCharset, replyText, replyTextCharset, Format.TEXT);
                    } else {
                        MPartInfo orgTextMPart = getTextPart(orgMParts, false);
                        MPartInfo orgHtmlMPart = getTextPart(orgMParts, true);

                        ZMimeBodyPart replyTextBodyPart = new ZMimeBodyPart();
                        ZMimeBodyPart replyHtmlBodyPart = new ZMimeBodyPart();

                        if (orgTextMPart != null) {
                            orgTextCharset = orgTextMPart.getContentTypeParameter("charset");
                            orgText = Mime.getStringContent(orgTextMPart.getMimePart(), defaultCharset);
                            skipParts.add(orgTextMPart);
                        }

                        if (orgHtmlMPart != null) {
                            orgHtmlCharset = orgHtmlMPart.getContentTypeParameter("charset");
                            orgHtml = Mime.getStringContent(orgHtmlMPart.getMimePart(), defaultCharset);
                            skipParts.add(orgHtmlMPart);
                        }

                        if (StringUtil.isNullOrEmpty(orgText) && !StringUtil.isNullOrEmpty(orgHtml)) {
                            orgText = EmailSyncUtils.HtmltoText(orgHtml);
                            orgTextCharset = orgHtmlCharset;
                        } else if (!StringUtil.isNullOrEmpty(orgText) && StringUtil.isNullOrEmpty(orgHtml)) {
                            orgHtml = EmailSyncUtils.textToHtml(orgText);
                            orgHtmlCharset = orgTextCharset;
                        }

                        setTextInSmartReply(replyTextBodyPart, orgText, orgTextCharset, replyText, replyTextCharset, Format.TEXT);
                        setTextInSmartReply(replyHtmlBodyPart, orgHtml, orgHtmlCharset, replyHtml, replyHtmlCharset, Format.HTML);

                        MimeMultipart cover = new ZMimeMultipart("alternative");

                        // Parts with a Content-ID, or with an inline disposition in any case,
                        // count as referenced by the HTML. Both sides' such parts are grouped with
                        // it.
                        List<MPartInfo> orgInlineMParts = getInlineMessageParts(orgMParts);
                        List<MPartInfo> replyInlineMParts = getInlineMessageParts(replyMParts);

                        cover.addBodyPart(replyTextBodyPart);

                        // With no inline parts the HTML stands alone in the alternative. Otherwise
                        // it is wrapped in multipart/related, followed by the reply's inline parts
                        // and then the original's, and those are marked skipped so they are not
                        // attached twice.
                        if (orgInlineMParts.isEmpty() && replyInlineMParts.isEmpty()) {
                            cover.addBodyPart(replyHtmlBodyPart);
                        } else {
                            ZMimeMultipart related = new ZMimeMultipart("related");
                            ZMimeBodyPart relatedBodyPart = new ZMimeBodyPart();
                            related.addBodyPart(replyHtmlBodyPart);

                            appendBodyParts(related, replyInlineMParts);
                            appendBodyParts(related, orgInlineMParts);

                            skipParts.addAll(replyInlineMParts);
                            skipParts.addAll(orgInlineMParts);

                            relatedBodyPart.setContent(related);
                            cover.addBodyPart(relatedBodyPart);
                        }

                        // Containers are skipped because appendBodyParts would otherwise copy a
                        // whole multipart as one more attachment.
                        skipParts.addAll(getProcessedMultiparts(replyMParts));
                        skipParts.addAll(getProcessedMultiparts(orgMParts));

                        replyMParts.removeAll(skipParts);
                        orgMParts.removeAll(skipParts);

                        // Wraps the alternative in multipart/mixed only when the reply still has
                        // leftover parts, and appends just those.
                        cover = constructMimeMultiPart(cover, replyMParts, orgMParts);

                        mm.setContent(cover);
                        mm.saveChanges();

                        // An original tied to calendar items is sent through
                        // sendAppointmentReplyOrForward. Any other original falls through to the
                        // common send below.
                        if (origMsg.hasCalendarItemInfos()) {
                            sendAppointmentReplyOrForward(mm, origMsg, replyMParts);
                            return;
                        }
                    }
                }
            } else {
                LorlanixLog.sync.debug("SmartReply: ReplaceMime is true, sending mime message as it is");
                // The id is parsed before the try so the catch can log it. A ServiceException
                // inside the try is logged and control falls through to the plain send after this
                // branch.
                final int id;
                if (!StringUtil.isNullOrEmpty(longId)) {
                    id = Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]);
                } else {
                    id = Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]);
                }
                try {
                    processMimeMessage(mm, true);
                    // A calendar item is fetched only when FolderId maps to a calendar collection.
                    // Otherwise the id is treated as a message and sent with sendMail.
                    final CollectionSync.CollectionClass collClass = CollectionSync.getCollectionClassByCollectionId(mbox, octxt, folderId);
                    final boolean isCalendarFolder = CollectionSync.CollectionClass.Calendar == collClass;

                    if (isCalendarFolder) {
                        calItem = mbox.getCalendarItemById(octxt, id);
                    }

                    if (calItem != null) {
                        if (!StringUtil.isNullOrEmpty(expId) || MailboxCalendarAppData.isOrphan(calItem)) {
                            rid = getRecurId(calItem, expId);
                        }
                        sendInviteReplyOrForward(mm, calItem, rid, null);
                    } else {
                        sendMail(mm, isSaveInSent, getMsgType(), id);
                    }
                    return;
                } catch (ServiceException x) {
                    LorlanixLog.sync.warn("Failed forwarding msg: id=" + id, x);
                }
            }

            // This is reached when the original has no text body, after a text-only or alternative
            // merge that is not sent above, or after a ReplaceMime failure. This path parses only
            // the leading part of the id, before any suffix.
            processMimeMessage(mm, true);
            if (!StringUtil.isNullOrEmpty(longId)) {
                sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]));
            } else {
                sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]));
            }
        } catch (MessagingException x) {
            // MIME parse and build errors are rethrown as ServiceException FAILURE with the cause
            // attached.
            throw ServiceException.FAILURE("Can't process message", x);
        } catch (IOException x) {
            throw ServiceException.FAILURE("Can't process message", x);
        }
    }

    /**
     * Finishes mm with processMimeMessage and sends it with getMsgType and the leading number of
     * LongId, else of ItemId. Being protected, it lets a subclass handle calendar-linked originals
     * differently.
     */
    protected void sendAppointmentReplyOrForward(MimeMessage mm, Message origMsg, List<MPartInfo> replyMParts) throws ServiceException, MessagingException, IOException {
        processMimeMessage(mm, true);
        if (!StringUtil.isNullOrEmpty(longId)) {
            sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]));
        } else {
            sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]));
        }
    }

    /**
     * Accepts expId in two forms. The first is ISO-8601 UTC with optional fractional seconds, and
     * the second is twelve digits in yyyyMMddHHmm read as UTC. Either form is reformatted as
     * yyyyMMdd'T'HHmmss'Z' and parsed into a UTC RecurId with no range, which drops any fractional
     * seconds. Other formats and all parse errors become FAILURE. A null expId returns the default
     * invite's recurrence id, or null when there is no default invite.
     */
    private static RecurId getRecurId(CalendarItem calItem, String expId) throws ServiceException {
        try {
            if (expId != null) {
                Pattern isoPattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z$");
                Pattern simplePattern = Pattern.compile("^\\d{12}$");

                DateTimeFormatter simpleFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                        .withZone(ZoneOffset.UTC);

                Instant instant;

                if (isoPattern.matcher(expId).matches()) {
                    instant = Instant.parse(expId);
                } else if (simplePattern.matcher(expId).matches()) {
                    // The twelve-digit form has no seconds, so they become zero. For example,
                    // trailing digits 1030 are written out as T103000Z.
                    LocalDateTime ldt = LocalDateTime.parse(expId, simpleFormatter);
                    instant = ldt.atZone(ZoneOffset.UTC).toInstant();
                } else {
                    throw new IllegalArgumentException("Unsupported date format: " + expId);
                }

                return new RecurId(ParsedDateTime.parse(outputFormatter.format(instant), new TimeZoneMap(ICalTimeZone.getUTC())),
                        RecurId.RANGE_NONE);
            } else {
                Invite defaultInvite = calItem.getDefaultInviteOrNull();
                if (defaultInvite == null)
                    return null;
                return defaultInvite.getRecurId();
            }
        } catch (Exception ex) {
            throw ServiceException.FAILURE("could not parse instance date", ex);
        }
    }

    /**
     * A single-invite item yields invite 0 whatever rid is, and with several invites rid selects
     * one. When rid is null or matches none, the default invite is returned, which may itself be
     * null.
     */
    private static Invite getInvite(CalendarItem calItem, RecurId rid) throws ServiceException {
        Invite[] invites = calItem.getInvites();
        Invite inv = null;
        if (invites.length == 1) {
            inv = calItem.getInvite(0);
        } else if (rid != null) {
            inv = calItem.getInvite(rid);
        }

        if (inv == null)
            inv = calItem.getDefaultInviteOrNull();

        return inv;
    }

    /**
     * Leftover reply parts are attached before processMimeMessage and sendMail see the message. A
     * null or empty list, as the ReplaceMime path passes, sends mm with its current structure.
     */
    protected void sendInviteReplyOrForward(MimeMessage mm, CalendarItem calItem, RecurId rid, List<MPartInfo> replyMParts)
            throws ServiceException, MessagingException, IOException {

        if (replyMParts != null && !replyMParts.isEmpty()) {
            appendReplyInviteAttachments(mm, replyMParts);
        }
        processMimeMessage(mm, true);

        if (!StringUtil.isNullOrEmpty(longId)) {
            sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(longId.split(REQUEST_ID_SEPARATOR)[0]));
        } else {
            sendMail(mm, isSaveInSent, getMsgType(), Integer.parseInt(itemId.split(REQUEST_ID_SEPARATOR)[0]));
        }
    }

    /**
     * A message that is not already multipart/mixed has its current content moved into the first
     * body part of a new ZMimeMultipart created with no subtype given. An existing multipart/mixed
     * is extended in place, and saveChanges then updates the headers to match.
     */
    protected static void appendReplyInviteAttachments(MimeMessage mimeMessage, List<MPartInfo> replyParts)
            throws MessagingException, IOException {
        MimeMultipart mixed;
        if (!mimeMessage.getContentType().toLowerCase().startsWith("multipart/mixed")) {
            mixed = new ZMimeMultipart();
            ZMimeBodyPart bodyPart = new ZMimeBodyPart();
            bodyPart.setContent(mimeMessage.getContent(), mimeMessage.getContentType());
            mixed.addBodyPart(bodyPart);
        } else {
            mixed = (MimeMultipart) mimeMessage.getContent();
        }

        appendBodyParts(mixed, replyParts);
        mimeMessage.setContent(mixed);
        mimeMessage.saveChanges();
    }

    /**
     * Collects only alternative, related and mixed containers by lowercase prefix, so other
     * multipart subtypes stay in the list.
     */
    private List<MPartInfo> getProcessedMultiparts(List<MPartInfo> mpis) {
        List<MPartInfo> skipParts = new ArrayList<MPartInfo>();
        for (MPartInfo mPartInfo : mpis) {
            if (mPartInfo.getContentType().toLowerCase().startsWith("multipart/alternative") || mPartInfo.getContentType().toLowerCase().startsWith("multipart/related") || mPartInfo.getContentType().toLowerCase().startsWith("multipart/mixed")) {
                skipParts.add(mPartInfo);
            }
        }
        return skipParts;
    }

    /**
     * Lowercased types in list order, leaving out parts whose MimePart reports no type. They feed
     * only the prefix tests in isOnlyTextMessage.
     */
    private List<String> getContentTypes(List<MPartInfo> mpis) throws MessagingException {
        List<String> cTypes = new ArrayList<String>();
        for (MPartInfo mpi : mpis) {
            MimePart mp = mpi.getMimePart();
            if (null != mp.getContentType()) {
                cTypes.add(mp.getContentType().toLowerCase());
            }
        }
        return cTypes;
    }

    /**
     * Keeps Mime.getTextBody's pick only if its type begins with text/html when isHtml is set, or
     * with text/plain otherwise. Any other result becomes null.
     */
    private MPartInfo getTextPart(List<MPartInfo> mpis, boolean isHtml) throws MessagingException, IOException {
        MPartInfo mpi = Mime.getTextBody(mpis, isHtml);
        if (mpi != null) {
            if (isHtml) {
                if (mpi.getContentType().toLowerCase().startsWith("text/html"))
                    return mpi;
            } else if (mpi.getContentType().toLowerCase().startsWith("text/plain"))
                return mpi;
        }
        return null;
    }

    /**
     * A part counts as inline if it has any Content-ID, even when its disposition says attachment.
     */
    private List<MPartInfo> getInlineMessageParts(List<MPartInfo> mpis) {
        List<MPartInfo> inlineParts = new ArrayList<MPartInfo>();
        for (MPartInfo mpi : mpis) {
            if (mpi.getContentID() != null || mpi.getDisposition().equalsIgnoreCase("inline")) {
                inlineParts.add(mpi);
            }
        }
        return inlineParts;
    }

    /**
     * Selects text/calendar parts by a case-insensitive prefix test, keeping list order.
     */
    protected List<MPartInfo> getCalendarInviteMessageParts(List<MPartInfo> mpis) {
        List<MPartInfo> calParts = new ArrayList<MPartInfo>();
        for (MPartInfo mpi : mpis) {
            if (mpi.getContentType().toLowerCase().startsWith("text/calendar"))
                calParts.add(mpi);
        }
        return calParts;
    }

    /**
     * Appends each listed part to mmp. A body part is added directly, and a nested multipart is
     * rebuilt as one body part.
     */
    protected static void appendBodyParts(MimeMultipart mmp, List<MPartInfo> mpis) throws MessagingException, IOException {
        List<MPartInfo> addedParts = new ArrayList<MPartInfo>();
        for (MPartInfo mPartInfo : mpis) {
            if (!addedParts.contains(mPartInfo)) {
                if (mPartInfo.getMimePart() instanceof MimeBodyPart) {
                    mmp.addBodyPart((ZMimeBodyPart) mPartInfo.getMimePart());
                } else if (mPartInfo.getMimePart() instanceof MimeMultipart) {
                    MimeBodyPart bp = new ZMimeBodyPart();
                    // Copies the nested multipart as raw bytes under its own content type, so its
                    // structure survives inside one new body part. Its disposition and filename
                    // are kept when non-empty.
                    bp.setDataHandler(new DataHandler(new ByteArrayDataSource(mPartInfo.getMimePart().getInputStream(), mPartInfo.getContentType())));
                    if (mPartInfo.getDisposition() != null && mPartInfo.getDisposition().length() > 0)
                        bp.setDisposition(mPartInfo.getDisposition());
                    if (mPartInfo.getFilename() != null && mPartInfo.getFilename().length() > 0)
                        bp.setFileName(mPartInfo.getFilename());
                    mmp.addBodyPart(bp);
                    // Marks every descendant as added, so later entries for them in mpis are
                    // skipped instead of being appended a second time.
                    addedParts.addAll(getSubParts(mPartInfo));
                }
            }
        }
    }

    /**
     * Returns every descendant of mpi in depth-first pre-order, excluding mpi itself. For children
     * A(A1,A2) and B, the trace runs: take A, insert A1 and A2 ahead of B, rewind, then take A1,
     * A2 and B, giving A, A1, A2, B.
     */
    private static List<MPartInfo> getSubParts(MPartInfo mpi) {
        List<MPartInfo> subParts = new ArrayList<MPartInfo>();
        List<MPartInfo> temp = new ArrayList<MPartInfo>();
        if (mpi.getChildren() != null && mpi.getChildren().size() > 0)
            temp.addAll(mpi.getChildren());
        ListIterator<MPartInfo> iter = temp.listIterator();
        while (iter.hasNext()) {
            MPartInfo subPart = iter.next();
            subParts.add(subPart);
            iter.remove();
            if (subPart.getChildren() != null && subPart.getChildren().size() > 0) {
                for (MPartInfo subPartChild : subPart.getChildren()) {
                    iter.add(subPartChild);
                }
            }
            // Rewinding after each step makes the next visit the first child just inserted, since
            // visited items were removed from temp.
            while (iter.hasPrevious())
                iter.previous();
        }
        return subParts;
    }

    /**
     * True only when neither list holds any multipart/ or text/html type. For example, reply
     * [text/plain] with original [text/plain] is true, but an original containing
     * multipart/alternative is false.
     */
    private boolean isOnlyTextMessage(List<String> replyCTypes, List<String> orgCTypes) {
        if (!hasListItemStartsWith(replyCTypes, "multipart/") && !hasListItemStartsWith(orgCTypes, "multipart/") && !hasListItemStartsWith(replyCTypes, "text/html")
                && !hasListItemStartsWith(orgCTypes, "text/html")) {
            return true;
        }
        return false;
    }

    /**
     * Lowercases each item before testing, so the prefix given must itself be lowercase to ever
     * match.
     */
    private boolean hasListItemStartsWith(List<String> list, String startsWith) {
        for (String string : list) {
            if (string.toLowerCase().startsWith(startsWith)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the reply has leftover parts, mmp becomes the first body part of a new multipart
     * followed by those parts. Otherwise mmp is returned unchanged, and orgMParts is not read.
     */
    protected MimeMultipart constructMimeMultiPart(MimeMultipart mmp, List<MPartInfo> replyMParts, List<MPartInfo> orgMParts) throws MessagingException, IOException {
        if (!replyMParts.isEmpty()) {
            MimeMultipart mixed = new ZMimeMultipart();
            ZMimeBodyPart alternativeBodyPart = new ZMimeBodyPart();
            alternativeBodyPart.setContent(mmp);
            mixed.addBodyPart(alternativeBodyPart);
            appendBodyParts(mixed, replyMParts);
            return mixed;
        }
        return mmp;
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        if (getProtocolVersion().isAtLeast14dot0()) {
            parser.openTag("ComposeMail", "SmartReply");

            // 2 = start tag, 3 = end tag
            while (parser.next() == 2) {
                if ("Mime".equals(parser.getName())) {
                    mime = parser.nextInputStream();
                    parser.closeTag();
                } else if (parser.getName().equals("SaveInSentItems")) {
                    isSaveInSent = true;
                    parser.closeTag();
                } else if ("ReplaceMime".equals(parser.getName())) {
                    replaceMime = true;
                    parser.closeTag();
                } else if ("ClientId".equals(parser.getName())) {
                    clientId = parser.nextText();
                } else if ("AccountId".equals(parser.getName()) && getProtocolVersion().isAtLeast14dot1()) {
                    accountId = parser.nextText();
                } else if ("Source".equals(parser.getName())) {
                    // Unknown children of Source are skipped rather than failing, and the loop
                    // must end on Source's end tag or require throws.
                    while (parser.next() == 2) {
                        if ("FolderId".equals(parser.getName())) {
                            folderId = parser.nextText();
                        } else if ("ItemId".equals(parser.getName())) {
                            itemId = parser.nextText();
                        } else if ("LongId".equals(parser.getName())) {
                            longId = parser.nextText();
                        } else if ("InstanceId".equals(parser.getName())) {
                            instanceId = parser.nextText();
                        } else {
                            LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                            parser.skipUnknownElement();
                        }
                    }
                    parser.require(3, null, "Source");
                } else {
                    LorlanixLog.sync.debug("Skipping unknown element %s", parser.getName());
                    parser.skipUnknownElement();
                }
            }

            // After the loop the parser must stand on SmartReply's end tag.
            parser.require(3, "ComposeMail", "SmartReply");
        } else {
            LorlanixLog.sync.debug("Protocol version must be at least 14.0, Skipped parsing of SmartReply");
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("ComposeMail", "SmartReply");
        serializer.integerElement("ComposeMail", "Status", status);
        serializer.closeTag();
    }
}
