/*
 * Imports an uploaded certificate bundle into the mailbox. handle checks the S/MIME feature and
 * the upload id, opens the uploaded file and passes its stream and password to save. save extracts
 * the public certificate and private key and validates the certificate against the account's name
 * and aliases. It then stores two documents in a per-account folder: the certificate first, then
 * the key as its child, since that parent link is how GetSmimeCertificateInfo pairs them.
 * Certificate details go into pubCertInfo metadata and the key's algorithm and format into
 * privateKeyInfo metadata, and the returned CertificateInfo carries both new document ids.
 */
package com.lorlanix.cs.service.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.doc.SaveDocument;
import com.lorlanix.cs.smime.SmimeCryptoUtil;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.SaveSmimeCertificateRequest;
import com.lorlanix.soap.account.message.SaveSmimeCertificateResponse;
import com.lorlanix.soap.account.type.CertificateAltNames;
import com.lorlanix.soap.account.type.CertificateDN;
import com.lorlanix.soap.account.type.CertificateInfo;
import com.lorlanix.soap.account.type.CertificateSignature;
import com.lorlanix.soap.account.type.CertificateValidity;
import com.lorlanix.soap.type.Id;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends SaveDocument to reuse its upload lookup, content-type setting, Doc wrapper and document
 * creation.
 */
public class SaveSmimeCertificate extends SaveDocument {

    /**
     * Both documents share the upload's base name and differ only by these suffixes; the .key
     * suffix is also what GetSmimeCertificateInfo searches for when it lists keys.
     */
    private static final String PEM_EXT = ".pem";
    private static final String PVT_KEY_EXT = ".key";

