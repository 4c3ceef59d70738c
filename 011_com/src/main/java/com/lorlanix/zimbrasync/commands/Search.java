/*
 * Runs the Search command for one store in three steps that must come in order. parseRequest reads
 * the store name, query criteria and options into fields. process runs the search and fills
 * mailResults or galResults and total. encodeResponse writes them out. Any bad date, range, class
 * or store sets storeStatus to STATUS_INVALID_REQUEST. After that, process does nothing and the
 * response carries only the store Status. The Mailbox store queries the index and filters the hits
 * itself, while the GAL store asks the directory through ZMailbox.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.client.ZContact;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.commands.CollectionSync.CollectionClass;
import com.lorlanix.zimbrasync.commands.CollectionSync.ItemOperationsFetch;
import com.lorlanix.zimbrasync.commands.CollectionSync.SyncContext;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The Search command (MS-ASCMD) of one store: "Mailbox", a query over the account's mail (its
 * FreeText, class, collections, with DeepTraversal their sub-folders, and DateReceived bounds),
 * newest first, each result with its properties as ItemOperations fetches them; or "GAL", over the
 * directory that ResolveRecipients searches. A mail result's LongId is its item id, which
 * ItemOperations, SmartReply, SmartForward and MeetingResponse read back. Range picks the results
 * (0-99 and at most 100 when the device names none); Total counts them all.
 */
public class Search extends LorlanixSyncCommand {

    /**
     * Store names are matched exactly, case included; any other name, or none, makes process mark
     * the store invalid.
     */
    private static final String STORE_MAILBOX = "Mailbox";
    private static final String STORE_GAL = "GAL";

    // Store status
    private static final int STATUS_SUCCESS = 1;
    /**
     * Set by an unparseable date, a bad range, an unknown class or an unsupported store; parsing
     * goes on after it is set, but process returns at once.
     */
    private static final int STATUS_INVALID_REQUEST = 2;

    /**
     * Bounds the width of any range, and the default range 0-99 is exactly this many results.
     */
    private static final int MAX_RESULTS = 100;

    /** GAL elements of a directory entry, in their order, with the contact field each comes from. */
    private static final String[][] GAL_FIELDS = {
        { "Phone", ContactConstants.A_workPhone }, { "Office", ContactConstants.A_office },
        { "Title", ContactConstants.A_jobTitle }, { "Company", ContactConstants.A_company },
        { "FirstName", ContactConstants.A_firstName }, { "LastName", ContactConstants.A_lastName },
        { "HomePhone", ContactConstants.A_homePhone }, { "MobilePhone", ContactConstants.A_mobilePhone },
        { "EmailAddress", ContactConstants.A_email },
    };

    /**
     * Stays null when the request has no Name, which process treats as an unsupported store.
     */
    private String storeName;
    /**
     * Holds the GAL query text or the mailbox FreeText; null when neither is sent, and then the
     * mailbox query has no words.
     */
    private String queryText;
    private String className;
    /**
     * Empty means no folder filter; every CollectionId of the request, at any depth of And, is
     * added here.
     */
    private final List<Integer> collectionIds = new ArrayList<Integer>();
    private boolean deepTraversal;
    /**
     * Exclusive bounds in epoch milliseconds: a result's date must be greater than after and less
     * than before.
     */
    private long after = Long.MIN_VALUE;
    private long before = Long.MAX_VALUE;
    /**
     * Both range ends are zero-based and inclusive.
     */
    private int rangeStart = 0;
    private int rangeEnd = MAX_RESULTS - 1;
    /**
     * Null when the device sends no BodyPreference; it is handed on as it is to each fetch.
     */
    private Map<BodyType, BodyPreference> bodyPreferences;
    private int mimeSupport;

    private int storeStatus = STATUS_SUCCESS;
    /**
     * Counts every match after filtering, not only those in the range.
     */
    private int total;
    private final List<MailResult> mailResults = new ArrayList<MailResult>();
    /**
     * Not final because process replaces it with a subList of the directory's answer.
     */
    private List<ZContact> galResults = new ArrayList<ZContact>();

    /**
     * Pairs a result item with the CollectionSync and fetch prepared in searchMailbox, which
     * encodeResponse reuses to write its properties.
     */
    private static final class MailResult {
        MailItem item;
        CollectionClass collectionClass;
        CollectionSync cSync;
        ItemOperationsFetch fetch;
    }

