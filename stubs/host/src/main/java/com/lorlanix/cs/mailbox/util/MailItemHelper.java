// Stand-in for the host server's item helpers: the volume that a locator names.
package com.lorlanix.cs.mailbox.util;

import java.util.Optional;

public final class MailItemHelper {

    private MailItemHelper() {
    }

    /** The volume id of "2" or "2@@location"; empty when the locator names none. */
    public static Optional<Short> findMyVolumeId(String locator) {
        if (locator == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Short.parseShort(locator.split("@@", 2)[0]));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
