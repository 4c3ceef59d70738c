/*
 * Plugs license enforcement into the server at startup: init registers the admin and account
 * license SOAP handlers under their servlet names, adds a license filter to the IMAP server's
 * connection pipeline, and starts the shared license manager. destroy does nothing, and getName
 * identifies the extension as "license".
 */
package com.lorlanix.cs.network.license;

import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.imap.NioImapServer;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.network.license.service.ImapLicenseFilter;
import com.lorlanix.cs.network.license.service.LicenseAdminService;
import com.lorlanix.cs.network.license.service.LicenseService;
import com.lorlanix.cs.server.NioServer;
import com.lorlanix.soap.SoapServlet;

public final class LicenseExtension implements LorlanixExtension {
    @Override
    public void init() {
        SoapServlet.addService("AdminServlet", new LicenseAdminService());
        SoapServlet.addService("SoapServlet", new LicenseService());
        NioServer.addFilter(NioImapServer.class, new ImapLicenseFilter());
        LicenseManager.getInstance().start();
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getName() {
        return "license";
    }
}
