/*
 * Serves mailbox items for preview, either as their original bytes or as a PDF produced by an
 * external document conversion service. handleNative dispatches on the target's type (document,
 * calendar item, message or contact), and message-like items funnel into handleMessagePart.
 * handleDocument, and handleMessagePart for office attachments in HTML view, build a
 * DocumentConversionConfig and pass it to getConvertedDocumentUrl. That method POSTs it with a
 * signed JWT and returns a file URL whose content is streamed back as application/pdf. Raw output
 * goes through sendBackOriginalDoc and sendBackBinaryData, which choose inline or attachment
 * disposition and defang or scan scriptable content before copying.
 */
package com.lorlanix.cs.office;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.mime.MimeDetect;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.HttpUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixHttpConnectionManager;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.convert.ConversionUnsupportedException;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.html.BrowserDefang;
import com.lorlanix.cs.html.DefangFactory;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.office.config.DocServerLC;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.DocumentConversionConfig;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.UserServletContext;
import com.lorlanix.cs.service.formatter.NativeFormatter;
import com.lorlanix.cs.util.http.RangeException;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.security.Key;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler writes its result, including error statuses, directly to context.resp instead of
 * returning a value, so each branch must send exactly one response.
 */
public class OnlyOfficeHttpHandler extends ExtensionHttpHandler {

    public static final String TARGET_PARAM = "target";
    private static final String HTML_VIEW = "html";

    /**
     * Both rows are compared position by position, so a byte matches when it equals either row's
     * byte at that position; this accepts any mix of upper and lower case across the seven bytes.
     */
    private static final byte[][] SCRIPT_PATTERN = {
            // { '<', 's', 'c', 'r', 'i', 'p', 't' }
            // { '<', 'S', 'C', 'R', 'I', 'P', 'T' }
            {60, 115, 99, 114, 105, 112, 116},
            {60, 83, 67, 82, 73, 80, 84},
    };
    /**
     * Serves as both the scan window and the pushback capacity, so the bytes read for scanning can
     * always be unread in full.
     */
    private static final int READ_AHEAD_BUFFER_SIZE = 256;
    /**
     * Looked up only after isScriptableContent strips parameters and lowercases the type, so
     * entries must be lowercase bare types.
     */
    private static final Set<String> SCRIPTABLE_CONTENT_TYPES = ImmutableSet.of(
            "text/html",
            "application/xhtml+xml",
            "text/xml",
            "application/x-lorlanix-doc",
            "application/x-lorlanix-slides",
            "application/x-lorlanix-xls",
            "image/svg+xml",
            "application/xml");

    /**
     * The cast throws ClassCastException if the handler was registered under any other extension
     * type; it is the source of the JWT signing secret.
     */
    private DocServerExtension getDocServerExtension() {
        return (DocServerExtension) mExtension;
    }

    /**
     * this methods is using for native rendering
     *
     * @param context
     * @throws ServiceException
     * @throws IOException
     * @throws MessagingException
     * @throws ServletException
     * @throws RangeException
     */
    public void handleNative(UserServletContext context) throws ServiceException, IOException, MessagingException, ServletException, RangeException {
        // Checked in a fixed order, so a target matching none of the four types falls through to
        // the raw content copy at the end.
        if (context.target instanceof Document) {
            handleNativeDocument(context, (Document) context.target);
        } else if (context.target instanceof CalendarItem) {
            CalendarItem calItem = (CalendarItem) context.target;
            // Private calendar items are shown only when allowPrivateAccess grants it for the
            // authenticated account, taking admin privileges into account; otherwise the request
            // gets 403.
            if (calItem.isPublic() || calItem.allowPrivateAccess(context.getAuthAccount(), context.isUsingAdminPrivileges())) {
                handleCalendarItem(context, calItem);
            } else {
                context.resp.sendError(HttpServletResponse.SC_FORBIDDEN, "permission denied");
            }
        } else if (context.target instanceof Message) {
            handleMessage(context, (Message) context.target);
        } else if (context.target instanceof Contact) {
            handleContact(context, (Contact) context.target);
        } else {
            // Both flags are true, so the item stream and the response output stream are closed
            // after the copy.
            InputStream is = context.target.getContentStream();
            ByteUtil.copy(is, true, context.resp.getOutputStream(), true);
        }
    }