    /**
     * Nothing is read unless the S/MIME feature is enabled; otherwise FORBIDDEN is thrown before
     * the request is even unpacked.
     */
    public Element handle(Element requestElement, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        OperationContext octxt = getOperationContext(zsc, context);
        Mailbox mbox = getRequestedMailbox(zsc);
        SaveSmimeCertificateResponse resp = new SaveSmimeCertificateResponse();
        boolean success = false;
        if (mbox.getAccount().isFeatureSMIMEEnabled()) {
            SaveSmimeCertificateRequest request = JaxbUtil.elementToJaxb(requestElement);
            Id upload = request.getUpload();
            // The upload id must be present and non-empty; otherwise INVALID_REQUEST is thrown
            // before the upload is looked up.
            if (upload == null || upload.getId() == null || upload.getId().isEmpty()) {
                LorlanixLog.smime.warn("SaveSmimeCertificate : Missing required upload attribute for uploading smime certificate");
                throw ServiceException.INVALID_REQUEST("Missing required upload attribute for uploading smime certificate", null);
            }
            LorlanixLog.smime.debug("SaveSmimeCertificate : upload id = %s", upload.getId());
            //handle password
            String p12certExportPass = request.getPassword();
            // A missing password is treated as the empty string, so extraction always receives a
            // char array.
            if (p12certExportPass == null) {
                p12certExportPass = "";
            }

            SaveDocument.Doc doc = getUploadedDoc(upload.getId(), zsc, null, null, null);
            String docName = doc.getName();
            String certName = docName;
            // The certificate name is the upload's file name without its last extension. For
            // example, a.b.p12 becomes a.b, while a name with no dot is kept whole.
            int index = docName.lastIndexOf(".");
            if (index != -1) {
                certName = docName.substring(0, index);
            }
            setDocContentType(doc);
            InputStream is = null;
            CertificateInfo certInfo;
            // The stream is closed in finally on every path, but doc.cleanup runs only when save
            // returned normally, since success is set only after that.
            try {
                try {
                    is = doc.getInputStream();
                } catch (IOException e) {
                    throw ServiceException.FAILURE("can't save smime certificate", e);
                }
                certInfo  = save(zsc, octxt, mbox, is, certName, p12certExportPass);
                resp.setCertificate(certInfo);
                success = true;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LorlanixLog.smime.warn("SaveSmimeCertificate : error in closing inputstream", e);
                    }
                }
                if (success && doc != null) {
                    doc.cleanup();
                }
            }
        } else {
            throw ServiceException.FORBIDDEN("Email account does not have SMIME feature");
        }
        LorlanixLog.smime.debug("SaveSmimeCertificate : finished");
        return zsc.jaxbToElement(resp);
    }

    public CertificateInfo save(LorlanixSoapContext zsc, OperationContext octxt, Mailbox mbox, 
        InputStream is, String certName, String p12certExportPass)
    throws SmimeServiceException, ServiceException {
        // extractPublicAndPrivateKey returns a map keyed pubCert, pvtKey and alias, whose values
        // the following lines cast back to their types.
        Map<String, Object> certMap =
            SmimeCryptoUtil.extractPublicAndPrivateKey(is, new String(p12certExportPass).toCharArray());
        // validateCertificate checks the certificate against the account name and aliases and
        // returns an email address, which becomes the single entry in the list passed to
        // getCertificateInfo.
        X509Certificate cert = (X509Certificate)certMap.get("pubCert");
        //validate certificate
        String emailId = SmimeCryptoUtil.validateCertificate(cert, mbox.getAccount().getName(), mbox.getAccount().getAliases());

        PrivateKey privKey = (PrivateKey)certMap.get("pvtKey");
        Document pubCertDocItem = null;
        Document pvtKeyDocItem = null;
        byte[] certEncoded = null, pvtEncoded = null;
        CertificateInfo certInfo = null;
        try {
            certEncoded = cert.getEncoded();
            // The private key's encoded bytes go through SmimeCryptoUtil.encryptData with the
            // account id before storage, while the certificate is stored in its plain encoded
            // form.
            pvtEncoded = SmimeCryptoUtil.encryptData(mbox.getAccountId(), privKey.getEncoded());
            // set certificate info
            List<String> emailAddrs = new ArrayList<String>();
            emailAddrs.add(emailId);
            certInfo = SmimeCryptoUtil.getCertificateInfo(cert, emailAddrs);
        } catch (CertificateEncodingException | CertificateParsingException e) {
            // Encoding or parsing errors are logged and rethrown as FAILURE; no document has been
            // written at this point.
            LorlanixLog.smime.warn("SaveSmimeCertificate : error in getting encoded bytes of certificate", e);
            throw ServiceException.FAILURE("can't save smime certificate", e);
        }

        //create custom for pub cert info
        MailItem.CustomMetadata custom = createCustomData(certInfo, (String)certMap.get("alias"));
        // The certificate is saved first because its Document becomes the parent of the key
        // document, and that parent link is what GetSmimeCertificateInfo follows to find the key.
        pubCertDocItem = saveCertificate(certEncoded, certName + PEM_EXT, zsc, octxt, mbox, null, custom);
        LorlanixLog.smime.debug("SaveSmimeCertificate : public certificate saved");
        pvtKeyDocItem = saveCertificate(pvtEncoded, certName + PVT_KEY_EXT, zsc, octxt, mbox,
            pubCertDocItem, createCustomData(privKey));
        LorlanixLog.smime.debug("SaveSmimeCertificate : private key saved");
        // The ids are set only after both saves, since the metadata built earlier could not know
        // them.
        certInfo.setPvtKeyId(String.valueOf(pvtKeyDocItem.getId()));
        certInfo.setPubCertId(String.valueOf(pubCertDocItem.getId()));
        LorlanixLog.smime.trace("SaveSmimeCertificate : certificate info details");
        LorlanixLog.smime.trace(certInfo.toString());
        return certInfo;
    }

    /** Saves encoded bytes as a document in the account's hidden smime certificate folder,
     * creating the folder if it does not exist yet.
     */
    private Document saveCertificate(byte[] encoded, String name, LorlanixSoapContext zsc,
    OperationContext octxt, Mailbox mbox, MailItem parent, MailItem.CustomMetadata custom) throws ServiceException {
        // One folder per account, named from the account id; for example, account id abc gives
        // abc-smimecertificates. It is looked up first and created on the first save.
        String folderName = mbox.getAccountId() + "-smimecertificates";
        int folderId;
        try {
            Folder certFolder = mbox.getFolderByName(octxt, 11, folderName);
            folderId = certFolder.getId();
        } catch (ServiceException exception) {
            // Only a missing-folder error leads to creation; any other lookup error becomes
            // FAILURE.
            if ("mail.NO_SUCH_FOLDER".equals(exception.getCode())) {
                //create new SmimeCertificate folder
                byte hidden = 3;
                Folder.FolderOptions fopt = new Folder.FolderOptions();
                fopt.setAttributes(hidden).setDefaultView(MailItem.Type.DOCUMENT).setFlags(0)
                    .setColor(MailItem.DEFAULT_COLOR_RGB);
                Folder certFolder = mbox.createFolder(octxt, folderName, 11, fopt);
                folderId = certFolder.getId();
            } else {
                throw ServiceException.FAILURE("can't save smime certificate", exception);
            }
        }
        //save new certificate
        InputStream stream = new ByteArrayInputStream(encoded);
        //set name, filename and desc to same
        Doc certDoc = new Doc(stream, null, name, null, name);
        Document certDocItem = null;
        try {
            // parent is null for the certificate and is the certificate document for the key.
            // custom is the metadata section attached to the new document.
            certDocItem = createDocument(certDoc, zsc, octxt, mbox, null, stream, folderId,
                MailItem.Type.DOCUMENT, parent, custom, false);
        } catch (ServiceException exception) {
            // An ALREADY_EXISTS error from document creation is mapped to CERT_ALREADY_EXISTS so a
            // duplicate import can be told apart; every other error becomes FAILURE.
            if ("mail.ALREADY_EXISTS".equals(exception.getCode())) {
                throw SmimeServiceException.CERT_ALREADY_EXISTS(exception);
            }
            throw ServiceException.FAILURE("can't save smime certificate", exception);
        }
        return certDocItem;
    }

    /*
     * Create custom data for pub cert info
     *
     * @param certInfo certificate information
     * @param alias certificate alias
     * @return certMetaData for provided certificate information {@link MailItem.CustomMetadata}
     */
    private MailItem.CustomMetadata createCustomData(CertificateInfo certInfo, String alias) {
        // The keys written here must match those read by
        // GetSmimeCertificateInfo.getCertificateInfo: it_ and ib_ for subject and issuer, plain
        // names for email, dates and signature, and san_ and ian_ for alt names. The alias is
        // stored but not read back there.
        MailItem.CustomMetadata custom = new MailItem.CustomMetadata("pubCertInfo");

        //add certificate subject information
        populateDNCustomData(custom, certInfo.getSubjectDN(), "it_");

        //add issuer information
        populateDNCustomData(custom, certInfo.getIssuerDN(), "ib_");

        //add alias
        custom.put("alias", alias);

        //add email address
        custom.put("emailAddress", certInfo.getEmailAddr());

        //add certificate validity using start date & end date
        CertificateValidity validity = certInfo.getValidity();
        if (validity != null) {
            // Dates are written as decimal strings, so a long 1700 becomes "1700", which the
            // reader restores with Long.parseLong.
            custom.put("startDate", String.valueOf(validity.getStartDate()));
            custom.put("endDate", String.valueOf(validity.getEndDate()));
        }

        //add certificate signature information
        CertificateSignature signature = certInfo.getSignature();
        if (signature != null) {
            custom.put("algorithm", signature.getAlgorithm());
            custom.put("serialNo", signature.getSerialNumber());
        }
        //add subjectAltName
        populateAltNameCustomData(custom, certInfo.getSubjectAltName(), "san_");

        //add issuerAltName
        populateAltNameCustomData(custom, certInfo.getIssuerAltName(), "ian_");

        return custom;
    }

    /*
     * populates custom data for certificate attributes for issuer/subject
     *
     * @param custom custom certMetaData
     * @param certDN certificate distinguishing attributes {@link CertificateDN}
     * @param key issuer/subject key
     */
    private void populateDNCustomData(MailItem.CustomMetadata custom, CertificateDN certDN, String key) {
        // A null DN writes no keys for that prefix.
        if (certDN != null) {
            custom.put(key + "emailAddress", certDN.getEmail());
            custom.put(key + "cn", certDN.getCommonName());
            custom.put(key + "c", certDN.getCountry());
            custom.put(key + "st", certDN.getState());
            custom.put(key + "l", certDN.getCity());
            custom.put(key + "o", certDN.getOrg());
            custom.put(key + "ou", certDN.getOrgunit());
        }
    }

    /*
     * populate custom data for altName types contained in subjectAltName and issuerAltName
     *
     * @param custom custom certMetaData
     * @param altName certificate alternate name types {@link CertificateAltNames}
     * @param key subjectAltName/issuerAltName key
     */
    private void populateAltNameCustomData(MailItem.CustomMetadata custom,
        CertificateAltNames altName, String key) {
        // A null alt-name holder writes nothing; otherwise each of the nine types is flattened by
        // addEachAltName under the shared prefix.
        if (altName != null) {
            addEachAltName(custom, altName.getOtherName(), key + "otherName");
            addEachAltName(custom, altName.getRfc822Name(), key + "rfc822Name");
            addEachAltName(custom, altName.getdNSName(), key + "dNSName");
            addEachAltName(custom, altName.getX400Address(), key + "x400Address");
            addEachAltName(custom, altName.getDirectoryName(), key + "directoryName");
            addEachAltName(custom, altName.getEdiPartyName(), key + "ediPartyName");
            addEachAltName(custom, altName.getUniformResourceIdentifier(), key + "uniformResourceIdentifier");
            addEachAltName(custom, altName.getiPAddress(), key + "iPAddress");
            addEachAltName(custom, altName.getRegisteredID(), key + "registeredID");
        }
    }

    /*
     * add each altName type list to certMetaData
     *
     * @param custom certMetaData
     * @param values list of values
     * @param key key for the list
     */
    private void addEachAltName(MailItem.CustomMetadata custom, List<String> values, String key) {
        // Null or empty lists add no keys, so the reader creates no holder unless at least one
        // type has a value.
        if (values == null || values.isEmpty()) {
            return;
        }
        key = key + ".";
        // Each value gets its own key made of the type name, a dot and its index. For example, two
        // DNS names under san_ become san_dNSName.0 and san_dNSName.1. The reader matches only the
        // prefix, so the index just keeps the keys distinct.
        for (int i= 0; i < values.size(); i++) {
            custom.put(key + i , values.get(i));
        }
    }

    private MailItem.CustomMetadata createCustomData(PrivateKey privateKey) {
        // Stored on the key document; for an RSA key encoded by the standard Java providers this
        // records algorithm RSA and format PKCS#8.
        MailItem.CustomMetadata custom = new MailItem.CustomMetadata("privateKeyInfo");
        //set certificate properties
        custom.put("algorithm", privateKey.getAlgorithm());
        custom.put("keyFormat", privateKey.getFormat());

        return custom;
    }
}
