/*
 * Builds a blob location as the mailbox id, a slash, then a 48-hex-digit name joining a random
 * int, both halves of the account UUID and the next item id.
 */
package com.lorlanix.storemanagers.location;

import com.lorlanix.cs.mailbox.Mailbox;

import java.util.Random;
import java.util.UUID;

public class DefaultLocationFactory implements LocationFactory {

    public static final String LOCATION_SEPARATOR_CHAR = "/";

    private Random rnd;

    public DefaultLocationFactory() {
        this.rnd = new Random();
    }

    /**
     * Passing a seeded Random makes the leading eight digits repeatable.
     */
    public DefaultLocationFactory(Random rnd) {
        this.rnd = rnd;
    }

    @Override
    public String generateLocation(Mailbox mbox) {
        // Throws IllegalArgumentException if the account id is not in UUID form.
        UUID uuid = UUID.fromString(mbox.getAccountId());
        // Uppercase hex; a negative value prints as two's complement, e.g. nextInt() of -1 gives
        // FFFFFFFF.
        String blobName = String.format("%08X%016X%016X%08X",
                rnd.nextInt(),
                uuid.getMostSignificantBits(),
                uuid.getLeastSignificantBits(),
                mbox.getLastItemId() + 1);

        return mbox.getId() + LOCATION_SEPARATOR_CHAR + blobName;
    }
}
