/*
 * Pairs a certificate's CertificateInfo, the details reported in responses, with the parsed
 * X509Certificate it describes, so callers can report the details and still use the certificate.
 */
package com.lorlanix.cs.smime;

import com.lorlanix.soap.account.type.CertificateInfo;

import java.security.cert.X509Certificate;

public class CertificateData {
    private CertificateInfo certInfo;
    private X509Certificate cert;

    public CertificateData(CertificateInfo certInfo, X509Certificate cert) {
        this.certInfo = certInfo;
        this.cert = cert;
    }

    public CertificateInfo getCertInfo() {
        return certInfo;
    }

    public X509Certificate getCert() {
        return cert;
    }
}
