/*
 * Runs a license-limit check on each incoming request, then passes the request and its context
 * unchanged to a subclass hook that does the real work.
 */
package com.lorlanix.cs.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.Element;

import java.util.Map;

public abstract class NetworkDocumentHandler extends AdminDocumentHandler {
    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        // License limits are enforced before the subclass handles the request
        LicenseManager.checkLimits();
        return handleNetworkRequest(request, context);
    }
    /**
     * Subclasses put their request logic here; it is reached only after checkLimits returns
     * normally.
     */
    public abstract Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException;
}
