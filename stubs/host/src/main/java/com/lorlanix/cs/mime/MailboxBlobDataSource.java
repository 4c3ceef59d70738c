// Stand-in for the host server's data source of a blob: the content of an item's blob, as a
// message/rfc822 part, for a MIME body part.
package com.lorlanix.cs.mime;

import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Serves a blob as read-only message/rfc822 content, read from the store of the volume its locator
 * names, with an IOException when neither is found.
 */
public class MailboxBlobDataSource implements DataSource {

    private final MailboxBlob blob;

    public MailboxBlobDataSource(MailboxBlob blob) {
        this.blob = blob;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        short volumeId = com.lorlanix.cs.mailbox.util.MailItemHelper.findMyVolumeId(blob.getLocator())
                .orElseThrow(() -> new IOException("no volume in locator " + blob.getLocator()));
        try {
            return StoreManager.getReaderSMInstance(volumeId).getContent(blob);
        } catch (com.lorlanix.common.service.ServiceException e) {
            throw new IOException("no store of volume " + volumeId, e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("a blob is read only");
    }

    @Override
    public String getContentType() {
        return "message/rfc822";
    }

    @Override
    public String getName() {
        return null;
    }
}
