// Stand-in for the host server's access control list: the rights that a grant on a folder gives.
package com.lorlanix.cs.mailbox;

public final class ACL {

    public static final short RIGHT_READ = 0x0001;
    public static final short RIGHT_WRITE = 0x0002;

    private ACL() {
    }
}
