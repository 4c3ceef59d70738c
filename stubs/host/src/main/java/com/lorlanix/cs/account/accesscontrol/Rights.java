// Stand-in for the host server's table of admin rights.
package com.lorlanix.cs.account.accesscontrol;

public final class Rights {

    private Rights() {
    }

    /**
     * Only these five of the host server's admin rights exist here.
     */
    public static final class Admin {
        public static final AdminRight R_installZCSLicense = new AdminRight("installZCSLicense");
        public static final AdminRight R_remoteWipe = new AdminRight("remoteWipe");
        public static final AdminRight R_moveBlobs = new AdminRight("moveBlobs");
        public static final AdminRight R_getHSMStatus = new AdminRight("getHSMStatus");
        public static final AdminRight R_manageVolume = new AdminRight("manageVolume");

        private Admin() {
        }
    }
}
