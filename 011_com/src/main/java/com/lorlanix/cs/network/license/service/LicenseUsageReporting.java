package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Map;

/**
 * Admin SOAP handler that starts a manual usage reporting run on this server, or gives the stats
 * of the last one, as the license tool's -ur run|status asks. Each stat is an attribute.
 */
public final class LicenseUsageReporting extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        String action = request.getElement("usageReportingAction").getText();
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(
                new String[] {"cmd", "LicenseUsageReporting", "usageReportingAction", action}, null));

        Element response = zsc.createElement(AdminConstants.LICENSE_USAGE_REPORTING_RESPONSE);
        for (Map.Entry<String, String> stat : LicenseAdaptor.getInstance().getLicenseUsageReportingStats(action).entrySet()) {
            response.addAttribute(stat.getKey(), stat.getValue());
        }
        return response;
    }
}
