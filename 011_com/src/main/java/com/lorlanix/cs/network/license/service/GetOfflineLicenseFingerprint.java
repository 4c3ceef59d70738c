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
 * Admin SOAP handler that gets the offline activation or deactivation certificates of the product
 * and network license codes from the license daemon, as the license tool's -oc and -da ask.
 */
public final class GetOfflineLicenseFingerprint extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        String certActionType = request.getElement("certActionType").getText();
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(
                new String[] {"cmd", "GetOfflineLicenseFingerprint", "certActionType", certActionType}, null));

        Map<String, String> fingerprints = LicenseAdaptor.getInstance().getOfflineLicenseRequestCert(
                getLicenseCode(request, "productLicenseCode"), getLicenseCode(request, "networkLicenseCode"),
                certActionType);
        // networkActivationFingerprint and productActivationFingerprint, each only when the daemon
        // returned it.
        Element response = zsc.createElement(AdminConstants.GET_OFFLINE_LICENSE_FINGERPRINT_RESPONSE);
        for (Map.Entry<String, String> fingerprint : fingerprints.entrySet()) {
            response.addAttribute(fingerprint.getKey(), fingerprint.getValue());
        }
        return response;
    }

    /** A code the tool was not given comes as an empty element, and is passed on as null. */
    private static String getLicenseCode(Element request, String name) {
        Element code = request.getOptionalElement(name);
        return code == null || code.getText().isEmpty() ? null : code.getText();
    }
}
