/*
 * Decodes a WBXML byte array into a tree of Node objects so tests can inspect a response by
 * element name. Parsing skips the header, then reads tokens while tracking the current code page
 * and a stack of open elements. Text is appended to the element on top of that stack. Once the
 * tree is built, find, text, all and toString query it without touching the bytes again.
 */
package com.lorlanix.zimbrasync.wbxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A WBXML answer decoded into a tree for the tests: element names with their text and children. */
public class Node {
    public final String namespace;
    public final String name;
    /**
     * Starts empty so the text of an element without content reads as "" rather than null, and
     * several text tokens can be concatenated.
     */
    public String text = "";
    public final List<Node> children = new ArrayList<>();

    Node(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static Node parse(byte[] data) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        // Skips the version byte, then reads the public id; by WBXML, a public id of 0 is followed
        // by a string-table index, which is read and dropped.
        in.read();
        if (readInt(in) == 0) {
            readInt(in);
        }
        // Reads the charset, then skips the string table by its length.
        readInt(in);
        in.skip(readInt(in));
        List<Node> open = new ArrayList<>();
        Node root = null;
        int page = 0;
        for (int token = in.read(); token != -1; token = in.read()) {
            if (token == BinaryCodec.SWITCH_PAGE) {
                page = in.read();
            } else if (token == BinaryCodec.END) {
                // END closes only elements that were pushed, which keeps the stack in step with
                // the tags that have content.
                open.remove(open.size() - 1);
            } else if (token == BinaryCodec.STR_I) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Stops at the 0 terminator; b > 0 also ends the loop at the end of the stream
                // (-1).
                for (int b = in.read(); b > 0; b = in.read()) {
                    text.write(b);
                }
                open.get(open.size() - 1).text += text.toString(StandardCharsets.UTF_8);
            } else if (token == BinaryCodec.OPAQUE) {
                open.get(open.size() - 1).text += new String(in.readNBytes(readInt(in)), StandardCharsets.UTF_8);
            } else {
                Node node = new Node(BinaryCodec.namespaceOf(page), BinaryCodec.tagName(page, token & BinaryCodec.TAG_MASK));
                // The first tag becomes the root; every later tag is attached to the element on
                // top of the stack.
                if (root == null) {
                    root = node;
                } else {
                    open.get(open.size() - 1).children.add(node);
                }
                // Only tags with the content bit are pushed, because an empty tag gets no END.
                if ((token & BinaryCodec.TAG_CONTENT) != 0) {
                    open.add(node);
                }
            }
        }
        return root;
    }

    private static int readInt(InputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            b = in.read();
            // Each byte adds seven bits, most significant first, and continues while its high bit
            // is set; 0x81 0x48 gives (1 << 7) | 0x48 = 200.
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** The first descendant along a path of element names ("Collections/Collection/SyncKey"). */
    public Node find(String path) {
        Node node = this;
        // At each step, takes the first child of that name and returns null as soon as one step
        // has no match.
        for (String step : path.split("/")) {
            Node next = null;
            for (Node child : node.children) {
                if (child.name.equals(step)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    public String text(String path) {
        Node node = find(path);
        return node == null ? null : node.text;
    }

    /** Every descendant named so, in document order. */
    public List<Node> all(String name) {
        List<Node> found = new ArrayList<>();
        for (Node child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
            // Recurses into every child, matched or not, so nested matches follow their ancestor
            // in preorder.
            found.addAll(child.all(name));
        }
        return found;
    }

    @Override
    public String toString() {
        // Namespaces are left out, so two elements with the same name from different pages print
        // alike.
        StringBuilder out = new StringBuilder("<").append(name).append('>').append(text);
        for (Node child : children) {
            out.append(child);
        }
        return out.append("</").append(name).append('>').toString();
    }
}
