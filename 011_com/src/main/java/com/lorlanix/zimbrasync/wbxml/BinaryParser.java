package com.lorlanix.zimbrasync.wbxml;

import com.lorlanix.common.util.LorlanixLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pull parser for an ActiveSync WBXML 1.3 document. next() moves to the next event and returns its
 * type: 1 end of document, 2 start tag, 3 end tag, 4 text (an inline string or opaque data). A tag
 * without content gives a start tag followed by its end tag. The depth counts the open elements,
 * the one at an end tag included.
 */
public class BinaryParser extends BinaryCodec {

    private final InputStream in;
    /** Decoded document as XML text, kept only when logging was asked for and debug is on. */
    private StringBuilder trace;

    private boolean headerRead;
    private int page;
    private int event = START_DOCUMENT;
    /** Open elements as {namespace, name}, the innermost last. */
    private final List<String[]> elements = new ArrayList<String[]>();
    private boolean popPending;
    private boolean emptyTag;
    private boolean endPending;
    private byte[] content;
    private boolean opaque;

    public BinaryParser(InputStream in) {
        this(in, false);
    }

    /**
     * With log set, the decoded request is written to the sync log at debug level once its root
     * element closes.
     */
    public BinaryParser(InputStream in, boolean log) {
        this.in = new BufferedInputStream(in);
        if (log && LorlanixLog.sync.isDebugEnabled()) {
            trace = new StringBuilder();
        }
    }

    /**
     * Moves to the next event and returns its type.
     */
    public int next() throws BinaryCodecException, IOException {
        if (!headerRead) {
            readHeader();
        }
        if (popPending) {
            elements.remove(elements.size() - 1);
            popPending = false;
            if (elements.isEmpty()) {
                event = END_DOCUMENT;
                if (trace != null) {
                    LorlanixLog.sync.debug("request:\n" + trace);
                    trace = null;
                }
                return event;
            }
        }
        if (event == END_DOCUMENT) {
            return event;
        }
        content = null;
        if (endPending) {
            endPending = false;
            return endTag();
        }
        int token = in.read();
        while (token == SWITCH_PAGE) {
            page = readByte();
            token = in.read();
        }
        if (token == -1) {
            if (elements.isEmpty()) {
                event = END_DOCUMENT;
                return event;
            }
            throw new BinaryCodecException("unexpected end of document in " + path());
        }
        switch (token) {
        case END:
            if (elements.isEmpty()) {
                throw new BinaryCodecException("END token outside any element");
            }
            return endTag();
        case STR_I:
            content = readInlineString();
            opaque = false;
            event = TEXT;
            if (trace != null) {
                trace.append(new String(content, StandardCharsets.UTF_8));
            }
            return event;
        case OPAQUE:
            content = readBytes(readInt());
            opaque = true;
            event = TEXT;
            if (trace != null) {
                trace.append("[opaque ").append(content.length).append(" bytes]");
            }
            return event;
        case ENTITY: case LITERAL: case EXT_I_0: case EXT_I_1: case EXT_I_2: case PI:
        case LITERAL_C: case EXT_T_0: case EXT_T_1: case EXT_T_2: case STR_T: case LITERAL_A:
        case EXT_0: case EXT_1: case EXT_2: case LITERAL_AC:
            throw new BinaryCodecException(String.format("unsupported WBXML token 0x%02X in %s", token, path()));
        default:
            if ((token & TAG_ATTRIBUTES) != 0) {
                throw new BinaryCodecException(String.format("attributes are not supported, tag token 0x%02X", token));
            }
            String namespace = namespaceOf(page);
            String name = tagName(page, token & TAG_MASK);
            elements.add(new String[] { namespace, name });
            emptyTag = (token & TAG_CONTENT) == 0;
            endPending = emptyTag;
            event = START_TAG;
            if (trace != null) {
                if (!endsLine()) {
                    trace.append('\n');
                }
                indent(elements.size() - 1);
                trace.append('<').append(namespace).append(':').append(name).append(emptyTag ? "/>\n" : ">");
            }
            return event;
        }
    }

    private int endTag() {
        boolean afterText = event == TEXT;
        event = END_TAG;
        popPending = true;
        if (trace != null && !emptyTag) {
            if (!afterText && endsLine()) {
                indent(elements.size() - 1);
            }
            trace.append("</").append(getNamespace()).append(':').append(getName()).append(">\n");
        }
        emptyTag = false;
        return event;
    }

    public int getDepth() {
        return elements.size();
    }

    /**
     * The namespace of the element at a start or end tag, null elsewhere.
     */
    public String getNamespace() {
        return event == START_TAG || event == END_TAG ? elements.get(elements.size() - 1)[0] : null;
    }

    /**
     * The name of the element at a start or end tag, null elsewhere.
     */
    public String getName() {
        return event == START_TAG || event == END_TAG ? elements.get(elements.size() - 1)[1] : null;
    }

    /**
     * True at the start tag of an element that has no content.
     */
    public boolean isEmptyElementTag() {
        return event == START_TAG && emptyTag;
    }

