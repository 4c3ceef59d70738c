// Stand-in for the host server's provisioning: the directory's entries, kept in memory, and the
// validators that the program registers.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Provisioning {

    public static final String A_lorlanixNetworkLicense = "lorlanixNetworkLicense";
    public static final String A_lorlanixNetworkActivation = "lorlanixNetworkActivation";
    public static final String A_lorlanixIsSystemResource = "lorlanixIsSystemResource";
    public static final String A_lorlanixIsExternalVirtualAccount = "lorlanixIsExternalVirtualAccount";
    public static final String A_lorlanixCalResType = "lorlanixCalResType";

    private static Provisioning singleton;

    private final Config config = new Config(null);
    protected final List<ProvisioningValidator> validators = new CopyOnWriteArrayList<>();

    public static synchronized Provisioning getInstance() {
        if (singleton == null) {
            singleton = new Provisioning();
        }
        return singleton;
    }

    public Config getConfig() throws ServiceException {
        return config;
    }

    public void register(ProvisioningValidator validator) {
        validators.add(validator);
    }

    public interface ProvisioningValidator {
        void validate(Provisioning prov, String action, Object... args) throws ServiceException;

        void refresh();
    }
}