    private void handleNativeDocument(UserServletContext context, Document document) throws ServiceException, IOException {
        // A version above 0 reloads that revision from the mailbox, while 0 or a negative value
        // keeps the current document.
        int version = DocUtil.getVersion(context);
        document = version > 0 ?
                (Document) document.getMailbox().getItemRevision(context.opContext, document.getId(), document.getType(), version) : document;
        // A limit of 0 disables the check; with a limit of 1048576, a 1048577-byte document gets
        // 403 and nothing else is written.
        long filePreviewMaxSize = context.targetAccount.getLongAttr("lorlanixFilePreviewMaxSize", 0);
        if (filePreviewMaxSize != 0) {
            final long itemSize = document.getSize();
            if (itemSize > filePreviewMaxSize) {
                LorlanixLog.extensions.info("Exceeded maximum preview size of " + filePreviewMaxSize + " bytes");
                context.resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Exceeded maximum preview size");
                return;
            }
        }

        String contentType = "";
        try {
            // If the content type cannot be read, the empty string from the initializer is used as
            // the response content type.
            contentType = getContentType(context);
        } catch (MessagingException e) {
            LorlanixLog.extensions.error(e);
        }

        context.resp.setContentType(contentType);

        InputStream is = document.getContentStream();
        String defaultCharset = context.targetAccount.getAttr("lorlanixPrefMailDefaultCharset", null);
        // The sanitize setting is read from the document's owning account, not the target account,
        // and defaults to true, which sends the document through the defanging path.
        boolean neuter = document.getAccount().getBooleanAttr("lorlanixNotebookSanitizeHtml", true);
        if (neuter) {
            // No description is passed, so no Content-Description header is added for documents.
            sendBackOriginalDoc(is, contentType, defaultCharset, document.getName(), null, document.getSize(), context.req, context.resp);
        } else {
            sendBackBinaryData(context.req, context.resp, is, contentType, null, document.getName(), document.getSize());
        }
    }

    public void handleCalendarItem(UserServletContext context, CalendarItem calItem)
            throws IOException, ServiceException, MessagingException, ServletException {
        // Without a requested part, the whole raw calendar message is returned as plain text, and
        // a null raw stream yields an empty body.
        if (context.hasPart()) {
            MimePart mp;
            if (context.itemId.hasSubpart()) {
                // calendar attachments
                LorlanixLog.extensions.debug("Doc: calendar item sub part item id: %d", context.itemId.getSubpartId());
                // A subpart id selects an embedded message first, and the part path is then
                // resolved inside that message instead of the calendar item itself.
                MimeMessage mbp = calItem.getSubpartMessage(context.itemId.getSubpartId());
                mp = Mime.getMimePart(mbp, context.getPart());
            } else {
                mp = DocUtil.getMimePart(calItem, context.getPart());
            }

            // A RangeException is only logged here and not propagated, unlike in handleMessage.
            try {
                handleMessagePart(context, mp, calItem);
            } catch (RangeException e) {
                LorlanixLog.extensions.error(e);
            }
        } else {
            context.resp.setContentType("text/plain");
            InputStream is = calItem.getRawMessage();
            if (is != null) {
                ByteUtil.copy(is, true, context.resp.getOutputStream(), false);
            }
        }
    }

