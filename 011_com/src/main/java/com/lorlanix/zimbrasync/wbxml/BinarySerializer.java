package com.lorlanix.zimbrasync.wbxml;

import com.lorlanix.common.util.LorlanixLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an ActiveSync WBXML 1.3 document: the header (unknown public id, UTF-8, empty string
 * table), then tags with the content bit closed by END, text as inline strings, and a code page
 * switch wherever a tag's namespace is on another page. Nothing, not even the header, is written
 * until the first element, so a command that encodes nothing leaves the output empty.
 */
public class BinarySerializer extends BinaryCodec {

    private final OutputStream out;
    /** Encoded document as XML text, kept only when logging was asked for and debug is on. */
    private StringBuilder trace;

    private boolean headerWritten;
    private int page;
    /** Open elements as namespace:name, the innermost last. */
    private final List<String> elements = new ArrayList<String>();

    public BinarySerializer(OutputStream out) {
        this(out, false);
    }

    /**
     * With log set, the encoded response is written to the sync log at debug level once its root
     * element closes.
     */
    public BinarySerializer(OutputStream out, boolean log) {
        this.out = out;
        if (log && LorlanixLog.sync.isDebugEnabled()) {
            trace = new StringBuilder();
        }
    }

    /**
     * Opens an element that has content; closeTag ends it.
     */
    public void openTag(String namespace, String name) throws BinaryCodecException, IOException {
        writeTag(namespace, name, true);
        elements.add(namespace + ":" + name);
        if (trace != null) {
            indent(elements.size() - 1);
            trace.append('<').append(namespace).append(':').append(name).append(">\n");
        }
    }

    /**
     * Ends the innermost open element.
     */
    public void closeTag() throws BinaryCodecException, IOException {
        if (elements.isEmpty()) {
            throw new BinaryCodecException("no open element to close");
        }
        out.write(END);
        String element = elements.remove(elements.size() - 1);
        if (trace != null) {
            indent(elements.size());
            trace.append("</").append(element).append(">\n");
            if (elements.isEmpty()) {
                LorlanixLog.sync.debug("response:\n" + trace);
                trace.setLength(0);
            }
        }
    }

    /**
     * Writes an element without content, such as MoreAvailable.
     */
    public void emptyElement(String namespace, String name) throws BinaryCodecException, IOException {
        writeTag(namespace, name, false);
        if (trace != null) {
            indent(elements.size());
            trace.append('<').append(namespace).append(':').append(name).append("/>\n");
        }
    }

    /**
     * Writes an element holding text as an inline string; a null text gives an element without
     * content.
     */
    public void textElement(String namespace, String name, String text) throws BinaryCodecException, IOException {
        if (text == null) {
            emptyElement(namespace, name);
            return;
        }
        writeTag(namespace, name, true);
        out.write(STR_I);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.write(END);
        if (trace != null) {
            traceText(namespace, name, text);
        }
    }

    /**
     * Writes an element holding the bytes of a stream as an inline string: all of them when limit
     * is negative, otherwise at most limit. The stream is not closed.
     */
    public void textElement(String namespace, String name, InputStream in, int limit)
    throws BinaryCodecException, IOException {
        writeTag(namespace, name, true);
        out.write(STR_I);
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((limit < 0 || total < limit)
                && (read = in.read(buffer, 0, limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - total))) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.write(0);
        out.write(END);
        if (trace != null) {
            traceText(namespace, name, "[" + total + " bytes]");
        }
    }

    /**
     * Like textElement, but first drops the characters that XML 1.0 does not allow (controls other
     * than tab, line feed and carriage return, lone surrogates, U+FFFE and U+FFFF), since a client
     * that turns the document into XML fails on them; a NUL would also end the inline string.
     */
    public void textElementWithEscapeCheck(String namespace, String name, String text)
    throws BinaryCodecException, IOException {
        if (text != null) {
            StringBuilder valid = null;
            for (int i = 0; i < text.length(); ) {
                int c = text.codePointAt(i);
                int next = i + Character.charCount(c);
                boolean allowed = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                        || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
                if (!allowed && valid == null) {
                    valid = new StringBuilder(text.length());
                    valid.append(text, 0, i);
                } else if (allowed && valid != null) {
                    valid.append(text, i, next);
                }
                i = next;
            }
            if (valid != null) {
                text = valid.toString();
            }
        }
        textElement(namespace, name, text);
    }

    /**
     * Writes an element holding a decimal integer.
     */
    public void integerElement(String namespace, String name, int value) throws BinaryCodecException, IOException {
        textElement(namespace, name, Integer.toString(value));
    }

    private void writeTag(String namespace, String name, boolean hasContent) throws BinaryCodecException, IOException {
        int tagPage = codePage(namespace);
        int token = tagToken(tagPage, name);
        if (!headerWritten) {
            out.write(VERSION_1_3);
            out.write(PUBLIC_ID_UNKNOWN);
            out.write(CHARSET_UTF8);
            out.write(0);
            headerWritten = true;
        }
        if (tagPage != page) {
            out.write(SWITCH_PAGE);
            out.write(tagPage);
            page = tagPage;
        }
        out.write(hasContent ? token | TAG_CONTENT : token);
    }

    private void traceText(String namespace, String name, String text) {
        indent(elements.size());
        trace.append('<').append(namespace).append(':').append(name).append('>').append(text)
            .append("</").append(namespace).append(':').append(name).append(">\n");
    }

    private void indent(int level) {
        for (int i = 0; i < level; i++) {
            trace.append("  ");
        }
    }
}