    public Search(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void parseRequest(BinaryParser parser)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // Opens Search and then Store; the matching closes are the require and closeTag at the end
        // of this method.
        parser.openTag("Search", "Search");
        parser.openTag("Search", "Store");
        // 2 is a start tag, 3 an end tag; Name comes before Query, which is text for the GAL
        while (parser.next() == 2) {
            if ("Name".equals(parser.getName())) {
                storeName = parser.nextText();
            } else if ("Query".equals(parser.getName())) {
                // Depends on Name being read first: if Query comes before Name, storeName is still
                // null and a GAL query would be parsed as mailbox criteria.
                if (STORE_GAL.equals(storeName)) {
                    queryText = parser.nextText();
                } else {
                    parseCriteria(parser);
                }
            } else if ("Options".equals(parser.getName())) {
                parseOptions(parser);
            } else {
                LorlanixLog.sync.debug("Search: skipping %s", parser.getName());
                parser.skipUnknownElement();
            }
        }
        // The loop ends on a non-start event, which must be the end tag of Store; closeTag then
        // consumes the end of Search.
        parser.require(3, "Search", "Store");
        parser.closeTag();
    }

    /**
     * The criteria of a Query or an And, up to its end tag.
     */
    private void parseCriteria(BinaryParser parser) throws BinaryCodecException, IOException {
        // An And is handled by recursion, so nested criteria land in the same fields; a later
        // Class, FreeText or date bound overwrites an earlier one.
        while (parser.next() == 2) {
            String name = parser.getName();
            if ("And".equals(name)) {
                parseCriteria(parser);
            } else if ("Class".equals(name)) {
                className = parser.nextText();
            } else if ("CollectionId".equals(name)) {
                collectionIds.add(parser.nextIntegerContent());
            } else if ("FreeText".equals(name)) {
                queryText = parser.nextText();
            } else if ("GreaterThan".equals(name) || "LessThan".equals(name)) {
                // the property compared is DateReceived, the only one the protocol names here
                String value = null;
                while (parser.next() == 2) {
                    if ("Value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else {
                        parser.skipElement();
                    }
                }
                try {
                    // A missing Value is passed on as an empty string; whatever fails to parse
                    // marks the store invalid instead of stopping the parse.
                    long time = SyncUtil.formattedUtcToDate(value == null ? "" : value).getTime();
                    if ("GreaterThan".equals(name)) {
                        after = time;
                    } else {
                        before = time;
                    }
                } catch (ParseException e) {
                    LorlanixLog.sync.info("Search: invalid date %s", value);
                    storeStatus = STATUS_INVALID_REQUEST;
                }
            } else {
                LorlanixLog.sync.debug("Search: skipping %s", name);
                parser.skipUnknownElement();
            }
        }
    }

