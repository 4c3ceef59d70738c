// Stand-in for the host server's user right (such as sendAs or sendOnBehalfOf) of an account's ACL.
package com.lorlanix.cs.account.accesscontrol;

public class Right {

    private final String desc;

    public Right(String desc) {
        this.desc = desc;
    }

    /** The right as an ACE names it. */
    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
