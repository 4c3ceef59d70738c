// Stand-in for the host server's class of service as the directory holds it.
package com.lorlanix.cs.account.ldap.entry;

import com.lorlanix.cs.account.Cos;

import java.util.Map;

public class LdapCos extends Cos {

    public LdapCos(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }
}
