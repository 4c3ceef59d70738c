// Stand-in for the host server's class of service.
package com.lorlanix.cs.account;

import java.util.Map;

public class Cos extends ZAttrCos {

    public Cos(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    public boolean isDefaultCos() {
        return "default".equals(getName());
    }
}
