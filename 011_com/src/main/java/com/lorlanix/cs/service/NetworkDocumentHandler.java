/*
 * Admin request handler that refuses work unless a license is installed, then passes the request
 * and context to the subclass's network-specific handler.
 */
package com.lorlanix.cs.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.license.LorlanixLicense;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;

import java.util.Map;

public abstract class NetworkDocumentHandler extends AdminDocumentHandler {
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        // A missing license denies the operation with the not-installed status text before any
        // subclass code runs.
        if (null == LicenseAdaptor.getInstance().getLicense())
            throw ServiceException.OPERATION_DENIED(LorlanixLicense.Status.NOT_INSTALLED.toString());
        return handleNetworkRequest(request, context);
    }
    public abstract Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException;
}
