// Stand-in for the KeyView filter SDK's format of a document: here the media type that Tika detects.
package com.verity.api.filter;

public class DocFormatInfo {

    private final String documentFormat;

    DocFormatInfo(String documentFormat) {
        this.documentFormat = documentFormat;
    }

    public String getDocumentFormat() {
        return documentFormat;
    }
}
