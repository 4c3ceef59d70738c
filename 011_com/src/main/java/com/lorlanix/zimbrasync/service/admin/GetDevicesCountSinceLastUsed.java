/*
 * Admin handler for system admins that reads a last-used date from the request and answers with
 * the count of mobile devices Device.countMobileDevicesSinceLastUsed returns for it.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.message.GetDevicesCountSinceLastUsedRequest;
import com.lorlanix.soap.admin.message.GetDevicesCountSinceLastUsedResponse;
import com.lorlanix.zimbrasync.Device;

import java.util.List;
import java.util.Map;

public class GetDevicesCountSinceLastUsed extends NetworkDocumentHandler {
    
    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        GetDevicesCountSinceLastUsedRequest req = (GetDevicesCountSinceLastUsedRequest)JaxbUtil.elementToJaxb(request);
        // The date string is passed on as received. Unlike GetDeviceStatus, no format check is
        // made here, so any parsing is left to the Device method.
        String sinceLastUsed = req.getLastUsedDate().getDate();
        int count = Device.countMobileDevicesSinceLastUsed(sinceLastUsed);
        GetDevicesCountSinceLastUsedResponse resp = new GetDevicesCountSinceLastUsedResponse(count);
        return zsc.jaxbToElement(resp);
    }
    
    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        // Documents the system-admin restriction only; no related rights are listed.
        notes.add("Only system admins are allowed.");
    }
}
