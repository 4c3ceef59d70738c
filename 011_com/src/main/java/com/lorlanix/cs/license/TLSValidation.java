package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Signs the key sent with each request to the license daemon and checks the signature on each
 * response. A request key is a fresh random UUID, signed with the keystore that SecretKeyProvider
 * holds under the given name. A response is checked against the daemon certificate for the alias
 * it names.
 */
class TLSValidation {

    private TLSAuthUtil tlsAuthUtil;
    private SecretKeyProvider secretKeyProvider;

    protected TLSValidation(TLSAuthUtil tlsAuthUtil, SecretKeyProvider secretKeyProvider) {
        this.tlsAuthUtil = tlsAuthUtil;
        this.secretKeyProvider = secretKeyProvider;
    }

    /**
     * Returns null when the key cannot be signed, for example when no keystore is held under
     * keystoreName. The caller then refuses to send the request.
     */
    protected SignedData getSignedRequest(String keystoreName) {
        byte[] requestKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        try {
            return tlsAuthUtil.sign(requestKey, secretKeyProvider.getKeystoreProperties(keystoreName));
        } catch (TLSException e) {
            LorlanixLog.extensions.error("failed to sign the request key", e);
            return null;
        }
    }

    /**
     * False when the signature does not match the signed data, or cannot be checked, for example
     * when there is no certificate for the alias.
     */
    protected boolean validateTLSResponse(SignedData signedData) {
        try {
            return tlsAuthUtil.verify(signedData.getSignValue(), signedData.getData(), signedData.getAlias());
        } catch (TLSException e) {
            LorlanixLog.extensions.error("failed to verify the response signature", e);
            return false;
        }
    }
}
