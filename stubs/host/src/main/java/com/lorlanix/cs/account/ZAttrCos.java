// Stand-in for the host server's attribute accessors of a class of service.
package com.lorlanix.cs.account;

import java.util.Map;

public abstract class ZAttrCos extends NamedEntry {

    protected ZAttrCos(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }
}
