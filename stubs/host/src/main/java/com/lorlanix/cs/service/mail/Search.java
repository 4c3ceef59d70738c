// Stand-in for the host server's SearchRequest, for calendar items only (types="appointment" or
// "task"): the items of the folder that the query names (inid:"[account:]folder", else every
// folder) with an instance between calExpandInstStart and calExpandInstEnd, each with its
// instances, its date, its status and the account's answer.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.QName;

public class Search extends CalendarRequest {

    private static final Pattern INID = Pattern.compile("inid:\\s*\"?([^\"\\s)]+)\"?", Pattern.CASE_INSENSITIVE);

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        String types = request.getAttribute("types", "").toLowerCase(Locale.ROOT);
        boolean appointments = types.contains("appointment");
        boolean tasks = types.contains("task");
        if (!appointments && !tasks) {
            throw ServiceException.INVALID_REQUEST("this server searches calendar items (appointment, task) only", null);
        }
        long start = request.getAttributeLong("calExpandInstStart", 0);
        long end = request.getAttributeLong("calExpandInstEnd", -1);
        Element query = request.getOptionalElement("query");
        Matcher m = INID.matcher(query == null ? "" : query.getText());
        Mailbox mbox;
        int folderId = -1;
        if (m.find()) {
            ItemId folder = new ItemId(m.group(1), zsc.getRequestedAccountId());
            mbox = mailboxOf(zsc, folder.getAccountId());
            folderId = folder.getId();
            checkRight(zsc, mbox, folderId, ACL.RIGHT_READ);
        } else {
            mbox = getRequestedMailbox(zsc);
            checkRight(zsc, mbox, Mailbox.ID_FOLDER_USER_ROOT, ACL.RIGHT_READ);
        }
        String prefix = idPrefix(zsc, mbox);
        long to = end < 0 ? Long.MAX_VALUE : end;
        Element response = zsc.createElement(QName.get("SearchResponse", MailConstants.NAMESPACE));
        for (CalendarItem calItem : mbox.getCalendarItemsForRange(null, start, end, folderId,
                folderId == -1 ? new int[] { Mailbox.ID_FOLDER_TRASH } : null)) {
            boolean task = calItem.getType() == MailItem.Type.TASK;
            if ((task && !tasks) || (!task && !appointments)) {
                continue;
            }
            Invite def = calItem.getDefaultInviteOrNull();
            Element appt = response.addElement(task ? "task" : "appt");
            appt.addAttribute(MailConstants.A_ID, prefix + calItem.getId());
            appt.addAttribute("uid", calItem.getUid());
            appt.addAttribute(MailConstants.A_FOLDER, prefix + calItem.getFolderId());
            appt.addAttribute("d", calItem.getDate());
            appt.addAttribute("ms", calItem.getModifiedSequence());
            if (def != null) {
                appt.addAttribute("name", def.getName());
                appt.addAttribute("status", def.getStatus());
                appt.addAttribute("ptst", def.getEffectivePartStat());
                appt.addAttribute("fba", def.getFreeBusyActual());
                appt.addAttribute("allDay", def.isAllDayEvent());
            }
            for (CalendarItem.Instance inst : calItem.expandInstances(start, to, false)) {
                Element e = appt.addElement("inst");
                e.addAttribute("s", inst.getStart());
                e.addAttribute("dur", inst.getEnd() - inst.getStart());
                e.addAttribute("invId", prefix + calItem.getId() + "-" + inst.getMailItemId());
                if (inst.isException()) {
                    e.addAttribute("ex", true);
                    e.addAttribute("ridZ", inst.getInvite().getRecurId().getDtZ());
                }
            }
        }
        return response;
    }
}
