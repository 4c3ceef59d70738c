/*
 * Provides the server's S/MIME operations as static helpers: it loads a user's certificate and
 * encrypted private key from mailbox documents, checks that a certificate is valid and names the
 * expected address, signs and encrypts outgoing messages, and decrypts and verifies incoming ones.
 * validateCertificate is the shared gate: validateAndSignMessage, verifySignature and
 * getRecipientCerts all pass certificates through it. getCertificateInfo turns a certificate into
 * the SOAP CertificateInfo shape used in results. Private keys are stored encrypted per account
 * and are decrypted with the account id before being rebuilt from PKCS#8. The CMS signing,
 * verifying, encrypting and decrypting steps all name the provider registered as BC, and two
 * helpers store a certificate on an existing contact or create a contact that holds one.
 */
package com.lorlanix.cs.smime;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.account.DataSource;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedAddress;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.smime.SmimeServiceException;
import com.lorlanix.cs.util.CertValidationUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.account.message.GetSMIMEPublicCertsRequest;
import com.lorlanix.soap.account.message.GetSMIMEPublicCertsResponse;
import com.lorlanix.soap.account.type.CertificateAltNames;
import com.lorlanix.soap.account.type.CertificateDN;
import com.lorlanix.soap.account.type.CertificateInfo;
import com.lorlanix.soap.account.type.CertificateSignature;
import com.lorlanix.soap.account.type.CertificateValidity;
import com.lorlanix.soap.account.type.SMIMEPublicCertInfo;
import com.lorlanix.soap.account.type.SMIMEPublicCertsInfo;
import com.lorlanix.soap.account.type.SMIMEPublicCertsStoreSpec;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SmimeCryptoUtil {

    /**
     * JCA provider name passed to each Bouncy Castle builder. A provider must be registered under
     * this name in java.security.Security, or the builders fail when they look it up.
     */
    private static final String BC                              = "BC";
    /**
     * Type codes 0 to 8 of the general-name entries returned by
     * X509Certificate.getSubjectAlternativeNames and getIssuerAlternativeNames, in the order the
     * X.509 standard defines them. getAltNames switches on these values to sort each entry into
     * the matching list of CertificateAltNames.
     */
    public static final int     OTHER_NAME_INDEX                = 0;
    public static final int     RFC822_NAME_INDEX               = 1;
    public static final int     DNS_NAME_INDEX                  = 2;
    public static final int     X400ADDRESS_INDEX               = 3;
    public static final int     DIRECTORY_NAME_INDEX            = 4;
    public static final int     EDI_PARTY_NAME_INDEX            = 5;
    public static final int     URI_INDEX                       = 6;
    public static final int     IP_ADDRESS_INDEX                = 7;
    public static final int     REGISTERED_ID_INDEX             = 8;

    /**
     * Store names sent in GetSMIMEPublicCerts requests by getRecipientCerts. All three are added
     * to every request, so a recipient's certificate may come from a contact, the global address
     * list or LDAP.
     */
    public static final String  CERT_STORE_CONTACT              = "CONTACT";
    public static final String  CERT_STORE_GAL                  = "GAL";
    public static final String  CERT_STORE_LDAP                 = "LDAP";
    public static final String  CERT_ADDED_TAG                  = "CertificateSavedInContact";

    /**
     * Encrypts private key bytes for storage under the given account by delegating to
     * DataSource.encryptData; decryptData must later get the same account id to recover them. A
     * null account id or key is logged and rejected with IllegalArgumentException before any
     * encryption runs.
     */
    public static byte[] encryptData(String accountId, byte[] privateKey) throws IllegalArgumentException, ServiceException {
        if (accountId == null || privateKey == null) {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Error encrypting private key with accountId %s and privateKey %s", accountId, privateKey);
            throw new IllegalArgumentException("Smime: Error encrypting private key, accountId or privateKey is null");
        }
        return DataSource.encryptData(accountId, privateKey);
    }

    /**
     * Reverse of encryptData. loadSmimePrivateKey calls it with the mailbox's account id on the
     * stored key document's content. Null arguments are rejected the same way as in encryptData.
     */
    public static byte[] decryptData(String accountId, byte[] privateKey) throws ServiceException, IllegalArgumentException {
        if (accountId == null || privateKey == null) {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Error decrypting private key with accountId %s and privateKey %s", accountId, privateKey);
            throw new IllegalArgumentException("Smime: Error decrypting private key, accountId or privateKey is null");
        }
        return DataSource.decryptData(accountId, privateKey);
    }

    /**
     * Opens a PKCS#12 bundle with the given password and returns a map holding the certificate
     * under pubCert, the private key under pvtKey and the chosen alias under alias. The same
     * password unlocks both the store and the key entry.
     */
    public static Map<String, Object> extractPublicAndPrivateKey(InputStream is, char[] smimePw) throws SmimeServiceException {

        Map<String, Object> certMap = new HashMap<>();
        try {
            KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
            pkcs12Store.load(is, smimePw);
            String alias = null;
            // The whole enumeration is walked, so when a bundle holds several entries, the alias
            // enumerated last supplies both the certificate and the key, in whatever order the
            // PKCS12 KeyStore reports its aliases.
            Enumeration<String> en = pkcs12Store.aliases();

            // use the last alias in the keystore
            while(en.hasMoreElements()) {
                alias = en.nextElement();
            }
            X509Certificate cert = (X509Certificate) pkcs12Store.getCertificate(alias);
            PrivateKey privKey = (PrivateKey) pkcs12Store.getKey(alias, smimePw);
            certMap.put("pubCert", cert);
            certMap.put("pvtKey", privKey);
            certMap.put("alias", alias);
            LorlanixLog.smime.debug("SmimeCryptoUtil : public/private certificates extracted");
            return certMap;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                | UnrecoverableKeyException e) {
            // The password cases are split only when the caught exception carries an
            // UnrecoverableKeyException as its cause. An empty password then yields
            // PASSWORD_REQUIRED and a non-empty one INVALID_PASSWORD. Every other failure,
            // including an exception with no such cause, is reported as INVALID_CERTIFICATE.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                if (smimePw.length == 0) {
                    throw SmimeServiceException.PASSWORD_REQUIRED(e);
                } else {
                    throw SmimeServiceException.INVALID_PASSWORD(e);
                }
            } else {
                LorlanixLog.mailbox.warn("SmimeCryptoUtil : Error in extracting public/private certificates.");
                throw SmimeServiceException.INVALID_CERTIFICATE(e);
            }
        }
    }

    /**
     * Checks that the certificate carries an address matching primaryId or one of aliases, then
     * validates its chain, and its revocation status when enabled, through CertValidationUtil.
     * Returns the matched address as written in the certificate. Each checked exception becomes
     * CERT_VALIDATION_FAILED with a reason text, and verifySignature later searches those texts to
     * pick its error codes, so their wording is relied on.
     */
    public static String validateCertificate(X509Certificate cert, String primaryId, String[] aliases)
            throws SmimeServiceException {
        String subject = null;
        String emailId = null;
        try {
            subject = CertValidationUtil.getSubjectDN(cert);
            emailId = validateSmimeCertificateEmailAddress(cert, primaryId, aliases);

            // Revocation checking defaults to on. If the server setting cannot be read, the
            // failure is only logged and the check still runs.
            boolean revocationCheckEnabled = true;
            try {
                revocationCheckEnabled = Provisioning.getInstance().getLocalServer().isSmimeOCSPEnabled();
                LorlanixLog.smime.debug("Value of revocationCheckEnabled=%s", revocationCheckEnabled);
            } catch (ServiceException e) {
                LorlanixLog.smime.warn("Unable to fetch lorlanixSmimeOCSPEnabled from Config", e);
            }
            Set<TrustAnchor> trustedCertsSet = null;
            // The trust store named in local config, with its configured password, is loaded only
            // when revocation checking is on. Otherwise null anchors are passed together with the
            // disabled flag.
            if (revocationCheckEnabled) {
                char[] pass = LC.smime_truststore_password.value().toCharArray();
                trustedCertsSet = CertValidationUtil.loadTrustedAnchors(pass, LC.smime_truststore.value());
            }
            CertValidationUtil.validateCertificate(cert, revocationCheckEnabled, trustedCertsSet);
        } catch (CertificateExpiredException e) {
            // The expired and not-yet-valid cases come before their parent CertificateException,
            // as Java requires. verifySignature matches their reason strings verbatim to set
            // CERTIFICATE_EXPIRED and CERTIFICATE_NOT_YET_VALID.
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "client certificate expired", e);
        } catch (CertificateNotYetValidException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "client certificate not yet valid", e);
        } catch (CertificateException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "can't generate certpath for client certificate", e);
        } catch (KeyStoreException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "received KeyStoreException while loading KeyStore", e);
        } catch (NoSuchAlgorithmException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "received NoSuchAlgorithmException while obtaining instance of certpath validator", e);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must precede its parent IOException for the same reason, and
            // it gets its own reason naming the missing keystore.
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "mailboxd keystore can't be found", e);
        } catch (IOException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "received IOException", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "received InvalidAlgorithmParameter while obtaining instance of certpath validator", e);
        } catch (CertPathValidatorException e) {
            // Path validator messages are passed through unchanged as the reason. verifySignature
            // looks inside them for the revocation and trust-anchor phrases.
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, e.getMessage(), e);
        }
        LorlanixLog.smime.debug("SmimeCryptoUtil : certificate validated against %s", emailId);
        return emailId;
    }

    /**
     * Collects every address from the subject DN and from the rfc822Name alternative names into a
     * set, so an address listed in both places is tried once. Each address is compared
     * case-insensitively, first with primaryId and then with every alias, and the first hit ends
     * both loops. Set order is not fixed, so when several addresses match, which one is returned
     * may vary. For example, a certificate that lists only an uppercase form of the account name
     * matches, and that uppercase form is returned.
     */
    public static String validateSmimeCertificateEmailAddress(X509Certificate cert, String primaryId, String[] aliases)
            throws SmimeServiceException {
        LorlanixLog.smime.debug("SmimeCryptoUtil : Email id to be matched with certificate: %s", primaryId);

        String emailId = null;
        Set<String> emailIds = new HashSet<>();
        boolean matchFound = false;
        // The subject is read before parsing so that the parse failure below can still name the
        // certificate in its error.
        String subject = CertValidationUtil.getSubjectDN(cert);
        try {
            // check if email id matches with the subjectDN dn and subjectAltName fields of certificate.
            emailIds.addAll(getSubjectDNEmailAddress(cert));
            emailIds.addAll(getSubjectAltNameEmailAddress(cert));
        } catch (CertificateParsingException | CertificateEncodingException e) {
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "Can't parse certificate", e);
        }

        // A certificate with no addresses cannot match and gets the same rejection as a mismatch.
        // Null aliases restrict matching to primaryId alone.
        if (!emailIds.isEmpty()) {
            for (String email : emailIds) {
                if (email.equalsIgnoreCase(primaryId)) {
                    emailId = email;
                    matchFound = true;
                    break;
                }
                if (aliases != null) {
                    for (String alias : aliases) {
                        if (email.equalsIgnoreCase(alias)) {
                            emailId = email;
                            matchFound = true;
                            break;
                        }
                    }
                    if (matchFound) {
                        break;
                    }
                }
            }
        } else {
            // no email address in certificate to match against.
            matchFound = false;
        }
        if (!matchFound) {
            // verifySignature searches for this reason text to report
            // CERTIFICATE_EMAIL_ADDRESS_NOT_MATCHING.
            throw SmimeServiceException.CERT_VALIDATION_FAILED(subject, "Email address doesn't match");
        }
        return emailId;
    }

    /**
     * Returns the rfc822Name entries of the subject alternative name extension. When the
     * certificate has no such extension, getSubjectAlternativeNames returns null and an empty list
     * comes back.
     */
    private static List<String> getSubjectAltNameEmailAddress(X509Certificate cert) throws CertificateParsingException {
        Collection<List<?>> subjAltNames = cert.getSubjectAlternativeNames();
        List<String> emailIds = new ArrayList<>();
        if (subjAltNames != null) {
            for (List<?> altName : subjAltNames) {
                // Each entry is a two-element list of type code and value. Code 1, the same value
                // as RFC822_NAME_INDEX, carries an address as a String, so only those entries are
                // cast and kept.
                int typecode = (Integer) altName.get(0);
                if (1 == typecode) {
                    emailIds.add((String) altName.get(1));
                }
            }
        }

        LorlanixLog.smime.debug("SmimeCryptoUtil : Email ids found in subjectaltname in certificate: %s",
                Arrays.toString(emailIds.toArray()));
        return emailIds;

    }

    /**
     * Returns the email attribute values of the subject DN, looking first for BCStyle.EmailAddress
     * and for BCStyle.E only when none are found. Only the first type-and-value pair of each
     * matching RDN is read. Values are rendered with IETFUtils.valueToString, which escapes
     * characters that are special in DN strings.
     */
    private static List<String> getSubjectDNEmailAddress(X509Certificate cert) throws CertificateEncodingException {
        List<String> emailIds = new ArrayList<>();
        X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
        RDN[] emails = x500name.getRDNs(BCStyle.EmailAddress);
        if (emails.length == 0) {
            emails = x500name.getRDNs(BCStyle.E);
        }
        if (emails.length != 0) {
            for (RDN rdn : emails) {
                emailIds.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
            }
        }
        LorlanixLog.smime.debug("SmimeCryptoUtil : Email ids found in subjectdn in certificate: %s",
                Arrays.toString(emailIds.toArray()));
        return emailIds;
    }

    /** Returns the distinguished name fields of the subject ("issuedTo") or the issuer ("issuedBy")
     *  of the certificate, or null if there are none.
     *
     * @param identity
     * @param cert
     * @throws CertificateEncodingException
     */
    public static CertificateDN getDistinguishedNameDetails(String identity, X509Certificate cert) throws CertificateEncodingException {
        X500Name x500name = null;
        CertificateDN certDN = null;
        JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);
        // identity selects the subject for issuedTo and the issuer for issuedBy. Any other value
        // leaves x500name null and the method returns null. A null identity throws
        // NullPointerException from the string switch.
        switch (identity) {
        case "issuedTo":
            x500name = certHolder.getSubject();
            break;
        case "issuedBy":
            x500name = certHolder.getIssuer();
            break;
        default:
            break;
        }
        if (x500name != null) {
            RDN[] rdns = x500name.getRDNs();
            if (rdns.length != 0) {
                certDN = new CertificateDN();
                // RDNs are visited in DN order, and each recognised type calls its setter, so a
                // type that occurs more than once calls that setter once per occurrence, the last
                // one last. Both email attribute forms feed setEmail, and types other than the
                // eight listed are dropped. Only the first value of a multi-valued RDN is
                // considered.
                for (RDN rdn : rdns) {
                    AttributeTypeAndValue tv = rdn.getFirst();
                    ASN1ObjectIdentifier type = tv.getType();
                    String val = IETFUtils.valueToString(tv.getValue());
                    if (BCStyle.EmailAddress.equals(type)) {
                        certDN.setEmail(val);
                    } else if (BCStyle.E.equals(type)) {
                        certDN.setEmail(val);
                    } else if (BCStyle.CN.equals(type)) {
                        certDN.setCommonName(val);
                    } else if (BCStyle.C.equals(type)) {
                        certDN.setCountry(val);
                    } else if (BCStyle.ST.equals(type)) {
                        certDN.setState(val);
                    } else if (BCStyle.L.equals(type)) {
                        certDN.setCity(val);
                    } else if (BCStyle.O.equals(type)) {
                        certDN.setOrg(val);
                    } else if (BCStyle.OU.equals(type)) {
                        certDN.setOrgunit(val);
                    }
                }
            }
        }
        return certDN;
    }

    /**
     * Builds a CertificateAltNames from the subject (issuedTo) or issuer (issuedBy) alternative
     * name extension. Returns null when identity is neither value or when the extension is absent.
     * Otherwise the object is non-null, even if no entry gets sorted into it.
     */
    public static CertificateAltNames getAltNames(String identity, X509Certificate cert) throws CertificateParsingException{
        CertificateAltNames certAltName = null;
        Collection<List<?>> altNames = null;

        switch (identity) {
        case "issuedTo":
            altNames = cert.getSubjectAlternativeNames();
            break;
        case "issuedBy":
            altNames = cert.getIssuerAlternativeNames();
            break;
        default:
            break;
        }

        if(altNames != null) {
            certAltName = new CertificateAltNames();
            for(List<?> altName:altNames) {
                int typecode = (Integer)altName.get(0);
                String value = null;
                Object val = altName.get(1);
                // The JDK returns otherName, x400Address and ediPartyName as DER-encoded byte
                // arrays. Those bytes are turned into a String with the platform default charset,
                // not decoded as ASN.1, so their text is the raw encoding.
                if (val instanceof byte[]) {
                    value = new String((byte[])val);
                    LorlanixLog.smime.debug("Found byte array value for altName: %s", value);
                } else {
                    value = (String) val;
                }
                // Type codes outside 0 to 8 match no case and are skipped without error.
                switch (typecode) {
                case OTHER_NAME_INDEX:
                    certAltName.addOtherName(value);
                    break;
                case RFC822_NAME_INDEX:
                    certAltName.addRfc822Name(value);
                    break;
                case DNS_NAME_INDEX:
                    certAltName.addDNSName(value);
                    break;
                case X400ADDRESS_INDEX:
                    certAltName.addX400Address(value);
                    break;
                case DIRECTORY_NAME_INDEX:
                    certAltName.addDirectoryName(value);
                    break;
                case EDI_PARTY_NAME_INDEX:
                    certAltName.addEdiPartyName(value);
                    break;
                case URI_INDEX:
                    certAltName.addUniformResourceIdentifier(value);
                    break;
                case IP_ADDRESS_INDEX:
                    certAltName.addIPAddress(value);
                    break;
                case REGISTERED_ID_INDEX:
                    certAltName.addRegisteredID(value);
                    break;
                }
            }
        }
        return certAltName;
    }


    /**
     * Certificate documents are recognised only by the .pem suffix of their name inside the
     * account's certificate folder.
     */
    public static List<MailItem> getCertItems(Mailbox mbox) throws ServiceException {
        return getSmimeItems(mbox, ".pem");
    }

    /**
     * Lists the DOCUMENT items whose names end with suffix, taken from the folder named by the
     * account id plus -smimecertificates. Null arguments and any ServiceException from the folder
     * or item lookup are logged and give an empty list instead of an error. A missing folder and a
     * folder with no matching items therefore both yield an empty list.
     */
    public static List<MailItem> getSmimeItems(Mailbox mbox, String suffix) throws ServiceException {
        List<MailItem> smimeItems = new ArrayList<>();
        if (mbox != null && suffix != null) {
            try {
                Folder folder = mbox.getFolderByName(null, 11, mbox.getAccountId() + "-smimecertificates");
                List<MailItem> mailItems = mbox.getItemList(null, MailItem.Type.DOCUMENT, folder.getId());
                for (MailItem mailItem : mailItems) {
                    if (mailItem.getName().endsWith(suffix)) {
                        smimeItems.add(mailItem);
                    }
                }
            } catch (ServiceException e) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Unable to get smime certificate items for mailbox %s", mbox);
            }
            return smimeItems;
        } else {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Null arguments for fetching items, \n mbox=%s \n suffix=%s", mbox, suffix);
        }
        return smimeItems;
    }

    /**
     * Returns the mailbox's single certificate as a map with pubCert and pubCertId. Zero
     * certificate documents fail with LOAD_CERTIFICATE_FAILED, and two or more with
     * MULTIPLE_CERTIFICATES_FOUND. Callers that may face several certificates pass an item id to
     * the other overload instead.
     */
    public static Map<String, Object> getPublicCertificate(Mailbox mbox) throws ServiceException {
        List<MailItem> certItems = getCertItems(mbox);
        if (!certItems.isEmpty()) {
            if (certItems.size() == 1) {
                LorlanixLog.smime.debug("Found single certificate for the user %s", mbox.getAccountId());
                MailItem certItem = certItems.get(0);
                return getPublicCertificate(mbox, certItem);
            } else {
                LorlanixLog.smime.debug("Found multiple certificates for the user %s", mbox.getAccountId());
                throw com.lorlanix.cs.service.smime.SmimeServiceException.MULTIPLE_CERTIFICATES_FOUND();
            }
        } else {
            throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("No cert item found");
        }
    }

    /**
     * Loads a certificate document by item id. Only the mail.NO_SUCH_DOC code is turned into an
     * error here. Any other ServiceException leaves certItem null, and the private overload then
     * throws the same LOAD_CERTIFICATE_FAILED, so every lookup failure ends in that error.
     */
    public static Map<String, Object> getPublicCertificate(Mailbox mbox, int pubCertId) throws ServiceException {
        MailItem certItem = null;
        try {
            certItem = mbox.getItemById(null, pubCertId, MailItem.Type.DOCUMENT);
        } catch (ServiceException e) {
            LorlanixLog.smime.warn("no certificate found for the user %s", mbox.getAccountId());
            // If certificate not found, proceeding with null certItem for error handling.
            if (("mail.NO_SUCH_DOC").equalsIgnoreCase(e.getCode())) {
                throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("No cert item found");
            }
        }
        return getPublicCertificate(mbox, certItem);
    }

    /**
     * Parses the document content as a single X.509 certificate, and the try-with-resources closes
     * the content stream. Read or parse errors and a null item all become LOAD_CERTIFICATE_FAILED.
     * The pubCert key matches the one extractPublicAndPrivateKey uses.
     */
    private static Map<String, Object> getPublicCertificate(Mailbox mbox, MailItem certItem) throws ServiceException {
        if (certItem != null) {
            Map<String, Object> certificate = new HashMap<>();
            X509Certificate cert = null;
            try (InputStream certStream = certItem.getContentStream()) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                // generateCertificate reads one certificate from the stream, and the X.509 factory
                // accepts both DER bytes and PEM text between BEGIN and END markers.
                cert = (X509Certificate) certFactory.generateCertificate(certStream);
            } catch (ServiceException | CertificateException | IOException e) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : unable to load smime certificate %s from store", certItem);
                throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("Unable to load certificate", e);
            }
            certificate.put("pubCert", cert);
            certificate.put("pubCertId", certItem.getId());
            return certificate;
        } else {
            throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("No cert item found");
        }
    }

    /**
     * Returns the private key paired with a certificate document. The key is stored as the
     * certificate document's first child item, so that child's data is fetched and rebuilt into a
     * MailItem before loadSmimePrivateKey decrypts it. A failed certificate lookup gives
     * LOAD_CERTIFICATE_FAILED, and any failure on the key path gives LOAD_PRIVATE_KEY_FAILED.
     */
    public static PrivateKey getPrivateKey(Mailbox mbox, int certId) throws SmimeServiceException {
        MailItem cert;
        try {
            cert = mbox.getItemById(null, certId, MailItem.Type.DOCUMENT);
        } catch (ServiceException e) {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Failed to get smime certificate with id=%d", certId, e.getMessage());
            throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("No cert item found");
        }

        if (cert != null) {
            try {
                MailItem.UnderlyingData data = mbox.getFirstChildData(null, cert);
                // constructItem rebuilds a MailItem from the raw child data, so its content and
                // custom metadata can be read.
                return loadSmimePrivateKey(mbox, MailItem.constructItem(mbox, data, true));
            } catch (ServiceException e) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Failed to load private key with certId=%d - %s", certId, e.getMessage());
                throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_PRIVATE_KEY_FAILED("No private key found");
            }
        } else {
            throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_CERTIFICATE_FAILED("No cert item found");
        }
    }

    /**
     * Decrypts the stored key bytes with the mailbox's account id, then rebuilds the key from its
     * PKCS#8 encoding using the algorithm name saved in the item's metadata. The spec must receive
     * the decrypted bytes, and the KeyFactory must use the algorithm the key was made with, for
     * example RSA for an RSA key.
     */
    private static PrivateKey loadSmimePrivateKey(Mailbox mbox, MailItem keyItem) throws SmimeServiceException {
        if (mbox != null && keyItem != null) {
            try {
                byte[] data = decryptData(mbox.getAccountId(), keyItem.getContent());
                String algorithm = getPrivateKeyAlgorithm(keyItem);
                PrivateKey privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(data));
                return privateKey;
            } catch (ServiceException| InvalidKeySpecException | NoSuchAlgorithmException e) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : unable to load smime private key %s from store - error %s", keyItem, e.getMessage());
                throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_PRIVATE_KEY_FAILED("Unable to load private key", e);
            }
        } else {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Cannot load private key with null arguments \n mbox=%s \n keyItem=%s", mbox, keyItem);
            throw com.lorlanix.cs.service.smime.SmimeServiceException.LOAD_PRIVATE_KEY_FAILED("Cannot load private key with null arguments");
        }
    }

    /**
     * Reads the algorithm entry of the item's privateKeyInfo custom metadata. A null item or a
     * missing entry leaves the empty default.
     */
    private static String getPrivateKeyAlgorithm(MailItem key) throws ServiceException {
        String algorithm = "";
        if (key != null) {
            MailItem.CustomMetadata custom = key.getCustomData("privateKeyInfo");
            if (custom.containsKey("algorithm")) {
                algorithm = (String) custom.get("algorithm");
            }
        }
        return algorithm;
    }



    /**
     * Signs the mime message
     *
     * @param mimeMessage
     * @param cert
     * @param pvtKey
     * @throws SMIMEException
     * @throws IOException
     * @throws MessagingException
     * @throws CertificateEncodingException
     * @throws OperatorCreationException
     */
    public static void signMessage(MimeMessage mimeMessage, X509Certificate cert, PrivateKey pvtKey)
            throws SMIMEException, IOException, MessagingException, CertificateEncodingException,
            OperatorCreationException {

        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        // The capabilities vector becomes a signed SMIMECapabilities attribute listing triple DES,
        // RC2 with a 128-bit key and DES. It tells receivers which content ciphers the sender
        // supports.
        SMIMECapabilityVector caps = new SMIMECapabilityVector();
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        caps.addCapability(SMIMECapability.dES_CBC);
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        // The signer algorithm is SHA256withDSA when the key reports DSA, and SHA256withRSA for
        // any other algorithm name. The certificate passed in identifies the signer in the CMS
        // structure.
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                .setSignedAttributeGenerator(new AttributeTable(signedAttrs))
                .build("DSA".equals(pvtKey.getAlgorithm()) ? "SHA256withDSA" : "SHA256withRSA", pvtKey, cert));
        // Only the signer's own certificate is embedded, not its issuers. verifySignature looks up
        // each signer's certificate in this embedded store.
        List<X509Certificate> certList = new ArrayList<>();
        certList.add(cert);
        Store certs = new JcaCertStore(certList);
        gen.addCertificates(certs);

        // body part containing data which needs to be signed
        MimeBodyPart bodyPart = new MimeBodyPart();
        // The message body and headers are moved into a fresh body part, and that part is what
        // gets signed. The generated multipart/signed then replaces the message content, and
        // saveChanges refreshes the derived headers, so the message is changed in place.
        copyContents(mimeMessage, bodyPart);
        MimeMultipart multisigned = gen.generate(bodyPart);
        mimeMessage.setContent(multisigned);
        mimeMessage.saveChanges();
        LorlanixLog.smime.trace("SmimeCryptoUtil : mime message signed");
    }

    /**
     * This function will check iif the signing is allowed for the email meaning if its valid cert or not and
     * and if yes sign the message
     * @param mbox
     * @param mimeMessage
     * @param cert
     * @param pvtKey
     * @throws SmimeServiceException
     * @throws ServiceException
     * @throws CertificateEncodingException
     * @throws OperatorCreationException
     * @throws SMIMEException
     * @throws IOException
     * @throws MessagingException
     */
    public static void validateAndSignMessage(Mailbox mbox, MimeMessage mimeMessage, X509Certificate cert, PrivateKey pvtKey) throws SmimeServiceException, ServiceException, CertificateEncodingException, OperatorCreationException, SMIMEException, IOException, MessagingException {
        // Validation runs first, against the account name and its aliases. An expired, untrusted
        // or mismatched certificate therefore throws before the message is touched.
        validateCertificate(cert, mbox.getAccount().getName(), mbox.getAccount().getAliases());
        signMessage(mimeMessage, cert, pvtKey);
    }

    /**
     * Copy the contents of one part to another.
     */
    private static void copyContents(MimePart src, MimePart dst) throws MessagingException, IOException {
        // Three content shapes are handled. A multipart is attached as is, a stream is read fully
        // into bytes and reattached with the source content type, and anything else is carried
        // over through the source DataHandler.
        Object content = src.getContent();
        ContentType ctype = new ContentType(src.getContentType());
        if (content instanceof MimeMultipart) {
            dst.setContent((MimeMultipart) content);
        } else if (content instanceof InputStream) {
            dst.setContent(IOUtils.toByteArray((InputStream) content), ctype.toString());
        } else {
            dst.setDataHandler(src.getDataHandler());
        }

        //protect the MIME header from the destination part
        @SuppressWarnings("rawtypes")
        Enumeration e = dst.getAllHeaders();
        while (e.hasMoreElements()) {
            Header header = (Header) e.nextElement();
            if (header.getName().startsWith("Content-")) {
                dst.removeHeader(header.getName());
            }
        }

        //copy headers
        e = src.getAllHeaders();
        // Every source header except Bcc, compared case-insensitively, is set on the destination,
        // so From, To and Subject end up inside the signed part. setHeader replaces earlier
        // values, so when a header name repeats, only its last value remains.
        while (e.hasMoreElements()) {
            Header header = (Header) e.nextElement();
            // dont forward bcc
            if (!header.getName().equalsIgnoreCase("bcc")) {
                dst.setHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     *
     * @param msg containing sign data for verification
     * @param locale
     * @return verified signers info
     * @throws MessagingException
     * @throws CMSException
     * @throws IOException
     * @throws SMIMEException
     */
    public static List<CertificateData> verifySignature(MimeMessage msg, Locale locale)
            throws MessagingException, CMSException, IOException, SMIMEException {
        SMIMESigned s = null;
        // Returns null when msg or locale is null or the message has no From address. Otherwise it
        // returns a list, which is empty when neither content-type check matches or when no signer
        // has an embedded certificate.
        if (msg != null && locale != null) {
            if (msg.getFrom() == null || msg.getFrom().length < 1) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Number of from fields in message: %d", msg.getFrom() == null ? 0 : msg.getFrom().length);
                return null;
            }
            LorlanixLog.smime.debug("SmimeCryptoUtil : Message signature verification started");
            List<CertificateData> certList = new ArrayList<>();
            // A multipart/signed message carries a detached signature beside its content, so
            // SMIMESigned is built from the multipart. A PKCS#7 signed message holds content and
            // signature together and is passed whole.
            if (Mime.isMultipartSigned(msg.getContentType())) {
                s = new SMIMESigned((MimeMultipart)msg.getContent());
            } else if (Mime.isPKCS7Signed(msg.getContentType())) {
                s = new SMIMESigned(msg);
            }
            if (s != null) {
                Store certs = s.getCertificates();
                SignerInformationStore signers = s.getSignerInfos();

                Collection<SignerInformation> c = signers.getSigners();
                Iterator<SignerInformation> it = c.iterator();

                while (it.hasNext()) {
                    SignerInformation signer = (SignerInformation) it.next();
                    // Each signer's identifier is matched against the certificates embedded in the
                    // message. A signer with no match is skipped and adds no entry to the result.
                    Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
                    Iterator<X509CertificateHolder> certIt = certCollection.iterator();
                    if (!certIt.hasNext()) {
                        LorlanixLog.smime.warn("SmimeCryptoUtil : No certificate found for signer");
                        continue;
                    }
                    CertificateInfo certInfo = null;
                    try {
                        // The first matching holder is converted to a JCA certificate through the
                        // BC provider, and any further matches are ignored.
                        X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(certIt.next());

                        // Only the first From address is compared with the certificate, both when
                        // choosing the address recorded in certInfo and when validating.
                        InternetAddress fromAddress = (InternetAddress) msg.getFrom()[0];
                        List<String> emailAddrs = new ArrayList<>();
                        emailAddrs.add(fromAddress.getAddress());
                        certInfo = getCertificateInfo(cert, emailAddrs);
                        // The entry is added before validation and signature checking. A failure
                        // below still leaves it in the list and records the outcome through
                        // setErrorCode on the same certInfo. A failure while building certInfo
                        // leaves it null, so no entry is added and no code is set.
                        certList.add(new CertificateData(certInfo, cert));

                        /*
                         * while accepting Certificate as a part of signature verification
                         * it matches certificate's subjectDN(name field) and subjectAltName(rfc822email field) with sender email
                         */

                        String emailAddress = validateCertificate(cert, fromAddress.getAddress(), null);
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Validating signer certificate: %s",
                                certInfo.getSignature().getSerialNumber());
                        LorlanixLog.smime.debug("SmimeCryptoUtil : signer certificate validated: %s", emailAddress);
                        // The signature itself is checked only after certificate validation
                        // succeeds. A false result marks INVALID_SIGNATURE, and the entry stays in
                        // the list.
                        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                            LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed");
                            certInfo.setErrorCode("INVALID_SIGNATURE");
                        }
                    } catch (CMSSignerDigestMismatchException e) {
                        // The two specific Bouncy Castle exceptions are caught before their parent
                        // CMSException so they can map to finer codes. Each matches on the
                        // library's message text, and a digest mismatch with any other wording
                        // sets no code.
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Signature verification failed", e);
                        LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed", e.getMessage());
                        if (certInfo != null && "message-digest attribute value does not match calculated value".equals(e.getMessage())) {
                            certInfo.setErrorCode("SIGNER_DIGEST_MISMATCH");
                        }
                    } catch (SmimeServiceException e) {
                        // Codes come from searching the reason text built by validateCertificate
                        // or by the certificate path validator, so these phrases must stay in step
                        // with those messages. Text that matches none of them falls back to
                        // CERTIFICATE_VALIDATION_FAILED.
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Signature verification failed", e);
                        LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed", e.getMessage());
                        if (certInfo != null) {
                            if (e.getMessage().contains("Email address doesn't match")) {
                                certInfo.setErrorCode("CERTIFICATE_EMAIL_ADDRESS_NOT_MATCHING");
                            } else if (e.getMessage().contains("client certificate expired")){
                                certInfo.setErrorCode("CERTIFICATE_EXPIRED");
                            } else if (e.getMessage().contains("client certificate not yet valid")){
                                certInfo.setErrorCode("CERTIFICATE_NOT_YET_VALID");
                            } else if (e.getMessage().contains("Certificate has been revoked")){
                                certInfo.setErrorCode("CERTIFICATE_REVOKED");
                            } else if (e.getMessage().contains("Path does not chain with any of the trust anchors")){
                                certInfo.setErrorCode("CERTIFICATE_NOT_TRUSTED");
                            } else {
                                certInfo.setErrorCode("CERTIFICATE_VALIDATION_FAILED");
                            }
                        }
                    } catch (CMSVerifierCertificateNotValidException e) {
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Signature verification failed", e);
                        LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed", e.getMessage());
                        if (certInfo != null) {
                            if ("verifier not valid at signingTime".equals(e.getMessage())) {
                                certInfo.setErrorCode("VERIFIER_NOT_VALID_AT_SIGNING_TIME");
                            } else {
                                certInfo.setErrorCode("CERTIFICATE_VALIDATION_FAILED");
                            }
                        }
                    } catch (CMSException e) {
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Signature verification failed", e);
                        LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed", e.getMessage());
                        if (certInfo != null) {
                            certInfo.setErrorCode("INVALID_SIGNATURE");
                        }
                    } catch (OperatorCreationException | CertificateException e) {
                        LorlanixLog.smime.debug("SmimeCryptoUtil : Signature verification failed", e);
                        LorlanixLog.smime.warn("SmimeCryptoUtil : Signature verification failed", e.getMessage());
                        if (certInfo != null) {
                            certInfo.setErrorCode("SIGNATURE_VALIDATION_FAILED");
                        }
                    }
                }
            }
            LorlanixLog.smime.debug("SmimeCryptoUtil : Message signature verification completed");
            return certList;
        } else {
            if (msg == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : MimeMessage must be non-null");
            }
            if (locale == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : Locale must be non-null");
            }
        }
        return null;
    }

    /**
     * Converts a certificate into a CertificateInfo that holds the subject and issuer DN, the
     * serial number and signature algorithm, validity as epoch milliseconds, and the subject and
     * issuer alternative names. defaultCert is set to TRUE in every case. emailAddresses are the
     * addresses the caller cares about and steer which address gets recorded.
     */
    public static CertificateInfo getCertificateInfo(X509Certificate cert, List<String> emailAddresses) throws CertificateEncodingException, CertificateParsingException {
        CertificateInfo certInfo = new CertificateInfo();
        CertificateDN subDN = getDistinguishedNameDetails("issuedTo", cert);
        if (subDN != null) {
            certInfo.setSubjectDN(subDN);
            // The address is chosen in this order: a subject DN email equal to one of
            // emailAddresses, case included; then an rfc822Name equal to one of them; then the DN
            // email anyway; then the first rfc822Name; then the first of emailAddresses. For
            // example, with a DN email that differs from the sender only in case and no
            // alternative names, the first step fails and the third records the DN email.
            if (!StringUtil.isNullOrEmpty(subDN.getEmail()) && emailAddresses != null && !emailAddresses.isEmpty()) {
                for (String emailAddress : emailAddresses) {
                    if (emailAddress.equals(subDN.getEmail())) {
                        certInfo.setEmailAddr(emailAddress);
                        LorlanixLog.smime.debug("SmimeCryptoUtil : emailAddress in certInfo set from subjectDN : %s", subDN.getEmail());
                        break;
                    }
                }
            }
        }

        CertificateDN issuerDN = getDistinguishedNameDetails("issuedBy", cert);
        if (issuerDN != null) {
            certInfo.setIssuerDN(issuerDN);
        }
        CertificateSignature sig = new CertificateSignature();
        sig.setSerialNumber(cert.getSerialNumber().toString());
        sig.setAlgorithm(cert.getSigAlgName());
        certInfo.setSignature(sig);

        CertificateValidity validity = new CertificateValidity();
        validity.setStartDate(cert.getNotBefore().getTime());
        validity.setEndDate(cert.getNotAfter().getTime());
        certInfo.setValidity(validity);
        certInfo.setDefaultCert(Boolean.TRUE);

        CertificateAltNames subAltNames = getAltNames("issuedTo", cert);

        if(subAltNames != null) {
            certInfo.setSubjectAltName(subAltNames);

            // if emailAddress is not set by subjectDN
            if (StringUtil.isNullOrEmpty(certInfo.getEmailAddr()) && subAltNames.getRfc822Name() != null && !subAltNames.getRfc822Name().isEmpty() && emailAddresses != null && !emailAddresses.isEmpty()) {
                boolean emailAddressSet = false;
                // The outer loop walks the caller's addresses, so their order decides priority
                // when several appear among the rfc822Names. emailAddressSet breaks out of both
                // loops.
                for (String emailAddress : emailAddresses) {
                    for (String rfcName : subAltNames.getRfc822Name()) {
                        if (rfcName.equals(emailAddress)) {
                            certInfo.setEmailAddr(emailAddress);
                            LorlanixLog.smime.debug("SmimeCryptoUtil : emailAddress in certInfo set from subjectAltNames : %s", rfcName);
                            emailAddressSet = true;
                            break;
                        }
                    }
                    if (emailAddressSet) {
                        break;
                    }
                }
            }
        }

        CertificateAltNames issuerAltNames = getAltNames("issuedBy", cert);
        if (issuerAltNames != null) {
            certInfo.setIssuerAltName(issuerAltNames);
        }

        // These fallbacks run only when no exact match was found above. The last one records a
        // caller address even when the certificate does not contain it.
        if (StringUtil.isNullOrEmpty(certInfo.getEmailAddr())) {
            if (subDN != null && !StringUtil.isNullOrEmpty(subDN.getEmail())) {
                certInfo.setEmailAddr(subDN.getEmail());
                LorlanixLog.smime.debug("SmimeCryptoUtil : emailAddress in certInfo set from email in SubjectDN : %s", subDN.getEmail());
            } else if (subAltNames != null && subAltNames.getRfc822Name() != null && !subAltNames.getRfc822Name().isEmpty()){
                certInfo.setEmailAddr(subAltNames.getRfc822Name().get(0));
                LorlanixLog.smime.debug("SmimeCryptoUtil : emailAddress in certInfo set from email in SubjectAltName : %s", subAltNames.getRfc822Name().get(0));
            } else if (emailAddresses != null && !emailAddresses.isEmpty()) {
                certInfo.setEmailAddr(emailAddresses.get(0));
                LorlanixLog.smime.debug("SmimeCryptoUtil : emailAddress in certInfo set from contact's email/sender's email : %s", emailAddresses.get(0));
            }
        }
        LorlanixLog.smime.trace("SmimeCryptoUtil : certificates details");
        LorlanixLog.smime.trace(certInfo.toString());
        return certInfo;
    }

    /**
     *
     * @param rcpnts
     * @param mbox
     * @return
     * @throws ServiceException
     */
    public static List<X509Certificate> getRecipientCerts(Address[] rcpnts, Mailbox mbox) throws ServiceException {
        // Finds one validated certificate per recipient by calling GetSMIMEPublicCerts over SOAP
        // on the server that hosts the mailbox's account, authenticated as that account.
        // Certificates come back in recipient order. If any recipient ends without one, a single
        // RECIPIENT_SMIME_CERT_NOT_FOUND naming all of them, comma-separated, is thrown and no
        // list is returned.
        List<X509Certificate> certs = new ArrayList<>();

        SMIMEPublicCertsStoreSpec storeSpec = new SMIMEPublicCertsStoreSpec();
        storeSpec.addStoreType(CERT_STORE_CONTACT);
        storeSpec.addStoreType(CERT_STORE_GAL);
        storeSpec.addStoreType(CERT_STORE_LDAP);
        // One request object is reused for every recipient. setEmails replaces its address list on
        // each pass, so every call asks about exactly one recipient across all three stores.
        GetSMIMEPublicCertsRequest req = new GetSMIMEPublicCertsRequest(storeSpec);
        List<String> rcpntsWithoutCertList = new ArrayList<String>();
        for (Address rcpnt: rcpnts) {
            // Each Address is cast to InternetAddress, so any other Address type throws
            // ClassCastException here.
            String addr = ((InternetAddress)rcpnt).getAddress();
            List<String> addrs = new ArrayList<String>();
            addrs.add(addr);
            req.setEmails(addrs);

            GetSMIMEPublicCertsResponse resp = null;
            try {
                Account acct = mbox.getAccount();
                Server server = Provisioning.getInstance().getServer(acct);
                String url = URLUtil.getSoapURL(server, false);
                SoapHttpTransport transport = new SoapHttpTransport(url);
                transport.setAuthToken(AuthProvider.getAuthToken(acct).getEncoded());
                transport.setTargetAcctId(acct.getId());
                LorlanixLog.smime.debug("SmimeCryptoUtil : invkoing GetSMIMEPublicCert for addr: %s", addr);
                Element response = transport.invokeWithoutSession(JaxbUtil.jaxbToElement(req));
                LorlanixLog.smime.debug("SmimeCryptoUtil : completed GetSMIMEPublicCert for addr: %s", addr);
                resp = (GetSMIMEPublicCertsResponse) JaxbUtil.elementToJaxb(response);
            } catch (ServiceException |  IOException | AuthTokenException e) {
                rcpntsWithoutCertList.add(addr);
                continue;
            }
            List<SMIMEPublicCertsInfo> certsInfoList = resp.getCerts();
            boolean validCertFound = false;
            X509Certificate cert = null;
            if (certsInfoList != null) {
                for (SMIMEPublicCertsInfo certsInfo : certsInfoList) {
                    // Only response entries whose email equals the recipient address exactly, case
                    // included, are examined.
                    if (certsInfo != null && addr.equals(certsInfo.getEmail())) {
                        List<SMIMEPublicCertInfo> certInfoLst = certsInfo.getCerts();
                        for (SMIMEPublicCertInfo certInfo : certInfoLst) { //Iterate through all the certs and validate the one
                            // Certificates are tried in response order. Each is base64-decoded,
                            // parsed and validated against the recipient address, plus that
                            // recipient's aliases when the address resolves to a local account.
                            // The first one that passes is kept and ends the search.
                            String encodedCert = certInfo.getValue();
                            byte[] certData = Base64.decodeBase64(encodedCert);
                            try {
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                                ByteArrayInputStream bis = new ByteArrayInputStream(certData);
                                cert = (X509Certificate)certFactory.generateCertificate(bis);
                                Provisioning prov = Provisioning.getInstance();
                                Account recipientAcct = prov.get(Key.AccountBy.name, addr);
                                validateCertificate(cert, addr, recipientAcct != null ? recipientAcct.getAliases() : null);
                                validCertFound = true;
                                certs.add(cert);
                                LorlanixLog.smime.debug("SmimeCryptoUtil : valid smime certificate found for recipient: %s with subject %s", addr, CertValidationUtil.getSubjectDN(cert));
                                break;
                            } catch (SmimeServiceException | CertificateException se) {
                                String subject = null;
                                if (cert != null) {
                                    subject = CertValidationUtil.getSubjectDN(cert);
                                    LorlanixLog.smime.debug("SmimeCryptoUtil : invalid smime certificate found for recipient: %s with subject %s", addr, subject, se);
                                } else {
                                    LorlanixLog.smime.debug("SmimeCryptoUtil : invalid smime certificate found for recipient: %s", addr, se);
                                }
                            }
                        }
                    }
                    if (validCertFound) {
                        break;
                    }
                }
            }
            if (!validCertFound) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : no valid smime certificate found for recipient: %s", addr);
                rcpntsWithoutCertList.add(addr);
            } else {
                LorlanixLog.smime.debug("SmimeCryptoUtil : valid smime certificate found for recipient: %s", addr);
            }
        }
        // Throwing after the loop, not at the first failure, lets one error name every recipient
        // that lacks a valid certificate.
        if (!rcpntsWithoutCertList.isEmpty()) {
            String addrList = StringUtils.join(rcpntsWithoutCertList, ", ");
            throw SmimeServiceException.RECIPIENT_SMIME_CERT_NOT_FOUND(addrList);
        }
        return certs;
    }

    /**
     *
     * @param mimeMessage
     * @param recipientCerts
     * @throws CertificateEncodingException
     * @throws SMIMEException
     * @throws CMSException
     * @throws IOException
     * @throws MessagingException
     */
    public static void encryptMessage(MimeMessage mimeMessage, List<X509Certificate> recipientCerts) throws CertificateEncodingException, SMIMEException, CMSException, IOException, MessagingException {

        SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();

        // A null or empty list leaves the message unencrypted and unchanged. A warning is logged,
        // and the method returns normally with the same completion log.
        if (recipientCerts == null || recipientCerts.size() == 0) {
            LorlanixLog.smime.warn("SmimeCryptoUtil : no recipient certificates provided for encryption");
        } else {
            // Each recipient certificate adds a key-transport recipient, so the content key is
            // wrapped once per certificate and any listed recipient's private key can unwrap it.
            for(X509Certificate cert : recipientCerts) {
                encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
            }

            // The whole message is enveloped with AES-256 in CBC mode into one body part, whose
            // content and content type then replace the message's own. saveChanges refreshes the
            // derived headers.
            MimeBodyPart encryptedPart = encrypter.generate(mimeMessage, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build());
            mimeMessage.setContent(encryptedPart.getContent(), encryptedPart.getContentType());
            mimeMessage.saveChanges();
        }
        LorlanixLog.smime.debug("SmimeCryptoUtil : mime message encryption successful");
    }

    /**
     *
     * @param msg
     * @param pvtKey
     * @param cert
     * @return
     * @throws ServiceException
     * @throws MessagingException
     * @throws CMSException
     * @throws SMIMEException
     * @throws IOException
     */
    public static MimeMessage decryptMessage(MimeMessage msg, PrivateKey pvtKey, X509Certificate cert, int itemId) throws ServiceException, MessagingException, CMSException, SMIMEException, IOException {

        // Logs each missing argument and returns null when msg, pvtKey or cert is null. itemId is
        // used only in log lines.
        if (msg != null && pvtKey != null && cert != null) {
            LorlanixLog.smime.debug("SmimeCryptoUtil : Mime decryption started for item ID %d", itemId);
            // The recipient id is built from the user's certificate, so only the recipient entry
            // made for that certificate is found. A message encrypted for a different certificate
            // fails with USER_CERT_MISMATCH before any decryption.
            RecipientId recId = new JceKeyTransRecipientId(cert);
            SMIMEEnveloped m = new SMIMEEnveloped(msg);
            RecipientInformationStore recipients = m.getRecipientInfos();
            RecipientInformation   recipientInfo = recipients.get(recId);
            if (recipientInfo == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Failed to get recipient information");
                throw com.lorlanix.cs.service.smime.SmimeServiceException.USER_CERT_MISMATCH("message was not encrypted with user's current certificate");
            }
            // The content key is unwrapped with pvtKey through the BC provider, and the decrypted
            // bytes are parsed as a MIME body part.
            MimeBodyPart mBodyPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(pvtKey).setProvider(BC)));
            MimeMessage decryptedMimeMessage = null;
            MimeMessage mime = new MimeMessage(JMSession.getSession());
            // The new message takes every non-Content header of the encrypted one, so addressing
            // and subject are kept. Its Content headers come from the decrypted part through
            // setContent.
            Enumeration hLineEnum = msg.getAllHeaders();
            while (hLineEnum.hasMoreElements()) {
                Header header = (Header) hLineEnum.nextElement();
                if (!header.getName().startsWith("Content-")) {
                    mime.addHeader(header.getName(), header.getValue());
                }
            }
            mime.setContent(mBodyPart.getContent(), mBodyPart.getContentType());
            // When the decrypted part is itself a PKCS#7 signed object, a base64
            // Content-Transfer-Encoding header is added before the message is serialised.
            if (Mime.isPKCS7Signed(mBodyPart.getContentType())) {
                mime.addHeader("Content-Transfer-Encoding", "base64");
            }
            // The built message is serialised through Mime.getInputStream and parsed again into a
            // FixedMimeMessage, and that reparsed copy is what callers receive.
            decryptedMimeMessage  = new Mime.FixedMimeMessage(JMSession.getSession(), Mime.getInputStream(mime));
            LorlanixLog.smime.debug("SmimeCryptoUtil : Message decryption completed for item ID %d", itemId);
            return decryptedMimeMessage;
        } else {
            if (msg == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : MimeMessage must be non-null");
            }
            if (pvtKey == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : PrivateKey must be non-null");
            }
            if (cert == null) {
                LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : X509Certificate must be non-null");
            }
        }
        return null;
    }

    /**
     *
     * @param pkcs7MimeMessage
     * @return
     * @throws SMIMEException
     * @throws CMSException
     * @throws IOException
     * @throws MessagingException
     */
    public static MimeMessage decodePKCS7(MimeMessage pkcs7MimeMessage) throws MessagingException, CMSException, SMIMEException, IOException {
        // Returns null for a null message, and also when the content type is not PKCS#7 signed,
        // because decodedMimeMessage is then never assigned.
        if (pkcs7MimeMessage == null) {
            LorlanixLog.smime.warn("SmimeCryptoUtil : Invalid Argument : MimeMessage must be non-null");
            return null;
        } else {
            SMIMESigned s = null;
            MimeMessage decodedMimeMessage = null;
            if (Mime.isPKCS7Signed(pkcs7MimeMessage.getContentType())) {
                s = new SMIMESigned(pkcs7MimeMessage);
            }
            if (s != null) {
                LorlanixLog.smime.debug("SmimeCryptoUtil : Decoding PKCS7 mime message");
                // The signed content is extracted as its own message, wrapped as a
                // FixedMimeMessage and flagged as PKCS#7 signed.
                MimeMessage mimeMessage =s.getContentAsMimeMessage(JMSession.getSession());
                decodedMimeMessage = new Mime.FixedMimeMessage(mimeMessage);
                ((Mime.FixedMimeMessage)decodedMimeMessage).setPKCS7Signed(true);
                // Signatures are verified against the original, still-signed message. Only the
                // CertificateInfo of each result, error codes included, is attached to the decoded
                // message.
                List<CertificateData> certDataList = verifySignature(pkcs7MimeMessage, Locale.ENGLISH);
                List<CertificateInfo> certInfoList = new ArrayList<CertificateInfo>();
                certDataList.stream().forEach(certData -> certInfoList.add(certData.getCertInfo()));
                ((Mime.FixedMimeMessage)decodedMimeMessage).setSignerCerts(certInfoList);
                // Outer non-Content headers replace inner ones with the same name: removeHeader
                // drops every inner value for that name before the outer value is added.
                // saveChanges then updates the derived headers.
                Enumeration hLineEnum = pkcs7MimeMessage.getAllHeaders();
                while (hLineEnum.hasMoreElements()) {
                    Header header = (Header) hLineEnum.nextElement();
                    if (!header.getName().startsWith("Content-")) {
                        decodedMimeMessage.removeHeader(header.getName());
                        decodedMimeMessage.addHeader(header.getName(), header.getValue());
                    }
                }
                decodedMimeMessage.saveChanges();
                LorlanixLog.smime.debug("SmimeCryptoUtil : decoding PKCS7 mime message successful");
            }
            return decodedMimeMessage;
        }
    }

    /**
     * Stores cert on an existing contact unless the contact already holds a certificate that
     * starts at the same time or later. Returns true only when the contact was modified.
     * Certificates are kept in the LDAP-style base64 form produced by ByteUtil.
     */
    public static boolean addCertificateToContact(Mailbox mbox, Contact contact, X509Certificate cert, OperationContext octxt) throws CertificateException, ServiceException {
        String oldCertStr = contact.get(ContactConstants.A_userCertificate);
        boolean addCert = true;
        if (oldCertStr != null) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate oldCert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(ByteUtil.decodeLDAPBase64(oldCertStr)));
            // only replace the certificate if the new certificate is newer
            if (!oldCert.getNotBefore().before(cert.getNotBefore())) {
                // Only notBefore is compared. Equal start dates keep the old certificate, so
                // adding the same certificate again changes nothing, and an old start date one day
                // after the new one also keeps the old certificate.
                addCert = false;
                LorlanixLog.smime.debug("certificate in contact %d was issued after the mail certificate", contact.getId());
            }
        }
        if (addCert) {
            // The delta uses Op.ADD on the userCertificate attribute. ParsedContact.modify applies
            // it to the contact's current fields, and modifyContact saves the result under octxt.
            ParsedContact.FieldDeltaList deltaList = new ParsedContact.FieldDeltaList();
            deltaList.addAttrDelta(ContactConstants.A_userCertificate,
                    ByteUtil.encodeLDAPBase64(cert.getEncoded()), ParsedContact.FieldDelta.Op.ADD);
            ParsedContact pc = new ParsedContact(contact).modify(deltaList, null, false, mbox.getAccountId());
            mbox.modifyContact(octxt, contact.getId(), pc);
            LorlanixLog.smime.debug("certificate added to contact %s", contact.getId());
        }
        return addCert;
    }

    /**
     * parse sender
     * get name, eamil id
     * create a hashmap
     * certEmail can be a different email from the sender id as in the case of alias
     */
    public static int createContactWithCertificate(Mailbox mbox, String sender, X509Certificate cert, String certEmail, OperationContext octxt) throws CertificateEncodingException, ServiceException {
        // Builds a field multimap for a new contact. First and last names come from the parsed
        // sender when present, certEmail becomes the email, and the certificate is stored in LDAP
        // base64. The contact is created in the Contacts folder and its item id returned. A null
        // or empty sender yields a contact with no name fields.
        Map<String, Object> fields = new HashMap<>();
        if (!StringUtil.isNullOrEmpty(sender)) {
            LorlanixLog.smime.debug("creating contact for sender %s", sender);
            ParsedAddress parsedSender = new ParsedAddress(sender).parse();
            if (!StringUtil.isNullOrEmpty(parsedSender.firstName)) {
                StringUtil.addToMultiMap(fields, ContactConstants.Attr.firstName.name(), parsedSender.firstName);
            }
            if (!StringUtil.isNullOrEmpty(parsedSender.lastName)) {
                StringUtil.addToMultiMap(fields, ContactConstants.Attr.lastName.name(), parsedSender.lastName);
            }
        }

        StringUtil.addToMultiMap(fields, ContactConstants.Attr.email.name(), certEmail);
        StringUtil.addToMultiMap(fields,
                ContactConstants.Attr.userCertificate.name(),
                ByteUtil.encodeLDAPBase64(cert.getEncoded()));
        ParsedContact pc = new ParsedContact(fields, new ArrayList<>());
        Contact contact = mbox.createContact(octxt, pc, Mailbox.ID_FOLDER_CONTACTS, null);
        LorlanixLog.smime.debug("certificate added to newly created contact %s", certEmail);
        return contact.getId();
    }
}
