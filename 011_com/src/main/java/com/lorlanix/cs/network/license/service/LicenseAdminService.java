/*
 * Registers the admin-facing license handlers with a SOAP dispatcher, mapping each request name to
 * its own new handler instance. It also binds the account GetInfo request to the license-aware
 * GetInfo.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

public final class LicenseAdminService implements DocumentService {

    /**
     * Names the licensable client features. CheckLicense parses request features against these
     * names and GetInfo reports them, so renaming a constant changes the values seen on the wire.
     */
    enum Feature {
        MAPI, MOBILESYNC, ISYNC, SMIME, BES, VOICE, EWS, TOUCHCLIENT, HAB, ZIMBRAMODERNDESKTOP, ZIMBRAMOBILEAPP
    }

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AdminConstants.INSTALL_LICENSE_REQUEST, new InstallLicense());
        dispatcher.registerHandler(AdminConstants.ACTIVATE_LICENSE_REQUEST, new ActivateLicense());
        dispatcher.registerHandler(AdminConstants.GET_LICENSE_REQUEST, new GetLicense());
        dispatcher.registerHandler(AdminConstants.GET_OFFLINE_LICENSE_FINGERPRINT_REQUEST, new GetOfflineLicenseFingerprint());
        dispatcher.registerHandler(AdminConstants.LICENSE_CACHE_SOAP_SERVICE_REQUEST, new LicenseCacheSoapService());
        dispatcher.registerHandler(AdminConstants.LICENSE_USAGE_REPORTING_REQUEST, new LicenseUsageReporting());
        dispatcher.registerHandler(AccountConstants.GET_INFO_REQUEST, new GetInfo());
    }
}
