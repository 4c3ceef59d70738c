/*
 * Looks up certificate bytes and keystore properties by key in static maps held by DaemonCerts and
 * ToolsKeystores.
 */
package com.lorlanix.cs.license;

class SecretKeyProvider {

    byte[] getCert(String key) {
        return DaemonCerts.certs.get(key);
    }

    KeystoreProperties getKeystoreProperties(String key) {
        return ToolsKeystores.keystoresProps.get(key);
    }
}
