/*
 * Handles one Fetch entry of an ItemOperations request for a mailbox item, addressed either by
 * collection and server id or by a search long id. parseRequest reads the ids and options from the
 * WBXML stream. process looks up the item and runs the fetch through a CollectionSync chosen by
 * collection class. encodeResponse writes the result and keeps the body stream for getBody. Calls
 * must come in that order, since each step reads fields set by the one before. A missing item or
 * unsupported action is reported as an ItemOperations status.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.ItemNotFoundException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.commands.CollectionSync.CollectionClass;
import com.lorlanix.zimbrasync.commands.CollectionSync.ItemOperationsFetch;
import com.lorlanix.zimbrasync.commands.CollectionSync.SyncContext;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CollectionSyncFetch extends Fetch {

    private CollectionClass collectionClass;
    private String collectionId;
    private String serverId;
    /**
     * Set when the item was named by a Search LongId. In that case no collection id is used, and
     * the response echoes the long id instead.
     */
    private boolean hasSearchLongId = false;

    /**
     * MIMESupport value from the Options block, 0 unless the client sent one. It is passed
     * unchanged into the fetch.
     */
    private int mimeSupport;
    /**
     * Keyed by body type, so a later BodyPreference of the same type replaces an earlier one. It
     * stays null when the request has none.
     */
    private Map<BodyType, BodyPreference> bodyPreferences;

    private CollectionSync cSync;
    private ItemOperationsFetch fetch;
    /**
     * Stream returned by the sync encoder for the item body, kept so getBody can hand it out after
     * encoding.
     */
    private InputStream body;

    public CollectionSyncFetch(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion, boolean multiPart, int part, String storeName) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion, multiPart, part, storeName);
        this.multiPart = multiPart;
        this.part = part;
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
    		// serverId must be numeric here. The id is added to the log context for the whole
    		// encoding and removed in finally, even when encoding throws.
    		int itemId = Integer.parseInt(serverId);
    		try {	
			LorlanixLog.addItemToContext(itemId);
			if (hasSearchLongId) {
			    serializer.textElement("Search", "LongId", serverId);
			} else {
			    serializer.textElement("AirSync", "CollectionId", collectionId);
			    serializer.textElement("AirSync", "ServerId", serverId);
			}
			// A fetch that failed before its item was found has no class to name.
			if (collectionClass != null)
			    serializer.textElement("AirSync", "Class", collectionClass.name());
			// Properties are written only on success, so a not-found or unsupported status yields
			// just the ids and, when known, the class.
			if (getStatus() == SyncConstants.ITEMOPERATIONS_STATUS_SUCCESS.intValue()) {
			    serializer.openTag("ItemOperations", "Properties");
				try {
				    // part selects which part of a multipart response the body belongs to. The
				    // returned stream is what getBody later returns.
				    body = cSync.encodeItemOperationsFetchResponse(serializer, fetch, part);
				} catch (Exception e) {
					throw new LorlanixSyncException("exception when encoding fetch response, item " + serverId, e);
				}
			    serializer.closeTag();
			}
    		} finally {
    			LorlanixLog.removeItemFromContext(itemId);
		}
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // The parser starts on the first child element, so that element is checked once before the
        // loop. The loop then reads sibling start tags until a non-start event, skipping unknown
        // elements.
        if ("CollectionId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace()))
            collectionId = parser.nextText();
        else if ("ServerId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace()))
            serverId = parser.nextText();
        else if ("LongId".equals(parser.getName()) && "Search".equals(parser.getNamespace())) {
            serverId = parser.nextText();
            hasSearchLongId = true;
        }

        // event 2 is a start tag, 3 an end tag
        while (parser.next() == 2) {
            if ("CollectionId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace()))
                collectionId = parser.nextText();
            else if ("ServerId".equals(parser.getName()) && "AirSync".equals(parser.getNamespace()))
                serverId = parser.nextText();
            else if ("LongId".equals(parser.getName()) && "Search".equals(parser.getNamespace())) {
                serverId = parser.nextText();
                hasSearchLongId = true;
            } else if ("Options".equals(parser.getName()) && "ItemOperations".equals(parser.getNamespace())) {
                while(parser.next() == 2) {
                    if ("BodyPreference".equals(parser.getName()) && "AirSyncBase".equals(parser.getNamespace())) {
                        BodyPreference pref = new BodyPreference();
                        // The inner loop also stops at a child from another namespace. require
                        // then checks that the parser sits on the BodyPreference end tag.
                        while (parser.next() == 2 && "AirSyncBase".equals(parser.getNamespace())) {
                            if ("Type".equals(parser.getName()))
                                pref.setType(BodyType.getBodyType(parser.nextIntegerContent()));
                            else if ("TruncationSize".equals(parser.getName()))
                                pref.setTruncationSize(parser.nextIntegerContent());
                            else if ("AllOrNone".equals(parser.getName()))
                                pref.setAllOrNone(parser.nextIntegerContent());
                            else
                                parser.skipUnknownElement();
                        }
                        if (bodyPreferences == null)
                            bodyPreferences = new HashMap<BodyType, BodyPreference>();
                        bodyPreferences.put(pref.getType(), pref);
                        parser.require(3, "AirSyncBase", "BodyPreference");
                    } else if ("MIMESupport".equals(parser.getName()) && "AirSync".equals(parser.getNamespace()))
                        mimeSupport = parser.nextIntegerContent();
                    else
                        parser.skipElement();
                }
                // Confirms the Options loop ended on the Options end tag before reading further
                // siblings.
                parser.require(3, "ItemOperations", "Options");
            } else
                parser.skipUnknownElement();
        }
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        // Only the Mailbox store is served. Any other store name sets the protocol-error status
        // and skips the lookup.
        assert(storeName != null);
        assert(serverId != null);
        if (!storeName.equals("Mailbox")) {
            status = SyncConstants.ITEMOPERATIONS_STATUS_PROTOCOL_ERROR;
            return;
        }
        int itemId = Integer.parseInt(serverId);
        // A long id skips the folder check and fetches the item directly by its id.
        if (hasSearchLongId) {
            executeItemOperationsFetch(itemId);
        } else {
            int collId = Integer.parseInt(collectionId);
            Folder f = mbox.getFolderById(octxt, collId);
            // For a mountpoint, the collection class is derived from the folder id. The fetch runs
            // only through the remote calendar, mail or contacts sync classes; any other sync
            // class gets action-not-supported.
            if (f instanceof Mountpoint) {
                this.collectionClass = CollectionSync.getCollectionClassByCollectionId(mbox, octxt, collId);
                LorlanixLog.sync.debug("Collection class = %s", this.collectionClass.name());
				try {
					LorlanixLog.addItemToContext(itemId);
		            cSync = CollectionSync.createCollectionSync(new SyncContext(octxt, mbox, collId, collectionClass, deviceId, deviceType, getProtocolVersion(), null));
		            if (cSync instanceof RemoteCalendarSync || cSync instanceof RemoteMailSync || cSync instanceof RemoteContactsSync) {
			            fetch = new ItemOperationsFetch(itemId, bodyPreferences, multiPart, null, mimeSupport);
						cSync.executeItemOperationsFetch(fetch);
		            } else {
		              setStatus(SyncConstants.ITEMOPERATIONS_STATUS_ACTION_NOT_SUPPORTED);
		            }
		        } catch (MailServiceException.NoSuchItemException x) {
		            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
		        } catch (ItemNotFoundException ex) {
		            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
		        } catch (Exception e) {
		            // Any other failure on the mountpoint path is logged and reported as
		            // action-not-supported instead of being thrown.
		            LorlanixLog.sync.warn("Exception processing ItemOperations on mounted folder", e);
		            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_ACTION_NOT_SUPPORTED);//just set it to a default value
				} finally {
					LorlanixLog.removeItemFromContext(itemId);
				}
            } else
                executeItemOperationsFetch(itemId);
        }
    }
   
    /**
     * Loads the item, takes its collection class from the item itself and builds the sync for the
     * item's own folder rather than the requested collection.
     */
    private void executeItemOperationsFetch(int itemId) throws ServiceException, LorlanixSyncException {
    	try {
    	    LorlanixLog.addItemToContext(itemId);
            MailItem item = null;
            // 255 is the id of the dummy item standing in for blocked mail
            if (itemId == 255)
                item = SyncUtil.getDummyBlockedMailItem(mbox);
            else
                item = mbox.getItemById(octxt, itemId, MailItem.Type.UNKNOWN);
            // Because the class comes from the fetched item, a fetch by long id still knows
            // whether the item is mail, calendar or contacts.
            fetch = new ItemOperationsFetch(itemId, bodyPreferences, multiPart, item, mimeSupport);
            collectionClass = fetch.getItemClass();
            assert(collectionClass == CollectionClass.Email || collectionClass == CollectionClass.Calendar ||
                collectionClass == CollectionClass.Contacts);
            cSync = CollectionSync.createCollectionSync(new SyncContext(octxt, mbox, item.getFolderId(), collectionClass, deviceId, deviceType, getProtocolVersion(), null));
            // This catch also takes not-found exceptions thrown by the fetch itself. Those are
            // rethrown as LorlanixSyncException, not turned into a status. Only lookup and setup
            // failures above become DOCUMENT_LIB_OBJECT_NOT_FOUND.
            try {
            	// The dummy item is not run through the sync. Its fetch object was built with the
            	// item, which is what encoding uses.
            	if (itemId != 255)
            		cSync.executeItemOperationsFetch(fetch);
            } catch (Exception e) {
            	LorlanixLog.sync.warn("Exception processing ItemOperations", e);
            	throw new LorlanixSyncException(e.getMessage());
            }
        } catch (MailServiceException.NoSuchItemException x) {
            // A not-found during lookup or setup becomes a status, so encodeResponse then writes
            // no Properties.
            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
        } catch (ItemNotFoundException ex) {
            setStatus(SyncConstants.ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND);
		} finally {
    	    LorlanixLog.removeItemFromContext(itemId);
		}
    }
    
    @Override
    public InputStream getBody() throws Exception {
        return body;
    }
}
