// Stand-in for the host server's certificate checks: a certificate's subject, the trusted anchors
// of a trust store, and a certificate's validity dates and, when asked, its path to those anchors
// with revocation checking (PKIX, as the JDK does it).
package com.lorlanix.cs.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public final class CertValidationUtil {

    private CertValidationUtil() {
    }

    public static String getSubjectDN(X509Certificate cert) {
        return cert.getSubjectX500Principal().getName();
    }

    /** The certificates of the trust store (PKCS12 or JKS) at the path, as trust anchors. */
    public static Set<TrustAnchor> loadTrustedAnchors(char[] password, String path)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (store.getCertificate(alias) instanceof X509Certificate) {
                anchors.add(new TrustAnchor((X509Certificate) store.getCertificate(alias), null));
            }
        }
        return anchors;
    }

    /**
     * Checks the certificate's validity dates and, with revocationCheckEnabled, its path to one of the
     * trusted anchors with the revocation status of each certificate on it.
     */
    public static void validateCertificate(X509Certificate cert, boolean revocationCheckEnabled,
            Set<TrustAnchor> trustedCertsSet) throws CertificateException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertPathValidatorException {
        cert.checkValidity();
        if (revocationCheckEnabled) {
            CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert));
            PKIXParameters params = new PKIXParameters(trustedCertsSet);
            params.setRevocationEnabled(true);
            CertPathValidator.getInstance("PKIX").validate(path, params);
        }
    }
}
