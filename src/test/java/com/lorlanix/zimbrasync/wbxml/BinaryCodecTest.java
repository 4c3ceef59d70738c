package com.lorlanix.zimbrasync.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The WBXML codec against documents written by hand from MS-ASWBXML, and the serializer and parser
 * against each other, driven the way the sync commands drive them.
 */
public class BinaryCodecTest {

    private static final int START_TAG = 2;
    private static final int END_TAG = 3;
    private static final int END_DOCUMENT = 1;

    /** FolderSync request with SyncKey 0: code page 7, FolderSync 0x16, SyncKey 0x12. */
    private static final byte[] FOLDERSYNC_REQUEST = {
        0x03, 0x01, 0x6a, 0x00, 0x00, 0x07, 0x56, 0x52, 0x03, '0', 0x00, 0x01, 0x01
    };

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] b = ((String) part).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            } else if (part instanceof byte[]) {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static BinaryParser parser(byte[] data) {
        return new BinaryParser(new ByteArrayInputStream(data));
    }

    @Test
    public void decodesFolderSyncRequestWrittenFromTheSpec() throws Exception {
        BinaryParser parser = parser(FOLDERSYNC_REQUEST);
        parser.openTag("FolderHierarchy", "FolderSync");
        assertEquals(1, parser.getDepth());
        assertEquals("0", parser.nextTextElement("FolderHierarchy", "SyncKey"));
        parser.closeTag();
        parser.require(END_TAG, "FolderHierarchy", "FolderSync");
        assertEquals(END_DOCUMENT, parser.next());
        assertEquals(0, parser.getDepth());
    }

    @Test
    public void walksADocumentUntilTheDepthFallsToZero() throws Exception {
        // as MyDecoder walks a file
        BinaryParser parser = parser(FOLDERSYNC_REQUEST);
        int events = 0;
        do {
            parser.next();
            events++;
        } while (parser.getDepth() > 0);
        // FolderSync, SyncKey, text, /SyncKey, /FolderSync, end of document
        assertEquals(6, events);
    }

    @Test
    public void encodesFolderSyncResponseAsTheSpecDoes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("FolderHierarchy", "FolderSync");
        serializer.integerElement("FolderHierarchy", "Status", 1);
        serializer.textElement("FolderHierarchy", "SyncKey", "1");
        serializer.openTag("FolderHierarchy", "Changes");
        serializer.integerElement("FolderHierarchy", "Count", 1);
        serializer.openTag("FolderHierarchy", "Add");
        serializer.textElement("FolderHierarchy", "ServerId", "2");
        serializer.textElement("FolderHierarchy", "ParentId", "0");
        serializer.textElement("FolderHierarchy", "DisplayName", "Inbox");
        serializer.integerElement("FolderHierarchy", "Type", 2);
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();

        byte[] expected = bytes(0x03, 0x01, 0x6a, 0x00, 0x00, 0x07, 0x56,
                0x4c, 0x03, "1", 0x00, 0x01,
                0x52, 0x03, "1", 0x00, 0x01,
                0x4e,
                0x57, 0x03, "1", 0x00, 0x01,
                0x4f,
                0x48, 0x03, "2", 0x00, 0x01,
                0x49, 0x03, "0", 0x00, 0x01,
                0x47, 0x03, "Inbox", 0x00, 0x01,
                0x4a, 0x03, "2", 0x00, 0x01,
                0x01, 0x01, 0x01);
        assertArrayEquals(expected, out.toByteArray());
    }

    /** A device's Sync request: DeletesAsMoves and GetChanges come as tags without content. */
    private static final byte[] SYNC_REQUEST = bytes(0x03, 0x01, 0x6a, 0x00,
            0x45, 0x5c, 0x4f,
            0x50, 0x03, "Calendar", 0x00, 0x01,
            0x4b, 0x03, "{92A9A4AD-17E6-36A8-82CB-76984B37E7D3}1", 0x00, 0x01,
            0x52, 0x03, "0286243fce792f4a82f3686ac614bc47-2736", 0x00, 0x01,
            0x1e, 0x13,
            0x55, 0x03, "100", 0x00, 0x01,
            0x57,
            0x58, 0x03, "0", 0x00, 0x01,
            0x59, 0x03, "4", 0x00, 0x01,
            0x5a, 0x03, "4", 0x00, 0x01,
            0x5b, 0x03, "1", 0x00, 0x01,
            0x01, 0x01, 0x01, 0x01);

    @Test
    public void encodesSyncRequestLikeADevice() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "Sync");
        serializer.openTag("AirSync", "Collections");
        serializer.openTag("AirSync", "Collection");
        serializer.textElement("AirSync", "Class", "Calendar");
        serializer.textElement("AirSync", "SyncKey", "{92A9A4AD-17E6-36A8-82CB-76984B37E7D3}1");
        serializer.textElement("AirSync", "CollectionId", "0286243fce792f4a82f3686ac614bc47-2736");
        serializer.emptyElement("AirSync", "DeletesAsMoves");
        serializer.emptyElement("AirSync", "GetChanges");
        serializer.integerElement("AirSync", "WindowSize", 100);
        serializer.openTag("AirSync", "Options");
        serializer.integerElement("AirSync", "FilterType", 0);
        serializer.integerElement("AirSync", "Truncation", 4);
        serializer.integerElement("AirSync", "RtfTruncation", 4);
        serializer.integerElement("AirSync", "Conflict", 1);
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();
        assertArrayEquals(SYNC_REQUEST, out.toByteArray());
    }

    @Test
    public void decodesSyncRequestWithEmptyTags() throws Exception {
        BinaryParser parser = parser(SYNC_REQUEST);
        parser.openTag("AirSync", "Sync");
        assertEquals(START_TAG, parser.next());
        parser.require(START_TAG, "AirSync", "Collections");
        assertEquals(START_TAG, parser.next());
        parser.require(START_TAG, "AirSync", "Collection");
        String classValue = null, syncKey = null, collectionId = null;
        boolean deletesAsMoves = false, getChanges = false;
        int windowSize = 0, filterType = -1, conflict = -1;
        while (parser.next() == START_TAG && "AirSync".equals(parser.getNamespace())) {
            String name = parser.getName();
            if ("Class".equals(name)) {
                classValue = parser.nextText();
            } else if ("SyncKey".equals(name)) {
                syncKey = parser.nextText();
            } else if ("CollectionId".equals(name)) {
                collectionId = parser.nextText();
            } else if ("DeletesAsMoves".equals(name)) {
                assertTrue(parser.isEmptyElementTag());
                deletesAsMoves = true;
                parser.closeTag();
            } else if ("GetChanges".equals(name)) {
                assertTrue(parser.isEmptyElementTag());
                getChanges = true;
                parser.closeTag();
            } else if ("WindowSize".equals(name)) {
                assertFalse(parser.isEmptyElementTag());
                windowSize = parser.nextIntegerContent();
            } else if ("Options".equals(name)) {
                while (parser.next() == START_TAG) {
                    if ("FilterType".equals(parser.getName())) {
                        filterType = parser.nextIntegerContent();
                    } else if ("Conflict".equals(parser.getName())) {
                        conflict = parser.nextIntegerContent();
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                parser.require(END_TAG, "AirSync", "Options");
            } else {
                fail("unexpected " + name);
            }
        }
        parser.require(END_TAG, "AirSync", "Collection");
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "Collections");
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "Sync");
        assertEquals(END_DOCUMENT, parser.next());

        assertEquals("Calendar", classValue);
        assertEquals("{92A9A4AD-17E6-36A8-82CB-76984B37E7D3}1", syncKey);
        assertEquals("0286243fce792f4a82f3686ac614bc47-2736", collectionId);
        assertTrue(deletesAsMoves);
        assertTrue(getChanges);
        assertEquals(100, windowSize);
        assertEquals(0, filterType);
        assertEquals(1, conflict);
    }

    @Test
    public void roundTripsSyncAcrossCodePages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "Sync");
        serializer.openTag("AirSync", "Collections");
        serializer.openTag("AirSync", "Collection");
        serializer.textElement("AirSync", "SyncKey", "7");
        serializer.textElement("AirSync", "CollectionId", "2");
        serializer.integerElement("AirSync", "Status", 1);
        serializer.emptyElement("AirSync", "MoreAvailable");
        serializer.openTag("AirSync", "Commands");
        serializer.openTag("AirSync", "Add");
        serializer.integerElement("AirSync", "ServerId", 257);
        serializer.openTag("AirSync", "ApplicationData");
        serializer.textElementWithEscapeCheck("POOMMAIL", "Subject", "Gr\u00fc\u00dfe \u2013 \u65e5\u672c \ud83d\ude00");
        serializer.openTag("AirSyncBase", "Body");
        serializer.integerElement("AirSyncBase", "Type", 1);
        serializer.textElement("AirSyncBase", "Data", "hello");
        serializer.closeTag();
        serializer.integerElement("POOMMAIL", "Read", 0);
        serializer.integerElement("Email2", "LastVerbExecuted", 2);
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();
        serializer.textElement("AirSync", "Class", "Email");
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();

        BinaryParser parser = parser(out.toByteArray());
        parser.openTag("AirSync", "Sync");
        parser.openTag("AirSync", "Collections");
        parser.openTag("AirSync", "Collection");
        assertEquals("7", parser.nextTextElement("AirSync", "SyncKey"));
        assertEquals("2", parser.nextTextElement("AirSync", "CollectionId"));
        assertEquals(1, parser.nextIntegerElement("AirSync", "Status"));
        parser.openTag("AirSync", "MoreAvailable");
        assertTrue(parser.isEmptyElementTag());
        parser.closeTag();
        parser.openTag("AirSync", "Commands");
        parser.openTag("AirSync", "Add");
        assertEquals(257, parser.nextIntegerElement("AirSync", "ServerId"));
        parser.openTag("AirSync", "ApplicationData");
        assertEquals(6, parser.getDepth());
        assertEquals("Gr\u00fc\u00dfe \u2013 \u65e5\u672c \ud83d\ude00", parser.nextTextElement("POOMMAIL", "Subject"));
        parser.openTag("AirSyncBase", "Body");
        assertEquals(1, parser.nextIntegerElement("AirSyncBase", "Type"));
        assertEquals("hello", parser.nextTextElement("AirSyncBase", "Data"));
        parser.closeTag();
        parser.require(END_TAG, "AirSyncBase", "Body");
        assertEquals(0, parser.nextIntegerElement("POOMMAIL", "Read"));
        assertEquals(2, parser.nextIntegerElement("Email2", "LastVerbExecuted"));
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "ApplicationData");
        parser.closeTag();
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "Commands");
        // back on page 0 after the switches to 2, 17 and 22
        assertEquals("Email", parser.nextTextElement("AirSync", "Class"));
        parser.closeTag();
        parser.closeTag();
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "Sync");
        assertEquals(END_DOCUMENT, parser.next());
    }

    @Test
    public void readsOpaqueMimeAndEmptyTagsOfSendMail() throws Exception {
        byte[] mime = new byte[200];
        for (int i = 0; i < mime.length; i++) {
            mime[i] = (byte) i;
        }
        // SendMail 0x05, ClientId 0x11, SaveInSentItems 0x08 without content, Mime 0x10 with
        // opaque data of 200 bytes (mb_u_int32 0x81 0x48)
        byte[] request = bytes(0x03, 0x01, 0x6a, 0x00, 0x00, 0x15, 0x45,
                0x51, 0x03, "42", 0x00, 0x01,
                0x08,
                0x50, 0xc3, 0x81, 0x48, mime, 0x01,
                0x01);
        BinaryParser parser = parser(request);
        parser.openTag("ComposeMail", "SendMail");
        String clientId = null;
        boolean saveInSent = false;
        InputStream content = null;
        while (parser.next() == START_TAG) {
            if ("Mime".equals(parser.getName())) {
                content = parser.nextInputStream();
                parser.closeTag();
            } else if ("SaveInSentItems".equals(parser.getName())) {
                saveInSent = true;
                parser.closeTag();
            } else if ("ClientId".equals(parser.getName())) {
                clientId = parser.nextText();
            } else {
                parser.skipUnknownElement();
            }
        }
        parser.require(END_TAG, "ComposeMail", "SendMail");
        assertEquals("42", clientId);
        assertTrue(saveInSent);
        assertArrayEquals(mime, readAll(content));
        assertEquals(END_DOCUMENT, parser.next());
    }

    @Test
    public void readsAnInlineStringAsAStream() throws Exception {
        byte[] request = bytes(0x03, 0x01, 0x6a, 0x00, 0x00, 0x15, 0x45,
                0x50, 0x03, "From: a@b\r\n\r\nhi", 0x00, 0x01, 0x01);
        BinaryParser parser = parser(request);
        parser.openTag("ComposeMail", "SendMail");
        parser.openTag("ComposeMail", "Mime");
        InputStream content = parser.nextInputStream();
        parser.closeTag();
        parser.require(END_TAG, "ComposeMail", "Mime");
        assertEquals("From: a@b\r\n\r\nhi", new String(readAll(content), StandardCharsets.UTF_8));
    }

    @Test
    public void writesAStreamUpToTheLimit() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSyncBase", "Body");
        serializer.textElement("AirSyncBase", "Data", new ByteArrayInputStream(data), 4);
        serializer.textElement("AirSyncBase", "Data", new ByteArrayInputStream(data), -1);
        serializer.closeTag();
        assertArrayEquals(bytes(0x03, 0x01, 0x6a, 0x00, 0x00, 0x11, 0x4a,
                0x4b, 0x03, "0123", 0x00, 0x01,
                0x4b, 0x03, "0123456789", 0x00, 0x01,
                0x01), out.toByteArray());
    }

    @Test
    public void dropsCharactersThatXmlDoesNotAllow() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "ApplicationData");
        serializer.textElementWithEscapeCheck("POOMMAIL", "Subject", "a\u0000b\u0001c\td\ne\uffff\ud800f\ud83d\ude00");
        serializer.closeTag();
        BinaryParser parser = parser(out.toByteArray());
        parser.openTag("AirSync", "ApplicationData");
        assertEquals("abc\td\nef\ud83d\ude00", parser.nextTextElement("POOMMAIL", "Subject"));
    }

    /** A command that encodes nothing (Ping, an empty Sync) must leave the response body empty. */
    @Test
    public void writesNoHeaderBeforeTheFirstElement() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BinarySerializer(out, true);
        assertEquals(0, out.size());
    }

    @Test
    public void skipsAnUnknownElementWithItsChildren() throws Exception {
        // Options holding an unknown page 0 tag 0x3f with a child, then FilterType
        byte[] request = bytes(0x03, 0x01, 0x6a, 0x00, 0x57,
                0x7f, 0x00, 0x11, 0x45, 0x03, "x", 0x00, 0x01, 0x06, 0x01, 0x00, 0x00,
                0x58, 0x03, "3", 0x00, 0x01,
                0x01);
        BinaryParser parser = parser(request);
        parser.openTag("AirSync", "Options");
        assertEquals(START_TAG, parser.next());
        parser.skipUnknownElement();
        parser.require(END_TAG, "AirSync", null);
        assertEquals(3, parser.nextIntegerElement("AirSync", "FilterType"));
        parser.closeTag();
        parser.require(END_TAG, "AirSync", "Options");
    }

    @Test
    public void refusesADocumentThatDoesNotClose() throws Exception {
        byte[] truncated = new byte[FOLDERSYNC_REQUEST.length - 1];
        System.arraycopy(FOLDERSYNC_REQUEST, 0, truncated, 0, truncated.length);
        BinaryParser parser = parser(truncated);
        parser.openTag("FolderHierarchy", "FolderSync");
        assertEquals("0", parser.nextTextElement("FolderHierarchy", "SyncKey"));
        try {
            parser.closeTag();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    @Test
    public void refusesAnotherElementThanRequired() throws Exception {
        BinaryParser parser = parser(FOLDERSYNC_REQUEST);
        try {
            parser.openTag("AirSync", "Sync");
            fail();
        } catch (BinaryCodecException expected) {
        }
        try {
            parser.require(START_TAG, "FolderHierarchy", "FolderCreate");
            fail();
        } catch (BinaryCodecException expected) {
        }
        parser.require(START_TAG, "FolderHierarchy", null);
        try {
            parser.closeTag();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    @Test
    public void refusesTextThatIsNoInteger() throws Exception {
        BinaryParser parser = parser(bytes(0x03, 0x01, 0x6a, 0x00, 0x55, 0x03, "ten", 0x00, 0x01));
        parser.openTag("AirSync", "WindowSize");
        try {
            parser.nextIntegerContent();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    @Test
    public void refusesTokensActiveSyncDoesNotUse() throws Exception {
        // STR_T refers to the string table, which is empty in ActiveSync
        BinaryParser parser = parser(bytes(0x03, 0x01, 0x6a, 0x00, 0x4b, 0x83, 0x00, 0x01));
        parser.openTag("AirSync", "SyncKey");
        try {
            parser.next();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    @Test
    public void refusesOpaqueDataLongerThanTheDocument() throws Exception {
        BinaryParser parser = parser(bytes(0x03, 0x01, 0x6a, 0x00, 0x00, 0x15, 0x50, 0xc3, 0x10, "short"));
        parser.openTag("ComposeMail", "Mime");
        try {
            parser.nextInputStream();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    @Test
    public void refusesToEncodeWhatTheCodePagesDoNotHave() throws Exception {
        BinarySerializer serializer = new BinarySerializer(new ByteArrayOutputStream());
        try {
            serializer.openTag("AirSync", "NoSuchTag");
            fail();
        } catch (BinaryCodecException expected) {
        }
        try {
            serializer.textElement("NoSuchNamespace", "Status", "1");
            fail();
        } catch (BinaryCodecException expected) {
        }
        try {
            serializer.closeTag();
            fail();
        } catch (BinaryCodecException expected) {
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
