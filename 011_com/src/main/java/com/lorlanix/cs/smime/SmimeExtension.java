/*
 * Sets up the S/MIME extension. init registers it with the license checker and adds the S/MIME
 * SOAP service to the SOAP servlet. It then installs SmimeCryptoHandler as the S/MIME handler,
 * registers the certificate folder listener and adds a unit test to the test suite, in that order.
 * destroy removes only the SOAP service. getEntitlementCode ties the extension to the
 * SMIME_ACCOUNTS_LIMIT license feature.
 */
package com.lorlanix.cs.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicensedExtension;
import com.lorlanix.cs.license.LorlanixExtensionLicenseChecker;
import com.lorlanix.cs.mailbox.MailboxListener;
import com.lorlanix.cs.service.smime.SmimeService;
import com.lorlanix.qa.unittest.TestSaveSmimeCertificateRequest;
import com.lorlanix.qa.unittest.LorlanixSuite;
import com.lorlanix.soap.SoapServlet;

public class SmimeExtension implements LorlanixExtension, LicensedExtension {

    private static final String SOAP_SERVLET = "SoapServlet";
    public static final String EXTENSION_NAME_SMIME = "smime";
    private SmimeService smimeService;

    @Override
    public void init() throws ExtensionException, ServiceException {
        smimeService = new SmimeService();
        try {
            // A license registration failure is rethrown as a ServiceException, which stops init
            // before the service, handler or listener is registered.
            LorlanixExtensionLicenseChecker.register(this);
        } catch (ExtensionException e) {
            throw ServiceException.FAILURE("Error while loading extension", e);
        }

        SoapServlet.addService(SOAP_SERVLET, smimeService);
        SmimeHandler handler = new SmimeCryptoHandler();
        SmimeHandler.registerHandler(handler);
        LorlanixLog.smime.debug("SmimeExtension : registered handler = SmimeCryptoHandler");
        MailboxListener certListener = new SmimeCertificateListener();
        MailboxListener.register(certListener);
        LorlanixLog.smime.debug("SmimeExtension : registered listener = SmimeCertificateListener");
        addUnitTests();
    }

    private void addUnitTests() {
        try {
            // NoClassDefFoundError is caught so that a deployment without the test classes still
            // initializes, with only a debug message logged.
            LorlanixSuite.addTest(TestSaveSmimeCertificateRequest.class);
        } catch (NoClassDefFoundError e) {
            LorlanixLog.test.debug("SmimeExtension : Unable to load unit test.", e);
        }
    }

    @Override
    public void destroy() {
        // Only the SOAP service is removed here; the handler and listener registered in init are
        // not unregistered.
        SoapServlet.removeService(SOAP_SERVLET, smimeService);
    }

    @Override
    public String getName() {
        return EXTENSION_NAME_SMIME;
    }

    @Override
    public String getEntitlementCode() {
        return Feature.SMIME_ACCOUNTS_LIMIT.getCode();
    }

}
