// Stand-in for the host server's cache of parsed messages: nothing is cached, so nothing is purged.
package com.lorlanix.cs.mailbox;

public final class MessageCache {

    private MessageCache() {
    }

    public static void purge(String digest) {
    }
}
