// Stand-in for the host server's contact field names.
package com.lorlanix.common.mailbox;

public final class ContactConstants {

    public static final String A_email = "email";
    public static final String A_firstName = "firstName";
    public static final String A_lastName = "lastName";
    public static final String A_userCertificate = "userCertificate";

    public enum Attr {
        email, firstName, lastName, userCertificate
    }

    private ContactConstants() {
    }
}
