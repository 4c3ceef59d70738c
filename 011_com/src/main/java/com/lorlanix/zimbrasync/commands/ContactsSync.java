/*
 * Synchronizes a contacts collection by moving contact data between the mailbox and the device's
 * binary sync stream. Incoming client commands are parsed into SyncContact objects, whose
 * MailboxContactAppData then creates, modifies or supplies contacts, while deletes go to trash or
 * are removed outright. Outgoing contacts are wrapped the same way and written by
 * encodeServerChange, which reads the bodyPreferences field. executeItemOperationsFetch sets that
 * field, so it has to run before encodeItemOperationsFetchResponse for a fetch's preferences to
 * apply. Fetch through the Sync command is not supported and throws.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.MailboxAppData;
import com.lorlanix.zimbrasync.data.MailboxContactAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContactsSync extends CollectionSync {

    public ContactsSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion, SyncKey syncKey, String collectionId) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
    }
    
    @Override
    protected CollectionClass getCollectionClass() {
        return CollectionClass.Contacts;
    }
    
    /**
     * Picks truncation from the client's body preferences on protocol 12.0 and later. PlainText is
     * checked before RTF, so when both are present the RTF preference is ignored and useRTF stays
     * false. With no preferences, 2048 and not-all-or-none are used. The two device flags differ:
     * the first is false for Nokia or Palm Pre devices, the second only for Nokia.
     */
    @Override
    protected void encodeServerChange(BinarySerializer serializer, AirSyncCommand asc)
    throws LorlanixSyncException, BinaryCodecException, IOException {
        SyncContact sc = (SyncContact) asc;
        if (getProtocolVersion().isAtLeast12dot0()) {
            boolean useRTF = false;
            boolean truncationAllOrNone = false;
            int truncationSize = 2048; //use default truncation size
            if (bodyPreferences != null) {
                if (bodyPreferences.get(BodyType.PlainText) != null) {
                    truncationSize = bodyPreferences.get(BodyType.PlainText).getTruncationSize();
                    // Only an all-or-none value of exactly 1 turns all-or-none on; 0 or any other
                    // number leaves it off.
                    truncationAllOrNone = bodyPreferences.get(BodyType.PlainText).getAllOrNone() == 1;
                } else if (bodyPreferences.get(BodyType.RTF) != null) {
                    useRTF = true; //request for RTF
                    truncationSize = bodyPreferences.get(BodyType.RTF).getTruncationSize();
                    truncationAllOrNone = bodyPreferences.get(BodyType.RTF).getAllOrNone() == 1;
                }
            }
            sc.mboxAppData.encode(serializer, !isNokia() && !isPalmPre(), !isNokia(), useRTF, truncationSize, truncationAllOrNone);
        } else {
            // Older protocols get no body preference handling: RTF off, truncation size -1 and
            // all-or-none off, whatever bodyPreferences holds.
            sc.mboxAppData.encode(serializer, 
                    !isNokia() && !isPalmPre(), !isNokia(), false, -1, false);
        }
    }
    
    @Override
    protected void encodeFetchResponse(BinarySerializer serializer, AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Builds a fresh SyncContact from the fetched item and writes its fields through
     * encodeServerChange, so the fetch's body preferences decide truncation. The stream returned
     * is the contact's stored content only when mimeSupport is 2; otherwise it is an empty UTF-8
     * stream.
     */
    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer,
            ItemOperationsFetch iof, int part)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // These asserts run only with assertions enabled; without them, a non-contact item fails
        // at the cast with ClassCastException.
        assert(iof.item != null);
        assert(iof.item instanceof Contact);
        Contact contact = (Contact) iof.item;
        SyncContact sc = new SyncContact(octxt, contact, getProtocolVersion());
        encodeServerChange(serializer, sc);
        if (iof.mimeSupport == 2) { // always MIME
            return contact.getContentStream();
        } else {
            // Only the synced contact fields are sent; no full vCard body.
            return new ByteArrayInputStream("".getBytes("UTF-8"));
        }
    }
    
    /**
     * Stores the fetch's body preferences and multipart flag on this collection so that the
     * encoding step that follows uses them.
     */
    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        assert(iof.item != null);
        assert(iof.item instanceof Contact);
        bodyPreferences = iof.bodyPreferences;
        setMultipart(iof.multiPart);
    }
    
    @Override
    protected void executeClientFetch(AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The item id is the server id. When deletes are treated as moves, the contact goes to the
     * trash folder and can be recovered; otherwise it is deleted.
     */
    @Override
    protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        int serverId = asd.itemId;
        if (isDeletedsAsMoves()) {
            mbox.move(octxt, serverId, MailItem.Type.CONTACT, Mailbox.ID_FOLDER_TRASH);
        } else {
            mbox.delete(octxt, serverId, MailItem.Type.CONTACT);
        }
    }

    /**
     * Returns the modified sequence of the contact that was added or changed, or 0 when the
     * command is rejected, in which case sc.status records why. A Change must carry a nonzero
     * server id and no client id; an Add must carry a client id and item id 0. For example, a
     * Change with itemId 0 is rejected with status 4 and returns 0.
     */
    @Override
    protected int executeClientChange(AirSyncCommand asc) throws Exception {
        SyncContact sc = (SyncContact) asc;
        if (sc.verb.equals("Change")) {
            if (sc.clientId != null || sc.itemId == 0) {
                LorlanixLog.sync.warn("Invalid CHANGE contact command");
                sc.status = 4; // conversion failure
                return 0;
            }
            try {
                return sc.mboxAppData.modifyContact(mbox, octxt, sc.itemId).
                    getModifiedSequence();
            } catch (MailServiceException.NoSuchItemException x) {
                LorlanixLog.sync.warn("Contact not found when updating: " + sc.itemId, x);
                sc.status = SyncConstants.STATUS_OBJECT_NOT_FOUND;
                return 0;
            }
        } else {
            // Any verb other than Change is handled as an Add; the assert checks this only when
            // assertions are enabled.
            assert sc.verb.equals("Add");
            if (sc.clientId == null || sc.itemId != 0) {
                LorlanixLog.sync.warn("Invalid ADD contact command");
                sc.status = 4; // conversion failure
                return 0;
            }
            // The new contact goes into this collection's folder, and its server id is written
            // back onto the command, replacing the 0 it arrived with.
            Contact contact = sc.mboxAppData.createContact(mbox, octxt, getFolderId());
            sc.itemId = contact.getId();
            return contact.getModifiedSequence();
        }
    }
    
    /**
     * Ties one sync command to the contact data it carries; the inner class reaches the enclosing
     * collection's mailbox.
     */
    private class SyncContact extends AirSyncCommand {
        
        MailboxContactAppData mboxAppData;
        
        /**
         * Starts with empty contact data tied to the mailbox, ready to be filled by parsing client
         * input.
         */
        SyncContact() {
            mboxAppData = new MailboxContactAppData(mbox);
        }
        
        /**
         * Loads the data of an existing contact for the given protocol version, for sending to the
         * device.
         */
        SyncContact(OperationContext octxt, Contact contact,
                ProtocolVersion protocolVersion) 
        throws ServiceException, IOException {
            mboxAppData = new MailboxContactAppData(octxt, contact, protocolVersion, mbox);
        }
        
        @Override
        MailboxAppData getMailboxAppData() {
            return mboxAppData;
        }
    }

    /**
     * Client Add and Change commands both come through here; the verb and ids are set on the
     * command elsewhere before executeClientChange reads them.
     */
    @Override
    protected AirSyncCommand parseClientChange(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, IOException {
        SyncContact sc = new SyncContact();
        sc.mboxAppData.parse(parser);
        return sc;
    }
    
    /**
     * Wraps a server contact for sending and sets itemId to its mailbox id; a non-Contact item
     * fails at the cast.
     */
    @Override
    protected AirSyncCommand constructCommand(Object item, boolean isNewItem)
    throws Exception {
        SyncContact cmd = new SyncContact(octxt, (Contact) item, getProtocolVersion());
        cmd.itemId = ((Contact) item).getId();
        return cmd;
    }
}
