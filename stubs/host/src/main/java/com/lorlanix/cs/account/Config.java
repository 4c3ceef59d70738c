// Stand-in for the host server's global config entry.
package com.lorlanix.cs.account;

import java.util.Map;

public class Config extends Entry {

    public Config(Map<String, ? extends Object> attrs) {
        super(attrs);
    }

    public String getNetworkLicense() {
        return getAttr(Provisioning.A_lorlanixNetworkLicense);
    }

    public String getNetworkActivation() {
        return getAttr(Provisioning.A_lorlanixNetworkActivation);
    }
}
