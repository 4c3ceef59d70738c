// Stand-in for the host server's document-saving handler: the helpers that its subclasses call to
// take an uploaded file and keep it as a document item in a folder, and SaveDocumentRequest itself:
// <doc name="" l="folder id"><upload id=""/></doc> keeps the upload as a document of the name (the
// upload's own when none is given) in the folder.
package com.lorlanix.cs.service.doc;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

public class SaveDocument extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        Element d = request.getElement(MailConstants.E_DOC);
        int folderId = Integer.parseInt(d.getAttribute(MailConstants.A_FOLDER));
        Doc doc = getUploadedDoc(d.getElement(MailConstants.E_UPLOAD).getAttribute(MailConstants.A_ID), zsc,
                d.getAttribute(MailConstants.A_NAME, null), null, null);
        setDocContentType(doc);
        Document saved;
        try (InputStream in = doc.getInputStream()) {
            saved = createDocument(doc, zsc, getOperationContext(zsc, context), mbox, null, in, folderId,
                    MailItem.Type.DOCUMENT, null, null, true);
        } catch (IOException e) {
            throw ServiceException.FAILURE("cannot read the uploaded file", e);
        }
        doc.cleanup();
        Element response = zsc.createElement(MailConstants.SAVE_DOCUMENT_RESPONSE);
        response.addElement(MailConstants.E_DOC).addAttribute(MailConstants.A_ID, saved.getId())
                .addAttribute("ver", saved.getVersion());
        return response;
    }

    /** A file to save: its content, name and content type, and the upload it came from (its description is not kept). */
    public static class Doc {
        private final InputStream in;
        private final FileUploadServlet.Upload upload;
        private final String name;
        private String contentType;

        public Doc(InputStream in, FileUploadServlet.Upload upload, String name, String contentType, String description) {
            this.in = in;
            this.upload = upload;
            this.name = name;
            this.contentType = contentType;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }

        public InputStream getInputStream() throws IOException {
            return in != null ? in : upload.getInputStream();
        }

        /** Forgets the upload that the file came from. */
        public void cleanup() {
            FileUploadServlet.deleteUpload(upload);
        }
    }

    /** The file that the caller uploaded under the id; a name or content type given overrides its own. */
    protected Doc getUploadedDoc(String uploadId, LorlanixSoapContext zsc, String name, String contentType,
            String description) throws ServiceException {
        FileUploadServlet.Upload upload = FileUploadServlet.fetchUpload(zsc.getAuthtokenAccountId(), uploadId,
                zsc.getAuthToken());
        return new Doc(null, upload, name != null ? name : upload.getName(),
                contentType != null ? contentType : upload.getContentType(), description);
    }

    /** Gives a file without a usable content type the one its name suggests, else application/octet-stream. */
    protected void setDocContentType(Doc doc) {
        if (doc.contentType == null || doc.contentType.isEmpty() || doc.contentType.equals("application/octet-stream")) {
            String guessed = doc.name == null ? null : URLConnection.guessContentTypeFromName(doc.name);
            doc.contentType = guessed != null ? guessed : "application/octet-stream";
        }
    }

    /**
     * Keeps the content as a document of the doc's name and content type in the folder, made by the
     * author (the requested account when null), under the parent item and with the custom data given.
     */
    protected Document createDocument(Doc doc, LorlanixSoapContext zsc, OperationContext octxt, Mailbox mbox,
            String author, InputStream is, int folderId, MailItem.Type type, MailItem parent,
            MailItem.CustomMetadata custom, boolean index) throws ServiceException {
        String creator = author != null ? author : mbox.getAccount().getName();
        return mbox.createDocument(octxt, folderId, doc.getName(), doc.getContentType(), creator, is, parent, custom);
    }
}
