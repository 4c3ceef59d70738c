/*
 * Handles the ValidateCert command. parseRequest reads the WBXML request, decoding at most one
 * Base64 X.509 certificate and an optional CheckCRL flag. process then sets the certificate
 * status, and encodeResponse writes the command status followed by a single Certificate status.
 * These steps share the deviceCert holder and the checkCrl field, so they must run in the order
 * parse, process, encode. Because process unconditionally assigns status 4, every response that
 * went through process reports 4 for the certificate.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class ValidateCert extends LorlanixSyncCommand {

    /**
     * Holds the one certificate this command handles. Its status starts at 1 and becomes 4 when
     * decoding fails or when process runs.
     */
    private static final class DeviceCert {
        int status = 1;
        X509Certificate cert;
    }
    
    private DeviceCert deviceCert = new DeviceCert();
    private boolean checkCrl = false;
    
    public ValidateCert(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType, ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("ValidateCert", "ValidateCert");
        // This is the inherited command status, separate from the per-certificate status written
        // inside Certificate.
        serializer.integerElement("ValidateCert", "Status", status);
        serializer.openTag("ValidateCert", "Certificate"); // only one is allowed
        serializer.integerElement("ValidateCert", "Status", deviceCert.status);
        serializer.closeTag(); // Certificate
        serializer.closeTag(); // ValidateCert
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException,
            BinaryCodecException, ServiceException, IOException {
        parser.openTag("ValidateCert", "ValidateCert");
        // 2 = start tag, 3 = end tag
        while (parser.next() == 2 && "ValidateCert".equals(parser.getNamespace())) {
            if ("Certificates".equals(parser.getName())) {
                while(parser.next() == 2 && "ValidateCert".equals(parser.getNamespace())) {
                    if ("Certificate".equals(parser.getName())) {
                        String base64data = parser.nextText();
                        // Only the first certificate is decoded, and only while the status is
                        // still 1. Later certificates are read and logged but ignored; with three
                        // certificates, only the first one's outcome counts.
                        if (deviceCert.cert == null && deviceCert.status == 1) {
                            try {
                                deviceCert.cert = getX509Certificate(base64data);
                            } catch (CertificateException e) {
                                LorlanixLog.sync.warn(e);
                                // A decoding failure is recorded rather than thrown, so parsing
                                // carries on and a response can still be built.
                                deviceCert.status = 4;
                            }
                        } else {
                            LorlanixLog.sync.warn("Multiple certificate or, certificate chaining validation NOT supported");
                        }
                    } else {
                        parser.skipUnknownElement();
                    }
                }
                // require throws if the inner loop stopped on anything other than the Certificates
                // end tag.
                parser.require(3, "ValidateCert", "Certificates");
            } else if ("CheckCRL".equals(parser.getName())) {
                // A non-empty element enables the check only for the value 1; any other integer,
                // such as 0, disables it.
                if (parser.isEmptyElementTag())  // an empty tag is taken as a request to check
                    this.checkCrl = true;
                else
                    this.checkCrl = parser.nextIntegerContent()==1?true:false;
            } else {
                parser.skipUnknownElement();
            }
        }
        parser.require(3, "ValidateCert", "ValidateCert");
    }

    /**
     * Decodes the Base64 text from its bytes in the platform default charset and parses a single
     * certificate. Bytes that are not a valid certificate raise CertificateException, which the
     * caller turns into status 4.
     */
    private static X509Certificate getX509Certificate(String base64data) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(base64data.getBytes())));
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq)
            throws LorlanixSyncException, ServiceException {
        // CheckCRL only produces a warning; no revocation lookup happens.
        if(checkCrl)
            LorlanixLog.sync.warn("Certificate revocation checking is yet to be implemented");
        // The assert is checked only when assertions are enabled; otherwise a request without a
        // decoded certificate reaches the same status assignment.
        assert(deviceCert.cert != null);
        // certificate validation is not supported, so the certificate status is always 4
        deviceCert.status = 4;
    }
}
