// Stand-in for the host server's extracted document text: the text bytes, their charset, the
// document's attributes and its mime type.
package com.lorlanix.cs.convert;

import java.util.Map;

public class DocumentText {

    private final byte[] content;
    private final String charEncoding;
    private final Map attrs;
    private final String contentTypes;

    public DocumentText(byte[] content, String charEncoding, Map attrs, String mimeType) {
        this.content = content;
        this.charEncoding = charEncoding;
        this.attrs = attrs;
        this.contentTypes = mimeType;
    }

    public byte[] getContentBytes() {
        return content;
    }

    public String getCharEncoding() {
        return charEncoding;
    }

    public Map getAttrs() {
        return attrs;
    }

    public String getContentTypes() {
        return contentTypes;
    }
}
