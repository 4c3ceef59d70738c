// Stand-in for the host server's free/busy query: the free/busy of each address asked for, of its
// account's calendars here, or no data for an address that has no account here.
package com.lorlanix.cs.fb;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FreeBusyQuery {

    private final Account requestor;
    private final long start;
    private final long end;
    private final String exApptUid;
    /** The addresses asked for, each with its folder (-1: every calendar but the Trash). */
    private final Map<String, Integer> addresses = new LinkedHashMap<>();

    /** A query of the requestor's for [start, end), leaving out the appointment of the UID (when not null). */
    public FreeBusyQuery(HttpServletRequest req, Account requestor, long start, long end, String exApptUid) {
        this.requestor = requestor;
        this.start = start;
        this.end = end;
        this.exApptUid = exApptUid;
    }

    public void addEmailAddress(String address, int folderId) {
        addresses.put(address, folderId);
    }

    /** The free/busy of each address, in the order added. */
    public List<FreeBusy> getResults() {
        List<FreeBusy> results = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : addresses.entrySet()) {
            String address = entry.getKey();
            try {
                Account account = Provisioning.getInstance().get(Key.AccountBy.name, address);
                if (account == null) {
                    results.add(FreeBusy.nodataFreeBusy(address, start, end));
                    continue;
                }
                Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
                CalendarItem excluded = exApptUid == null ? null : mbox.getCalendarItemByUid(null, exApptUid);
                results.add(FreeBusy.getFreeBusyList(address, mbox, start, end, entry.getValue(),
                        excluded == null ? -1 : excluded.getId()));
            } catch (ServiceException e) {
                com.lorlanix.common.util.LorlanixLog.calendar.warn("no free/busy of %s for %s", address,
                        requestor == null ? null : requestor.getName(), e);
                results.add(FreeBusy.nodataFreeBusy(address, start, end));
            }
        }
        return results;
    }
}
