package com.lorlanix.storemanagers.location;

import com.lorlanix.cs.mailbox.Mailbox;

/**
 * Chooses how a new blob's storage location string is built; LocationFactoryCreator picks the
 * implementation.
 */
public interface LocationFactory {
    /**
     * Generates location from provided mailbox
     *
     * @param mbox mailbox that used for location generation in particular cases
     * @return generated location
     */
    String generateLocation(Mailbox mbox);
}
