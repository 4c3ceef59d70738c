/*
 * Adds the HSM and store manager SOAP services to the admin servlet when the extension loads, and
 * removes them when it is destroyed. Initialization stops with an exception if the local server
 * has network modules NG enabled. Otherwise it registers the extension with the license checker,
 * which uses the entitlement code from getEntitlementCode, before any service is added.
 */
package com.lorlanix.cs.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicensedExtension;
import com.lorlanix.cs.license.LorlanixExtensionLicenseChecker;
import com.lorlanix.cs.license.LorlanixNetworkExtension;
import com.lorlanix.cs.service.StoreManagerSoapService;
import com.lorlanix.cs.service.hsm.HsmService;
import com.lorlanix.qa.unittest.TestBlobMover;
import com.lorlanix.qa.unittest.TestHsm;
import com.lorlanix.qa.unittest.LorlanixSuite;
import com.lorlanix.soap.SoapServlet;

public class HsmInitializer extends LorlanixNetworkExtension implements LicensedExtension {
    private static final String ADMIN_SERVLET_NAME = "AdminServlet";

    private HsmService hsmService;
    private StoreManagerSoapService storeManagerSoapService;

    @Override
    public void initNetworkExtension() throws ServiceException {
        // Checked first, so nothing is registered or added while this mode is on.
        if(Provisioning.getInstance().getLocalServer().isNetworkModulesNGEnabled()) {
            throw ServiceException.NETWORK_MODULES_NG_ENABLED("NetworkNG module enabled.");
        }

        /*
         * register this extension with the license checker
         */
        try {
            LorlanixExtensionLicenseChecker.register(this);
        } catch(ExtensionException e) {
            throw ServiceException.FAILURE("Error while loading extension", e);
        }
        
        hsmService = new HsmService();
        storeManagerSoapService = new StoreManagerSoapService();
        SoapServlet.addService(ADMIN_SERVLET_NAME, hsmService);
        SoapServlet.addService(ADMIN_SERVLET_NAME, storeManagerSoapService);
        // Test classes are added to the suite only when they can be loaded; a NoClassDefFoundError
        // is logged at debug level and loading goes on.
        try {
            LorlanixSuite.addTest(TestBlobMover.class);
            LorlanixSuite.addTest(TestHsm.class);
        } catch (NoClassDefFoundError e) {
            // Ignore error; the unit test classes may not be available.
            LorlanixLog.test.debug("Unable to load LorlanixHSM unit tests.", e);
        }
    }

    @Override
    public void destroy() {
        // Aborting only sets the running mover's abort flag; destroy does not wait for the thread
        // to stop before it removes the services.
        if (BlobMoverThread.isRunning()) {
            BlobMoverThread.abort();
        }
        SoapServlet.removeService(ADMIN_SERVLET_NAME, hsmService);
        SoapServlet.removeService(ADMIN_SERVLET_NAME, storeManagerSoapService);
    }

    @Override
    public String getName() {
        return "hsm";
    }
    
    @Override
    public String getEntitlementCode() {
        return Feature.STORAGE_MANAGEMENT_ENABLED.getCode();
    }
}
