/*
 * Returns the full license picture to an administrator. The reply holds the license's own
 * name/value items, the activation items when the license is active, and an info block of server
 * facts: version, fingerprint, status, account counts and server time. Any admin may call it, and
 * the call fails outright when the installed license is not valid.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseActivation;
import com.lorlanix.cs.license.LicenseException;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.List;
import java.util.Map;

public final class GetLicense extends AdminDocumentHandler {

    @Override
    public boolean domainAuthSufficient(Map<String, Object> context) {
        return true;
    }

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        LicenseManager lm = LicenseManager.getInstance();
        License license;
        // A LicenseException while loading becomes a generic FAILURE fault that keeps it as the
        // cause.
        try {
            license = lm.getLicense();
        } catch (LicenseException e) {
            throw ServiceException.FAILURE("error occurred getting license", e);
        }

        // The call is logged before the validity check, so requests that then fail are still
        // recorded.
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(new String[] { "cmd", "GetLicense" }, null));

        if (!license.isValid()) {
            throw ServiceException.FAILURE("there is no license installed in the system", null);
        }
        Element response = zsc.createElement(AdminConstants.GET_LICENSE_RESPONSE);
        Element lic = response.addElement("license");
        Element el;
        // Each license item becomes an attr element whose name attribute is the key and whose text
        // is the value.
        for (Map.Entry<String, String> item : license.getItems().entrySet()) {
            el = lic.addElement("attr");
            el.addAttribute("name", item.getKey());
            el.setText(item.getValue());
        }

        // When isActive is false, the response has no activation element at all, rather than an
        // empty one.
        if (license.isActive()) {
            LicenseActivation activation = license.getActivation();
            Element att = response.addElement("activation");
            for (Map.Entry<String, String> item : activation.getItems().entrySet()) {
                el = att.addElement("attr");
                el.addAttribute("name", item.getKey());
                el.setText(item.getValue());
            }
        }

        // Every info value is sent as text. The counts and ServerTime (milliseconds since the
        // epoch) are converted with Long.toString, so a count of 250 appears as "250".
        Element info = response.addElement("info");
        Element attr = info.addElement("attr");
        attr.addAttribute("name", "Version");
        attr.setText(BuildInfo.VERSION);
        attr = info.addElement("attr");
        attr.addAttribute("name", "Fingerprint");
        attr.setText(lm.getFingerprint());
        attr = info.addElement("attr");
        attr.addAttribute("name", "Status");
        attr.setText(license.getStatus().name());
        attr = info.addElement("attr");
        attr.addAttribute("name", "TotalAccounts");
        attr.setText(Long.toString(lm.getAccountCount()));
        attr = info.addElement("attr");
        attr.addAttribute("name", "ArchivingAccounts");
        attr.setText(Long.toString(lm.getArchivingCount()));
        attr = info.addElement("attr");
        attr.addAttribute("name", "ServerTime");
        attr.setText(Long.toString(System.currentTimeMillis()));
        attr = info.addElement("attr");
        attr.addAttribute("name", "TotalLorlanixXAccounts");
        attr.setText(Long.toString(lm.getLorlanixXAccountCount()));
        return response;
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        notes.add("Do not need any right, all admins are allowed.");
    }
}
