// Stand-in for the host server's account entry: a name, an id and its attributes.
package com.lorlanix.cs.account;

import java.util.Map;

public class Account extends Entry {

    private final String name;
    private final String id;

    public Account(String name, String id, Map<String, ? extends Object> attrs) {
        super(attrs);
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isIsSystemResource() {
        return getBooleanAttr(Provisioning.A_lorlanixIsSystemResource, false);
    }

    public boolean isIsExternalVirtualAccount() {
        return getBooleanAttr(Provisioning.A_lorlanixIsExternalVirtualAccount, false);
    }

    public boolean isCalendarResource() {
        return getAttr(Provisioning.A_lorlanixCalResType) != null;
    }
}
