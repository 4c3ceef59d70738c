// Stand-in for the host server's parsed document: a file to keep as a document (or a new revision
// of one), with its name, content type, author and description (its date is not kept: a revision
// keeps the item's).
package com.lorlanix.cs.mime;

import com.lorlanix.cs.store.Blob;

public class ParsedDocument {

    private final Blob blob;
    private final String filename;
    private final String contentType;
    private final String creator;
    private final String description;
    private final boolean descEnabled;

    public ParsedDocument(Blob blob, String filename, String contentType, long createdDate, String creator,
            String description, boolean descEnabled) {
        this.blob = blob;
        this.filename = filename;
        this.contentType = contentType;
        this.creator = creator;
        this.description = description;
        this.descEnabled = descEnabled;
    }

    public Blob getBlob() {
        return blob;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCreator() {
        return creator;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDescriptionEnabled() {
        return descEnabled;
    }
}
