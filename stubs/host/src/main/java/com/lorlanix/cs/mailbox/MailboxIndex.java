// Stand-in for the host server's mailbox search. It knows the terms "is:anywhere" (without it,
// items in Trash and Junk are left out), "before:" and "after:" with a date as MM/dd/yyyy or
// relative as -N followed by d, day(s), w, week(s), m, month(s), y or year(s), "under:" a folder of
// the user's top folders by name (and its sub-folders), "msgid:" a message's Message-ID, "to:" a
// word of a message's To header or of a contact's fields, "and" (as between any two terms), values
// in double quotes, and plain words (a term in double quotes is one too), which an item matches when
// its name or one of a contact's fields holds each of them.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.index.ContactHit;
import com.lorlanix.cs.index.LorlanixHit;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.index.SortBy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the query in one pass into filters, then scans the mailbox's items (sorted by date when
 * the order is ascending or descending date) and keeps each non-folder item that passes every
 * filter, stopping once the limit is reached; a dumpster search returns no hits.
 */
public class MailboxIndex {

    private static final Pattern RELATIVE = Pattern.compile("-(\\d+)(d|days?|w|weeks?|m|months?|y|years?)");

    private final Mailbox mailbox;

    MailboxIndex(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public LorlanixQueryResults search(OperationContext octxt, String query, Set<MailItem.Type> types, SortBy sortBy,
            int limit) throws ServiceException, java.io.IOException {
        return search(octxt, query, types, sortBy, limit, false);
    }

    /** The search of the parameters' query, types, order and (as a limit) chunk size. */
    public LorlanixQueryResults search(com.lorlanix.common.soap.SoapProtocol proto, OperationContext octxt,
            com.lorlanix.cs.index.SearchParams params) throws ServiceException, java.io.IOException {
        return search(octxt, params.getQueryString(), params.getTypes(), params.getSortBy(),
                params.getChunkSize() > 0 ? params.getChunkSize() : Integer.MAX_VALUE, false);
    }

    public LorlanixQueryResults search(OperationContext octxt, String query, Set<MailItem.Type> types, SortBy sortBy,
            int limit, boolean inDumpster) throws ServiceException {
        boolean anywhere = false;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        List<String> words = new ArrayList<>();
        List<String> toWords = new ArrayList<>();
        String msgId = null;
        Set<Integer> under = null;
        Matcher terms = TERM.matcher(query.trim());
        while (terms.find()) {
            String term = terms.group().replace("\"", "");
            String lower = term.toLowerCase();
            if (lower.isEmpty() || lower.equals("and")) {
                continue;
            } else if (terms.group().startsWith("\"")) {
                words.add(lower);
            } else if (lower.startsWith("under:")) {
                under = subtree(term.substring(6));
            } else if (lower.startsWith("msgid:")) {
                msgId = term.substring(6).trim();
            } else if (lower.startsWith("to:")) {
                toWords.add(lower.substring(3));
            } else if (lower.equals("is:anywhere")) {
                anywhere = true;
            } else if (lower.startsWith("before:")) {
                before = date(term.substring(7));
            } else if (lower.startsWith("after:")) {
                after = date(term.substring(6));
            } else if (!lower.contains(":")) {
                words.add(lower);
            } else {
                throw ServiceException.INVALID_REQUEST("unsupported query term: " + term, null);
            }
        }
        List<LorlanixHit> hits = new ArrayList<>();
        if (!inDumpster) {
            List<MailItem> items = new ArrayList<>(mailbox.getItems());
            if (sortBy == SortBy.DATE_ASC) {
                items.sort(Comparator.comparingLong(MailItem::getDate));
            } else if (sortBy == SortBy.DATE_DESC) {
                items.sort(Comparator.comparingLong(MailItem::getDate).reversed());
            }
            for (MailItem item : items) {
                if (hits.size() >= limit) {
                    break;
                }
                if ((types == null || types.isEmpty() || types.contains(item.getType()))
                        && (anywhere || (item.getFolderId() != Mailbox.ID_FOLDER_TRASH && item.getFolderId() != Mailbox.ID_FOLDER_SPAM))
                        && item.getDate() < before && item.getDate() > after
                        && item.getType() != MailItem.Type.FOLDER && holdsWords(item, words)
                        && (under == null || under.contains(item.getFolderId())) && hasMessageId(item, msgId)
                        && holdsToWords(item, toWords)) {
                    hits.add(item instanceof Contact ? new ContactHit((Contact) item) : new LorlanixHit(item));
                }
            }
        }
        return new LorlanixQueryResults(hits);
    }

    /** A term: a run of characters other than blanks, where a double-quoted part may hold blanks. */
    private static final Pattern TERM = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");

    /** The ids of the user's top folder of the name and of the folders under it. */
    private Set<Integer> subtree(String name) throws ServiceException {
        Folder top = mailbox.getFolderByName(null, Mailbox.ID_FOLDER_USER_ROOT, name);
        Set<Integer> ids = new java.util.HashSet<>();
        ids.add(top.getId());
        for (boolean added = true; added;) {
            added = false;
            for (MailItem item : mailbox.getItems()) {
                if (item instanceof Folder && ids.contains(item.getFolderId()) && ids.add(item.getId())) {
                    added = true;
                }
            }
        }
        return ids;
    }

    private static boolean hasMessageId(MailItem item, String msgId) throws ServiceException {
        if (msgId == null) {
            return true;
        }
        if (!(item instanceof Message)) {
            return false;
        }
        try {
            String header = ((Message) item).getMimeMessage().getMessageID();
            return header != null && header.trim().equalsIgnoreCase(msgId);
        } catch (javax.mail.MessagingException e) {
            throw ServiceException.FAILURE("reading the Message-ID of message " + item.getId(), e);
        }
    }

    private static boolean holdsToWords(MailItem item, List<String> toWords) throws ServiceException {
        if (toWords.isEmpty()) {
            return true;
        }
        String text;
        if (item instanceof Contact) {
            text = String.join(" ", ((Contact) item).getFields().values());
        } else if (item instanceof Message) {
            try {
                text = String.valueOf(((Message) item).getMimeMessage().getHeader("To", ", "));
            } catch (javax.mail.MessagingException e) {
                throw ServiceException.FAILURE("reading the To header of message " + item.getId(), e);
            }
        } else {
            return false;
        }
        for (String word : toWords) {
            if (!text.toLowerCase().contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holdsWords(MailItem item, List<String> words) {
        String text = (item.getName() == null ? "" : item.getName())
                + (item instanceof Contact ? " " + String.join(" ", ((Contact) item).getFields().values()) : "");
        for (String word : words) {
            if (!text.toLowerCase().contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static long date(String value) throws ServiceException {
        Matcher m = RELATIVE.matcher(value.toLowerCase());
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            LocalDate day = LocalDate.now();
            switch (m.group(2).charAt(0)) {
            case 'd':
                day = day.minusDays(n);
                break;
            case 'w':
                day = day.minusWeeks(n);
                break;
            case 'm':
                day = day.minusMonths(n);
                break;
            default:
                day = day.minusYears(n);
            }
            return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            format.setLenient(false);
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw ServiceException.INVALID_REQUEST("invalid date in query: " + value, e);
        }
    }
}
