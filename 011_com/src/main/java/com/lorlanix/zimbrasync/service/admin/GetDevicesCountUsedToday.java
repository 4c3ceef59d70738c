/*
 * Admin handler that returns the count of mobile devices used today, as reported by
 * Device.countMobileDevicesUsedToday, once the caller passes the system-admin check; no request
 * fields are read.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.GetDevicesCountUsedTodayResponse;
import com.lorlanix.zimbrasync.Device;

import java.util.List;
import java.util.Map;

public class GetDevicesCountUsedToday extends NetworkDocumentHandler {
    
    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        int count = Device.countMobileDevicesUsedToday();
        GetDevicesCountUsedTodayResponse resp = new GetDevicesCountUsedTodayResponse(count);
        return zsc.jaxbToElement(resp);
    }
    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        // Only a note is added, because the handler admits system admins and no finer right is
        // named.
        notes.add("Only system admins are allowed.");
    }

}
