// Stand-in for the host server's socket factory setup: clients trust the local server's own
// certificate (the keystore that the launcher made, LC mailboxd_keystore).
package com.lorlanix.common.net;

import com.lorlanix.common.localconfig.LC;

import java.io.File;

public final class SocketFactories {

    private SocketFactories() {
    }

    public static void registerProtocols() {
        if (System.getProperty("javax.net.ssl.trustStore") == null && new File(LC.mailboxd_keystore.value()).isFile()) {
            System.setProperty("javax.net.ssl.trustStore", LC.mailboxd_keystore.value());
            System.setProperty("javax.net.ssl.trustStorePassword", LC.mailboxd_keystore_password.value());
        }
    }
}
