// Stand-in for the host server's server entry.
package com.lorlanix.cs.account;

import java.util.Map;

public class Server extends NamedEntry {

    public Server(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    public String getServiceHostname() {
        return getAttr("lorlanixServiceHostname", getName());
    }

    public int getAdminPort() {
        return getIntAttr("lorlanixAdminPort", 7071);
    }
}
