// Stand-in for the host server's admin right.
package com.lorlanix.cs.account.accesscontrol;

public class AdminRight {

    /** The pseudo-right of what only system admins may do. */
    public static final AdminRight PR_SYSTEM_ADMIN_ONLY = new AdminRight("PSEUDO_SYSTEM_ADMIN_ONLY");

    private final String name;

    public AdminRight(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
