/*
 * Installs a license file that an administrator has uploaded. After the install-license right
 * check, the request's content aid names the upload, whose stream is handed to the license
 * manager. The upload is removed whatever the outcome, and the response reports the installed
 * license's validity range and the server time.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class InstallLicense extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, Rights.Admin.R_installZCSLicense);

        Element content = request.getElement("content");
        // aid is read with no default, unlike ActivateLicense where it is optional.
        String attachId = content.getAttribute("aid");
        LicenseManager lm = LicenseManager.getInstance();
        FileUploadServlet.Upload up = FileUploadServlet.fetchUpload(zsc.getAuthtokenAccountId(), attachId,
                zsc.getAuthToken());

        try {
            InputStream is = up.getInputStream();
            try {
                lm.installLicense(is);
            } finally {
                // The stream is closed before an IOException turns into a FAILURE fault, and the
                // outer finally deletes the upload last.
                ByteUtil.closeStream(is);
            }
        } catch (IOException e) {
            throw ServiceException.FAILURE("error reading uploaded license", e);
        } finally {
            FileUploadServlet.deleteUpload(up);
        }

        LorlanixLog.security.info(LorlanixLog
                .encodeAttrs(new String[] { "cmd", "InstallLicense", "aid", attachId }, null));

        // The license is read only after installLicense returns, so validFrom and validUntil come
        // from the manager's current license.
        License license = lm.getLicense();
        Element response = zsc.createElement(AdminConstants.INSTALL_LICENSE_RESPONSE);
        response.addAttribute("validFrom", license.getValidFrom());
        response.addAttribute("validUntil", license.getValidUntil());
        response.addAttribute("serverTime", System.currentTimeMillis());
        return response;
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_installZCSLicense);
    }
}
