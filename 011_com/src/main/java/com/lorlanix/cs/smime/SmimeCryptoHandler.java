/*
 * Handles S/MIME work for messages: it verifies signatures and saves signer certificates to
 * contacts, decrypts with the mailbox's own certificate and private key, sets isEncrypted and
 * isSigned attributes on response elements, turns stored certificate data into response elements,
 * and unwraps PKCS7-signed messages. Each public method checks that the account has the S/MIME
 * feature enabled before it does any crypto work, and most first reject null arguments. Failures
 * are mostly logged and swallowed, giving false or null where the method returns a value.
 * decryptMessage instead throws ServiceException once its argument checks pass.
 */
package com.lorlanix.cs.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.index.ContactHit;
import com.lorlanix.cs.index.SortBy;
import com.lorlanix.cs.index.LorlanixHit;
import com.lorlanix.cs.index.LorlanixQueryResults;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.service.smime.SmimeServiceException;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.account.type.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;

public class SmimeCryptoHandler extends SmimeHandler {

    static {
        // Runs once, when the class is loaded, so SmimeCryptoInitializer.init has finished before
        // any method here executes.
        SmimeCryptoInitializer.init();
    }

    /**
     * Returns false when an argument is null, S/MIME is disabled or any exception occurs, and true
     * otherwise. Unsigned messages also return true and only get isSigned="false". For a
     * multipart-signed or PKCS7-signed message, each signer certificate from
     * SmimeCryptoUtil.verifySignature is added to m as an element. Certificates with no error code
     * are also saved to matching contacts, with the "CertificateSavedInContact" tag recording that
     * the saving was done for this message.
     */
    @Override
    public boolean verifyMessageSignature(Message msg, Element m, MimeMessage mm, OperationContext octxt) {
        if (msg == null || m == null || mm == null || octxt == null) {
            if (msg == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Message must be non-null");
            if (m == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Element must be non-null");
            if (mm == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : MimeMessage must be non-null");
            return false;
        }

        // Class lookups through this thread's context class loader now use the loader that loaded
        // this handler; the previous loader is not restored afterwards.
        Thread.currentThread().setContextClassLoader(SmimeCryptoHandler.class.getClassLoader());

        try {
            Account account = msg.getAccount();
            if (!account.isFeatureSMIMEEnabled()) {
                LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled on account %s", account.getName());
                return false;
            }
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message MimeType is: %s", mm.getContentType());
            if (Mime.isMultipartSigned(mm.getContentType()) || Mime.isPKCS7Signed(mm.getContentType())) {
                List<CertificateData> certList = SmimeCryptoUtil.verifySignature(mm, account.getLocale());
                for(CertificateData certData : certList) {
                    CertificateInfo certInfo = certData.getCertInfo();
                    // Every certificate is reported in the response, including one with an error
                    // code; only error-free ones go on to be saved to contacts.
                    Element certElement = JaxbUtil.jaxbToElement(certInfo, octxt.getmResponseProtocol().getFactory());
                    m.addElement(certElement);
                    if (certInfo.getErrorCode() == null) {
                        //add certificate to contact
                        if(!msg.isTagged("CertificateSavedInContact")) {
                            boolean certAdded = false;
                            X509Certificate cert = certData.getCert();
                            Mailbox mbox = msg.getMailbox();
                            // Searches the mailbox index for contacts with the certificate's email
                            // address as the query, unsorted and with no result limit;
                            // try-with-resources closes the results.
                            try(LorlanixQueryResults results = mbox.index.search(
                            		octxt,
                            		certInfo.getEmailAddr(),
                            		EnumSet.of(MailItem.Type.CONTACT),
                            		SortBy.NONE,
                            		Integer.MAX_VALUE)) {
                            	boolean contactFound = false;
                            	while(results.hasNext()) {
                            		// Any hit counts as a match, even one that is not a
                            		// ContactHit, and a match stops a new contact from being
                            		// created.
                            		contactFound = true;
                        			LorlanixHit hit = results.getNext();
                        			if(hit instanceof ContactHit) {
                        				Contact contact = ((ContactHit)hit).getContact();
                        				LorlanixLog.smime.debug("SmimeCryptoHandler : found contact with email: %s, id: %d", certInfo.getEmailAddr(), contact.getId());
                        				SmimeCryptoUtil.addCertificateToContact(mbox, contact, cert, octxt);
                        			}
                        		}
                            	// With no hits at all, a new contact is created from the message
                            	// sender, holding the certificate and its email address.
                            	if(!contactFound)
                            		SmimeCryptoUtil.createContactWithCertificate(mbox, msg.getSender(), cert, certInfo.getEmailAddr(), octxt);
                            	// Reached only if the search and every contact call finished
                            	// without an exception; any exception is logged at debug level and
                            	// leaves the message untagged.
                            	certAdded = true;
	                        }
                            catch (Exception e) {
                            	LorlanixLog.smime.debug("SmimeCryptoHandler : Unable to add certificate with email '%s' to contact", certInfo.getEmailAddr(), e);
                            }
                            // Example: the search finds two contacts and both are updated without
                            // error, so certAdded is true and the tag is set; later verifications
                            // of this message then skip saving to contacts.
                            if(certAdded) {
                            	mbox.alterTag(octxt, msg.getId(), msg.getType(), "CertificateSavedInContact", true, null);
                            }
                        } else {
                            LorlanixLog.smime.debug("SmimeCryptoHandler : certificate '%s' already added to contact", certInfo.getEmailAddr());
                        }
                    } else {
                        LorlanixLog.smime.debug("SmimeCryptoHandler : certificate %s has error, won't be added to contact", certInfo.getEmailAddr());
                    }
                }
                LorlanixLog.smime.debug("SmimeCryptoHandler : Message is signed.");
                // Set after all certificates are handled, even if some carried error codes; the
                // per-signer results are in the certificate elements.
                m.addAttribute("isSigned", "true");
                LorlanixLog.smime.debug("SmimeCryptoHandler : Message signature verified");
            } else {
                LorlanixLog.smime.debug("SmimeCryptoHandler : Message is not signed.");
                m.addAttribute("isSigned", "false");
            }
        } catch (MessagingException | CMSException | IOException | SMIMEException | ServiceException e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message signature verification failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Message signature verification failed", e.getMessage());
            return false;
        } catch (Exception e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message signature verification failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Message signature verification failed", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns null when mbox or mm is null or when mm is not encrypted, so callers must read null
     * as "nothing decrypted". Otherwise it loads the mailbox's public certificate, loads the
     * private key looked up by that certificate's id, and decrypts through
     * SmimeCryptoUtil.decryptMessage, passing itemId on unchanged. Every failure after the
     * argument checks is thrown as a ServiceException.
     */
    @Override
    public MimeMessage decryptMessage(Mailbox mbox, MimeMessage mm, int itemId) throws ServiceException {
        if (mbox == null || mm == null) {
            if (mbox == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Mailbox must be non-null");
            if (mm == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : MimeMessage must be non-null");
            return null;
        }
        
        Thread.currentThread().setContextClassLoader(SmimeCryptoHandler.class.getClassLoader());

        try {
            Account account = mbox.getAccount();
            if (!account.isFeatureSMIMEEnabled()) {
                LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled on account %s", account.getName());
                // Thrown inside the try, so the catch below receives it and decides by its code
                // whether to rethrow it unchanged.
                throw SmimeServiceException.FEATURE_SMIME_DISABLED();
            }
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message MimeType is: %s", mm.getContentType());

            if (!Mime.isEncrypted(mm.getContentType())) {
                return null;
            }

            Map<String, Object> certMap = SmimeCryptoUtil.getPublicCertificate(mbox);
            // certMap must hold the certificate under "pubCert" and its id under "pubCertId". A
            // missing id makes the Integer unboxing throw NullPointerException, which the generic
            // catch turns into DECRYPTION_FAILED.
            X509Certificate cert = (X509Certificate) certMap.get("pubCert");
            int pubCertId = (Integer) certMap.get("pubCertId");
            PrivateKey pvtKey = SmimeCryptoUtil.getPrivateKey(mbox, pubCertId);
            return SmimeCryptoUtil.decryptMessage(mm, pvtKey, cert, itemId);
        } catch (ServiceException | MessagingException | CMSException | SMIMEException | IOException e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message decryption failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Message decryption failed", e.getMessage());
            if (e instanceof ServiceException) {
                ServiceException ex = (ServiceException) e;
                // Service exceptions with one of the four listed codes pass through unchanged, so
                // callers see the specific cause: feature disabled, certificate load, certificate
                // mismatch or private key load. Any other code is wrapped in DECRYPTION_FAILED
                // with the original as its cause.
                switch (ex.getCode()) {
                    case "smime.FEATURE_SMIME_DISABLED": throw ex;
                    case "smime.LOAD_CERTIFICATE_FAILED": throw ex;
                    case "smime.USER_CERT_MISMATCH": throw ex;
                    case "smime.LOAD_PRIVATE_KEY_FAILED": throw ex;
                    default: throw SmimeServiceException.DECRYPTION_FAILED(ex);
                }
            }
            // Messaging, CMS, S/MIME and I/O exceptions are always wrapped in DECRYPTION_FAILED.
            throw SmimeServiceException.DECRYPTION_FAILED(e);
        } catch (Exception e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message decryption failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Message decryption failed", e.getMessage());
            throw SmimeServiceException.DECRYPTION_FAILED(e);
        }
    }

    /**
     * Sets isEncrypted from the original message's content type and isSigned from the decrypted
     * message's content type, so a signed message inside an encrypted envelope reports both flags.
     * When the message is encrypted, any decryption error that MessageCache holds for this mailbox
     * id and message digest is added as decryptionErrorCode. Exceptions after the argument checks
     * are logged, not thrown. If decryptedMimeMessage is null, the failure is caught after
     * isEncrypted has been set, so isSigned is left out.
     */
    @Override
    public void updateCryptoFlags(Message msg, Element m, MimeMessage originalMimeMessage, MimeMessage decryptedMimeMessage) {
        Account account = null;
        Mailbox mbox = null;
        try {
            account = msg.getAccount();
            mbox = msg.getMailbox();
        } catch (ServiceException e) {
            LorlanixLog.smime.warn("Invalid Argument : Account must be non-null");
            return;
        }
        if (account == null || m == null || originalMimeMessage == null) {
            if (account == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Account must be non-null");
            if (m == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Element must be non-null");
            if (originalMimeMessage == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Original MimeMessage must be non-null");

            return;
        }

        try {
            if (!account.isFeatureSMIMEEnabled()) {
                LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled on account %s", account.getName());
                return;
            }
            if (Mime.isEncrypted(originalMimeMessage.getContentType())) {
                m.addAttribute("isEncrypted", "true");
                String err = MessageCache.getDecryptionError(mbox.getId(), msg.getDigest());
                if(err != null) {
                    m.addAttribute("decryptionErrorCode",err);
                }
            } else {
                m.addAttribute("isEncrypted", "false");
            }
            if (Mime.isMultipartSigned(decryptedMimeMessage.getContentType())) {
                m.addAttribute("isSigned", "true");
            } else {
                m.addAttribute("isSigned", "false");
            }
        } catch (MessagingException e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Update encryption flag failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Update encryption flag failed", e.getMessage());
        } catch (Exception e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Update encryption flag failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Update encryption flag failed", e.getMessage());
        }
    }

    /**
     * Decodes certData with ByteUtil.decodeLDAPBase64, parses the bytes as an X.509 certificate,
     * builds a CertificateInfo for the given email addresses and appends it to elem. Parse and
     * service failures are logged with the account name and add nothing; other runtime exceptions
     * are not caught here.
     */
    @Override
    public void encodeCertificate(Account account, Element elem, String certData, SoapProtocol mResponseProtocol, List<String> emailAddresses) {
        try {
            if (!account.isFeatureSMIMEEnabled()) {
                LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled while encoding certificate for account=%s", account.getName());
                return;
            }
            // X.509 is a certificate type that the Java platform's CertificateFactory supports as
            // standard; a parse failure surfaces as the CertificateException caught below.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(ByteUtil.decodeLDAPBase64(certData)));
            CertificateInfo certInfo = SmimeCryptoUtil.getCertificateInfo(cert, emailAddresses);
            Element certElement = JaxbUtil.jaxbToElement(certInfo, mResponseProtocol.getFactory());
            elem.addElement(certElement);
        } catch (ServiceException | CertificateException e) {
            LorlanixLog.smime.warn("SmimeCryptoHandler : Exception in processing contact certificate for account %s \n %s", account.getName(), e.getMessage());
        }
    }

    /**
     * Returns the result of SmimeCryptoUtil.decodePKCS7 only when the content type is
     * PKCS7-signed. In every other case it returns null: a null argument, S/MIME disabled, content
     * that is not PKCS7-signed, or any exception.
     */
    public MimeMessage decodePKCS7Message(Account account, MimeMessage pkcs7MimeMessage) {
        if (account == null || pkcs7MimeMessage == null) {
            if (account == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Account must be non-null");
            if (pkcs7MimeMessage == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : MimeMessage must be non-null");
            return null;
        }
        
        Thread.currentThread().setContextClassLoader(SmimeCryptoHandler.class.getClassLoader());

        if (!account.isFeatureSMIMEEnabled()) {
            LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled on account %s", account.getName());
            return null;
        }

        try {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Message MimeType is: %s", pkcs7MimeMessage.getContentType());
            if (Mime.isPKCS7Signed(pkcs7MimeMessage.getContentType())) {
                return SmimeCryptoUtil.decodePKCS7(pkcs7MimeMessage);
            }
        } catch (MessagingException e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Decoding of PKCS7-signed message failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Decoding of PKCS7-signed message failed", e.getMessage());
        } catch (Exception e) {
            LorlanixLog.smime.debug("SmimeCryptoHandler : Decoding of PKCS7-signed message failed", e);
            LorlanixLog.smime.warn("SmimeCryptoHandler : Decoding of PKCS7-signed message failed", e.getMessage());
        }

        return null;
    }

    /**
     * Acts only when mm is a Mime.FixedMimeMessage that reports itself as PKCS7-signed. It then
     * adds isSigned="true" and one element for each signer certificate the message carries.
     * Otherwise m is left unchanged, and unlike verifyMessageSignature it writes no
     * isSigned="false".
     */
    public void addPKCS7SignedMessageSignatureDetails(Account account, Element m, MimeMessage mm, SoapProtocol mResponseProtocol) {
        if (account == null || m == null || mm == null || mResponseProtocol == null) {
            if (account == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Account must be non-null");
            if (m == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : Element must be non-null");
            if (mm == null) LorlanixLog.smime.warn("SmimeCryptoHandler : Invalid Argument : MimeMessage must be non-null");
            return;
        }

        if (!account.isFeatureSMIMEEnabled()) {
            LorlanixLog.smime.warn("SmimeCryptoHandler : SMIME feature not enabled on account %s", account.getName());
            return;
        }

        if (mm instanceof Mime.FixedMimeMessage && ((Mime.FixedMimeMessage) mm).isPKCS7Signed()) {
            m.addAttribute("isSigned", "true");
            for(CertificateInfo certInfo : ((Mime.FixedMimeMessage) mm).getSignerCerts()) {
                // A certificate that fails to convert is logged and skipped, so the remaining
                // signers are still added.
                try {
                    Element certElement = JaxbUtil.jaxbToElement(certInfo, mResponseProtocol.getFactory());
                    m.addElement(certElement);
                } catch (ServiceException e) {
                    LorlanixLog.smime.debug("SmimeCryptoHandler : Adding PKCS7 signature details failed", e);
                    LorlanixLog.smime.warn("SmimeCryptoHandler : Adding PKCS7 signature details failed", e.getMessage());
                }
            }
            LorlanixLog.smime.debug("SmimeCryptoHandler : Added PKCS7 signature details");
        }
    }
}
