package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ItemOperations command: its Fetch operations, of an item of a collection (or of a search
 * result) and of an attachment by its file reference. Other operations are skipped.
 * <p>
 * When the device accepts multipart (MS-ASAcceptMultiPart: T), the response is a multipart body
 * (MS-ASCMD): the number of parts, the offset and length of each, then the parts; part 0 is the
 * WBXML response, and part n is the body of the n-th fetch, which its response names by Part.
 */
public class ItemOperations extends LorlanixSyncCommand implements SyncResponseSupport {

    private boolean isMultiPart = false;
    private final List<Fetch> fetches = new ArrayList<Fetch>();

    public ItemOperations(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    public void setIsMultiPart(boolean isMultiPart) {
        this.isMultiPart = isMultiPart;
    }

    @Override
    public void parseRequest(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("ItemOperations", "ItemOperations");
        // 2 is a start tag, 3 an end tag
        while (parser.next() == 2) {
            if ("Fetch".equals(parser.getName()) && "ItemOperations".equals(parser.getNamespace())) {
                parseFetch(parser);
                parser.require(3, "ItemOperations", "Fetch");
            } else {
                LorlanixLog.sync.debug("ItemOperations: skipping %s", parser.getName());
                parser.skipUnknownElement();
            }
        }
        parser.require(3, "ItemOperations", "ItemOperations");
    }

    /**
     * Store comes first; the element after it says which fetch this is, and that fetch reads the
     * rest up to the end of Fetch.
     */
    private void parseFetch(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        String storeName = parser.nextTextElement("ItemOperations", "Store");
        if (parser.next() != 2) {
            throw new BinaryCodecException("Fetch names no item");
        }
        // parts are numbered from 1 in the order of the fetches; part 0 is the WBXML response
        int part = fetches.size() + 1;
        Fetch fetch;
        if ("FileReference".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace())) {
            fetch = new FileReferenceFetch(octxt, mbox, deviceId, deviceType, protocolVersion, isMultiPart, part,
                    storeName);
        } else {
            fetch = new CollectionSyncFetch(octxt, mbox, deviceId, deviceType, protocolVersion, isMultiPart, part,
                    storeName);
        }
        fetch.parseRequest(parser);
        fetches.add(fetch);
    }

    /**
     * Runs each fetch; an item or attachment that is not there gives that fetch the not-found
     * status, the others go on.
     */
    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        for (Fetch fetch : fetches) {
            try {
                fetch.process(req, syncReq);
            } catch (ItemNotFoundException x) {
                LorlanixLog.sync.info("ItemOperations: %s not found", x.getMessage());
                fetch.setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
            }
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("ItemOperations", "ItemOperations");
        serializer.integerElement("ItemOperations", "Status", status);
        if (!fetches.isEmpty()) {
            serializer.openTag("ItemOperations", "Response");
            for (Fetch fetch : fetches) {
                serializer.openTag("ItemOperations", "Fetch");
                serializer.integerElement("ItemOperations", "Status", fetch.getStatus());
                fetch.encodeResponse(serializer);
                serializer.closeTag();
            }
            serializer.closeTag();
        }
        serializer.closeTag();
    }

    /**
     * The WBXML response on its own, or the multipart body when the device accepts one.
     */
    @Override
    public void encodeResponse(OutputStream out)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        if (!isMultiPart) {
            encodeResponse(new BinarySerializer(out, true));
            return;
        }
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        encodeResponse(new BinarySerializer(wbxml, true));
        List<byte[]> parts = new ArrayList<byte[]>();
        parts.add(wbxml.toByteArray());
        for (Fetch fetch : fetches) {
            InputStream body = null;
            try {
                body = fetch.getBody();
            } catch (Exception e) {
                throw new LorlanixSyncException("cannot read the body of a fetched item", e);
            }
            byte[] bytes = new byte[0];
            if (body != null) {
                try {
                    bytes = body.readAllBytes();
                } finally {
                    body.close();
                }
            }
            parts.add(bytes);
        }
        // all numbers are 32-bit little-endian
        int offset = 4 + 8 * parts.size();
        writeInt(out, parts.size());
        for (byte[] part : parts) {
            writeInt(out, offset);
            writeInt(out, part.length);
            offset += part.length;
        }
        for (byte[] part : parts) {
            out.write(part);
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write((value >> 24) & 0xff);
    }

    @Override
    public void setResponseContentType(HttpServletResponse resp) {
        if (isMultiPart) {
            resp.setContentType("application/vnd.ms-sync.multipart");
        } else {
            super.setResponseContentType(resp);
        }
    }
}
