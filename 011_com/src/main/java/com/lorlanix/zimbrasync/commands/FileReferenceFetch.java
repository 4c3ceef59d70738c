/*
 * Serves an attachment fetch by file reference. parseRequest reads the reference, process decodes
 * it, resolves the MIME part and reads its content type, and encodeResponse writes the result;
 * they must run in that order, since each step uses fields set by the one before. Without
 * multipart, the attachment is sent inline as base64 in the response. With multipart, only the
 * part number is written, and getBody supplies the raw stream.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.ItemNotFoundException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64InputStream;

public class FileReferenceFetch extends Fetch {

    private String fileReference;
    private MimePart attachmentPart;
    private String contentType;

    public FileReferenceFetch(OperationContext octxt, Mailbox mbox, String deviceId,
            String deviceType, ProtocolVersion protocolVersion,
            boolean multiPart, int part, String storeName)
    throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion, multiPart, part, storeName);
    }

    @Override
    public void encodeResponse(BinarySerializer serializer)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The reference is echoed even when the status is not success; properties follow only on
        // success.
        serializer.textElement("AirSyncBase", "FileReference", fileReference);
        if (getStatus() == SyncConstants.ITEMOPERATIONS_STATUS_SUCCESS.intValue()) {
            serializer.openTag("ItemOperations", "Properties");
            serializer.textElement("AirSyncBase", "ContentType", contentType);
            if (!multiPart) {
                try {
                    // Encodes while reading, with a line length of -1 so the base64 text is not
                    // split into lines, and streams it with unknown length.
                    Base64InputStream bis = new Base64InputStream(
                            attachmentPart.getInputStream(), true, -1, null);
                    serializer.textElement("ItemOperations", "Data", bis, -1);
                } catch (MessagingException e) {
                    throw new LorlanixSyncException(e.getMessage());
                }
            } else {
                // In multipart mode the data is not inlined; the part number points to where
                // getBody's stream goes.
                serializer.integerElement("ItemOperations", "Part", part);
            }
            serializer.closeTag();
        }
    }

    @Override
    public void parseRequest(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The reference is the first text value; any child elements after it are skipped unread.
        fileReference = parser.nextText();
        // skip any remaining child elements
        while (parser.next() == 2) {
            parser.skipElement();
        }
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq)
    throws LorlanixSyncException, ServiceException {
        assert(fileReference != null);
        assert(fileReference.length() > 0);
        // The reference is decoded before lookup, and the decoded form is what gets logged and
        // resolved.
        String fileReferenceDecoded = FileReferenceUtils.decodeAttachmentPart(fileReference);
        LorlanixLog.sync.info( "AttachmentName=" + fileReferenceDecoded);
        try {
            attachmentPart = FileReferenceUtils.getAttachmentPart(mbox, octxt, fileReferenceDecoded);
        } catch (MailServiceException.NoSuchItemException x) {
            // Sets the not-found status, but attachmentPart stays null, so the null check below
            // still throws ItemNotFoundException.
            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
        }
        if (attachmentPart == null) {
            throw new ItemNotFoundException(fileReference);
        }
        try {
            contentType = attachmentPart.getContentType();
        } catch (MessagingException e) {
            LorlanixLog.sync.warn("Exception processing ItemOperations", e);
            throw new LorlanixSyncException(e.getMessage());
        }
    }

    @Override
    public InputStream getBody() throws Exception {
        // Returns null when process did not resolve a part; otherwise each call opens the part's
        // stream again.
        return attachmentPart == null ? null : attachmentPart.getInputStream();
    }
}
