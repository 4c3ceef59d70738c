// Stand-in for the host server's domain.
package com.lorlanix.cs.account;

import java.util.Map;

public class Domain extends NamedEntry {

    public Domain(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }
}
