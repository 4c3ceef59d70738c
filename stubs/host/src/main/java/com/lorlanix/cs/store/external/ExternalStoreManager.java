// Stand-in for the host server's external store: a store whose subclass writes, reads and deletes
// a blob by the locator that the write gave, with an optional local cache of what it read.
package com.lorlanix.cs.store.external;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StagedBlob;
import com.lorlanix.cs.store.StoreManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Staging writes to the subclass's store and keeps its locator; linking and lookup only wrap that
 * locator, never checking that the blob exists, and reads go through localCache, when set, which
 * holds the whole content in memory.
 */
public abstract class ExternalStoreManager extends StoreManager {

    protected ExternalBlobCache localCache;

    public abstract String writeStreamToStore(InputStream in, long actualSize, Mailbox mbox)
            throws IOException, ServiceException;

    public abstract InputStream readStreamFromStore(String locator, Mailbox mbox) throws IOException;

    public abstract boolean deleteFromStore(String locator, Mailbox mbox) throws IOException;

    @Override
    public StagedBlob stage(InputStream in, long actualSize, Mailbox mbox) throws IOException, ServiceException {
        return new StagedBlob(mbox, writeStreamToStore(in, actualSize, mbox), actualSize);
    }

    @Override
    public MailboxBlob link(StagedBlob src, Mailbox mbox, int itemId, int revision) {
        return new MailboxBlob(mbox, itemId, revision, src.getLocator());
    }

    @Override
    public MailboxBlob getMailboxBlob(Mailbox mbox, int itemId, int revision, String locator, boolean validate) {
        return new MailboxBlob(mbox, itemId, revision, locator);
    }

    @Override
    public InputStream getContent(MailboxBlob mblob) throws IOException {
        byte[] cached = localCache == null ? null : localCache.get(mblob.getLocator());
        if (cached != null) {
            return new ByteArrayInputStream(cached);
        }
        InputStream in = readStreamFromStore(mblob.getLocator(), mblob.getMailbox());
        if (in == null || localCache == null) {
            return in;
        }
        byte[] content;
        try (InputStream stream = in) {
            content = stream.readAllBytes();
        }
        localCache.put(mblob.getLocator(), content);
        return new ByteArrayInputStream(content);
    }

    @Override
    public boolean delete(MailboxBlob mblob) throws IOException {
        if (localCache != null) {
            localCache.remove(mblob.getLocator());
        }
        return deleteFromStore(mblob.getLocator(), mblob.getMailbox());
    }

    @Override
    public void shutdown() {
    }
}