    private void parseOptions(BinaryParser parser) throws BinaryCodecException, IOException {
        while (parser.next() == 2) {
            String name = parser.getName();
            if ("Range".equals(name)) {
                parseRange(parser.nextText());
            } else if ("DeepTraversal".equals(name)) {
                // Only the presence of DeepTraversal matters; its content is skipped.
                deepTraversal = true;
                parser.skipElement();
            } else if ("BodyPreference".equals(name) && "AirSyncBase".equals(parser.getNamespace())) {
                BodyPreference pref = new BodyPreference();
                while (parser.next() == 2) {
                    if ("Type".equals(parser.getName())) {
                        pref.setType(BodyType.getBodyType(parser.nextIntegerContent()));
                    } else if ("TruncationSize".equals(parser.getName())) {
                        pref.setTruncationSize(parser.nextIntegerContent());
                    } else if ("AllOrNone".equals(parser.getName())) {
                        pref.setAllOrNone(parser.nextIntegerContent());
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                // Created on the first preference only; a later preference of the same body type
                // replaces the earlier one.
                if (bodyPreferences == null) {
                    bodyPreferences = new HashMap<BodyType, BodyPreference>();
                }
                bodyPreferences.put(pref.getType(), pref);
            } else if ("MIMESupport".equals(name) && "AirSync".equals(parser.getNamespace())) {
                mimeSupport = parser.nextIntegerContent();
            } else {
                // RebuildResults among them: the results are always built anew
                parser.skipElement();
            }
        }
    }

    /**
     * "m-n", zero-based and inclusive; a range of more than MAX_RESULTS is cut to that many.
     */
    private void parseRange(String range) {
        // Example: "0-9" gives 0 and 9; "5" has no second bound, so rangeEnd becomes -1 and the
        // store is invalid; "-5" splits into "" and "5", and the empty start fails to parse the
        // same way.
        String[] bounds = range.split("-");
        try {
            rangeStart = Integer.parseInt(bounds[0].trim());
            rangeEnd = Integer.parseInt(bounds[1].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            rangeEnd = -1;
        }
        if (rangeStart < 0 || rangeEnd < rangeStart) {
            LorlanixLog.sync.info("Search: invalid range %s", range);
            storeStatus = STATUS_INVALID_REQUEST;
        }
        // Example: "0-499" is cut to 0-99; "20-30" stays 20-30.
        rangeEnd = Math.min(rangeEnd, rangeStart + MAX_RESULTS - 1);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        if (storeStatus != STATUS_SUCCESS) {
            return;
        }
        if (STORE_MAILBOX.equals(storeName)) {
            searchMailbox();
        } else if (STORE_GAL.equals(storeName)) {
            // The GAL answer comes back whole; the range is applied here by slicing the list.
            ZMailbox zMailbox = SyncSoapUtil.getZMailbox(mbox.getAccount(), true);
            List<ZContact> found = zMailbox.searchGal(queryText, new ArrayList<String>(), ZMailbox.GalEntryType.all)
                    .getContacts();
            total = found.size();
            // subList's end is exclusive, hence rangeEnd + 1. Example: 7 entries and range 5-9
            // give subList(5, 7), two entries. A start at or past the total leaves the list empty.
            if (rangeStart < total) {
                galResults = found.subList(rangeStart, Math.min(rangeEnd + 1, total));
            }
        } else {
            LorlanixLog.sync.info("Search: unsupported store %s", storeName);
            storeStatus = STATUS_INVALID_REQUEST;
        }
    }

    private void searchMailbox() throws LorlanixSyncException, ServiceException {
        // Without a Class the search covers messages only.
        MailItem.Type type = MailItem.Type.MESSAGE;
        if (className != null) {
            try {
                // The class name must match a CollectionClass constant exactly; anything else ends
                // the search as invalid.
                type = CollectionClass.valueOf(className).toMailType();
            } catch (IllegalArgumentException e) {
                LorlanixLog.sync.info("Search: unsupported class %s", className);
                storeStatus = STATUS_INVALID_REQUEST;
                return;
            }
        }
        // Stays null when no CollectionId was given, which turns off both the folder filter and
        // the is:anywhere prefix.
        Set<Integer> folderIds = null;
        for (int collectionId : collectionIds) {
            if (folderIds == null) {
                folderIds = new HashSet<Integer>();
            }
            if (deepTraversal) {
                // With DeepTraversal, every folder of the named folder's hierarchy is allowed;
                // without it, only the named folder is.
                for (Folder folder : mbox.getFolderById(octxt, collectionId).getSubfolderHierarchy()) {
                    folderIds.add(folder.getId());
                }
            } else {
                folderIds.add(mbox.getFolderById(octxt, collectionId).getId());
            }
        }
        // the device's words are words to find, not terms of the query language; a named
        // collection is searched even if it is the Trash or Junk
        StringBuilder query = new StringBuilder(folderIds == null ? "" : "is:anywhere");
        if (queryText != null) {
            // Quotes become spaces and each word is quoted, so say "hi" there becomes "say" "hi"
            // "there" (prefixed by is:anywhere when collections are named). Blank text splits into
            // one empty word, which is skipped.
            for (String word : queryText.replace("\"", " ").trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    query.append(" \"").append(word).append('"');
                }
            }
        }
        List<MailItem> found = new ArrayList<MailItem>();
        // The index returns all hits newest first with no limit; date and folder filtering happen
        // afterwards in this loop, so total counts only the items that pass.
        try (LorlanixQueryResults results = mbox.index.search(octxt, query.toString().trim(),
                Collections.singleton(type), SortBy.DATE_DESC, Integer.MAX_VALUE)) {
            while (results.hasNext()) {
                // Each hit is loaded in full by its id, whatever its type.
                MailItem item = mbox.getItemById(octxt, results.getNext().getItemId(), MailItem.Type.UNKNOWN);
                if (item.getDate() > after && item.getDate() < before
                        && (folderIds == null || folderIds.contains(item.getFolderId()))) {
                    found.add(item);
                }
            }
        } catch (IOException e) {
            // An IOException of the index search or its closing is rethrown as a ServiceException
            // failure.
            throw ServiceException.FAILURE(e.getMessage(), e);
        }
        total = found.size();
        // Example: 3 matches and range 0-99 give i = 0, 1, 2.
        for (int i = rangeStart; i <= rangeEnd && i < total; i++) {
            MailResult result = new MailResult();
            result.item = found.get(i);
            result.collectionClass = CollectionSync.getCollectionSyncClassByItemType(result.item.getType());
            // Each result gets a CollectionSync for its own folder and class, so results from
            // different folders are read in their folder's context.
            result.cSync = CollectionSync.createCollectionSync(new SyncContext(octxt, mbox, result.item.getFolderId(),
                    result.collectionClass, deviceId, deviceType, getProtocolVersion(), null));
            result.fetch = new ItemOperationsFetch(result.item.getId(), bodyPreferences, false, result.item, mimeSupport);
            try {
                // The fetch runs here, in process; any exception becomes a LorlanixSyncException
                // that names the item.
                result.cSync.executeItemOperationsFetch(result.fetch);
            } catch (Exception e) {
                throw new LorlanixSyncException("cannot read search result " + result.item.getId(), e);
            }
            mailResults.add(result);
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer)
    throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("Search", "Search");
        // The command Status comes from the inherited status field and is separate from the store
        // Status below.
        serializer.integerElement("Search", "Status", status);
        serializer.openTag("Search", "Response");
        serializer.openTag("Search", "Store");
        serializer.integerElement("Search", "Status", storeStatus);
        // An invalid store gets no results, Range or Total.
        if (storeStatus == STATUS_SUCCESS) {
            for (MailResult result : mailResults) {
                serializer.openTag("Search", "Result");
                serializer.textElement("AirSync", "Class", result.collectionClass.name());
                serializer.textElement("Search", "LongId", String.valueOf(result.item.getId()));
                serializer.textElement("AirSync", "CollectionId", String.valueOf(result.item.getFolderId()));
                serializer.openTag("Search", "Properties");
                // Writes the item's properties inside Properties; any stream it returns is closed
                // here without being read.
                InputStream body = result.cSync.encodeItemOperationsFetchResponse(serializer, result.fetch, 0);
                if (body != null) {
                    body.close();
                }
                serializer.closeTag();
                serializer.closeTag();
            }
            // Only one of the two lists can be non-empty, since process fills just the one for its
            // store.
            for (ZContact contact : galResults) {
                Map<String, String> attrs = contact.getAttrs();
                serializer.openTag("Search", "Result");
                serializer.openTag("Search", "Properties");
                String displayName = attrs.get(ContactConstants.A_fullName);
                // Falls back to the email address when the entry has no full name.
                serializer.textElement("GAL", "DisplayName",
                        displayName != null ? displayName : attrs.get(ContactConstants.A_email));
                for (String[] field : GAL_FIELDS) {
                    String value = attrs.get(field[1]);
                    // Null or empty fields are left out, and the rest are written in GAL_FIELDS
                    // order.
                    if (value != null && !value.isEmpty()) {
                        serializer.textElement("GAL", field[0], value);
                    }
                }
                serializer.closeTag();
                serializer.closeTag();
            }
            int count = mailResults.size() + galResults.size();
            if (count == 0) {
                serializer.emptyElement("Search", "Result");
            } else {
                // Echoes the range actually returned: a start of 5 with 2 results gives "5-6".
                // With no results, an empty Result is written instead and Range is omitted.
                serializer.textElement("Search", "Range", rangeStart + "-" + (rangeStart + count - 1));
            }
            serializer.integerElement("Search", "Total", total);
        }
        // Closes Store, Response and Search in turn.
        serializer.closeTag();
        serializer.closeTag();
        serializer.closeTag();
    }
}