    public void handleContact(UserServletContext context, Contact con)
            throws IOException, ServiceException, MessagingException, ServletException {
        // A contact without an attachment gets 400 even when no part was requested, so its plain
        // content branch is reached only for contacts that do have attachments.
        if (!con.hasAttachment()) {
            context.resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "body not found");
        } else if (context.hasPart()) { // leverage this funnel
            MimePart mp = Mime.getMimePart(con.getMimeMessage(false), context.getPart());
            try {
                handleMessagePart(context, mp, con);
            } catch (RangeException e) {
                LorlanixLog.extensions.error(e);
            }
        } else {
            context.resp.setContentType("text/plain");
            // The contact content is already in memory, so it is wrapped in a byte stream; the
            // response stream is left open (false).
            ByteArrayInputStream is = new ByteArrayInputStream(con.getContent());
            ByteUtil.copy(is, true, context.resp.getOutputStream(), false);
        }
    }

    public void handleMessage(UserServletContext context, Message msg)
            throws IOException, ServiceException, MessagingException, ServletException, RangeException {
        // A body request takes precedence over a part request; the text body chosen by
        // Mime.getTextBody is served, or 400 if the message has none.
        if (context.hasBody()) { // leverage this funnel
            List<MPartInfo> parts = Mime.getParts(msg.getMimeMessage());
            MPartInfo body = Mime.getTextBody(parts, false);
            if (body != null) {
                handleMessagePart(context, body.getMimePart(), msg);
            } else {
                context.resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "body not found");
            }
        } else if (context.hasPart()) {
            MimePart mp = DocUtil.getMimePart(msg, context.getPart());
            handleMessagePart(context, mp, msg);
        } else {
            context.resp.setContentType("text/plain");
            // The size is cast to int for the header, and it is set only when positive, so an
            // unknown size leaves the response without a Content-Length.
            long size = msg.getSize();
            if (size > 0) {
                context.resp.setContentLength((int) size);
            }
            InputStream is = msg.getContentStream();

            ByteUtil.copy(is, true, context.resp.getOutputStream(), false);
        }
    }

    private void handleMessagePart(UserServletContext context, MimePart mp, MailItem item)
            throws IOException, MessagingException, ServletException, RangeException, ServiceException {
        // A part path that resolved to nothing gets 400, which covers calendar, contact and
        // message callers alike.
        if (mp == null) {
            context.resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "part not found");
        } else {
            // Same size limit as for documents, measured on the MIME part's reported size.
            long filePreviewMaxSize = context.targetAccount.getLongAttr("lorlanixFilePreviewMaxSize", 0);
            if (filePreviewMaxSize != 0) {
                final long itemSize = mp.getSize();
                if (itemSize > filePreviewMaxSize) {
                    LorlanixLog.extensions.info("Exceeded maximum preview size of " + filePreviewMaxSize + " bytes");
                    context.resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Exceeded maximum preview size");
                    return;
                }
            }
            LorlanixLog.extensions.debug("Doc: Onlyoffice handle message part file name: %s, size: %s", mp.getFileName(), mp.getSize());
            String contentType = mp.getContentType();

            LorlanixLog.extensions.debug("Doc: context content type: %s, mime part content type: %s", getContentType(context), contentType.split(";")[0]);
            // Conversion to PDF is tried only when view=html, the bare content type is not
            // natively supported, no disp parameter is given, and the part has a file name; every
            // other case streams the original part.
            if (HTML_VIEW.equals(context.req.getParameter("view")) && !OnlyOfficeMimeSupport.checkNativeSupportByContentType(contentType.split(";")[0])
                    && context.req.getParameter("disp") == null && mp.getFileName() != null) {
                String docName = Mime.getFilename(mp);
                // Without a dot, lastIndexOf returns -1, so the extension becomes the whole name;
                // for example "notes" yields ext "notes", which then must be in one of the
                // extension sets.
                String ext = docName.substring(docName.lastIndexOf(".") + 1);
                if (DocUtil.documentExts.contains(ext) || DocUtil.spreadsheetExts.contains(ext) || DocUtil.presentationExts.contains(ext)) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream dos = null;
                    try {
                        // Packs the callback parameters as: item id, subpart id (0 when absent),
                        // the part path as modified UTF-8, then the owning account UUID as two
                        // longs. Whatever decodes the "/d/mime" callback must read them in this
                        // order.
                        dos = new DataOutputStream(buffer);
                        dos.writeLong(item.getId());
                        if (context.itemId.hasSubpart()) {
                            dos.writeLong(context.itemId.getSubpartId());
                        } else {
                            dos.writeLong(0);
                        }
                        dos.writeUTF(context.getPart());
                        // UUID.fromString throws IllegalArgumentException if the account id is not
                        // a UUID, which the catch turns into a ServiceException.
                        UUID ua = UUID.fromString(item.getAccountId());
                        dos.writeLong(ua.getMostSignificantBits());
                        dos.writeLong(ua.getLeastSignificantBits());
                        LorlanixLog.extensions.debug("Doc: item id: %d, part: %s, account: %s", item.getId(), context.getPart(), ua);
                    } catch (IOException | IllegalArgumentException e) {
                        throw ServiceException.FAILURE("Doc: params encode failed for document conversion callback url", e);
                    } finally {
                        ByteUtil.closeStream(dos);
                    }
                    // File-system-safe Base64 lets the binary parameters sit as one path segment
                    // of the callback URI.
                    String uriParams = ByteUtil.encodeFSSafeBase64(buffer.toByteArray());
                    final String uriPrefix = DocServerLC.document_server_callback_uri_prefix.value();
                    String uri = uriPrefix + "/d/mime" + "/" + uriParams;
                    LorlanixLog.extensions.debug("Doc: onlyoffice conversion callback url: %s", uri);
                    // The conversion service fetches the attachment from this https URL on the
                    // account's mail host and the configured callback port.
                    String url = new URL("https", item.getAccount().getMailHost(), DocUtil.getDocServerCallbackPort(), uri).toString();
                    DocumentConversionConfig docConfig = new DocumentConversionConfig();
                    docConfig.title = docName;
                    docConfig.url = url;
                    docConfig.fileType = ext;
                    // Concatenates the account id's first hyphen-separated group, item id, part,
                    // size and the name with non-word characters removed. For example "ab12-…", id
                    // 57, part "2", size 1024 and "Q1 report.docx" give "ab125721024Q1reportdocx",
                    // so a change in any of these yields a new key.
                    docConfig.key = item.getAccountId().split("-")[0] + item.getId() + context.getPart() + mp.getSize() + docName.replaceAll("\\W", "");
                    docConfig.outputtype = "pdf";
                    String convertedPdfFile = getConvertedDocumentUrl(item.getAccount(), docConfig);
                    // A null URL covers both an error reply and a reply without fileUrl, and it is
                    // surfaced as an IOException wrapping ConversionUnsupportedException.
                    if (convertedPdfFile == null) {
                        throw new IOException(new ConversionUnsupportedException(
                                "Failed to get converted document: " + docConfig.fileType));
                    } else {
                        try {
                            context.resp.setContentType("application/pdf");
                            // The converted PDF is read from the URL returned by the service and
                            // copied with both streams closed afterwards.
                            ByteUtil.copy(new URL(convertedPdfFile).openStream(), true, context.resp.getOutputStream(), true);
                        } catch (IOException e) {
                            LorlanixLog.extensions.error("DOC: Exception while writing the PDF file to preview response", e);
                            throw ServiceException.FAILURE("DOC: Exception while writing the PDF file to preview response", e);
                        }
                    }
                } else {
                    String shortContentType = Mime.getContentType(mp);
                    // A generic octet-stream type is replaced by the type detected from the file
                    // name and content; if detection fails, the generic type is kept and the short
                    // type stays unchanged.
                    if (shortContentType.equalsIgnoreCase("application/octet-stream")) {
                        contentType = MimeDetect.getMimeDetect().detect(Mime.getFilename(mp), mp.getInputStream());
                        if (contentType == null) {
                            contentType = "application/octet-stream";
                        } else {
                            shortContentType = contentType;
                        }
                    }
                    contentType = contentType.replace('\r', ' ').replace('\n', ' ');
                    HttpUtil.Browser browser = HttpUtil.guessBrowser(context.req);
                    // Line breaks are flattened before the type is used as a header value, and for
                    // IE a type longer than 80 characters is cut back to the short type.
                    if (browser == HttpUtil.Browser.IE && contentType.length() > 80) {
                        contentType = shortContentType;
                    }

                    String defaultCharset = context.targetAccount.getAttr("lorlanixPrefMailDefaultCharset", null);
                    NativeFormatter.sendbackOriginalDoc(mp.getInputStream(), contentType, defaultCharset,
                            Mime.getFilename(mp), mp.getDescription(), context.req, context.resp);
                }
            } else {
                // Same content type handling as the non-office branch above, used when conversion
                // is not requested at all.
                String shortContentType = Mime.getContentType(mp);
                if (shortContentType.equalsIgnoreCase("application/octet-stream")) {
                    contentType = MimeDetect.getMimeDetect().detect(Mime.getFilename(mp), mp.getInputStream());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    } else {
                        shortContentType = contentType;
                    }
                }
                // if content type is too long, IE throws content type error saying invalid content type and does
                // not open file.
                contentType = contentType.replace('\r', ' ').replace('\n', ' ');
                HttpUtil.Browser browser = HttpUtil.guessBrowser(context.req);
                if (browser == HttpUtil.Browser.IE && contentType.length() > 80) {
                    contentType = shortContentType;
                }

                String defaultCharset = context.targetAccount.getAttr("lorlanixPrefMailDefaultCharset", null);
                NativeFormatter.sendbackOriginalDoc(mp.getInputStream(), contentType, defaultCharset,
                        Mime.getFilename(mp), mp.getDescription(), context.req, context.resp);
            }
        }
    }

    /**
     * Always converts the document to PDF through the conversion service, unlike
     * handleNativeDocument, which serves the stored bytes.
     */
    public void handleDocument(UserServletContext context, Document document) throws IOException, ServiceException {
        DocUtil.getDocumentType(document);
        int version = DocUtil.getVersion(context);
        document = version > 0 ?
                (Document) document.getMailbox().getItemRevision(context.opContext, document.getId(), document.getType(), version) : document;
        DocumentConversionConfig docConfig;

        long filePreviewMaxSize = context.targetAccount.getLongAttr("lorlanixFilePreviewMaxSize", 0);
        if (filePreviewMaxSize != 0) {
            final long itemSize = document.getSize();
            if (itemSize > filePreviewMaxSize) {
                LorlanixLog.extensions.info("Exceeded maximum preview size of " + filePreviewMaxSize + " bytes");
                context.resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Exceeded maximum preview size");
                return;
            }
        }

        // The PDF content type is set before conversion, so a failed conversion still leaves it on
        // the response when the exception propagates.
        context.resp.setContentType("application/pdf");
        docConfig = new DocumentConversionConfig();
        docConfig.title = document.getName();
        docConfig.url = DocUtil.getFileUrl(document);
        docConfig.fileType = DocUtil.getFileType(document);
        docConfig.key = DocUtil.generateKey(document);
        docConfig.outputtype = "pdf";
        // Title, source URL, file type and key come from DocUtil, so the service fetches the
        // stored document itself rather than receiving its bytes.
        String convertedPdfFile = getConvertedDocumentUrl(document.getAccount(), docConfig);
        if (convertedPdfFile == null) {
            throw new IOException(new ConversionUnsupportedException(
                    "Failed to get connverted document: " + docConfig.fileType));
        } else {
            try {
                ByteUtil.copy(new URL(convertedPdfFile).openStream(), true, context.resp.getOutputStream(), true);
            } catch (IOException e) {
                LorlanixLog.extensions.error("DOC: Exception while writing the PDF file to preview response", e);
                throw ServiceException.FAILURE("DOC: Exception while writing the PDF file to preview response", e);
            }
        }
    }

    /**
     * Get converted document url for the attachment
     *
     * @param docConfig Document details required for conversion
     * @return the url to download the converted
     */
    private String getConvertedDocumentUrl(Account account, DocumentConversionConfig docConfig) throws ServiceException {
        // Builds the JSON request body from docConfig, POSTs it to the account's conversion URL
        // with a JWT bearer token, and returns the fileUrl from the reply or null. Callers treat
        // null as an unsupported conversion.
        if (docConfig == null) {
            LorlanixLog.extensions.error("Doc: Document config missing while executing pdf conversion call");
            throw ServiceException.FAILURE("Doc: Document config missing while executing pdf conversion call", null);
        }

        // For spreadsheet extensions the body also gets a nested spreadsheetLayout object, so the
        // body and the token carry matching page settings.
        JSONObject json = new JSONObject();
        try {
            json.put("title", docConfig.title);
            json.put("url", docConfig.url);
            json.put("fileType", docConfig.fileType);
            json.put("key", docConfig.key);
            json.put("outputtype", docConfig.outputtype);
            addPageSettingsIfSpreadsheet(json, docConfig.fileType);
            LorlanixLog.extensions.debug("Doc: spreadsheet JSON check/update - %s", json.toString());
        } catch (JSONException e) {
            LorlanixLog.extensions.error("Doc: Json object creation failed for passing to api call.");
            throw ServiceException.FAILURE("Doc: Json object creation failed for passing to api call.", null);
        }

        HttpEntity he = new StringEntity(json.toString(), "UTF-8");
        // The body is sent as UTF-8 JSON, and the Accept header asks for a JSON reply that is
        // parsed below.
        HttpPost postMethod = new HttpPost(DocUtil.getDocConversionUrl(account));
        postMethod.addHeader("Accept", "application/json");

        // The token is signed over the same fields as the body; see encodeJwtToken.
        String tokenVal = "Bearer " + encodeJwtToken(docConfig);
        postMethod.addHeader("Authorization", tokenVal);
        postMethod.addHeader("Content-Type", "application/json");
        postMethod.setEntity(he);

        // A new client is built from the external connection manager on every call.
        HttpClient client = LorlanixHttpConnectionManager.getExternalHttpConnMgr().newHttpClient().build();
        HttpResponse response = null;
        String respJson = null;
        try {
            response = HttpClientUtil.executeMethod(client, postMethod);
            if (response == null) {
                LorlanixLog.extensions.error("Doc: Exception occured while executing pdf conversion call");
                throw ServiceException.FAILURE("Doc: Exception occured while executing pdf conversion call", null);
            }
            try {
                respJson = EntityUtils.toString(response.getEntity());
            } catch (IOException ioe) {
                throw ServiceException.FAILURE("Doc: Error occured while fetching response body.", ioe);
            }
        } catch (IOException | HttpException ex) {
            throw ServiceException.FAILURE("Doc: Exception occured during convert document api call.", ex);
        } finally {
            // The body has already been read into respJson inside the try, so releasing the
            // connection here does not lose the reply.
            if (postMethod != null) {
                postMethod.releaseConnection();
            }
        }
        LorlanixLog.extensions.debug("Doc: conversion response start");
        LorlanixLog.extensions.debug(respJson);
        LorlanixLog.extensions.debug("Doc: conversion response end");
        // The HTTP status is only logged; a non-2xx reply is still parsed for fileUrl or error
        // like any other.
        int status = response.getStatusLine().getStatusCode();
        LorlanixLog.extensions.debug("Doc: Status %d", status);

        String fileUrl = null;
        // A reply without fileUrl or error, or with no body, also returns null.
        if (respJson != null) {
            try {
                JSONObject respObj = new JSONObject(respJson);
                if (respObj.has("fileUrl")) {
                    fileUrl = respObj.get("fileUrl").toString();
                } else if (respObj.has("error")) {
                    // The numeric error is looked up in DocUtil.conversionErrorCodes only for the
                    // log message; an unmapped code logs null.
                    LorlanixLog.extensions.error("Doc: Error during the conversion of document %s - %s", docConfig.title, DocUtil.conversionErrorCodes.get(respObj.get("error").toString()));
                    return fileUrl;
                }
            } catch (JSONException e) {
                LorlanixLog.extensions.error("Doc: Exception while reading JSON response from onlyoffice conversion api", e);
                throw ServiceException.FAILURE("Doc: Exception while reading JSON response from onlyoffice conversion api", e);
            }
        }
        LorlanixLog.extensions.debug("Doc: onlyoffice pdf url for converted document(%s): %s", docConfig.title, fileUrl);
        return fileUrl;
    }

    /**
     * Signs an HS256 JWT whose claims mirror the conversion request, keyed with the extension's
     * shared secret.
     */
    private String encodeJwtToken(DocumentConversionConfig config) {
        String secret = getDocServerExtension().getJwtSecret();
        // String.getBytes() without a charset uses the platform default, so the key bytes follow
        // the JVM's default encoding.
        Key key = new SecretKeySpec(secret.getBytes(), SignatureAlgorithm.HS256.getJcaName());
        JwtBuilder builder = Jwts.builder();
        //To set the token claims.
        builder.claim("filetype", config.fileType);
        builder.claim("key", config.key);
        // The output type claim is fixed to "pdf" rather than read from config, which matches both
        // callers since they always set outputtype to "pdf".
        builder.claim("outputtype", "pdf");
        builder.claim("title", config.title);
        builder.claim("url", config.url);
        // The layout is added as its JSON string form rather than as a nested object, and a
        // failure to read it only drops that claim.
        if (DocUtil.spreadsheetExts.contains(config.fileType)) {
            JSONObject spreadsheetJson = new JSONObject();
            addPageSettingsIfSpreadsheet(spreadsheetJson, config.fileType);
            try {
                builder.claim("spreadsheetLayout", spreadsheetJson.get("spreadsheetLayout").toString());
            } catch (JSONException e) {
                LorlanixLog.extensions.info("Doc: exception while getting spreadsheet layout default setting for jwt encding in conversion", e);
            }
        }

        // Only the compact JWS string is returned; the caller prefixes it with "Bearer ".
        return builder.signWith(SignatureAlgorithm.HS256, key).compact();
    }

    /**
     * Get content type of current handling content type
     *
     * @param context User servlet context
     * @return the content type without parameters
     * @throws IOException
     * @throws MessagingException
     * @throws ServiceException
     */
    private String getContentType(UserServletContext context) throws IOException, MessagingException, ServiceException {
        // Only messages and documents yield a type; any other target gives the empty string.
        // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
        String result = "";
        if (context.target instanceof Message) {
            result = getMessageContentType(context, (Message) context.target);
        } else if (context.target instanceof Document) {
            result = ((Document) context.target).getContentType();
        }

        int semi = result.indexOf(';');
        if (semi < 0) {
            return result;
        }
        return result.substring(0, semi);
    }

    /**
     * Get content type from message
     *
     * @param context User servlet context
     * @param msg     Message whose content type needs to be identified
     * @return the content type of the body or requested part, or an empty string
     * @throws IOException
     * @throws MessagingException
     * @throws ServiceException
     */
    private String getMessageContentType(UserServletContext context, Message msg)
            throws IOException, MessagingException, ServiceException {
        // Mirrors handleMessage's choice between body and part, so the logged or returned type
        // describes the content that would be served.
        if (context.hasBody()) { // leverage this funnel
            List<MPartInfo> parts = Mime.getParts(msg.getMimeMessage());
            MPartInfo body = Mime.getTextBody(parts, false);
            if (body != null) {
                return body.getContentType();
            }
        } else if (context.hasPart()) {
            // Resolves the part against the message's own MIME structure, unlike handleMessage,
            // which goes through DocUtil.getMimePart.
            MimePart mp = Mime.getMimePart(msg.getMimeMessage(), context.getPart());
            return mp.getContentType();
        }
        return "";
    }

    /**
     * Add spreadsheet page settings to JSON object.
     *
     * @param pageSettingsJson JSON object where spreadsheet page settings is to be added.
     * @param ext              File extension.
     */
    private void addPageSettingsIfSpreadsheet(JSONObject pageSettingsJson, String ext) {
        LorlanixLog.extensions.debug("Doc: file extension: %s, spreadsheet supported extensions: %s", ext, DocUtil.spreadsheetExts.toString());
        // Null, empty or non-spreadsheet extensions leave the JSON unchanged; otherwise a fixed
        // landscape, one-page-by-one-page layout at 100% scale with headings and grid lines is
        // added under spreadsheetLayout.
        if (!StringUtil.isNullOrEmpty(ext) && DocUtil.spreadsheetExts.contains(ext)) {
            JSONObject spreadsheetJson = new JSONObject();
            try {
                spreadsheetJson.put("headings", true);
                spreadsheetJson.put("gridLines", true);
                spreadsheetJson.put("scale", 100);
                spreadsheetJson.put("fitToWidth", 1);
                spreadsheetJson.put("fitToHeight", 1);
                spreadsheetJson.put("orientation", "landscape");
                pageSettingsJson.put("spreadsheetLayout", spreadsheetJson);
            } catch (JSONException e) {
                LorlanixLog.extensions.error("Doc: Spreadsheet layout settings json object creation failed for passing to api call.");
            }
        }
    }

    /**
     * Chooses the disposition and either defangs scriptable or XML content as text or hands the
     * stream to sendBackBinaryData.
     */
    private static void sendBackOriginalDoc(InputStream is, String contentType, String defaultCharset, String filename, String desc, long size, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String disp = req.getParameter("disp");
        // A missing disp, or one starting with "i" in any case, means inline; for example "Inline"
        // or "i" give inline, while "a" or "download" give attachment.
        disp = (disp == null || disp.toLowerCase().startsWith("i")) ? "inline" : "attachment";

        // Descriptions over 2048 characters are dropped; one containing a space that is not
        // already wrapped in quotes is trimmed and quoted, so a b becomes "a b".
        if (desc != null && desc.length() <= 2048) {
            if (desc.contains(" ") && (!desc.startsWith("\"") || !desc.endsWith("\""))) {
                desc = "\"" + desc.trim() + "\"";
            }
            resp.addHeader("Content-Description", desc);
        }
        // Only inline scriptable or defang-listed XML content is rewritten; as an attachment the
        // same content goes out unchanged through the binary path.
        if (disp.equals("inline") && (isScriptableContent(contentType) || DefangFactory.isDefangXmlContentType(contentType))) {
            contentType = Mime.getContentType(contentType).toLowerCase();
            BrowserDefang defanger = DefangFactory.getDefanger(contentType);
            String content = defanger.defang(Mime.getTextReader(is, contentType, defaultCharset), true);
            resp.setContentType(contentType);
            String charset = Mime.getCharset(contentType);
            // The charset comes from the bare lowercased type; when none is found the response is
            // UTF-8, and the length is measured in that encoding.
            resp.setCharacterEncoding(Strings.isNullOrEmpty(charset) ? Charsets.UTF_8.name() : charset);
            if (!content.isEmpty()) {
                resp.setContentLength(content.getBytes(resp.getCharacterEncoding()).length);
            }
            resp.getWriter().write(content);
        } else {
            // Flash content is always forced to download, even when inline was requested.
            if (contentType.startsWith("application/x-shockwave-flash")) {
                disp = "attachment";
            }
            resp.setContentType(contentType);
            sendBackBinaryData(req, resp, is, contentType, disp, filename, size);
        }
    }

    /**
     * A null disposition is resolved from the disp parameter; when the result is inline, the start
     * of the data is scanned and a match forces attachment before the Content-Disposition header
     * is written.
     */
    private static void sendBackBinaryData(HttpServletRequest req, HttpServletResponse resp,
                                           InputStream in, String contentType, String disposition, String filename, long size)
            throws IOException {
        resp.setContentType(contentType);

        if (disposition == null) {
            String disp = req.getParameter("disp");
            disposition = (disp == null || disp.toLowerCase().startsWith("i")) ? "inline" : "attachment";
        }

        PushbackInputStream pis = new PushbackInputStream(in, READ_AHEAD_BUFFER_SIZE);
        boolean isSafe = false;
        // Attachments skip the scan; scriptable types also get X-Download-Options noopen.
        if (disposition.equals("attachment")) {
            isSafe = true;
            if (isScriptableContent(contentType)) {
                // Keep IE from opening scriptable content in place.
                resp.addHeader("X-Download-Options", "noopen");
            }
        }
        if (!isSafe) {// attachment is assumed to be safe
            // Default to "inline" disposition, unless we encounter
            // "<script" in the first READ_AHEAD_BUFFER_SIZE bytes of data.
            byte[] buf = new byte[READ_AHEAD_BUFFER_SIZE];
            // A single read is made, so fewer than 256 bytes may be scanned even when more data
            // follows; at end of stream it returns -1 and the loop is skipped.
            int bytesRead = pis.read(buf, 0, READ_AHEAD_BUFFER_SIZE);
            for (int i = 0; i < bytesRead; i++) {
                if (buf[i] == SCRIPT_PATTERN[0][0] || buf[i] == SCRIPT_PATTERN[1][0]) {
                    // Possible match with "<script" in any combination of upper/lower case
                    boolean hasScript = true;
                    // The inner check stops at bytesRead, so a match that starts near the end of
                    // the read bytes and is cut off there still counts as found.
                    for (int pos = 1; pos < 7 && i + pos < bytesRead; pos++) {
                        if (buf[i + pos] != SCRIPT_PATTERN[0][pos] && buf[i + pos] != SCRIPT_PATTERN[1][pos]) {
                            hasScript = false;
                            break;
                        }
                    }

                    // A match switches the response to attachment and adds no-transform;
                    // X-Download-Options is not added on this path because that check ran earlier.
                    if (hasScript) {
                        resp.addHeader("Cache-Control", "no-transform");
                        disposition = "attachment";
                        break;
                    }
                }
            }
            // The scanned bytes are pushed back so the full content, including the scanned prefix,
            // is copied below.
            if (bytesRead > 0) {
                pis.unread(buf, 0, bytesRead);
            }
        }

        // A null filename is sent as "unknown" in the header.
        String cd = HttpUtil.createContentDisposition(req, disposition, filename == null ? "unknown" : filename);
        resp.addHeader("Content-Disposition", cd);

        // The size is cast to int and set only when positive.
        if (size > 0) {
            resp.setContentLength((int) size);
        }
        // The response stream is left open; an IllegalStateException from getOutputStream, raised
        // when the writer was already used, is logged instead of failing the request.
        try {
            ByteUtil.copy(pis, true, resp.getOutputStream(), false);
        } catch (java.lang.IllegalStateException ise) {
            LorlanixLog.extensions.warn("Doc: format output has already been written.");
        }
    }

    /**
     * Null or empty types are never scriptable; other types are reduced with Mime.getContentType,
     * lowercased, and then looked up in SCRIPTABLE_CONTENT_TYPES.
     */
    private static boolean isScriptableContent(String contentType) {
        if (Strings.isNullOrEmpty(contentType)) return false;
        contentType = Mime.getContentType(contentType).toLowerCase();
        return SCRIPTABLE_CONTENT_TYPES.contains(contentType);
    }
}
