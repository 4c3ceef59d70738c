/*
 * Lazily builds a single admin SoapProvisioning from local config and returns that same instance
 * to every later caller.
 */
package com.lorlanix.restore.ngbackup.soap;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.soap.SoapProvisioning;

public class SoapProvisioningFactory
{

    /**
     * volatile lets the unlocked first null check see an instance fully published by the thread
     * that built it.
     */
    private static volatile SoapProvisioning provInstance;

    private SoapProvisioningFactory() {
    }


    public static SoapProvisioning getInstance() throws ServiceException {
        if (provInstance == null) {
            synchronized (SoapProvisioningFactory.class) {
                // In case two threads get here at the same time
                if (provInstance == null) {

                    String adminServiceURL = String.format("%s%s:%s",LC.lorlanix_admin_service_scheme.value(),
                            LC.lorlanix_server_hostname.value(), LC.lorlanix_admin_service_port.value());

                    // If building throws, the field stays null, so the next call tries again.
                    provInstance = SoapUtils.buildAdminSoapProvisioning( adminServiceURL,
                            LC.lorlanix_ldap_user.value(), LC.lorlanix_ldap_password.value());
                }
            }
        }
        return provInstance;
    }
}
