/*
 * Builds a blob location keyed by account rather than mailbox: the account id, a slash, then a hex
 * name from a random int, the account UUID halves and the next item id.
 */
package com.lorlanix.storemanagers.location;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;

import java.util.Random;
import java.util.UUID;

public class UnifiedLocationFactory implements LocationFactory {

    public static final String LOCATION_SEPARATOR_CHAR = "/";

    private Random rnd;

    public UnifiedLocationFactory() {
        this.rnd = new Random();
    }

    public UnifiedLocationFactory(Random rnd) {
        this.rnd = rnd;
    }

    @Override
    public String generateLocation(Mailbox mbox) {
        // Fails with IllegalArgumentException when the account id is not a UUID string.
        UUID uuid = UUID.fromString(mbox.getAccountId());
        // Each UUID half is printed as 16 hex digits, with negative longs shown in two's
        // complement.
        String blobName = String.format("%08X%016X%016X%08X",
                rnd.nextInt(),
                uuid.getMostSignificantBits(),
                uuid.getLeastSignificantBits(),
                mbox.getLastItemId() + 1);

        LorlanixLog.smLog.trace("Generated Location mbox account: %s", mbox.getAccountId());

        // Prefixing with the account id groups an account's blobs under one path.
        return mbox.getAccountId() + LOCATION_SEPARATOR_CHAR + blobName;
    }
}
