/*
 * Reads every Collection in the request into a Collection record. For each record it builds a
 * CollectionSync from the id, class, key and filter, and asks that sync for an estimate. Each
 * record keeps its own status and estimate, so one bad collection does not stop the others. The
 * whole command fails only on a MailServiceException other than a missing folder. The
 * command-level status is written only for an empty request; otherwise each Response carries its
 * own collection's status.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncFeatureDisabledException;
import com.lorlanix.zimbrasync.LorlanixSyncShareDisabledException;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.UnsupportedCollectionClassException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a GetItemEstimate request: for each collection, how many items the next Sync at the
 * client's key would bring, from the collection's sync state, which is left as it is. A
 * collection's status 2 means that the collection is unknown, 3 that the key is 0, so that no Sync
 * has primed the state, and 4 that the key is not the state's. A request without collections
 * gets status 2.
 */
public class GetItemEstimate extends LorlanixSyncCommand {

    /**
     * One requested collection, filled from the client's elements in whatever order they arrive.
     * status stays 1 unless estimate sets an error, and estimate is written only when status is 1.
     */
    private static final class Collection {
        String collectionClass;
        String collectionId;
        String syncKey = "";
        CollectionSync.FilterType filterType;
        int status = 1;
        int estimate;
    }

    /**
     * Kept in request order, so the Responses come back in the same order the client sent the
     * collections.
     */
    private final List<Collection> collections = new ArrayList<Collection>();

    public GetItemEstimate(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        // This status reaches the client only when there are no collections; in every other case
        // encodeResponse writes the per-collection statuses instead.
        if (collections.isEmpty()) {
            status = 2;
        }
        for (Collection collection : collections) {
            estimate(collection);
        }
    }

    private void estimate(Collection collection) throws LorlanixSyncException, ServiceException {
        try {
            // the class is the one that Sync keeps the state under: the request's, else the folder's
            int folderId = Integer.parseInt(collection.collectionId);
            // valueOf throws IllegalArgumentException for an unknown class name. parseInt's
            // NumberFormatException is a subclass of it, so a CollectionId such as "abc" also
            // lands in the status 2 branch below.
            CollectionSync.CollectionClass cClass = collection.collectionClass != null
                    ? CollectionSync.CollectionClass.valueOf(collection.collectionClass)
                    : CollectionSync.getCollectionClassByCollectionId(mbox, octxt, folderId);
            SyncKey key = new SyncKey(collection.syncKey, mbox, folderId, deviceId);
            // The key is checked before any CollectionSync is built, so a first-sync key never
            // reaches estimate().
            if (key.isFirstSync()) {
                collection.status = 3;
                return;
            }
            CollectionSync sync = CollectionSync.createCollectionSync(new CollectionSync.SyncContext(octxt, mbox,
                    folderId, cClass, deviceId, deviceType, protocolVersion, key));
            // A FilterType sent by the client overrides the sync's own; without one, the sync
            // keeps whatever filter it sets up itself.
            if (collection.filterType != null) {
                sync.setFilterType(collection.filterType);
            }
            collection.estimate = sync.estimate();
        } catch (IllegalArgumentException | LorlanixSyncFeatureDisabledException | LorlanixSyncShareDisabledException
                | UnsupportedCollectionClassException x) {
            // no number, no class of that name, or a folder that is not synced
            collection.status = 2;
        } catch (InvalidSyncKeyException | OutOfSyncException x) {
            collection.status = 4;
        } catch (MailServiceException x) {
            // Only a missing folder counts as an unknown collection; any other mail error aborts
            // the whole command.
            if (!MailServiceException.NO_SUCH_FOLDER.equals(x.getCode())) {
                throw x;
            }
            collection.status = 2;
        }
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("GetItemEstimate", "GetItemEstimate");
        // parser event 2 is a start tag, 3 an end tag
        while (parser.next() == 2) {
            if ("Collections".equals(parser.getName())) {
                // Iterates over the children of Collections. require turns any child other than
                // Collection into a codec error instead of skipping it.
                while (parser.next() == 2) {
                    parser.require(2, "GetItemEstimate", "Collection");
                    Collection collection = new Collection();
                    parseCollection(parser, collection);
                    collections.add(collection);
                }
            } else {
                parser.skipUnknownElement();
            }
        }
        // The outer loop stops on a non-start event, which has to be the closing GetItemEstimate
        // tag.
        parser.require(3, "GetItemEstimate", "GetItemEstimate");
    }

    /**
     * Reads the children of a Collection, and those of its AirSync Options, which from protocol
     * 12.1 on hold the filter type and class.
     */
    private void parseCollection(BinaryParser parser, Collection collection) throws BinaryCodecException, IOException {
        // The same loop reads Options through recursion, so the last value read wins. For example,
        // Class Email given directly and then Class Calendar inside a later Options leaves
        // Calendar.
        while (parser.next() == 2) {
            String name = parser.getName();
            if ("SyncKey".equals(name)) {
                collection.syncKey = parser.nextText();
            } else if ("CollectionId".equals(name)) {
                collection.collectionId = parser.nextText();
            } else if ("Class".equals(name)) {
                collection.collectionClass = parser.nextText();
            } else if ("FilterType".equals(name)) {
                // The integer content is mapped to a FilterType by lookup; this value is applied
                // in estimate only when it is non-null.
                collection.filterType = CollectionSync.FilterType.lookup(parser.nextIntegerContent());
            } else if ("Options".equals(name)) {
                parseCollection(parser, collection);
            } else {
                parser.skipUnknownElement();
            }
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("GetItemEstimate", "GetItemEstimate");
        // A request with no collections still gets one Response, which carries the command status.
        if (collections.isEmpty()) {
            serializer.openTag("GetItemEstimate", "Response");
            serializer.integerElement("GetItemEstimate", "Status", status);
            serializer.closeTag();
        }
        for (Collection collection : collections) {
            serializer.openTag("GetItemEstimate", "Response");
            serializer.integerElement("GetItemEstimate", "Status", collection.status);
            serializer.openTag("GetItemEstimate", "Collection");
            // Class is echoed only when the client sent one, even when estimate derived the class
            // from the folder.
            if (collection.collectionClass != null) {
                serializer.textElement("GetItemEstimate", "Class", collection.collectionClass);
            }
            serializer.textElement("GetItemEstimate", "CollectionId", collection.collectionId);
            // Estimate is omitted for every error status, so a count of 0 always means a real
            // estimate of zero.
            if (collection.status == 1) {
                serializer.integerElement("GetItemEstimate", "Estimate", collection.estimate);
            }
            serializer.closeTag();
            serializer.closeTag();
        }
        serializer.closeTag();
    }
}
