/*
 * Hooks two-factor authentication into the server as a licensed extension. `init` first registers
 * with the license checker, then adds the user and admin SOAP services. It then sets the
 * local-config default for the two-factor factory class to the extension's own implementation and
 * passes null to `TwoFactorAuth.setFactory`. Finally it registers a password-change listener and
 * adds test classes to the suite. `destroy` restores the default factory name, passes null to
 * `setFactory` again and removes both services.
 */
package com.lorlanix.cs.twofactor;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseException;
import com.lorlanix.cs.license.LicensedExtension;
import com.lorlanix.cs.license.LorlanixExtensionLicenseChecker;
import com.lorlanix.cs.twofactor.app.LorlanixAppSpecificPasswords;
import com.lorlanix.qa.unittest.TestAppSpecificPasswords;
import com.lorlanix.qa.unittest.TestTrustedToken;
import com.lorlanix.qa.unittest.TestTwoFactorAuth;
import com.lorlanix.qa.unittest.TestTwoFactorAuthAdmin;
import com.lorlanix.qa.unittest.LorlanixSuite;
import com.lorlanix.soap.SoapServlet;

public class TwoFactorAuthExtension implements LorlanixExtension, LicensedExtension {
    public static final String EXTENSION_NAME_2FA = "twofactorauth";
    /**
     * Factory class names kept as strings; `init` and `destroy` swap these into the local-config
     * default, so the setting names a class rather than holding an instance.
     */
    private static final String IMPL_2FA_FACTORY_NAME = "com.lorlanix.cs.twofactor.LorlanixTwoFactorAuth$AuthFactory";
    private static final String DEFAULT_2FA_FACTORY_NAME = "com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth$DefaultFactory";

    private static final String SOAP_SERVLET = "SoapServlet";
    private static final String ADMIN_SERVLET = "AdminServlet";

    @Override
    public String getName() {
        return EXTENSION_NAME_2FA;
    }

    @Override
    public String getEntitlementCode() {
        // The entitlement code binds this extension to the multi-factor-auth license feature.
        return Feature.MULTI_FACTOR_AUTH_ENABLED.getCode();
    }
    
    @Override
    public void init() throws ExtensionException, ServiceException {
        try {
            // License registration runs first, so a `LicenseException`, rethrown as
            // `ExtensionException`, stops `init` before any service, factory setting or listener
            // is installed.
            LorlanixExtensionLicenseChecker.register(this);
        } catch (LicenseException e) {
            throw new ExtensionException(e.getMessage(), e);
        }
        SoapServlet.addService(SOAP_SERVLET, new TwoFactorAuthService());
        SoapServlet.addService(ADMIN_SERVLET, new TwoFactorAuthAdminService());
        // The default factory name is changed before `setFactory(null)` runs.
        LC.lorlanix_class_two_factor_auth_factory.setDefault(IMPL_2FA_FACTORY_NAME);
        TwoFactorAuth.setFactory(null);
        setChangePasswordListener();
        initUnitTests();
    }

    @Override
    public void destroy() {
        // Puts back the default factory name that `init` replaced, then calls `setFactory(null)`
        // in the same order as `init`.
        LC.lorlanix_class_two_factor_auth_factory.setDefault(DEFAULT_2FA_FACTORY_NAME);
        TwoFactorAuth.setFactory(null);
        SoapServlet.removeService(SOAP_SERVLET, new TwoFactorAuthService());
        SoapServlet.removeService(ADMIN_SERVLET, new TwoFactorAuthAdminService());
    }

    private void setChangePasswordListener() {
        ChangePasswordListener.InternalChangePasswordListenerId cplId;
        cplId = ChangePasswordListener.InternalChangePasswordListenerId.CPL_REVOKE_APP_PASSWORDS;
        // Registered under the CPL_REVOKE_APP_PASSWORDS id, so a password change calls into
        // LorlanixAppSpecificPasswords.
        ChangePasswordListener.registerInternal(cplId, new LorlanixAppSpecificPasswords.TwoFactorPasswordChange());
    }

    private void initUnitTests() {
        try {
            LorlanixSuite.addTest(TestTwoFactorAuth.class);
            LorlanixSuite.addTest(TestTwoFactorAuthAdmin.class);
            LorlanixSuite.addTest(TestAppSpecificPasswords.class);
            LorlanixSuite.addTest(TestTrustedToken.class);
        } catch (NoClassDefFoundError e) {
            LorlanixLog.test.debug("Unable to load two-factor auth unit tests.", e);
        }
    }
}
