// Stand-in for the host server's file blob store: each revision of an item is the file
// <volume root>/<mailbox id>/<item id>-<revision>.msg of the volume that its locator names.
package com.lorlanix.cs.store.file;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StagedBlob;
import com.lorlanix.cs.store.StoreManager;
import com.lorlanix.cs.volume.VolumeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Keeps each item revision as a file on the volume whose id its locator holds; staging copies
 * content to a random file in the current volume's incoming folder with locator "volumeId:path",
 * which link splits at the first colon before moving the file into place. storeIncoming ignores
 * storeAsIs, and validate only checks that the file is there.
 */
public class FileBlobStore extends StoreManager {

    private static final FileBlobStore INSTANCE = new FileBlobStore();

    public static FileBlobStore getInstance() {
        return INSTANCE;
    }

    File file(short volumeId, Mailbox mbox, int itemId, int revision) throws ServiceException {
        return new File(VolumeManager.getInstance().getVolume(volumeId).getRootPath(),
                mbox.getId() + File.separator + itemId + "-" + revision + ".msg");
    }

    /** Writes the content as the item's revision on the volume. */
    public MailboxBlob storeIncoming(InputStream in, boolean storeAsIs, Mailbox mbox, int itemId, int revision,
            short volumeId) throws IOException, ServiceException {
        File file = file(volumeId, mbox, itemId, revision);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new MailboxBlob(mbox, itemId, revision, Short.toString(volumeId));
    }

    @Override
    public StagedBlob stage(InputStream in, long actualSize, Mailbox mbox) throws IOException, ServiceException {
        short volumeId = VolumeManager.getInstance().getCurrentMessageVolume().getId();
        File incoming = new File(VolumeManager.getInstance().getVolume(volumeId).getRootPath(),
                "incoming" + File.separator + UUID.randomUUID());
        incoming.getParentFile().mkdirs();
        long size = Files.copy(in, incoming.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new StagedBlob(mbox, volumeId + ":" + incoming.getPath(), size);
    }

    @Override
    public MailboxBlob link(StagedBlob src, Mailbox mbox, int itemId, int revision) throws IOException, ServiceException {
        String[] staged = src.getLocator().split(":", 2);
        short volumeId = Short.parseShort(staged[0]);
        File file = file(volumeId, mbox, itemId, revision);
        file.getParentFile().mkdirs();
        Files.move(new File(staged[1]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new MailboxBlob(mbox, itemId, revision, staged[0]);
    }

    @Override
    public MailboxBlob getMailboxBlob(Mailbox mbox, int itemId, int revision, String locator, boolean validate)
            throws ServiceException {
        File file = file(Short.parseShort(locator), mbox, itemId, revision);
        return validate && !file.isFile() ? null : new MailboxBlob(mbox, itemId, revision, locator);
    }

    @Override
    public InputStream getContent(MailboxBlob mblob) throws IOException {
        try {
            return new FileInputStream(file(Short.parseShort(mblob.getLocator()), mblob.getMailbox(), mblob.getItemId(),
                    mblob.getRevision()));
        } catch (ServiceException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean delete(MailboxBlob mblob) throws IOException {
        try {
            return file(Short.parseShort(mblob.getLocator()), mblob.getMailbox(), mblob.getItemId(), mblob.getRevision())
                    .delete();
        } catch (ServiceException e) {
            throw new IOException(e);
        }
    }
}
