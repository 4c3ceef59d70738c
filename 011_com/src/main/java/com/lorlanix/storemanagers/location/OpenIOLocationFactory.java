/*
 * Same naming scheme as DefaultLocationFactory: mailbox id, a slash, then random int, account UUID
 * bits and next item id as uppercase hex.
 */
package com.lorlanix.storemanagers.location;

import com.lorlanix.cs.mailbox.Mailbox;

import java.util.Random;
import java.util.UUID;

public class OpenIOLocationFactory implements LocationFactory {

    public static final String LOCATION_SEPARATOR_CHAR = "/";

    private Random rnd;

    public OpenIOLocationFactory() {
        this.rnd = new Random();
    }

    /**
     * An injected Random lets a seeded instance give repeatable name prefixes.
     */
    public OpenIOLocationFactory(Random rnd) {
        this.rnd = rnd;
    }

    @Override
    public String generateLocation(Mailbox mbox) {
        // A non-UUID account id makes UUID.fromString throw IllegalArgumentException.
        UUID uuid = UUID.fromString(mbox.getAccountId());
        // Zero-padding keeps the random int at exactly 8 digits and each UUID half at exactly 16.
        String blobName = String.format("%08X%016X%016X%08X",
                rnd.nextInt(),
                uuid.getMostSignificantBits(),
                uuid.getLeastSignificantBits(),
                mbox.getLastItemId() + 1);

        return mbox.getId() + LOCATION_SEPARATOR_CHAR + blobName;
    }
}