    /**
     * Checks the current event: its type, and the namespace and name where they are not null.
     */
    public void require(int type, String namespace, String name) throws BinaryCodecException {
        if (type != event || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName()))) {
            throw new BinaryCodecException("expected " + describe(type, namespace, name) + ", found "
                    + describe(event, getNamespace(), getName()));
        }
    }

    /**
     * Reads the start tag that must come next.
     */
    public void openTag(String namespace, String name) throws BinaryCodecException, IOException {
        next();
        require(START_TAG, namespace, name);
    }

    /**
     * Reads the end tag that must come next: the one of an empty element at its start tag, or the
     * one of the enclosing element after its last child or content.
     */
    public void closeTag() throws BinaryCodecException, IOException {
        next();
        require(END_TAG, null, null);
    }

    /**
     * At a start tag, reads the element's text and stops at its end tag. An element without
     * content gives an empty string.
     */
    public String nextText() throws BinaryCodecException, IOException {
        require(START_TAG, null, null);
        String name = getName();
        if (next() == TEXT) {
            String text = new String(content, StandardCharsets.UTF_8);
            next();
            require(END_TAG, null, name);
            return text;
        }
        require(END_TAG, null, name);
        return "";
    }

    /**
     * At a start tag, reads the element's text as a decimal integer and stops at its end tag.
     */
    public int nextIntegerContent() throws BinaryCodecException, IOException {
        String text = nextText();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new BinaryCodecException(e);
        }
    }

    /**
     * Reads the start tag that must come next and returns its text.
     */
    public String nextTextElement(String namespace, String name) throws BinaryCodecException, IOException {
        openTag(namespace, name);
        return nextText();
    }

    /**
     * Reads the start tag that must come next and returns its text as an integer.
     */
    public int nextIntegerElement(String namespace, String name) throws BinaryCodecException, IOException {
        openTag(namespace, name);
        return nextIntegerContent();
    }

    /**
     * At a start tag, returns the element's content, opaque data or an inline string, as a stream.
     * The parser stays on the content, so closeTag reads the element's end tag; an element without
     * content gives an empty stream.
     */
    public InputStream nextInputStream() throws BinaryCodecException, IOException {
        require(START_TAG, null, null);
        if (emptyTag) {
            return new ByteArrayInputStream(new byte[0]);
        }
        next();
        require(TEXT, null, null);
        return new ByteArrayInputStream(content);
    }

    /**
     * At a start tag, skips the element with all its children and stops at its end tag.
     */
    public void skipElement() throws BinaryCodecException, IOException {
        require(START_TAG, null, null);
        int depth = getDepth();
        while (next() != END_TAG || getDepth() != depth) {
        }
    }

    /**
     * At the start tag of an element the caller does not handle, skips it like skipElement.
     */
    public void skipUnknownElement() throws BinaryCodecException, IOException {
        skipElement();
    }

    /**
     * Logs a failure to parse a request: where the parser stood, and at debug level the request
     * body, read again from its start when the stream allows it.
     */
    public void logCodecError(InputStream is, int length, Throwable t) {
        LorlanixLog.sync.warn("cannot parse request of " + length + " bytes at " + path() + ": " + t);
        if (trace != null) {
            LorlanixLog.sync.debug("request up to the error:\n" + trace);
        }
        if (LorlanixLog.sync.isDebugEnabled() && is.markSupported()) {
            try {
                is.reset();
                byte[] body = new byte[Math.max(length, 0)];
                int n = 0;
                int read;
                while (n < body.length && (read = is.read(body, n, body.length - n)) > 0) {
                    n += read;
                }
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    hex.append(String.format(i % 16 == 15 ? "%02x\n" : "%02x ", body[i]));
                }
                LorlanixLog.sync.debug("request body:\n" + hex);
            } catch (IOException e) {
                LorlanixLog.sync.debug("cannot read request body again", e);
            }
        }
    }

    private void readHeader() throws BinaryCodecException, IOException {
        headerRead = true;
        readByte();                 // version
        if (readInt() == 0) {       // public id, 0 for one in the string table
            readInt();
        }
        readInt();                  // charset, UTF-8 in ActiveSync
        readBytes(readInt());       // string table, empty in ActiveSync
    }

    private int readByte() throws BinaryCodecException, IOException {
        int b = in.read();
        if (b == -1) {
            throw new BinaryCodecException("unexpected end of document");
        }
        return b;
    }

    /** Reads an mb_u_int32: 7 bits a byte, high bit set on all bytes but the last. */
    private int readInt() throws BinaryCodecException, IOException {
        int value = 0;
        int b;
        do {
            b = readByte();
            if (value > (Integer.MAX_VALUE >> 7)) {
                throw new BinaryCodecException("multi-byte integer out of range");
            }
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private byte[] readBytes(int length) throws BinaryCodecException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int n = 0;
        while (n < length) {
            int read = in.read(buffer, 0, Math.min(buffer.length, length - n));
            if (read == -1) {
                throw new BinaryCodecException("unexpected end of document in opaque data");
            }
            bytes.write(buffer, 0, read);
            n += read;
        }
        return bytes.toByteArray();
    }

    private byte[] readInlineString() throws BinaryCodecException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private String path() {
        StringBuilder path = new StringBuilder("/");
        for (String[] element : elements) {
            path.append(element[0]).append(':').append(element[1]).append('/');
        }
        return path.toString();
    }

    private static String describe(int type, String namespace, String name) {
        String[] types = { "start of document", "end of document", "start tag", "end tag", "text" };
        String what = type >= 0 && type < types.length ? types[type] : "event " + type;
        if (namespace != null || name != null) {
            what += " " + (namespace != null ? namespace : "*") + ":" + (name != null ? name : "*");
        }
        return what;
    }

    private boolean endsLine() {
        return trace.length() == 0 || trace.charAt(trace.length() - 1) == '\n';
    }

    private void indent(int level) {
        for (int i = 0; i < level; i++) {
            trace.append("  ");
        }
    }
}
