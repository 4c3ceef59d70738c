/*
 * Handles the admin request that activates the installed license. After the install-license right
 * check, it refuses when no usable license is installed. It then activates either from an uploaded
 * file named by the request's aid or by letting the license manager fetch the activation itself. A
 * license cache flush for all servers is then proxied through the local server, and the response
 * carries only the current server time.
 */
package com.lorlanix.cs.network.license.service;

import com.google.common.io.Closeables;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.service.FileUploadServlet;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.admin.type.CacheEntryType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class ActivateLicense extends AdminDocumentHandler {

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_installZCSLicense);
    }

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, Rights.Admin.R_installZCSLicense);

        // Activation needs an existing license: NOT_INSTALLED and INVALID fail with the status
        // name as the message, and every other status falls through to activation.
        License.Status status = LicenseManager.getInstance().getLicense().getStatus();
        switch (status) {
            case NOT_INSTALLED:
            case INVALID:
                throw ServiceException.FAILURE(status.toString(), null);
        }

        Element content = request.getElement("content");
        String aid = content.getAttribute("aid", null);
        if (aid != null) {
            // activate from the uploaded activation file if one is specified
            FileUploadServlet.Upload upload = FileUploadServlet.fetchUpload(zsc.getAuthtokenAccountId(), aid,
                    zsc.getAuthToken());
            try {
                InputStream src = upload.getInputStream();
                try {
                    LicenseManager.getInstance().activateLicense(src);
                } finally {
                    // The stream is closed first; the outer finally then deletes the upload
                    // whether activation succeeded or threw, so a failed attempt needs a fresh
                    // upload.
                    Closeables.closeQuietly(src);
                }
            } catch (IOException e) {
                throw ServiceException.FAILURE("failed to upload activation file", e);
            } finally {
                FileUploadServlet.deleteUpload(upload);
            }
        } else {
            // otherwise we try to fetch it
            LicenseManager.getInstance().activateLicense();
        }
        
        // aid is logged as null when the manager fetched the activation itself.
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(
                new String[] {"cmd", "ActivateLicense", "aid", aid}, null));
        
        
        // make sure all servers have the latest data
        Element flushRequest = zsc.createElement(AdminConstants.FLUSH_CACHE_REQUEST);
        Element cache = flushRequest.addElement("cache");
        cache.addAttribute("type", CacheEntryType.license.toString());
        cache.addAttribute("allServers", true);
        // One request with allServers set to true, sent via the local server, reaches every
        // server's license cache, so other nodes stop serving the old license data.
        proxyRequest(flushRequest, context, Provisioning.getInstance().getLocalServer());
        
        Element response = zsc.createElement(AdminConstants.ACTIVATE_LICENSE_RESPONSE);
        response.addAttribute("serverTime", System.currentTimeMillis());
        return response;
    }

}
