// Stand-in for the host server's access control list: the rights that a grant on a folder gives.
package com.lorlanix.cs.mailbox;

public final class ACL {

    public static final short RIGHT_READ = 0x0001;
    public static final short RIGHT_WRITE = 0x0002;
    public static final short RIGHT_INSERT = 0x0004;
    public static final short RIGHT_DELETE = 0x0008;
    public static final short RIGHT_ACTION = 0x0010;
    public static final short RIGHT_ADMIN = 0x0100;
    public static final short RIGHT_PRIVATE = 0x0400;

    /** The kinds of grantee: an account, a group, anyone signed in, a domain's or a class of service's accounts, ... */
    public static final byte GRANTEE_USER = 1;
    public static final byte GRANTEE_GROUP = 2;
    public static final byte GRANTEE_AUTHUSER = 3;
    public static final byte GRANTEE_DOMAIN = 4;
    public static final byte GRANTEE_COS = 5;
    public static final byte GRANTEE_GUEST = 6;
    public static final byte GRANTEE_PUBLIC = 7;
    public static final byte GRANTEE_KEY = 8;

    /** The letters of the rights, in their order: read, write, insert, delete, action, admin, private. */
    private static final String LETTERS = "rwidxap";
    private static final short[] RIGHTS = { RIGHT_READ, RIGHT_WRITE, RIGHT_INSERT, RIGHT_DELETE, RIGHT_ACTION,
            RIGHT_ADMIN, RIGHT_PRIVATE };

    /** The rights of a string of their letters ("rwidxa", ...); an unknown letter is refused. */
    public static short stringToRights(String letters) throws com.lorlanix.common.service.ServiceException {
        short rights = 0;
        if (letters != null) {
            for (char c : letters.toCharArray()) {
                int i = LETTERS.indexOf(c);
                if (i < 0) {
                    throw com.lorlanix.common.service.ServiceException.INVALID_REQUEST("unknown right: " + c, null);
                }
                rights |= RIGHTS[i];
            }
        }
        return rights;
    }

    /** The letters of the rights, in their order ("" for none). */
    public static String rightsToString(short rights) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < RIGHTS.length; i++) {
            if ((rights & RIGHTS[i]) != 0) {
                sb.append(LETTERS.charAt(i));
            }
        }
        return sb.toString();
    }

    /** One grant: the grantee (by id, with its kind and name) and the rights it has. */
    public static class Grant {
        private final String granteeId;
        private final byte granteeType;
        private final String granteeName;
        private final short rights;

        public Grant(String granteeId, byte granteeType, String granteeName, short rights) {
            this.granteeId = granteeId;
            this.granteeType = granteeType;
            this.granteeName = granteeName;
            this.rights = rights;
        }

        public String getGranteeId() {
            return granteeId;
        }

        public byte getGranteeType() {
            return granteeType;
        }

        /** The grantee's name (an account's address), or its id when it has no name. */
        public String getGranteeName() {
            return granteeName != null ? granteeName : granteeId;
        }

        public short getGrantedRights() {
            return rights;
        }

        @Override
        public String toString() {
            return granteeId + ":" + rightsToString(rights);
        }
    }

    private final java.util.List<Grant> grants;

    ACL(java.util.List<Grant> grants) {
        this.grants = new java.util.ArrayList<>(grants);
    }

    public java.util.List<Grant> getGrants() {
        return new java.util.ArrayList<>(grants);
    }

    /**
     * The rights that the grants give the account: its own grant's, those of its domain and class
     * of service, of all signed-in users and of the public; 0 for none.
     */
    public short getGrantedRights(com.lorlanix.cs.account.Account account)
            throws com.lorlanix.common.service.ServiceException {
        short rights = 0;
        for (Grant grant : grants) {
            if (matches(grant, account)) {
                rights |= grant.getGrantedRights();
            }
        }
        return rights;
    }

    private static boolean matches(Grant grant, com.lorlanix.cs.account.Account account)
            throws com.lorlanix.common.service.ServiceException {
        switch (grant.getGranteeType()) {
        case GRANTEE_PUBLIC:
            return true;
        case GRANTEE_AUTHUSER:
            return account != null;
        case GRANTEE_USER:
            return account != null && account.getId().equals(grant.getGranteeId());
        case GRANTEE_DOMAIN: {
            com.lorlanix.cs.account.Domain domain = account == null ? null
                    : com.lorlanix.cs.account.Provisioning.getInstance().getDomain(account);
            return domain != null && domain.getId().equals(grant.getGranteeId());
        }
        case GRANTEE_COS: {
            com.lorlanix.cs.account.Cos cos = account == null ? null : account.getCOS();
            return cos != null && cos.getId().equals(grant.getGranteeId());
        }
        default:
            return false;
        }
    }

}
