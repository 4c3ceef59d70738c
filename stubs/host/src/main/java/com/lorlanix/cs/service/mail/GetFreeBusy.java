// Stand-in for the host server's GetFreeBusyRequest: for each user asked for (by address or id), the
// free/busy of its calendar between s and e; an address without an account here has no data.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.fb.FreeBusy;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.GetFreeBusyRequest;
import com.lorlanix.soap.mail.message.GetFreeBusyResponse;
import com.lorlanix.soap.mail.type.FreeBusyBUSYTENTATIVEslot;
import com.lorlanix.soap.mail.type.FreeBusyBUSYUNAVAILABLEslot;
import com.lorlanix.soap.mail.type.FreeBusyBUSYslot;
import com.lorlanix.soap.mail.type.FreeBusyFREEslot;
import com.lorlanix.soap.mail.type.FreeBusyNODATAslot;
import com.lorlanix.soap.mail.type.FreeBusySlot;
import com.lorlanix.soap.mail.type.FreeBusyUserInfo;
import com.lorlanix.soap.mail.type.FreeBusyUserSpec;

import java.util.Map;

public class GetFreeBusy extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        GetFreeBusyRequest req = JaxbUtil.elementToJaxb(request, GetFreeBusyRequest.class);
        long start = req.getStartTime();
        long end = req.getEndTime();
        if (end <= start) {
            throw ServiceException.INVALID_REQUEST("the end is not after the start", null);
        }
        GetFreeBusyResponse resp = new GetFreeBusyResponse();
        for (FreeBusyUserSpec user : req.getFreebusyUsers()) {
            String asked = user.getName() != null ? user.getName() : user.getId();
            Account account = null;
            if (user.getName() != null) {
                account = Provisioning.getInstance().get(Key.AccountBy.name, user.getName());
            } else if (user.getId() != null) {
                account = Provisioning.getInstance().get(Key.AccountBy.id, user.getId());
            }
            FreeBusy fb = account == null ? FreeBusy.nodataFreeBusy(asked, start, end)
                    : FreeBusy.getFreeBusyList(asked, MailboxManager.getInstance().getMailboxByAccount(account), start,
                            end, user.getFolderId() == null ? -1 : user.getFolderId(), -1);
            FreeBusyUserInfo info = new FreeBusyUserInfo();
            info.setId(asked);
            for (FreeBusy.Interval interval : fb) {
                info.addElement(slot(interval));
            }
            resp.addFreebusyUser(info);
        }
        return JaxbUtil.jaxbToElement(resp);
    }

    private static FreeBusySlot slot(FreeBusy.Interval interval) {
        long s = interval.getStart();
        long e = interval.getEnd();
        switch (interval.getStatus()) {
            case FreeBusy.FBTYPE_BUSY:
                return new FreeBusyBUSYslot(s, e);
            case FreeBusy.FBTYPE_BUSY_TENTATIVE:
                return new FreeBusyBUSYTENTATIVEslot(s, e);
            case FreeBusy.FBTYPE_BUSY_UNAVAILABLE:
                return new FreeBusyBUSYUNAVAILABLEslot(s, e);
            case FreeBusy.FBTYPE_FREE:
                return new FreeBusyFREEslot(s, e);
            default:
                return new FreeBusyNODATAslot(s, e);
        }
    }
}
