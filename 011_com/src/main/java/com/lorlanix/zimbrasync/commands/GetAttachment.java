/*
 * Serves one attachment as a raw body rather than WBXML. process turns the AttachmentName
 * parameter into a MIME part and keeps it in attachmentPart; encodeResponse(OutputStream) then
 * streams that part's content, and setResponseContentType takes its type. Both of those read
 * attachmentPart, so they depend on process having run first and returned without throwing.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.ItemNotFoundException;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The GetAttachment command of the first protocol versions: the request has no body and names the
 * attachment by the AttachmentName query parameter, the file reference that Sync hands out; the
 * answer is the attachment itself, with its content type. An attachment that is not there is
 * answered with 404.
 */
public class GetAttachment extends LorlanixSyncCommand implements SyncResponseSupport {

    /**
     * Set only by process; if it is still null there, process throws, so later steps never see it
     * null after a normal return.
     */
    private MimePart attachmentPart;

    public GetAttachment(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public boolean needsParseRequest() {
        // There is no body to read, because the name comes from the query string through syncReq.
        return false;
    }

    @Override
    public void parseRequest(BinaryParser parser) {
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        // Both the lookup and the not-found message use the decoded name, not the raw parameter.
        String attachmentName = FileReferenceUtils.decodeAttachmentPart(syncReq.getAttachmentName());
        LorlanixLog.sync.info("AttachmentName=" + attachmentName);
        // A missing item and a lookup that returns null both end in ItemNotFoundException, so
        // callers see a single not-found case; other ServiceExceptions propagate unchanged.
        try {
            attachmentPart = FileReferenceUtils.getAttachmentPart(mbox, octxt, attachmentName);
        } catch (MailServiceException.NoSuchItemException x) {
            LorlanixLog.sync.info("GetAttachment: no item for %s", attachmentName);
        }
        if (attachmentPart == null) {
            throw new ItemNotFoundException(attachmentName);
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) {
    }

    @Override
    public void encodeResponse(OutputStream out)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        try {
            ByteUtil.copy(attachmentPart.getInputStream(), true, out, false);
        } catch (MessagingException e) {
            throw new LorlanixSyncException(e.getMessage());
        }
    }

    @Override
    public void setResponseContentType(HttpServletResponse resp) {
        try {
            // unfold joins a folded header value back onto one line, so the Content-Type header
            // carries no line breaks.
            resp.setContentType(MimeUtility.unfold(attachmentPart.getContentType()));
        } catch (MessagingException e) {
            LorlanixLog.sync.warn("GetAttachment: no content type", e);
            // Without a readable type, the bytes go out as generic binary.
            resp.setContentType("application/octet-stream");
        }
    }
}
