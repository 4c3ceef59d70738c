/*
 * Plugs the EWS service into the server's extension framework. init registers the extension with
 * the license checker and registers an HTTP handler that forwards GET, POST and OPTIONS requests
 * to one EwsCXFServlet. It then loads the well-known time zones from the configured file and
 * registers listeners for password and two-factor changes. The handler initializes its servlet
 * with a minimal hand-built ServletConfig and then creates the sync state cache. The extension's
 * destroy unregisters it from the dispatcher, while the handler's destroy shuts the servlet down.
 */
package com.lorlanix.ews;

import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicensedExtension;
import com.lorlanix.cs.license.LorlanixExtensionLicenseChecker;
import com.lorlanix.ews.auth.LorlanixAuthentication;
import com.lorlanix.ews.sync.SyncStateCache;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LorlanixEws implements LorlanixExtension, LicensedExtension {

    /*
     * Name of the extension.
     */
    private static final String EXT_NAME = "zimbraews";

    /**
     * Each handler owns one servlet instance, and init(ext) must complete before requests arrive
     * because the endpoint is only published when the servlet initializes.
     */
    public static class EwsHttpHandler extends ExtensionHttpHandler {

        private final EwsCXFServlet servlet = new EwsCXFServlet();

        /**
         * Processes requests for <code>OPTIONS</code> HTTP method.
         * 
         * @param req servlet request
         * @param resp servlet resonse
         */
        @Override
        public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            servlet.invoke(req, resp);
        }

        public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            servlet.invoke(req, resp);
        }

        @Override
        public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            servlet.invoke(req, resp);
        }

        @Override
        public void init(LorlanixExtension ext) throws ServiceException {
            super.init(ext);

            try {
                // The servlet gets a fixed name, a null servlet context and null parameter names;
                // the only parameter answered is ignore.servlet.context.resolver, returned as
                // TRUE, and every other name yields null.
                servlet.init(new ServletConfig() {

                    @Override
                    public String getServletName() {
                        return "LorlanixEwsCXFServlet";
                    }

                    @Override
                    public ServletContext getServletContext() {
                        return null;
                    }

                    @Override
                    public Enumeration getInitParameterNames() {
                        return null;
                    }

                    @Override
                    public String getInitParameter(String name) {
                        if (name.equals("ignore.servlet.context.resolver")) {
                            return "TRUE";
                        }
                        return null;
                    }
                });
            }
            catch (ServletException e) {
                LorlanixLog.ews.errorQuietly("Error initializing LorlanixEWS extension", e);
                // The original ServletException is logged on the line above, and only its message
                // is carried forward, since the cause passed here is null.
                throw ServiceException.FAILURE("Cannot start LorlanixEWS extension servlet " + e.getMessage(), null);
            }

            // Initialize the sync state cache. There's no need to keep track of a reference to it.
            SyncStateCache.getInstance();
        }

        /**
         * Unlike the extension's destroy, this shuts down the CXF servlet itself.
         */
        public void destroy() {
            LorlanixLog.ews.info("Destroying CXF servlet.");
            servlet.destroy();
        }
    }

    @Override
    public String getName() {
        return EXT_NAME;
    }

    @Override
    public String getEntitlementCode() {
        return Feature.EWS_ACCOUNTS_LIMIT.getCode();
    }

    @Override
    public void destroy() {
        ExtensionDispatcherServlet.unregister(this);
        LorlanixLog.ews.info("LorlanixEws extension destroyed.");
    }

    /**
     * Steps run in order and stop at the first failure. A license registration error is rethrown
     * as a ServiceException before anything else is registered, while a time zone load failure
     * surfaces only after the HTTP handler has already been registered.
     */
    public void init() throws ServiceException, ExtensionException {

        try {
            LorlanixExtensionLicenseChecker.register(this);
        }
        catch (ExtensionException e) {
            throw ServiceException.FAILURE("Error while loading extension", e);
        }

        EwsHttpHandler httpHandler = new EwsHttpHandler();

        ExtensionDispatcherServlet.register(this, httpHandler);
        String tzFilePath = LC.timezone_file.value();
        File tzFile = new File(tzFilePath);
        try {
            // An I/O error and a ServiceException from loading are both wrapped in a new
            // ServiceException whose message names the file path.
            WellKnownTimeZones.loadFromFile(tzFile);
        }
        catch (IOException | ServiceException e) {
            throw ServiceException.FAILURE("Unable to load timezones during EWS initialization " + tzFilePath, e);
        }

        // Add an internal change password listener that will clear EWS password cache entry if password is changed
        ChangePasswordListener.InternalChangePasswordListenerId cplId =
            ChangePasswordListener.InternalChangePasswordListenerId.CPL_REMOVE_EWS_PWD_CACHE_ENTRY;
        ChangePasswordListener.registerInternal(cplId, new LorlanixAuthentication.EwsPasswordChangeListener());

        TwoFactorAuth.TwoFactorChangeListener.register("ewstwofactorauth",
            new LorlanixAuthentication.EwsTwoFactorChangeListener());

        LorlanixLog.ews.info("LorlanixEws extension initialized.");
    }

}
