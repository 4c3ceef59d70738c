// Stand-in for the host server's group (distribution list): a named directory entry whose members
// are the addresses of its lorlanixMailForwardingAddress.
package com.lorlanix.cs.account;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Group extends NamedEntry {

    /** The attribute that holds the members' addresses. */
    public static final String A_MEMBER = "lorlanixMailForwardingAddress";

    public Group(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    /** The addresses of the group's members. */
    public Set<String> getAllMembersSet() {
        return new LinkedHashSet<>(Arrays.asList(getMultiAttr(A_MEMBER)));
    }
}
