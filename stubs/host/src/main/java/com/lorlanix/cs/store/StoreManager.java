// Stand-in for the host server's blob store: writes, reads and deletes the blobs of mail items.
// The store of an internal volume is the FileBlobStore; an external volume's is an instance of the
// StoreManager class that the volume names, started up once.
package com.lorlanix.cs.store;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.store.file.FileBlobStore;
import com.lorlanix.cs.store.helper.ClassHelper;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StoreManager {

    private static StoreManager instance;
    private static final Map<String, StoreManager> EXTERNAL = new ConcurrentHashMap<>();

    /** The store of the current message volume. */
    public static synchronized StoreManager getInstance() throws ServiceException {
        if (instance == null) {
            instance = getReaderSMInstance(VolumeManager.getInstance().getCurrentMessageVolume().getId());
        }
        return instance;
    }

    public static synchronized void setInstance(StoreManager storeManager) {
        instance = storeManager;
    }

    /** The store that reads the blobs of the volume. */
    public static synchronized StoreManager getReaderSMInstance(short volumeId) throws ServiceException {
        Volume volume = VolumeManager.getInstance().getVolume(volumeId);
        if (volume.getStoreType() == Volume.StoreType.INTERNAL) {
            return FileBlobStore.getInstance();
        }
        StoreManager sm = EXTERNAL.get(volume.getStoreManagerClass());
        if (sm == null) {
            try {
                sm = (StoreManager) ClassHelper.getLorlanixClassInstanceBy(volume.getStoreManagerClass());
                sm.startup();
            } catch (ReflectiveOperationException | IOException e) {
                throw ServiceException.FAILURE("cannot start " + volume.getStoreManagerClass(), e);
            }
            EXTERNAL.put(volume.getStoreManagerClass(), sm);
        }
        return sm;
    }

    public void startup() throws IOException, ServiceException {
    }

    public void shutdown() {
    }

    /** Writes the content to the store, for an item to own later. */
    public abstract StagedBlob stage(InputStream in, long actualSize, Mailbox mbox) throws IOException, ServiceException;

    /** Gives the staged content to the item's revision. */
    public abstract MailboxBlob link(StagedBlob src, Mailbox mbox, int itemId, int revision)
            throws IOException, ServiceException;

    /** The blob of the item's revision at the locator; with validate, null when it is not there. */
    public abstract MailboxBlob getMailboxBlob(Mailbox mbox, int itemId, int revision, String locator, boolean validate)
            throws ServiceException;

    public abstract InputStream getContent(MailboxBlob mblob) throws IOException;

    public abstract boolean delete(MailboxBlob mblob) throws IOException;

    /** Writes content that no item owns yet to a file of the current message volume's incoming folder. */
    public Blob storeIncoming(InputStream in) throws IOException, ServiceException {
        java.io.File incoming = new java.io.File(VolumeManager.getInstance().getCurrentMessageVolume().getRootPath(),
                "incoming" + java.io.File.separator + java.util.UUID.randomUUID());
        incoming.getParentFile().mkdirs();
        java.nio.file.Files.copy(in, incoming.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new Blob(incoming);
    }
}
