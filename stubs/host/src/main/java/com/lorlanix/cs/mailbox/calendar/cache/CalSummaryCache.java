// Stand-in for the host server's calendar summary cache: the summary of a calendar folder for a
// range, kept until the mailbox changes.
package com.lorlanix.cs.mailbox.calendar.cache;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CalSummaryCache {

    /** A summary as the cache or the mailbox gives it. */
    public static class CalendarDataResult {
        public final CalendarData data;

        public CalendarDataResult(CalendarData data) {
            this.data = data;
        }
    }

    /** A kept summary and the change of its mailbox that it was made at. */
    private static class Entry {
        final int changeId;
        final CalendarDataResult result;

        Entry(int changeId, CalendarDataResult result) {
            this.changeId = changeId;
            this.result = result;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    CalSummaryCache() {
    }

    /**
     * The summary of the account's folder for [start, end): the kept one while the mailbox has not
     * changed since it was made, else the mailbox's own (kept from then on).
     */
    public CalendarDataResult getCalendarSummary(OperationContext octxt, String accountId, int folderId,
            MailItem.Type type, long start, long end, boolean computeSubRange) throws ServiceException {
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(accountId);
        String key = accountId + ":" + folderId + ":" + type + ":" + start + ":" + end;
        int changeId = mbox.getLastChangeID();
        Entry entry = entries.get(key);
        if (entry == null || entry.changeId != changeId) {
            entry = new Entry(changeId, mbox.getCalendarSummaryForRange(octxt, folderId, type, start, end));
            entries.put(key, entry);
        }
        return entry.result;
    }
}
