/*
 * Looks up host names: the deployment host from the local ldap_host setting, and the license
 * daemon server host from the global provisioning config.
 */
package com.lorlanix.cs.license.utils;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;

public class HostUtils {

    public static String getDeploymentHost() {
        return LC.ldap_host.value();
    }

    public static String getLdsHost() {
        String licenseServerHost = "";
        try {
            Config config = Provisioning.getInstance().getConfig();
            licenseServerHost = config.getLicenseDaemonServerHost();
        } catch (ServiceException e) {
            LorlanixLog.system.warn("Failed to fetch the License Daemon Server Host");
        }
        return licenseServerHost;
    }
}
