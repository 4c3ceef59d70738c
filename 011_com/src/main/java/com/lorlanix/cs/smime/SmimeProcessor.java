package com.lorlanix.cs.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mime.MimeProcessor;
import com.lorlanix.cs.service.smime.SmimeServiceException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Signs and/or encrypts an outgoing message on the send-mail path. Both use the sender's stored
 * certificate: the one of certId, else the only one stored. Signing uses its private key, after the
 * certificate is checked against the account; encryption is for the recipients' certificates and
 * the stored one, so that the sender can read the copy kept in Sent. The message is signed first,
 * then encrypted.
 */
public class SmimeProcessor extends MimeProcessor {

    private boolean sign;
    private boolean encrypt;
    private String certId;

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    @Override
    public void process(MimeMessage mm, Mailbox mbox) throws ServiceException {
        if (!sign && !encrypt) {
            return;
        }
        SmimeCryptoInitializer.init();
        Thread.currentThread().setContextClassLoader(SmimeProcessor.class.getClassLoader());

        Map<String, Object> certMap = certId == null || certId.isEmpty()
                ? SmimeCryptoUtil.getPublicCertificate(mbox)
                : SmimeCryptoUtil.getPublicCertificate(mbox, parseCertId());
        X509Certificate cert = (X509Certificate) certMap.get("pubCert");
        if (sign) {
            PrivateKey pvtKey = SmimeCryptoUtil.getPrivateKey(mbox, (Integer) certMap.get("pubCertId"));
            try {
                SmimeCryptoUtil.validateAndSignMessage(mbox, mm, cert, pvtKey);
            } catch (SmimeServiceException e) {
                throw userCertError(e);
            } catch (CertificateEncodingException | OperatorCreationException | SMIMEException | IOException
                    | MessagingException e) {
                LorlanixLog.smime.warn("SmimeProcessor : signing failed for account %s", mbox.getAccountId(), e);
                throw SmimeServiceException.MSG_SIGNING_FAILED(e);
            }
            LorlanixLog.smime.debug("SmimeProcessor : message signed");
        }
        if (encrypt) {
            List<X509Certificate> certs = new ArrayList<>(recipientCerts(mm, mbox));
            certs.add(cert);
            try {
                SmimeCryptoUtil.encryptMessage(mm, certs);
            } catch (CertificateEncodingException | SMIMEException | CMSException | IOException | MessagingException e) {
                LorlanixLog.smime.warn("SmimeProcessor : encryption failed for account %s", mbox.getAccountId(), e);
                throw SmimeServiceException.MSG_ENCRYPTION_FAILED(e);
            }
            LorlanixLog.smime.debug("SmimeProcessor : message encrypted for %d certificates", certs.size());
        }
    }

    private int parseCertId() throws ServiceException {
        try {
            return Integer.parseInt(certId);
        } catch (NumberFormatException e) {
            throw ServiceException.INVALID_REQUEST("Invalid Certificate ID: " + certId, e);
        }
    }

    /**
     * The certificates of all the recipients (To, Cc and Bcc). A recipient without a valid one fails
     * the send (RECIPIENT_SMIME_CERT_NOT_FOUND); a failed lookup is GET_RECIPIENT_SMIME_CERT_FAILED.
     */
    private static List<X509Certificate> recipientCerts(MimeMessage mm, Mailbox mbox) throws ServiceException {
        Address[] recipients = null;
        try {
            recipients = mm.getAllRecipients();
            return SmimeCryptoUtil.getRecipientCerts(recipients == null ? new Address[0] : recipients, mbox);
        } catch (SmimeServiceException e) {
            throw e;
        } catch (ServiceException | MessagingException e) {
            throw SmimeServiceException.GET_RECIPIENT_SMIME_CERT_FAILED(
                    recipients == null ? "recipients" : Arrays.toString(recipients), e);
        }
    }

    /**
     * The sender's own certificate failing its check becomes the user-certificate fault that says
     * why; any other validation failure stays as it is.
     */
    private static SmimeServiceException userCertError(SmimeServiceException e) {
        String message = e.getMessage();
        if (message == null || !SmimeServiceException.CERT_VALIDATION_FAILED.equals(e.getCode())) {
            return e;
        } else if (message.contains("Email address doesn't match")) {
            return SmimeServiceException.USER_CERT_EMAIL_ADDRESS_NOT_MATCHING(message, e);
        } else if (message.contains("client certificate expired")) {
            return SmimeServiceException.USER_CERT_EXPIRED(message, e);
        } else if (message.contains("client certificate not yet valid")) {
            return SmimeServiceException.USER_CERT_NOT_YET_VALID(message, e);
        } else if (message.contains("Certificate has been revoked")) {
            return SmimeServiceException.USER_CERT_REVOKED(message, e);
        } else if (message.contains("Path does not chain with any of the trust anchors")) {
            return SmimeServiceException.USER_CERT_NOT_TRUSTED(message, e);
        }
        return e;
    }
}
