package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.LicenseInfoCacheService;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Map;

/**
 * Admin SOAP handler that reloads the server's cached license status and details from the license
 * daemon, as the license tool's -rc asks.
 */
public final class LicenseCacheSoapService extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(new String[] {"cmd", "LicenseCacheSoapService"}, null));

        Element response = zsc.createElement(AdminConstants.LICENSE_CACHE_SOAP_SERVICE_RESPONSE);
        response.addAttribute("cacheRefreshed", LicenseInfoCacheService.refreshLicenseCache());
        return response;
    }
}
