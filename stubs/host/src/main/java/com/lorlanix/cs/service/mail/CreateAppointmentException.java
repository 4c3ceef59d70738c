// Stand-in for the host server's CreateAppointmentExceptionRequest: the message's invite (which
// names the instance by its recurrence id) becomes an exception of the series of the id
// ("[account:]calItem-inv"), and goes to the message's recipients.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.CreateAppointmentExceptionRequest;
import com.lorlanix.soap.mail.message.CreateAppointmentExceptionResponse;
import com.lorlanix.soap.mail.type.Msg;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public class CreateAppointmentException extends CalendarRequest {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        CreateAppointmentExceptionRequest req = JaxbUtil.elementToJaxb(request, CreateAppointmentExceptionRequest.class);
        Msg msg = req.getMsg();
        if (req.getId() == null || msg == null || msg.getInvite() == null) {
            throw ServiceException.INVALID_REQUEST("missing id or <m><inv/></m>", null);
        }
        ItemId iid = new ItemId(req.getId(), zsc.getRequestedAccountId());
        Mailbox mbox = mailboxOf(zsc, iid.getAccountId());
        CalendarItem calItem = mbox.getCalendarItemById(null, iid.getId());
        checkRight(zsc, mbox, calItem.getId(), ACL.RIGHT_WRITE);
        Invite series = calItem.getInvite((RecurId) null);
        if (series == null || !series.isRecurrence()) {
            throw ServiceException.INVALID_REQUEST("calendar item " + calItem.getId() + " is no recurring series", null);
        }
        Invite inv = CalendarUtils.toInvite(mbox.getAccount(), msg.getInvite(), series.getMethod());
        if (!inv.hasRecurId()) {
            throw ServiceException.INVALID_REQUEST("the exception names no instance (ridZ)", null);
        }
        inv.setUid(calItem.getUid());
        inv.setRecurrence(null);
        if (!inv.hasOrganizer() && series.hasOrganizer()) {
            inv.setOrganizer(series.getOrganizer());
            inv.setIsOrganizer(mbox.getAccount());
        }
        if (inv.getSeqNo() < series.getSeqNo()) {
            inv.setSeqNo(series.getSeqNo());
        }
        OperationContext octxt = ownerContext(mbox);
        MimeMessage mm = inviteMessage(mbox, msg, inv);
        Mailbox.AddInviteData aid = mbox.addInvite(octxt, inv, calItem.getFolderId(), new ParsedMessage(mm, false), true,
                false, true);
        sendIfAddressed(mbox, octxt, mm);
        String prefix = idPrefix(zsc, mbox);
        CreateAppointmentExceptionResponse resp = new CreateAppointmentExceptionResponse();
        resp.setCalItemId(prefix + aid.calItemId);
        resp.setInvId(prefix + aid.calItemId + "-" + aid.invId);
        resp.setModifiedSequence(aid.modSeq);
        resp.setRevision(aid.rev);
        return JaxbUtil.jaxbToElement(resp);
    }
}
