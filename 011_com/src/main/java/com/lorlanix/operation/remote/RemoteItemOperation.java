/*
 * Answers EWS requests for a mailbox owned by another server. The item-sync path runs as follows:
 * getModifiedItemsFromRemoteServer loads this device's cached SyncState, then getSyncItemData
 * sends a Lorlanix SOAP SyncRequest carrying that state's mod sequence and parses the reply into
 * modified and deleted ids. The caller then turns those ids into ADD, UPDATE and DELETE SyncItems,
 * cuts a page with getListofItemIdsToBeReturned and ItemUtil, builds the key the client sends
 * next, and commits the state. The proxy methods forward one EWS call apiece through
 * EwsClientUtil. The constructor must run before the sync path, which reads the mailbox, account
 * and OperationContext it sets.
 */
package com.lorlanix.operation.remote;

import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemType;
import com.microsoft.schemas.exchange.services._2006.types.DateTimePrecisionType;
import com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.ews.auth.AuthUtil;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.FolderService;
import com.lorlanix.ews.service.ItemService;
import com.lorlanix.zimbrasync.commands.InvalidSyncKeyException;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.ews.sync.SyncKey;
import com.lorlanix.ews.sync.SyncState;
import com.lorlanix.ews.sync.SyncStateCache;
import com.lorlanix.ews.sync.SyncUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.LorlanixOperation;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.soap.mail.message.SyncResponse;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.ContactInfo;
import com.lorlanix.soap.mail.type.IdsAttr;
import com.lorlanix.soap.mail.type.MessageSummary;
import com.lorlanix.soap.mail.type.SyncDeletedInfo;
import com.lorlanix.soap.mail.type.SyncFolder;
import com.lorlanix.soap.mail.type.TaskItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Document;

/**
 * Serves EWS operations for a mailbox whose owner lives on another server. Item sync is answered
 * from a Lorlanix SOAP SyncRequest sent to the owner's server. Every other EWS operation is
 * forwarded unchanged to the remote EWS endpoint, and its response is returned as is.
 */
public class RemoteItemOperation extends LorlanixOperation {

