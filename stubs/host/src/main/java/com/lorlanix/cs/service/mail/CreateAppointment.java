// Stand-in for the host server's CreateAppointmentRequest: the message's invite becomes a new
// appointment (or task) in the folder its message names ("account:folder" for a shared one), and
// goes to the message's recipients.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.CreateAppointmentRequest;
import com.lorlanix.soap.mail.message.CreateAppointmentResponse;
import com.lorlanix.soap.mail.type.Msg;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public class CreateAppointment extends CalendarRequest {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        CreateAppointmentRequest req = JaxbUtil.elementToJaxb(request, CreateAppointmentRequest.class);
        Msg msg = req.getMsg();
        if (msg == null || msg.getInvite() == null) {
            throw ServiceException.INVALID_REQUEST("missing <m><inv/></m>", null);
        }
        ItemId folder = msg.getFolderId() == null ? null : new ItemId(msg.getFolderId(), zsc.getRequestedAccountId());
        Mailbox mbox = mailboxOf(zsc, folder == null ? null : folder.getAccountId());
        Account owner = mbox.getAccount();
        Invite inv = CalendarUtils.toInvite(owner, msg.getInvite(), ICalTok.PUBLISH.toString());
        if (!inv.hasOrganizer() && inv.hasOtherAttendees()) {
            inv.setOrganizer(new ZOrganizer(owner.getName(), owner.getCn()));
            inv.setIsOrganizer(owner);
        }
        if (msg.getInvite().getInviteComponent().getMethod() == null && inv.hasOtherAttendees()) {
            inv.setMethod(ICalTok.REQUEST.toString());
        }
        int folderId = folder != null ? folder.getId() : inv.isTodo() ? Mailbox.ID_FOLDER_TASKS : Mailbox.ID_FOLDER_CALENDAR;
        checkRight(zsc, mbox, folderId, ACL.RIGHT_WRITE);
        OperationContext octxt = ownerContext(mbox);
        MimeMessage mm = inviteMessage(mbox, msg, inv);
        Mailbox.AddInviteData aid = mbox.addInvite(octxt, inv, folderId, new ParsedMessage(mm, false), false, true, true);
        sendIfAddressed(mbox, octxt, mm);
        String prefix = idPrefix(zsc, mbox);
        CreateAppointmentResponse resp = new CreateAppointmentResponse();
        resp.setCalItemId(prefix + aid.calItemId);
        resp.setInvId(prefix + aid.calItemId + "-" + aid.invId);
        resp.setModifiedSequence(aid.modSeq);
        resp.setRevision(aid.rev);
        return JaxbUtil.jaxbToElement(resp);
    }
}
