// Stand-in for the host server's guest account: someone who is not logged in (the anonymous guest),
// who reaches only what is shared with the public.
package com.lorlanix.cs.account;

import java.util.Collections;

public class GuestAccount extends Account {

    /** The anonymous guest, whose id public grants name. */
    public static final GuestAccount ANONYMOUS_ACCT = new GuestAccount("public", "public");

    public GuestAccount(String name, String id) {
        super(name, id, Collections.emptyMap());
    }
}
