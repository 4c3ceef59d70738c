/*
 * Static helpers that send SOAP requests on a sync account's behalf, open ZMailbox clients for it
 * or for a shared owner's mailbox, log folders and contacts at debug level, and turn SyncRequest
 * and SearchRequest responses into sync results. sendRequest is the single path for raw requests:
 * it builds a fresh transport per call, adds the account's auth token when asked, logs request and
 * response, and shuts the transport down. syncContacts and syncMailMessages each send a
 * SyncRequest for one folder from a numeric token, reject an empty folder element as revoked
 * access, reduce the returned token to its leading number, and gather changes only when that
 * number differs from the one sent. The user agent, timeout and retry constants are shared by the
 * raw transport and by both ZMailbox factories.
 */
package com.lorlanix.zimbrasync.util;

import com.lorlanix.client.ZContact;
import com.lorlanix.client.ZFolder;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.client.ZMessage;
import com.lorlanix.client.ZMountpoint;
import com.lorlanix.client.ZSearchFolder;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.util.Pair;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.zimbrasync.data.SyncContactResult;
import com.lorlanix.zimbrasync.data.SyncMessagetResult;
import com.lorlanix.zimbrasync.data.SyncServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncSoapUtil {
    public static final String ZIMBRASYNC_SOAP_USER_AGENT = "LorlanixSync";

    public static final String ZIMBRASYNC_SOAP_VERSION = "1.0";

    /**
     * Evaluates to 6000; it is the default timeout of the four-argument sendRequest and the
     * timeout of both ZMailbox factories.
     */
    public static final int ZIMBRASYNC_SOAP_TIMEOUT = 60 * 100;

    public static final int ZIMBRASYNC_SOAP_RETRY_COUNT = 1;

    /**
     * Same as the five-argument overload with ZIMBRASYNC_SOAP_TIMEOUT as the timeout.
     */
    public static Element sendRequest(Account acct, Element request, String uri, boolean authRequired)
            throws ServiceException {
        return sendRequest(acct, request, uri, authRequired, ZIMBRASYNC_SOAP_TIMEOUT);
    }

    public static Element sendRequest(Account acct, Element request, String uri, boolean authRequired, int timeout)
            throws ServiceException {
        assert (request != null);
        assert (acct != null);

        String soapUri = null;
        if (uri != null && uri.length() != 0)
            soapUri = uri + "/service/soap/";
        else
            soapUri = AccountUtil.getSoapUri(acct);
        SoapHttpTransport transport = new SoapHttpTransport(soapUri);
        
        try {
            transport.setUserAgent(ZIMBRASYNC_SOAP_USER_AGENT, ZIMBRASYNC_SOAP_VERSION);
            transport.setTimeout(timeout);
            transport.setRetryCount(ZIMBRASYNC_SOAP_RETRY_COUNT);

            if (authRequired) {
                try {
                    // The token is the account's own, so the request runs with that account's
                    // rights; an AuthTokenException becomes a ServiceException naming the account.
                    transport.setAuthToken(AuthProvider.getAuthToken(acct).getEncoded());
                } catch (AuthTokenException e) {
                    throw ServiceException.FAILURE("Failed to generate auth token for " + acct.getName(), e);
                }
            }
            transport.setRequestProtocol(SoapProtocol.Soap12);
            printXml(request);
            // The request is detached from any parent before sending, so the element handed in is
            // not left attached to its former tree; request and response are both logged at debug
            // level around the call.
            Element response = transport.invokeWithoutSession(request.detach());
            printXml(response);
            return response;
        } catch (IOException e) {
            throw ServiceException.PROXY_ERROR(e, soapUri);
        } finally {
            transport.shutdown();
        }
    }

    /**
     * The client authenticates with the account's own token against the account's own SOAP URI;
     * noSession is passed straight to the options.
     */
    public static ZMailbox getZMailbox(Account acct, boolean noSession) throws ServiceException {
        assert (acct != null);
        try {
            ZMailbox.Options options = new ZMailbox.Options(AuthProvider.getAuthToken(acct).getEncoded(), AccountUtil
                    .getSoapUri(acct));
            options.setNoSession(noSession);
            options.setUserAgent(ZIMBRASYNC_SOAP_USER_AGENT, ZIMBRASYNC_SOAP_VERSION);
            options.setTimeout(ZIMBRASYNC_SOAP_TIMEOUT);
            options.setRetryCount(ZIMBRASYNC_SOAP_RETRY_COUNT);
    
            return ZMailbox.getMailbox(options);
        } catch (AuthTokenException ate) {
            throw ServiceException.FAILURE("error generating auth token", ate);
        }
    }

    /**
     * Authenticates with userAcct's token but points at ownerAccount's SOAP URI and names
     * ownerAccount by id as the target, so the client reaches the owner's mailbox with the user's
     * credentials.
     */
    public static ZMailbox getOwnerZMailbox(Account userAcct, Account ownerAccount, boolean noSession)
            throws ServiceException {
        assert (userAcct != null);
        assert (ownerAccount != null);
        try {
            ZMailbox.Options options = new ZMailbox.Options(AuthProvider.getAuthToken(userAcct).getEncoded(),
                    AccountUtil.getSoapUri(ownerAccount));
            options.setNoSession(noSession);
            options.setUserAgent(ZIMBRASYNC_SOAP_USER_AGENT, ZIMBRASYNC_SOAP_VERSION);
            options.setTimeout(ZIMBRASYNC_SOAP_TIMEOUT);
            options.setRetryCount(ZIMBRASYNC_SOAP_RETRY_COUNT);

            options.setAccount(userAcct.getId());
            options.setAccountBy(Key.AccountBy.id);
            options.setTargetAccount(ownerAccount.getId());
            options.setTargetAccountBy(Key.AccountBy.id);
            return ZMailbox.getMailbox(options);
        } catch (AuthTokenException ate) {
            throw ServiceException.FAILURE("error generating auth token", ate);
        }
    }

    public static void printXml(Element e) {
        LorlanixLog.sync.debug( e.prettyPrint());
    }

    /**
     * Writes one debug line per folder and, when recurse is set, walks subfolders depth-first with
     * each parent before its children.
     */
    public static void dumpFolder(ZFolder folder, boolean recurse) {
        String path;
        // The suffix after the path depends on the kind of folder: a search folder shows its
        // query, a mountpoint its owner display name and remote id, a folder with a remote URL
        // that URL, and any other folder shows only its path.
        if (folder instanceof ZSearchFolder) {
            path = String.format("%s (%s)", folder.getPath(), ((ZSearchFolder) folder).getQuery());
        } else if (folder instanceof ZMountpoint) {
            ZMountpoint mp = (ZMountpoint) folder;
            path = String.format("%s (%s:%s)", folder.getPath(), mp.getOwnerDisplayName(), mp.getRemoteId());
        } else if (folder.getRemoteURL() != null) {
            path = String.format("%s (%s)", folder.getPath(), folder.getRemoteURL());
        } else {
            path = folder.getPath();
        }

        // Id and view name are cut to 10 and 4 characters, while the unread and message counts are
        // right-aligned in 10 columns.
        LorlanixLog.sync.debug( String.format("%10.10s  %4.4s  %10d  %10d  %s%n", folder.getId(),
                folder.getDefaultView().name(), folder.getUnreadCount(), folder.getMessageCount(), path));

        if (recurse) {
            for (ZFolder child : folder.getSubFolders()) {
                dumpFolder(child, recurse);
            }
        }
    }

    public static void dumpContacts(List<ZContact> contacts) throws ServiceException {
        if (contacts.size() == 0)
            return;

        // Contacts are logged in list order, one debug entry each.
        for (ZContact cn : contacts) {
            dumpContact(cn);
        }
    }

    /**
     * Builds the whole contact into one block so it is logged as a single debug entry; Tags and
     * Flags lines appear only when the contact has them.
     */
    public static void dumpContact(ZContact contact) throws ServiceException {
        StringBuilder out = new StringBuilder();
        out.append(String.format("Id: %s%n", contact.getId()));
        out.append(String.format("Folder: %s%n", contact.getFolderId()));
        // The date argument is used twice through %<, printed as month/day/year then 24-hour
        // hour:minute.
        out.append(String.format("Date: %tD %<tR%n", contact.getDate()));
        if (contact.hasTags()) {
            out.append(String.format("Tags: %s%n", contact.getTagIds()));
        }
        if (contact.hasFlags()) {
            out.append(String.format("Flags: %s%n", ZContact.Flag.toNameList(contact.getFlags())));
        }
        out.append(String.format("Revision: %s%n", contact.getRevision()));
        out.append(String.format("Attrs:%n"));
        Map<String, String> attrs = contact.getAttrs();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            out.append(String.format("  %s: %s%n", entry.getKey(), entry.getValue()));
        }
        LorlanixLog.sync.debug( out.toString());
    }

    public static SyncContactResult syncContacts(Mailbox mbox, ZMailbox zMailbox, String ownerId, String folderId,
            int token) throws ServiceException {
        SyncContactResult syncResult = new SyncContactResult();

        Element syncRequest = new Element.XMLElement(MailConstants.SYNC_REQUEST);
        syncRequest.addAttribute("l", folderId);
        syncRequest.addAttribute("token", token);
        Element syncResponse = sendRequest(mbox.getAccount(), syncRequest, null, true);
        Element folderElm = syncResponse.getOptionalElement(MailConstants.E_FOLDER);

        // A folder element with neither attributes nor children is read as lost access and aborts
        // the sync instead of returning an empty result.
        if (folderElm != null && folderElm.listAttributes().size() == 0 && folderElm.listElements().size() == 0) {
            throw SyncServiceException.PERM_REVOKED();
        }

        String syncToken = syncResponse.getAttribute("token");
        int nextToken = 0;
        try {
            // A token "1234-5" yields 1234 and "1234" yields 1234; anything that fails to parse
            // becomes INVALID_REQUEST quoting the raw token.
            if (syncToken.contains("-"))
                // remove the cookie part if present
                nextToken = Integer.parseInt(syncToken.substring(0, syncToken.indexOf('-')));
            else
                nextToken = Integer.parseInt(syncToken);
        } catch (Exception e) {
            throw ServiceException.INVALID_REQUEST("malformed sync token: " + syncToken, e);
        }
        syncResult.setNextToken(nextToken);

        List<ZContact> contacts = new ArrayList<ZContact>();
        // When the server returns the token that was sent, the result carries only the next token,
        // with no modified or deleted entries.
        if (nextToken != token) {
            if (folderElm != null) {
                // handle <cn> first
                Element contactElm = folderElm.getOptionalElement(MailConstants.E_CONTACT);
                if (contactElm != null) {
                    // check in cache first - no need for call to server again

                    String ids = contactElm.getAttribute("ids", null);
                    StringBuilder uncachedIds = new StringBuilder();

                    // With ids "3,7,9" and only 7 cached, 7 is added at once and "3,9" is fetched
                    // in one call and appended, so cached contacts come before fetched ones.
                    if (ids != null && ids.length() > 0) {
                        for (String id : ids.split(",")) {
                            ZContact contact = zMailbox.getContactFromCache(id);
                            if (contact != null)
                                contacts.add(contact);
                            else {
                                if (uncachedIds.length() > 0)
                                    uncachedIds.append(",");
                                uncachedIds.append(id);
                            }
                        }
                    }
                    contacts.addAll(zMailbox.getContacts(uncachedIds.toString(), null, true, null));

                    // This replaces the modified list with the folder's contacts before the
                    // top-level contacts are added to it.
                    syncResult.setModified(contacts);
                }
            }
            // now, handle all modified contacts outside of folder
            for (Element cn : syncResponse.listElements(MailConstants.E_CONTACT)) {
                String itemId = cn.getAttribute("id");
                itemId = itemId.substring(itemId.indexOf(":") + 1);
                if (itemId != null && itemId.length() > 0) 
                    syncResult.addModified(zMailbox.getContact(itemId));
            }

            // dont add deletes for initial sync
            if (token > 0) {
                // handle deleted
                Element deletedElm = syncResponse.getOptionalElement(MailConstants.E_DELETED);
                if (deletedElm != null) {
                    String ids = deletedElm.getAttribute("ids", null);
                    if (ids != null && ids.length() > 0) 
                        for (String id : ids.split(",")) {
                            syncResult.addMoved(Integer.parseInt(id.substring(id.indexOf(':') + 1)));
                        }
                }
            }
        }
        return syncResult;
    }

    /**
     * Runs SyncRequest on the shared mail folder folderId ("ownerId:remoteId") from token and
     * collects the messages changed since then, in the folder and its subfolders, the ids of
     * those that left it, and the next token.
     */
    public static SyncMessagetResult syncMailMessages(Mailbox mbox, ZMailbox zMailbox, String ownerId, String folderId,
            int token) throws ServiceException {
        SyncMessagetResult syncResult = new SyncMessagetResult();

        Element syncRequest = new Element.XMLElement(MailConstants.SYNC_REQUEST);
        syncRequest.addAttribute("l", folderId);
        syncRequest.addAttribute("token", token);
        Element syncResponse = sendRequest(mbox.getAccount(), syncRequest, null, true);
        Element folderElm = syncResponse.getOptionalElement(MailConstants.E_FOLDER);

        // As for contacts, an empty folder element means access was revoked.
        if (folderElm != null && folderElm.listAttributes().size() == 0 && folderElm.listElements().size() == 0) {
            throw SyncServiceException.PERM_REVOKED();
        }

        String syncToken = syncResponse.getAttribute("token");
        int nextToken = 0;
        try {
            // Only the numeric part before the first '-' is kept, so "880-2" gives 880; a parse
            // failure becomes INVALID_REQUEST quoting the raw token.
            if (syncToken.contains("-"))
                nextToken = Integer.parseInt(syncToken.substring(0, syncToken.indexOf('-')));
            else
                nextToken = Integer.parseInt(syncToken);
        } catch (Exception e) {
            throw ServiceException.INVALID_REQUEST("malformed sync token: " + syncToken, e);
        }
        syncResult.setNextToken(nextToken);

        // An unchanged token leaves the result with just the next token.
        if (nextToken != token) {
            // Ids are not deduplicated, so an id listed both under the folder and at top level is
            // fetched and added once per listing.
            List<String> ids = new ArrayList<String>();
            if (folderElm != null) {
                collectMessageIds(folderElm, ids);
            }
            // messages changed outside the folder's listing
            for (Element m : syncResponse.listElements(MailConstants.E_MSG)) {
                ids.add(m.getAttribute(MailConstants.A_ID));
            }
            for (String id : ids) {
                // the owner's id is put back in front of the item id
                String itemId = id.substring(id.indexOf(':') + 1);
                if (itemId.length() > 0) {
                    ZMessage msg = zMailbox.getMessageById(ownerId + ":" + itemId);
                    syncResult.addModified(msg);
                }
            }

            // no deletes for the initial sync
            if (token > 0) {
                // Deleted ids are reduced to their number after the colon, so "abc:9" adds 9.
                Element deletedElm = syncResponse.getOptionalElement(MailConstants.E_DELETED);
                if (deletedElm != null) {
                    String deleted = deletedElm.getAttribute("ids", null);
                    if (deleted != null && deleted.length() > 0)
                        for (String id : deleted.split(",")) {
                            syncResult.addMoved(Integer.parseInt(id.substring(id.indexOf(':') + 1)));
                        }
                }
            }
        }
        return syncResult;
    }

    /**
     * The ids of the messages a SyncResponse lists for a folder, from its {@code <m ids=""/>} and
     * {@code <m id=""/>} elements, and those of its subfolders.
     */
    private static void collectMessageIds(Element folderElm, List<String> ids) throws ServiceException {
        for (Element m : folderElm.listElements(MailConstants.E_MSG)) {
            String list = m.getAttribute("ids", null);
            // An ids list takes precedence over a single id on the same element, and empty pieces
            // are dropped, so "5,,6" adds 5 and 6.
            if (list != null) {
                for (String id : list.split(",")) {
                    if (id.length() > 0)
                        ids.add(id);
                }
            } else if (m.getAttribute(MailConstants.A_ID, null) != null) {
                ids.add(m.getAttribute(MailConstants.A_ID));
            }
        }
        // Recursion visits subfolders depth-first, so a parent's ids precede those of its
        // subfolders.
        for (Element sub : folderElm.listElements(MailConstants.E_FOLDER)) {
            collectMessageIds(sub, ids);
        }
    }

    /**
     * Searches the shared calendar folderId ("ownerId:remoteId") for the appointments that have an
     * instance between start and end (milliseconds; an end of -1 leaves the range open), as pairs
     * of their date in seconds and their item id in the owner's mailbox. Appointments the user
     * declined and cancelled ones are left out.
     */
    public static List<Pair<Integer, Integer>> findCalendarItemsInRangeWithDate(long start, long end, String folderId,
            Mailbox mbox) throws ServiceException {
        List<Pair<Integer, Integer>> items = new ArrayList<Pair<Integer, Integer>>();
        Element searchRequest = new Element.XMLElement(MailConstants.SEARCH_REQUEST);
        searchRequest.addAttribute("types", "appointment");
        searchRequest.addAttribute("calExpandInstStart", start);
        // An end of -1 leaves out calExpandInstEnd, so the server applies no upper bound.
        if (end != -1) {
            searchRequest.addAttribute("calExpandInstEnd", end);
        }
        // The folder id is wrapped in double quotes inside the inid: query term.
        searchRequest.addElement("query").setText("inid:\"" + folderId + "\"");
        Element searchResponse = sendRequest(mbox.getAccount(), searchRequest, null, true);
        for (Element appt : searchResponse.listElements("appt")) {
            // Items are filtered on the participation status DE and the status CANC.
            if ("DE".equals(appt.getAttribute("ptst", null)) || "CANC".equals(appt.getAttribute("status", null))) {
                continue;
            }
            String id = appt.getAttribute(MailConstants.A_ID);
            // An id "owner:17" gives item id 17; a missing colon keeps the whole id, which must
            // still be numeric.
            int itemId = Integer.parseInt(id.substring(id.indexOf(':') + 1));
            // The d attribute is in milliseconds and becomes whole seconds, so 1700000000123 gives
            // 1700000000; a missing d gives 0.
            int date = (int) (appt.getAttributeLong("d", 0) / 1000L);
            items.add(new Pair<Integer, Integer>(date, itemId));
        }
        return items;
    }
}
