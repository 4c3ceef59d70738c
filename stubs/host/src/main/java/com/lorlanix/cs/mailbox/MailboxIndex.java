// Stand-in for the host server's mailbox search. It knows the terms "is:anywhere" (without it,
// items in Trash and Junk are left out), "before:" and "after:" with a date as MM/dd/yyyy or
// relative as -N followed by d, day(s), w, week(s), m, month(s), y or year(s), and plain words,
// which an item matches when its name or one of a contact's fields holds each of them.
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

public class MailboxIndex {

    private static final Pattern RELATIVE = Pattern.compile("-(\\d+)(d|days?|w|weeks?|m|months?|y|years?)");

    private final Mailbox mailbox;

    MailboxIndex(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public LorlanixQueryResults search(OperationContext octxt, String query, Set<MailItem.Type> types, SortBy sortBy,
            int limit) throws ServiceException {
        return search(octxt, query, types, sortBy, limit, false);
    }

    public LorlanixQueryResults search(OperationContext octxt, String query, Set<MailItem.Type> types, SortBy sortBy,
            int limit, boolean inDumpster) throws ServiceException {
        boolean anywhere = false;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        List<String> words = new ArrayList<>();
        for (String term : query.trim().split("\\s+")) {
            String lower = term.toLowerCase();
            if (lower.isEmpty()) {
                continue;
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
                        && item.getType() != MailItem.Type.FOLDER && holdsWords(item, words)) {
                    hits.add(item instanceof Contact ? new ContactHit((Contact) item) : new LorlanixHit(item));
                }
            }
        }
        return new LorlanixQueryResults(hits);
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
