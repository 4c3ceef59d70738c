// Stand-in for the host server's CancelAppointmentRequest: cancels one instance (inst) of the series
// of the id ("[account:]calItem-inv"), an exception, or the whole appointment (which is deleted); the
// organizer's attendees get the CANCEL.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.CancelAppointmentRequest;
import com.lorlanix.soap.mail.message.CancelAppointmentResponse;
import com.lorlanix.soap.mail.type.InstanceRecurIdInfo;

import java.text.ParseException;
import java.util.Map;

import javax.mail.internet.MimeMessage;

public class CancelAppointment extends CalendarRequest {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        CancelAppointmentRequest req = JaxbUtil.elementToJaxb(request, CancelAppointmentRequest.class);
        if (req.getId() == null) {
            throw ServiceException.INVALID_REQUEST("missing id", null);
        }
        ItemId iid = new ItemId(req.getId(), zsc.getRequestedAccountId());
        Mailbox mbox = mailboxOf(zsc, iid.getAccountId());
        CalendarItem calItem = mbox.getCalendarItemById(null, iid.getId());
        checkRight(zsc, mbox, calItem.getId(), ACL.RIGHT_WRITE);
        Invite target = iid.hasSubpart() ? calItem.getInviteByMailItem(iid.getSubpartId()) : calItem.getDefaultInviteOrNull();
        if (target == null) {
            throw MailServiceException.NO_SUCH_ITEM(iid.getSubpartId());
        }
        Account owner = mbox.getAccount();
        Account auth = zsc.getAuthtokenAccountId() == null ? owner
                : com.lorlanix.cs.account.Provisioning.getInstance().get(com.lorlanix.common.account.Key.AccountBy.id,
                        zsc.getAuthtokenAccountId());
        boolean onBehalfOf = auth != null && !auth.getId().equals(owner.getId());
        String comment = req.getMsg() != null ? req.getMsg().getFragment() : null;
        OperationContext octxt = ownerContext(mbox);
        InstanceRecurIdInfo inst = req.getInstance();
        Invite cancel;
        if (inst != null && inst.getDateTime() != null) {
            RecurId rid = new RecurId(instanceTime(inst, target), RecurId.RANGE_NONE);
            cancel = CalendarUtils.buildCancelInstanceCalendar(owner, auth, false, onBehalfOf, calItem, target, comment, rid);
        } else if (target.hasRecurId()) {
            cancel = CalendarUtils.buildCancelInstanceCalendar(owner, auth, false, onBehalfOf, calItem, target, comment,
                    target.getRecurId());
        } else {
            cancel = CalendarUtils.buildCancelInviteCalendar(owner, auth, false, onBehalfOf, calItem, target, comment);
        }
        MimeMessage mm = inviteMessage(mbox, req.getMsg(), cancel);
        if (target.isOrganizer()) {
            addAttendeesAsRecipients(mm, cancel);
        }
        if (cancel.hasRecurId()) {
            mbox.addInvite(octxt, cancel, calItem.getFolderId(), new ParsedMessage(mm, false), false, false, true);
        } else {
            mbox.delete(octxt, calItem.getId(), calItem.getType());
        }
        if (target.isOrganizer()) {
            sendIfAddressed(mbox, octxt, mm);
        }
        return JaxbUtil.jaxbToElement(new CancelAppointmentResponse());
    }

    /** The instance's start: d in UTC or in the zone tz names, shown in the series' zone. */
    private static ParsedDateTime instanceTime(InstanceRecurIdInfo inst, Invite series) throws ServiceException {
        ICalTimeZone seriesTz = series.getStartTime() == null ? null : series.getStartTime().getTimeZone();
        TimeZoneMap tzMap = series.getTimeZoneMap();
        try {
            ICalTimeZone tz = inst.getTimezone() == null ? null : tzMap.lookupAndAdd(inst.getTimezone());
            ParsedDateTime dt = ParsedDateTime.parse(inst.getDateTime(), tzMap, tz != null ? tz : seriesTz,
                    tzMap.getLocalTimeZone());
            return seriesTz != null && dt.hasTime() ? dt.toTimeZone(seriesTz) : dt;
        } catch (ParseException e) {
            throw ServiceException.INVALID_REQUEST("malformed instance time: " + inst.getDateTime(), e);
        }
    }
}
