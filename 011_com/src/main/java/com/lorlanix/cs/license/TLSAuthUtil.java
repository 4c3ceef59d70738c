/*
 * Signs and verifies byte data with SHA1withRSA. sign loads a JKS keystore from the bytes in
 * KeystoreProperties, takes the private key under its alias, and returns the hex-encoded signature
 * in SignedData. verify finds an X.509 certificate by alias through SecretKeyProvider and checks a
 * hex signature with the certificate's public key. Any failure in either path becomes a
 * TLSException.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.commons.codec.binary.Hex;

class TLSAuthUtil {

    private static final String KEYSTORE_TYPE = "JKS";
    private static final String algorithm = "SHA1withRSA";
    private SecretKeyProvider secretKeyProvider;

    protected TLSAuthUtil(SecretKeyProvider secretKeyProvider) {
        this.secretKeyProvider = secretKeyProvider;
    }

    protected SignedData sign(byte[] data, KeystoreProperties properties) throws TLSException {
        try {
            // Loading the java keystore
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            InputStream keyStream = new ByteArrayInputStream(properties.getKeystore());
            // The store password opens the keystore; the separate key password unlocks the private
            // key under the alias.
            ks.load(keyStream, properties.getStorepass().toCharArray());
            // Getting the private key from the keystore
            PrivateKey privateKey = (PrivateKey) ks.getKey(properties.getAlias(), properties.getKeypass().toCharArray());
            Signature sig = Signature.getInstance(algorithm);
            sig.initSign(privateKey);
            sig.update(data);
            // commons-codec encodeHex gives lowercase hex, which is the form verify decodes.
            String sigValue = new String(Hex.encodeHex(sig.sign()));
            return new SignedData(data, sigValue, properties.getAlias());
        } catch (Exception ex) {
            String errorMsg = "could not sign data";
            LorlanixLog.system.debug(errorMsg, ex);
            throw new TLSException(errorMsg, ex);
        }

    }

    //validates data with digital signature
    protected boolean verify(String signature, byte[] signedData, String alias) throws TLSException {
        byte[] certificateStream = secretKeyProvider.getCert(alias);
        // An unknown alias raises an exception instead of returning false.
        if (certificateStream == null) {
            String errorMsg = String.format("certificate not found for given alias: %s",alias);
            LorlanixLog.system.debug(errorMsg);
            throw new TLSException(errorMsg);
        }
        ByteArrayInputStream certInputStream = new ByteArrayInputStream(certificateStream);
        return verify(signature, signedData, certInputStream);
    }

    protected boolean verify(String signature, byte[] signedData, InputStream certInputStream)
            throws TLSException {
        try {
            Signature sig = Signature.getInstance(algorithm);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(certInputStream);
            PublicKey publicKey = cert.getPublicKey();
            sig.initVerify(publicKey);
            sig.update(signedData);
            // A mismatched signature returns false. Malformed hex, such as an odd number of
            // characters, makes decodeHex throw, and that becomes a TLSException.
            return sig.verify(Hex.decodeHex(signature.toCharArray()));
        } catch (Exception ex) {
            String errorMsg = "could not verify SignedData";
            LorlanixLog.system.debug(errorMsg,ex);
            throw new TLSException(errorMsg, ex);
        }
    }

}
