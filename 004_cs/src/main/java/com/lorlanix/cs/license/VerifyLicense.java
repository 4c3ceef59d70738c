/*
 * Loads the license file named by the first argument and prints its days and minutes to expiry and
 * its valid, current and expired flags. Any exception, including a missing argument at args[0],
 * prints a stack trace and exits with status 3.
 */
package com.lorlanix.cs.license;

import java.io.File;

/**
 * Verify a Lorlanix Network license
 *
 */

class VerifyLicense {

    /**
     * Exits 0 when errmsg is null, otherwise 1.
     */
    private static void usage(String errmsg) {
        if (errmsg != null)
            System.err.println("error: " + errmsg);
        System.out.println("Usage: VerifyLicense license.xml");
        System.exit(errmsg == null ? 0: 1);
    }

    public static void main(String[] args) {

        try {
            License license = new License(new File(args[0]));

            System.out.println("Days to expiry: " + license.getDaysToExpiry());
            System.out.println("Minutes to expiry: " + license.getMinutesToExpiry());

            license.isValid();
            System.out.println("Valid: " + license.isValid());
            System.out.println("Current: " + license.isCurrent());
            System.out.println("Expired: " + license.hasExpired());
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(3);
        }
    }
}
