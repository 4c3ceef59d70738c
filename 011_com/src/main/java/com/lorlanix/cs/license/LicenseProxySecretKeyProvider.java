/*
 * Resolves a certificate by key from the static LicenseProxyCerts.certs map.
 */
package com.lorlanix.cs.license;

class LicenseProxySecretKeyProvider extends SecretKeyProvider {
    @Override
    byte[] getCert(String key) {
        return LicenseProxyCerts.certs.get(key);
    }
}
