// Stand-in for the host server's ModifyAppointmentRequest: the invite of the id
// ("[account:]calItem-inv") is replaced by the message's invite (the same UID and recurrence id,
// a higher sequence for its organizer), which goes to the message's recipients.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.ModifyAppointmentRequest;
import com.lorlanix.soap.mail.message.ModifyAppointmentResponse;
import com.lorlanix.soap.mail.type.Msg;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public class ModifyAppointment extends CalendarRequest {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        ModifyAppointmentRequest req = JaxbUtil.elementToJaxb(request, ModifyAppointmentRequest.class);
        Msg msg = req.getMsg();
        if (req.getId() == null || msg == null || msg.getInvite() == null) {
            throw ServiceException.INVALID_REQUEST("missing id or <m><inv/></m>", null);
        }
        ItemId iid = new ItemId(req.getId(), zsc.getRequestedAccountId());
        Mailbox mbox = mailboxOf(zsc, iid.getAccountId());
        CalendarItem calItem = mbox.getCalendarItemById(null, iid.getId());
        checkRight(zsc, mbox, calItem.getId(), ACL.RIGHT_WRITE);
        Invite old = iid.hasSubpart() ? calItem.getInviteByMailItem(iid.getSubpartId()) : calItem.getDefaultInviteOrNull();
        if (old == null) {
            throw MailServiceException.NO_SUCH_ITEM(iid.getSubpartId());
        }
        Invite inv = CalendarUtils.toInvite(mbox.getAccount(), msg.getInvite(), old.getMethod());
        inv.setUid(calItem.getUid());
        if (!inv.hasRecurId() && old.hasRecurId()) {
            inv.setRecurId(old.getRecurId());
        }
        if (!inv.hasOrganizer() && old.hasOrganizer()) {
            inv.setOrganizer(old.getOrganizer());
            inv.setIsOrganizer(mbox.getAccount());
        }
        if (inv.isOrganizer() && inv.getSeqNo() <= old.getSeqNo()) {
            inv.setSeqNo(old.getSeqNo() + 1);
            inv.setLastFullSeqNo(inv.getSeqNo());
        }
        OperationContext octxt = ownerContext(mbox);
        MimeMessage mm = inviteMessage(mbox, msg, inv);
        Mailbox.AddInviteData aid = mbox.addInvite(octxt, inv, calItem.getFolderId(), new ParsedMessage(mm, false), true,
                false, true);
        sendIfAddressed(mbox, octxt, mm);
        String prefix = idPrefix(zsc, mbox);
        ModifyAppointmentResponse resp = new ModifyAppointmentResponse();
        resp.setCalItemId(prefix + aid.calItemId);
        resp.setInvId(prefix + aid.calItemId + "-" + aid.invId);
        resp.setModifiedSequence(aid.modSeq);
        resp.setRevision(aid.rev);
        return JaxbUtil.jaxbToElement(resp);
    }
}
