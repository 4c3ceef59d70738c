// Stand-in for the host server's access control entry of an account: a grantee (an account or a
// group, by id) and the right it holds, kept as "granteeId granteeType right" in lorlanixACE.
package com.lorlanix.cs.account.accesscontrol;

import java.util.Objects;

public class LorlanixACE {

    private final String grantee;
    private final String granteeType;
    private final Right right;
    private final String granteeDisplayName;

    LorlanixACE(String grantee, String granteeType, Right right, String granteeDisplayName) {
        this.grantee = grantee;
        this.granteeType = granteeType;
        this.right = right;
        this.granteeDisplayName = granteeDisplayName;
    }

    /** The grantee's id. */
    public String getGrantee() {
        return grantee;
    }

    /** usr for an account, grp for a group. */
    public String getGranteeType() {
        return granteeType;
    }

    public Right getRight() {
        return right;
    }

    /** The grantee's address, or its id when the directory no longer has it. */
    public String getGranteeDisplayName() {
        return granteeDisplayName;
    }

    /** The entry as lorlanixACE stores it. */
    String serialize() {
        return grantee + " " + granteeType + " " + right.getDesc();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LorlanixACE && serialize().equals(((LorlanixACE) o).serialize());
    }

    @Override
    public int hashCode() {
        return Objects.hash(serialize());
    }

    @Override
    public String toString() {
        return serialize();
    }
}
