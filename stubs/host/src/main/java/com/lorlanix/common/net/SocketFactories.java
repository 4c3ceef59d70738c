// Stand-in for the host server's socket factory setup: the JVM's own factories serve.
package com.lorlanix.common.net;

public final class SocketFactories {

    private SocketFactories() {
    }

    public static void registerProtocols() {
    }
}