    /**
     * Builds the OperationContext from the same mailbox and stamps it with the client's user
     * agent, so every SyncStateCache lookup made later runs under this context. lorlanixAuth has
     * to be non-null, because its user agent is read right here.
     */
    public RemoteItemOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
        this.account = account;
        this.mailbox = mailbox;
        this.octxt = new OperationContext(mailbox);
        this.lorlanixAuth = lorlanixAuth;
        octxt.setUserAgent(lorlanixAuth.getUserAgent());
    }

    /**
     * Returns one page of changes for a folder in ownerId's mailbox, together with the key the
     * client should send next. The cached SyncState for this device, type and folder supplies the
     * token sent to the remote server. Every modified id returned is recorded in that state before
     * it is committed. A lastItemIdReturned of -1 starts the page at the first sorted item; any
     * other value resumes after that id. Failures come back as LorlanixOperationException, and the
     * state is committed only when the whole method completes.
     */
    public Pair<List<SyncItem>, String> getModifiedItemsFromRemoteServer(String folderId, String clientKey,
            int lastItemIdReturned, MailItem.Type type, int modSequence, String ownerId, int limit, List<Folder> folderList) throws LorlanixOperationException, ServiceException {
        // The device id comes from the client key itself, so a key sent by one device can never
        // select another device's cached state.
        String deviceId = SyncUtil.getDeviceId(clientKey);
        SyncState serverSyncState = null;
        // clientInSync starts false and becomes true only through the key check below, or later
        // when ItemUtil reports the end of the change set.
        SyncKey syncKey = null;
        boolean clientInSync = false;
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Remote SyncItem:");
            LorlanixLog.ews.debug("Folder Id: %s, Client Key: %s, LastItemId: %s, ModSeq:%s, OwnerId:%s ",
                    folderId, clientKey, lastItemIdReturned, modSequence, ownerId);
        }
        // The state key joins the item type, the owner and the folder. For example, owner "u1" and
        // folder "257" give the suffix "u1_257" and the cache key type + ":u1_257". Each device
        // therefore keeps a separate state per remote folder and per item type.
        String mtptId = ownerId + "_" + folderId;
        try {
            // The digest source binds the key to this folder, mailbox, device and type. A rejected
            // or stale key leaves this block as InvalidSyncKeyException or OutOfSyncException, and
            // each gets its own message ahead of the general ServiceException handler.
            syncKey = new SyncKey(clientKey, SyncUtil.getSyncKeyDigestSource(folderId, mailbox, deviceId, type.toString()), false);
            serverSyncState = SyncStateCache.getFolderItemsSyncState(octxt, mailbox, deviceId, type + ":" + mtptId);
            // The client key is compared with the server state only at the start of a round: when
            // modSequence is 0 or no item has been returned yet. In the middle of a paged round,
            // clientInSync stays false here.
            if (modSequence == 0 || lastItemIdReturned == -1) {
                clientInSync = serverSyncState.checkClientSyncKey(syncKey.getClientSyncKey());
            }
        } catch (InvalidSyncKeyException x) {
            throw new LorlanixOperationException("Invalid sync key received from client.");
        } catch (OutOfSyncException x) {
            throw new LorlanixOperationException("Client sync key recd. " + clientKey + " is out of sync with server sync key.");
        } catch (ServiceException e) {
            throw new LorlanixOperationException("Error in folder sync between client and server.");
        }

        LorlanixLog.ews.debug("Client change seq: %s", String.valueOf(serverSyncState.getModSequence()));
        SyncData syncData;
        try {
            // The token sent to the remote server is the mod sequence cached in the SyncState, not
            // the modSequence argument. The argument only steers the choice of key further down.
            syncData = getSyncItemData(ownerId, folderId, String.valueOf(serverSyncState.getModSequence()), limit);
            // getSyncItemData sets a non-null type before it returns. The fallback still
            // guarantees that createMailItem never receives a null type.
            MailItem.Type view = syncData.getType();
            if(view == null)
                view = MailItem.Type.MESSAGE;
            // The folder and parent ids are the ones parsed from the reply, and every SyncItem
            // built in this call shares them, both modified and deleted ones.
            int folderIdInt = syncData.getFolderId();
            int parentId = syncData.getParentId();
            List<SyncItem> syncItemList = new ArrayList<SyncItem>();
            // A modified id becomes an UPDATE when the state reports it on the client and an ADD
            // otherwise. Every modified id is passed to addServerChange(id, 0) whichever branch it
            // takes, and that recorded change is what commit persists at the end.
            for (int id : syncData.getModItemIds()) {
                MailItem mailItem = createMailItem(id, view, folderIdInt, parentId);
                SyncItem syncItem = new SyncItem(id);
                syncItem.setOwnerId(ownerId);
                syncItem.setMailItem(mailItem);
                // The initial key "0" skips the isOnClient lookup altogether, so every modified id
                // is reported as an ADD.
                if (clientKey.equals("0")) {
                    syncItem.setChangeType(MailItemChangeType.ADD);
                    serverSyncState.addServerChange(id, 0);
                    syncItemList.add(syncItem);
                } else {
                    if (serverSyncState.isOnClient(id)) {
                        syncItem.setChangeType(MailItemChangeType.UPDATE);
                        serverSyncState.addServerChange(id, 0);
                        syncItemList.add(syncItem);
                        if (LorlanixLog.ews.isDebugEnabled()) {
                            LorlanixLog.ews.debug("Update :%s, type:%s", id, view);
                        }
                    } else {
                        syncItem.setChangeType(MailItemChangeType.ADD);
                        serverSyncState.addServerChange(id, 0);
                        syncItemList.add(syncItem);
                        if (LorlanixLog.ews.isDebugEnabled()) {
                            LorlanixLog.ews.debug("Add ::%s, type:%s", id, view);
                        }
                    }
                }
            }

            // A deleted id is reported only when the state shows it on the client; any other
            // deleted id is left out. Unlike modified ids, deletions are not passed to
            // addServerChange.
            for (int id : syncData.getDelItemIds()) {
                if (serverSyncState.isOnClient(id)) {
                    MailItem mailItem = createMailItem(id, view, folderIdInt, parentId);
                    SyncItem syncItem = new SyncItem(id);
                    syncItem.setChangeType(MailItemChangeType.DELETE);
                    syncItem.setMailItem(mailItem);
                    syncItem.setOwnerId(ownerId);
                    syncItemList.add(syncItem);
                }
            }

            // This count covers adds, updates and deletes before paging, so it can exceed the
            // limit.
            LorlanixLog.ews.debug("Size of original data: %s ", syncItemList.size());
            
            // This call sorts syncItemList in place and cuts the page. When hasMoreData is true,
            // the page holds exactly limit items, and the modSequence == 0 branch below depends on
            // that when it reads dataList.get(limit-1).
            Pair<List<SyncItem>, Boolean> changeIdsData= getListofItemIdsToBeReturned(syncItemList, limit, lastItemIdReturned);
            boolean hasMoreData = changeIdsData.getSecond();
            List<SyncItem> dataList = changeIdsData.getFirst();
            
            // The non-empty guard keeps get(0) and get(size-1) from throwing when the page is
            // empty.
            if(dataList!=null && !dataList.isEmpty()) {
                LorlanixLog.ews.debug("Size of data to be synced: %s and more data is available: %s,", dataList.size(), hasMoreData);
                LorlanixLog.ews.debug("Firs Item id :%s, mod: %s", dataList.get(0).getId(), dataList.get(0).getModSequence());
                LorlanixLog.ews.debug("Last Item :%s, mod: %s", dataList.get(dataList.size()-1).getId(), dataList.get(dataList.size()-1).getModSequence());
            }
            //get server key and last item sent to client
            String serverKey = null;
            // ItemUtil returns the final page and an integer, computed from the page, the limit,
            // the paging position, the total count of modified ids and the more-data flag. A value
            // of -1 forces clientInSync true and takes the first branch below. Any other value is
            // appended after "-" to the key returned to the client.
            Pair<List<SyncItem>, Integer> data =  ItemUtil.populateListToMaxItemLimit(dataList, limit, lastItemIdReturned, syncData.getModItemIds().size(), hasMoreData);
            if(data.getSecond() == -1)
                clientInSync =  true;
            
            if (data != null && (data.getSecond() == -1)) {
                dataList = data.getFirst();
                // With a non-empty final page, ItemUtil builds the key from the state, the page
                // and the token from the remote reply.
                if (clientInSync && (data.getFirst().size() != 0)) {
                    serverKey = ItemUtil.getServerKey(serverSyncState, syncKey, dataList, serverKey, syncData.getToken());
                } else if (clientInSync && (data.getFirst().size() == 0)) {
                    if (lastItemIdReturned != -1) {
                        serverKey = ItemUtil.getServerKey(serverSyncState, syncKey, dataList, serverKey, syncData.getToken());
                    } else {
                        serverKey = syncKey.getServerKey(serverSyncState.getLastServerSyncKey());
                    }
                } else {
                    int serverState = serverSyncState.getLastServerSyncKey();
                    String temp = clientKey;
                    int index = temp.lastIndexOf("}");
                    serverKey = temp.substring(0, index + 1) + serverState;
                }
            } else {
                // Mid-round keys carry a "-N" suffix, where N is ItemUtil's integer. With
                // modSequence 0, ItemUtil builds the key first; the key is then cut after its last
                // "}" and followed by modSequence and N. For example, "{x}12" with N 305 becomes
                // "{x}0-305". A key without "}" leaves an empty prefix and becomes "0-305".
                if(modSequence == 0) {
                    if (hasMoreData ) {
                        // When more data remains, the page holds exactly limit items, so index
                        // limit-1 is its last item. That item's mod sequence takes the place of
                        // the remote token.
                        serverKey = ItemUtil.getServerKey(serverSyncState, syncKey, dataList, serverKey, dataList.get(limit-1).getModSequence());
                    } else {
                        serverKey = ItemUtil.getServerKey(serverSyncState, syncKey, dataList, serverKey, syncData.getToken());
                    }
                    int index = serverKey.lastIndexOf("}");
                    serverKey = serverKey.substring(0, index + 1) + modSequence;
                    serverKey = serverKey + "-" + data.getSecond();
                    dataList = data.getFirst();
                } else {
                    // This branch only sees clientInSync true when lastItemIdReturned was -1,
                    // since that is the only time the check ran with a non-zero modSequence. The
                    // client key is then echoed back with "-N" appended: for example, "{x}5" with
                    // N 140 gives "{x}5-140".
                    if (clientInSync) {
                        serverKey = clientKey + "-" + data.getSecond();
                    } else {
                        // Otherwise the client key is kept through its last "}" and the state's
                        // last server sync key is placed after it. For example, clientKey
                        // "{x}5-120", last key 7 and N 140 give "{x}7-140".
                        int serverState = serverSyncState.getLastServerSyncKey();
                        String temp = clientKey;
                        int index = temp.lastIndexOf("}");
                        serverKey = temp.substring(0, index + 1) + serverState + "-" + data.getSecond();
                    }
                    dataList = data.getFirst();
                }
            }

            // The commit runs only after the key is built, so an exception anywhere above leaves
            // the changes recorded by addServerChange uncommitted.
            serverSyncState.commit();
            // The list in the pair is the page chosen by ItemUtil, or the sublist from
            // getListofItemIdsToBeReturned when the first branch produced no replacement. Either
            // way it may be a view backed by syncItemList.
            return new Pair<List<SyncItem>, String>(dataList, serverKey);
        } catch (ServiceException e) {
            throw new LorlanixOperationException("Error fetching modified items for remote folder: " + folderId + e.getMessage(), e);
        } 
    }

    
    /**
     * Sorts itemIdList in place by SyncItem's natural ordering and returns the next page of at
     * most maxLimit items, plus a flag telling whether items remain beyond it. lastReturnedId is
     * found through indexOf on a new SyncItem with that id, so a match depends on SyncItem.equals.
     * An id that is not found gives index -1, and the page then starts at the first item.
     * Non-empty pages are subList views of itemIdList, not copies.
     */
    public static Pair<List<SyncItem>, Boolean> getListofItemIdsToBeReturned(List<SyncItem> itemIdList, int maxLimit, int lastReturnedId) {
        //sort and return the items following the last returned id
        Collections.sort(itemIdList);
        int startIndex = 0;
        int endIndex = maxLimit;
        LorlanixLog.ews.debug("Last item returned in previous sync: %s", lastReturnedId);
        // Case where there are more items than fit in one page. For example, with 25 sorted items
        // and maxLimit 10, a last id at index 9 gives start 10, end 20 and the flag true. A last
        // id at index 19 gives 30, which is not below 25, so the page is indices 20 to 24 and the
        // flag is false.
        if (itemIdList.size() > maxLimit) {
            boolean hasMoreItems = false;
            if(lastReturnedId!=-1) {
                SyncItem item = new SyncItem(lastReturnedId);               
                // indexOf returning -1 for an unknown id makes startIndex 0, which restarts the
                // page at the first item rather than throwing.
                startIndex = itemIdList.indexOf(item) + 1;
                if((startIndex + maxLimit) < itemIdList.size()) {
                    endIndex = startIndex + maxLimit;
                    hasMoreItems = true;
                } else {
                    endIndex = itemIdList.size();
                }
                LorlanixLog.ews.debug("Start index :%s end indexd:%s ", startIndex, endIndex);
            } else if((startIndex + maxLimit) < itemIdList.size()) {
                hasMoreItems = true;
            }
            // endIndex never exceeds the list size in this branch, so subList cannot throw for a
            // non-negative maxLimit.
            List<SyncItem> subList = itemIdList.subList(startIndex, endIndex);
            if (!subList.isEmpty())
                LorlanixLog.ews.debug("Last item being returned:%s ", subList.get(subList.size()-1));
            return new Pair<List<SyncItem>, Boolean>(subList, hasMoreItems);
        } else {
            // The whole list fits within maxLimit, so hasMoreItems is always false on this side.
            // With -1, the full sorted list itself is returned; otherwise the items after the last
            // id are returned.
            if (lastReturnedId == -1) {
                return new Pair<List<SyncItem>, Boolean>(itemIdList, false);
            } else {
                // For example, with five items and the last id at index 4, nothing follows and a
                // new empty list is returned. A last id that is not in the list gives index -1, so
                // the full list comes back.
                int index = itemIdList.indexOf(new SyncItem(lastReturnedId));
                List<SyncItem> subList = null;
                if ((index + 1) < itemIdList.size()) {
                  subList = itemIdList.subList(index + 1, itemIdList.size());
                } else  {
                    subList = new ArrayList<SyncItem>();
                }
                return new Pair<List<SyncItem>, Boolean>(subList, false);
            }
        }
    }

    /* Proxies a GetEvents request to the remote server. */
    public GetEventsResponseType getEvents(String ownerId, GetEventsType request,
            MessageContext mc, ItemService itemService) throws LorlanixOperationException {

        // All proxy methods below share this shape. The response holder is primed with an empty
        // response from ObjectFactory, the incoming auth header and ownerId select the remote
        // port, and the port call fills the holder as its out-parameter. Any exception, checked or
        // runtime, is logged and rethrown as LorlanixOperationException with the cause attached.
        GetEventsResponseType getEventsResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<GetEventsResponseType> getEvntsResp = new Holder<GetEventsResponseType>();
            getEvntsResp.value = objf.createGetEventsResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            LorlanixLog.ews.debug("Proxying req 'GetEevents' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            // GetEvents takes no time zone context. The service's server version goes in the final
            // position, after the response holder.
            portType.getEvents(request, itemService.getMailboxCulture(), itemService.getRequestVersion(),
                    getEvntsResp, itemService.getServerVersion());
            LorlanixLog.ews.debug("Response recd from proxy server");
            getEventsResponseType = getEvntsResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error proxing request", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return getEventsResponseType;
    }

    //get items from remote server using SOAP
    private SyncData getSyncItemData(String targetAcctId, String folderId,
            String clientChangeSeq, int limit) throws LorlanixOperationException {

        // This path avoids EWS entirely and talks to the owner's server through the Lorlanix SOAP
        // API, so the reply has to be mapped back into item ids here.
        LorlanixLog.ews.debug("Account: %s is on another server, doing sync  using Lorlanix SOAP API.", targetAcctId);
        // The SyncData is filled field by field below and returned only after every list and the
        // token are set. An exception discards it.
        SyncData syncData = new SyncData();
        try {
            Element request = new Element.XMLElement(MailConstants.SYNC_REQUEST);
            // The request carries two attributes: token, the cached mod sequence as a string, and
            // l, the folder id passed through unchanged.
            request.addAttribute("token", clientChangeSeq);
            request.addAttribute("l", folderId);
            // The endpoint is resolved for the target account with the /service/soap path.
            String soapUri = ZRemoteUtil.getServiceURL(targetAcctId, "/service/soap");
            SoapHttpTransport st = new SoapHttpTransport(soapUri);
            // The transport names the owner's account as its target, but it authenticates with a
            // token encoded for this operation's own account.
            st.setTargetAcctId(targetAcctId);
            st.setAuthToken(AuthProvider.getAuthToken(account).getEncoded());
            Element response = st.invoke(request);
            LorlanixLog.ews.debug(request.prettyPrint());
            // Only the first 5000 characters are logged, and only when the printed response is
            // longer than that.
            if (response.prettyPrint().length() > 5000)
                LorlanixLog.ews.debug(response.prettyPrint().substring(0, 5000));

            // JAXB binds the reply DOM to SyncResponse. The token read next is later handed to
            // ItemUtil, which uses it to build the client's server key.
            SyncResponse syncResp = (SyncResponse) unmarshallSoapResponse(SyncResponse.class, response.toW3cDom());
            String syncKey = syncResp.getToken();

            // The deleted block is optional in the reply and is checked for null before its ids
            // are read.
            SyncDeletedInfo deleteInfo = syncResp.getDeleted();

            List<Object> ids = syncResp.getItems();
            List<Integer> itemIds = new ArrayList<Integer>();
            List<Integer> deletedItems =  new ArrayList<Integer>();
            // folderId must parse as a decimal int. The same parse is repeated in each item branch
            // to decide between modified and deleted.
            int folderIdRecdInt = Integer.parseInt(folderId);
            // The type starts as MESSAGE, so a reply with no folder or item elements still leaves
            // a usable type.
            syncData.setType(MailItem.Type.MESSAGE);

            for (Object obj : ids) {
                // A folder element sets the folder, parent and view type, and every id in its
                // comma-separated lists counts as modified. For example, ids "301,302" add 301 and
                // 302. Its folder and parent ids go through extractId.
                if (obj instanceof SyncFolder) {
                    SyncFolder syncFolder = (SyncFolder) obj;
                    String folderIdRecd = syncFolder.getId();
                    folderIdRecdInt = extractId(folderIdRecd);

                    String parentId = syncFolder.getParentId();
                    int parentIdInt = extractId(parentId);
                    syncData.setFolderId(folderIdRecdInt);
                    syncData.setParentId(parentIdInt);

                    MailItem.Type view = mapFolderViewToItemType(syncFolder.getView().toString());
                    syncData.setType(view);
                    // A folder element with no item id lists adds nothing, and an entry with a
                    // null or empty ids string is skipped.
                    if(syncFolder.getItemIds()!=null && syncFolder.getItemIds().size()>0) {
                        LorlanixLog.ews.debug("Items to sync  : "+syncFolder.getItemIds());
                        for (IdsAttr idAttr : syncFolder.getItemIds()) {
                            String idList = idAttr.getIds();
                            if(!StringUtil.isNullOrEmpty(idList)) {
                                String[] idArray = idList.split(",");
                                for(String id : idArray) {
                                    itemIds.add(Integer.parseInt(id));
                                }
                            }
                        }
                    }
                } else if (obj instanceof MessageSummary) {
                    MessageSummary msgSummary = (MessageSummary) obj;
                    String folderIdRecd = msgSummary.getFolder();
                    folderIdRecdInt = extractId(folderIdRecd);
                    String itemId = msgSummary.getId();
                    int itemIdInt = extractId(itemId);
                    syncData.setFolderId(folderIdRecdInt);
                    syncData.setType(MailItem.Type.MESSAGE);
                    if(folderIdRecdInt == Integer.parseInt(folderId)) {
                        itemIds.add(itemIdInt);
                    } else {
                        deletedItems.add(itemIdInt);
                    }
                } else if (obj instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) obj;
                    String folderIdRecd = contactInfo.getFolder();
                    folderIdRecdInt = extractId(folderIdRecd);
                    String itemId = contactInfo.getId();
                    int itemIdInt = extractId(itemId);
                    syncData.setFolderId(folderIdRecdInt);
                    syncData.setType(MailItem.Type.CONTACT);
                    if(folderIdRecdInt == Integer.parseInt(folderId)) {
                        itemIds.add(itemIdInt);
                    } else {
                        deletedItems.add(itemIdInt);
                    }
                } else if (obj instanceof CalendarItemInfo) {
                    CalendarItemInfo calInfo = (CalendarItemInfo) obj;
                    String folderIdRecd = calInfo.getFolder();
                    folderIdRecdInt = extractId(folderIdRecd);
                    String itemId = calInfo.getId();
                    int itemIdInt = extractId(itemId);
                    syncData.setFolderId(folderIdRecdInt);
                    syncData.setType(MailItem.Type.APPOINTMENT);
                    if(folderIdRecdInt == Integer.parseInt(folderId)) {
                        itemIds.add(itemIdInt);
                    } else {
                        deletedItems.add(itemIdInt);
                    }
                } else if (obj instanceof TaskItemInfo) {
                    TaskItemInfo taskInfo = (TaskItemInfo) obj;
                    String folderIdRecd = taskInfo.getFolder();
                    folderIdRecdInt = extractId(folderIdRecd);
                    String itemId = taskInfo.getId();
                    int itemIdInt = extractId(itemId);
                    syncData.setFolderId(folderIdRecdInt);
                    syncData.setType(MailItem.Type.TASK);
                    if(folderIdRecdInt == Integer.parseInt(folderId)) {
                        itemIds.add(itemIdInt);
                    } else {
                        deletedItems.add(itemIdInt);
                    }
                }
            }
            // Deleted ids arrive as a plain comma list and are parsed directly, without extractId.
            // Each entry must therefore be a bare integer, as in "410,411".
            if(deleteInfo!=null) {
                String delIds = deleteInfo.getIds();
                if(LorlanixLog.ews.isDebugEnabled())
                    LorlanixLog.ews.debug("Deleted items : "+delIds);
                if(!StringUtil.isNullOrEmpty(delIds)) {
                    String[] idArray = delIds.split(",");
                    for(String id : idArray) {
                        deletedItems.add(Integer.parseInt(id));
                    }
                }
            }
            // An id can appear in both lists. The caller handles each list in its own loop,
            // applying its own rules to each.
            syncData.setDelItemIds(deletedItems);
            syncData.setModItemIds(itemIds);
            if(LorlanixLog.ews.isDebugEnabled()) {
                LorlanixLog.ews.debug("Deleted items"+deletedItems);
                LorlanixLog.ews.debug("Modified items"+itemIds);
                LorlanixLog.ews.debug("Sync Key" + syncKey);
            }
            // This token is the value ItemUtil.getServerKey receives in the caller when the final
            // page is built.
            syncData.setToken(syncKey);
        } catch (ServiceException | JAXBException | AuthTokenException | IOException e) {
            throw new LorlanixOperationException("Error fetching modified items from remote server.", e);
        }

        return syncData;
    }

    /**
     * Maps the folder view name to an item type, case-sensitively. "message" and any unrecognized
     * name both give MESSAGE.
     */
    private MailItem.Type mapFolderViewToItemType(String message) {
        MailItem.Type type = MailItem.Type.MESSAGE;
        if (message.equals("message"))
            type = MailItem.Type.MESSAGE;
        else if (message.equals("appointment"))
            type = MailItem.Type.APPOINTMENT;
        else if (message.equals("contact"))
            type = MailItem.Type.CONTACT;
        else if (message.equals("task"))
            type = MailItem.Type.TASK;
        
        return type;
    }

    /**
     * Returns the integer after the first ':'; for example, "acct:257" gives 257. A string without
     * ':' returns -1. Text after the colon that is not an integer, or a second colon as in
     * "a:b:3", throws NumberFormatException, and null input throws NullPointerException.
     */
    private int extractId(String folderIdRecd) {
        int id = -1;
        if (folderIdRecd.indexOf(":") != -1) {
            int index = folderIdRecd.indexOf(":");
            folderIdRecd = folderIdRecd.substring(index + 1);
            id = Integer.parseInt(folderIdRecd);
        }
        if(LorlanixLog.ews.isDebugEnabled())
            LorlanixLog.ews.debug("Recd : "+folderIdRecd+". Parsed: "+id);
        return id;
    }

    /**
     * Creates a new JAXBContext for the given class on every call and unmarshals the whole DOM
     * document. The caller casts the result.
     */
    private Object unmarshallSoapResponse(Class className, Document doc) throws JAXBException {

        JAXBContext jc = JAXBContext.newInstance(className);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        Object object = unmarshaller.unmarshal(doc);
        return object;
    }

    /**
     * Builds a MailItem for an id reported by the remote server from an UnderlyingData that holds
     * only the type byte, id, folder and parent. This method leaves every other field unset. The
     * sync path calls it for both modified and deleted ids.
     */
    public MailItem createMailItem(int id, MailItem.Type mailItemType, int folderId, int parentId)
            throws ServiceException {
        MailItem.UnderlyingData data = new MailItem.UnderlyingData();
        data.type = mailItemType.toByte();
        data.id = id;
        data.folderId = folderId;
        data.parentId = parentId;
        MailItem item = MailItem.constructItem(mailbox, data, true);
        return item;
    }

    /**
     * Forwards GetItem with millisecond date-time precision, a null management role, the service's
     * time zone context and null as the final argument. Unlike the other proxies, it logs its
     * progress at info level.
     */
    public GetItemResponseType getItemDetails(String ownerId,
            GetItemType request, LorlanixAuth lorlanixAuth,
            MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        GetItemResponseType getItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<GetItemResponseType> getItemResp = new Holder<GetItemResponseType>();
            getItemResp.value = objf.createGetItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            LorlanixLog.ews.info("Proxying req 'GetItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            LorlanixLog.ews.info("Obtained connection to web service on remote server ");
            ManagementRoleType role = null;
            portType.getItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), itemService.getTimeZoneContext(),
                    DateTimePrecisionType.MILLISECONDS, role, getItemResp, null);
            LorlanixLog.ews.info("Response recd from proxy server");
            getItemResponseType = getItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in getItemDetails", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return getItemResponseType;
    }

    /**
     * Forwards GetFolder using FolderService's culture, request version and time zone context. It
     * passes null, not a server version, as the final argument.
     */
    public GetFolderResponseType getFolder(String ownerId, String id,
            GetFolderType request, LorlanixAuth lorlanixAuth,
            MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        GetFolderResponseType getFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<GetFolderResponseType> getFldResp = new Holder<GetFolderResponseType>();
            getFldResp.value = objf.createGetFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'GetFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.getFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), folderService.getTimeZoneContext(), getFldResp, null);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            getFldrResponseType = getFldResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in getFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return getFldrResponseType;
    }

    /**
     * Forwards FindFolder with a null management role and null as the final argument, together
     * with FolderService's culture, version and time zone.
     */
    public FindFolderResponseType findFolder(String ownerId, String id,
            FindFolderType request, LorlanixAuth lorlanixAuth,
            MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        FindFolderResponseType findFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<FindFolderResponseType> findFldrResp = new Holder<FindFolderResponseType>();
            findFldrResp.value = objf.createFindFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'FindFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            ManagementRoleType role = null;
            portType.findFolder(request,folderService.getMailboxCulture() , folderService.getRequestVersion(), folderService.getTimeZoneContext(), 
                    role, findFldrResp, null);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            findFldrResponseType = findFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in findFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return findFldrResponseType;
    }

    /**
     * Forwards MoveItem without a time zone context. ItemService supplies the culture and request
     * version, and its server version goes last.
     */
    public MoveItemResponseType moveItem(String ownerId, 
            MoveItemType request, LorlanixAuth lorlanixAuth,
            MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        MoveItemResponseType moveItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<MoveItemResponseType> moveItemResp = new Holder<MoveItemResponseType>();
            moveItemResp.value = objf.createMoveItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'MoveItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.moveItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), moveItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            moveItemResponseType = moveItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in moveItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return moveItemResponseType;
    }

    /**
     * Forwards CopyItem with the same argument layout as moveItem: culture, request version,
     * holder, then server version.
     */
    public CopyItemResponseType copyItem(String ownerId,
            CopyItemType request, LorlanixAuth lorlanixAuth, MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        CopyItemResponseType copyItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<CopyItemResponseType> copyItemResp = new Holder<CopyItemResponseType>();
            copyItemResp.value = objf.createCopyItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'CopyItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.copyItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), 
                    copyItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            copyItemResponseType = copyItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in copyItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return copyItemResponseType;
    }

    /**
     * Forwards DeleteItem with the same layout as moveItem. The returned response is the one the
     * port placed in the holder.
     */
    public DeleteItemResponseType deleteItem(String ownerId,
            DeleteItemType request, LorlanixAuth lorlanixAuth, MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        DeleteItemResponseType delItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<DeleteItemResponseType> moveItemResp = new Holder<DeleteItemResponseType>();
            moveItemResp.value = objf.createDeleteItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'DeleteItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.deleteItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), moveItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            delItemResponseType = moveItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in deleteItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return delItemResponseType;
    }

    /**
     * Forwards CreateItem. This call includes ItemService's time zone context between the request
     * version and the holder.
     */
    public CreateItemResponseType createItem(String ownerId,
            CreateItemType request, LorlanixAuth lorlanixAuth, MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        CreateItemResponseType createItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<CreateItemResponseType> createItemResp = new Holder<CreateItemResponseType>();
            createItemResp.value = objf.createCreateItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'CreateItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.createItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), itemService.getTimeZoneContext(), createItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            createItemResponseType = createItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in createItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return createItemResponseType;
    }

    /**
     * Forwards UpdateItem with the same argument layout as createItem, time zone context included.
     */
    public UpdateItemResponseType updateItem(String ownerId,
            UpdateItemType request, LorlanixAuth lorlanixAuth, MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        UpdateItemResponseType updateItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<UpdateItemResponseType> updateItemResp = new Holder<UpdateItemResponseType>();
            updateItemResp.value = objf.createUpdateItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'UpdateItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.updateItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), itemService.getTimeZoneContext(), updateItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            updateItemResponseType = updateItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in updateItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return updateItemResponseType;
    }

    /**
     * Forwards DeleteFolder with FolderService's culture, request version and server version, and
     * no time zone context.
     */
    public DeleteFolderResponseType deleteFolder(String ownerId, DeleteFolderType request,
            LorlanixAuth lorlanixAuth,MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        DeleteFolderResponseType delFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<DeleteFolderResponseType> findFldrResp = new Holder<DeleteFolderResponseType>();
            findFldrResp.value = objf.createDeleteFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'DeleteFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.deleteFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    findFldrResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            delFldrResponseType = findFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in deleteFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return delFldrResponseType;
    }

    /**
     * Forwards MoveFolder with the same FolderService arguments as deleteFolder.
     */
    public MoveFolderResponseType moveFolder(String ownerId, MoveFolderType request,
            LorlanixAuth lorlanixAuth, MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        MoveFolderResponseType moveFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<MoveFolderResponseType> moveFldrResp = new Holder<MoveFolderResponseType>();
            moveFldrResp.value = objf.createMoveFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'MoveFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.moveFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    moveFldrResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            moveFldrResponseType = moveFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in moveFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return moveFldrResponseType;
    }

    /**
     * Forwards CopyFolder with the same FolderService arguments as deleteFolder.
     */
    public CopyFolderResponseType copyFolder(String ownerId, CopyFolderType request,
            LorlanixAuth lorlanixAuth,MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        CopyFolderResponseType copyFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<CopyFolderResponseType> copyFldrResp = new Holder<CopyFolderResponseType>();
            copyFldrResp.value = objf.createCopyFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'CopyFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.copyFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    copyFldrResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            copyFldrResponseType = copyFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in copyFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return copyFldrResponseType;
    }

    /**
     * Forwards CreateFolder. Unlike moveFolder and copyFolder, it passes FolderService's time zone
     * context before the holder.
     */
    public CreateFolderResponseType createFolder(String ownerId, CreateFolderType request,
            LorlanixAuth lorlanixAuth,MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        CreateFolderResponseType createFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<CreateFolderResponseType> createFldrResp = new Holder<CreateFolderResponseType>();
            createFldrResp.value = objf.createCreateFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'CreateFolder'to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.createFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    folderService.getTimeZoneContext(), createFldrResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            createFldrResponseType = createFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in createFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return createFldrResponseType;
    }

    /**
     * Forwards EmptyFolder with FolderService's culture, request version and server version, and
     * no time zone.
     */
    public EmptyFolderResponseType emptyFolder(String ownerId,
            EmptyFolderType request, LorlanixAuth lorlanixAuth,MessageContext mc, 
            FolderService folderService) throws LorlanixOperationException {
        EmptyFolderResponseType emptyFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<EmptyFolderResponseType> emptyFldrResp = new Holder<EmptyFolderResponseType>();
            emptyFldrResp.value = objf.createEmptyFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req ' EmptyFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.emptyFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    emptyFldrResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            emptyFldrResponseType = emptyFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in emptyFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return emptyFldrResponseType;
    }

    /**
     * Forwards SyncFolderHierarchy to the remote EWS endpoint. Folder hierarchy sync is therefore
     * answered by the owner's server, while item sync goes through
     * getModifiedItemsFromRemoteServer.
     */
    public SyncFolderHierarchyResponseType syncFolderHierarchy(String ownerId, SyncFolderHierarchyType request, 
            LorlanixAuth lorlanixAuth,MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        SyncFolderHierarchyResponseType syncFldrHrchyResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<SyncFolderHierarchyResponseType> syncFldrHrchyResp = new Holder<SyncFolderHierarchyResponseType>();
            syncFldrHrchyResp.value = objf.createSyncFolderHierarchyResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'SyncFolderHierarchy' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.syncFolderHierarchy(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), 
                    syncFldrHrchyResp, folderService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            syncFldrHrchyResponseType = syncFldrHrchyResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in syncFolderHierarchy", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return syncFldrHrchyResponseType;
    }

    /**
     * Forwards CreateAttachment, including ItemService's time zone context and server version.
     */
    public CreateAttachmentResponseType createAttachment(String ownerId,
            CreateAttachmentType request, LorlanixAuth lorlanixAuth,MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        CreateAttachmentResponseType crAttchItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<CreateAttachmentResponseType> crAttchItemResp = new Holder<CreateAttachmentResponseType>();
            crAttchItemResp.value = objf.createCreateAttachmentResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'CreateAttachment' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.createAttachment(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), itemService.getTimeZoneContext(), crAttchItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            crAttchItemResponseType = crAttchItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in createAttachment", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return crAttchItemResponseType;
    }

    /**
     * Forwards GetAttachment with the same ItemService arguments as createAttachment.
     */
    public GetAttachmentResponseType getAttachment(String ownerId,
            GetAttachmentType request, LorlanixAuth lorlanixAuth,MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        GetAttachmentResponseType getAttchItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<GetAttachmentResponseType> getAttchItemResp = new Holder<GetAttachmentResponseType>();
            getAttchItemResp.value = objf.createGetAttachmentResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'GetAttachment' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.getAttachment(request, itemService.getMailboxCulture(), itemService.getRequestVersion(),itemService.getTimeZoneContext(), 
                    getAttchItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            getAttchItemResponseType = getAttchItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in getAttachment", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return getAttchItemResponseType;
    }

    /**
     * Forwards DeleteAttachment without a time zone context. ItemService's server version goes
     * last.
     */
    public DeleteAttachmentResponseType deleteAttachment(String ownerId,
            DeleteAttachmentType request, LorlanixAuth lorlanixAuth,MessageContext mc, 
            ItemService itemService) throws LorlanixOperationException {
        DeleteAttachmentResponseType delAttchItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<DeleteAttachmentResponseType> delAttchItemResp = new Holder<DeleteAttachmentResponseType>();
            delAttchItemResp.value = objf.createDeleteAttachmentResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'GetAttachment' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.deleteAttachment(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), 
                    delAttchItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            delAttchItemResponseType = delAttchItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in deleteAttachment", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return delAttchItemResponseType;
    }

    /**
     * Forwards UpdateFolder with FolderService's time zone context. Like getFolder, it passes null
     * as the final argument.
     */
    public UpdateFolderResponseType updateFolder(String ownerId,
            UpdateFolderType request, LorlanixAuth lorlanixAuth,MessageContext mc, FolderService folderService) throws LorlanixOperationException {
        UpdateFolderResponseType updtFldrResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<UpdateFolderResponseType> updtFldrResp = new Holder<UpdateFolderResponseType>();
            updtFldrResp.value = objf.createUpdateFolderResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'UpdateFolder' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            portType.updateFolder(request, folderService.getMailboxCulture(), folderService.getRequestVersion(), folderService.getTimeZoneContext(), updtFldrResp, null);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            updtFldrResponseType = updtFldrResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in updateFolder", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return updtFldrResponseType;
    }

    /**
     * Forwards FindItem with millisecond precision, ItemService's time zone context and its server
     * version.
     */
    public FindItemResponseType findItem(String ownerId,
            FindItemType request, LorlanixAuth lorlanixAuth,MessageContext mc, ItemService itemService) throws LorlanixOperationException {
        FindItemResponseType findItemResponseType = null;
        try {
            ObjectFactory objf = new ObjectFactory();
            Holder<FindItemResponseType> findItemResp = new Holder<FindItemResponseType>();
            findItemResp.value = objf.createFindItemResponseType();
            String authHeader = AuthUtil.getAuthHeader(mc);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Proxying req 'FindItem' to server");
            ExchangeServicePortType portType = EwsClientUtil.getPortType(authHeader, ownerId);
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Obtained connection to web service on remote server ");
            DateTimePrecisionType dtPt = DateTimePrecisionType.MILLISECONDS;
            // An empty ManagementRoleType instance is passed here, whereas getItemDetails and
            // findFolder pass null for the role.
            ManagementRoleType role = new ManagementRoleType();
            portType.findItem(request, itemService.getMailboxCulture(), itemService.getRequestVersion(), itemService.getTimeZoneContext(), dtPt, role, findItemResp, itemService.getServerVersion());
            if(LorlanixLog.ews.isDebugEnabled())
                LorlanixLog.ews.debug("Response recd from proxy server");
            findItemResponseType = findItemResp.value;
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in findItem", e);
            throw new LorlanixOperationException("Error proxying request", e);
        }
        return findItemResponseType;
    }
    
}
