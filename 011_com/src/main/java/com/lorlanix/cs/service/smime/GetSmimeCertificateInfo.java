/*
 * Answers a request for the S/MIME certificates a mailbox holds by reading back the metadata that
 * SaveSmimeCertificate stored on each certificate document. handle unpacks the request and passes
 * the mailbox and optional id to getSmimeCertificateInfoResponse. That method either looks up one
 * certificate by its numeric id or lists every certificate item. Either way, each document's
 * pubCertInfo metadata becomes a CertificateInfo through getCertificateInfo and getCertificateDN.
 * A private key is linked by being a child document of its certificate, so its id is attached when
 * found, and exactly one certificate in a non-empty response is flagged default.
 */
package com.lorlanix.cs.service.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.smime.SmimeCryptoUtil;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.GetSmimeCertificateInfoRequest;
import com.lorlanix.soap.account.message.GetSmimeCertificateInfoResponse;
import com.lorlanix.soap.account.type.CertificateAltNames;
import com.lorlanix.soap.account.type.CertificateDN;
import com.lorlanix.soap.account.type.CertificateInfo;
import com.lorlanix.soap.account.type.CertificateSignature;
import com.lorlanix.soap.account.type.CertificateValidity;

import java.util.List;
import java.util.Map;

/**
 * Handles GetSmimeCertificateInfoRequest for user to get imported smime certification details.
 */
public class GetSmimeCertificateInfo extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        GetSmimeCertificateInfoRequest req = JaxbUtil.elementToJaxb(request);
        // The certificate id arrives as a string and may be absent; parsing it and the not-found
        // checks are left to getSmimeCertificateInfoResponse.
        GetSmimeCertificateInfoResponse resp = getSmimeCertificateInfoResponse(mbox, req.getCertId());
        return zsc.jaxbToElement(resp);
    }

    /**
     * The feature check wraps both paths, so an account without S/MIME gets FORBIDDEN even for a
     * malformed or unknown id. With an id, the response holds just that certificate; without one,
     * it holds every item from SmimeCryptoUtil.getCertItems in that list's order.
     */
    static GetSmimeCertificateInfoResponse getSmimeCertificateInfoResponse(Mailbox mbox, String certID)
    throws SmimeServiceException, ServiceException {
        GetSmimeCertificateInfoResponse resp = new GetSmimeCertificateInfoResponse();
        if (mbox.getAccount().isFeatureSMIMEEnabled()) {
            MailItem mailItem = null;
            if (!StringUtil.isNullOrEmpty(certID)) {
                LorlanixLog.smime.debug("GetSmimeCertificateInfo : certificate id received in request = %s", certID);
                int certId;
                try {
                    // A non-numeric id such as "abc" is turned into INVALID_REQUEST, so no
                    // NumberFormatException reaches the caller.
                    certId = Integer.parseInt(certID);
                } catch(NumberFormatException e) {
                    throw ServiceException.INVALID_REQUEST("Invalid Certificate ID: "+certID, e);
                }
                // The item is fetched as a document. The check below also rejects a document
                // lacking pubCertInfo metadata, so an id pointing at some other document yields
                // CERT_DOES_NOT_EXIST, just like a missing item.
                mailItem = mbox.getItemById(null, certId, MailItem.Type.DOCUMENT, false);
                //handle if cert does not exist
                if (mailItem == null || mailItem.getCustomData("pubCertInfo") == null) {
                    throw SmimeServiceException.CERT_DOES_NOT_EXIST(
                        "Certificate does not exist for given Certificate ID: "+certID);
                }
                // getCertificateInfo needs the pubCertInfo metadata, which the check above has
                // just confirmed.
                CertificateInfo cert = getCertificateInfo(mailItem);
                //fetch private key and add to cert
                MailItem.UnderlyingData pvtKeyData = mbox.getFirstChildData(null, mailItem);
                // The key is found as the certificate's first child, because SaveSmimeCertificate
                // stores the key document with the certificate document as its parent. With no
                // child, pvtKeyId stays unset.
                if (pvtKeyData != null) {
                    cert.setPvtKeyId(String.valueOf(pvtKeyData.id));
                }
                //mark the requested certificate to be default
                cert.setDefaultCert(Boolean.TRUE);
                // A single requested certificate is always marked default, whatever its position
                // among the account's other certificates.
                resp.addCertificate(cert);
            } else {
                LorlanixLog.smime.debug("GetSmimeCertificateInfo : certificate id not received in request");
                List <MailItem> certItems = SmimeCryptoUtil.getCertItems(mbox); 
                // Keys are found by the .key suffix, the extension SaveSmimeCertificate gives key
                // documents.
                List <MailItem> pvtKeyItems = SmimeCryptoUtil.getSmimeItems(mbox, ".key");
                boolean defaultSet = false;
                // For each certificate, the whole key list is scanned for a key whose parent id
                // equals the certificate id, and the first match wins. Example: certificates 101
                // and 205 plus one key 206 whose parent is 205 give 101 as default with no key id,
                // and 205 as non-default with pvtKeyId "206".
                for (MailItem certItem : certItems) {
                    CertificateInfo cert = getCertificateInfo(certItem);
                    for (MailItem pvtKeyItem : pvtKeyItems) {
                        if (pvtKeyItem.getParentId() == certItem.getId()) {
                            cert.setPvtKeyId(String.valueOf(pvtKeyItem.getId()));
                            break;
                        }
                    }
                    //mark first certificate to be default
                    if (!defaultSet) {
                        // Only the first certificate in getCertItems order becomes default, so
                        // which one is default depends on that list's ordering.
                        cert.setDefaultCert(Boolean.TRUE);
                        defaultSet = true;
                    } else {
                        cert.setDefaultCert(Boolean.FALSE);
                    }
                    resp.addCertificate(cert);
                    LorlanixLog.smime.debug("GetSmimeCertificateInfo : certificate item id  : %d", certItem.getId());
                }
            }
        } else {
            // Reached only when the S/MIME feature is off; no item is read in that case.
            throw ServiceException.FORBIDDEN("Email account does not have SMIME feature");
        }
        return resp;
    }

    /*
     * Get the certificate info
     */
    static CertificateInfo getCertificateInfo(MailItem item) throws ServiceException {
        // Rebuilds a CertificateInfo purely from the pubCertInfo metadata keys written by
        // SaveSmimeCertificate.createCustomData; the stored certificate bytes are never parsed
        // here. The caller must pass an item that carries that metadata.
        CertificateInfo cert = new CertificateInfo();

        MailItem.CustomMetadata metaData = item.getCustomData("pubCertInfo");
        //add certificate id
        cert.setPubCertId(String.valueOf(item.getId()));
        //add certificate subject information
        cert.setEmailAddr((String)metaData.get("emailAddress"));
        // Subject fields use the it_ prefix and issuer fields use ib_, matching what
        // populateDNCustomData writes on the save side.
        CertificateDN subject = getCertificateDN("it_", metaData);

        cert.setSubjectDN(subject);

        //add issuer information
        CertificateDN issuer = getCertificateDN("ib_", metaData);

        cert.setIssuerDN(issuer);

        //add certificate signature information
        CertificateSignature sig = new CertificateSignature();

        sig.setSerialNumber((String)metaData.get("serialNo"));
        sig.setAlgorithm((String)metaData.get("algorithm"));

        cert.setSignature(sig);

        //add certificate validity using start date & end date
        CertificateValidity validity = new CertificateValidity();
        // Dates are stored as decimal strings made with String.valueOf, so a stored "1700" reads
        // back as 1700L. If either key is absent, Long.parseLong(null) throws
        // NumberFormatException.
        validity.setStartDate(Long.parseLong((String)metaData.get("startDate")));
        validity.setEndDate(Long.parseLong((String)metaData.get("endDate")));

        cert.setValidity(validity);

        //fetch and add subjectAltName
        CertificateAltNames subjectAltName = null;
        CertificateAltNames issuerAltName = null;
        // Alt names are stored one key per value, such as san_dNSName.0 and san_dNSName.1, so
        // prefix matching routes each entry to its type. The type names are not prefixes of one
        // another, so each key matches at most one branch. A holder is created only once a key
        // with its prefix is seen, so a certificate without alt names leaves both fields null,
        // while a san_ or ian_ key of an unlisted type yields an empty holder.
        for (Map.Entry <String, String> entry : metaData.entrySet()) {
            if (entry.getKey().startsWith("san_")) {
                if (subjectAltName == null) {
                    subjectAltName = new CertificateAltNames();
                }
                if (entry.getKey().startsWith("san_iPAddress")) {
                    subjectAltName.addIPAddress(entry.getValue());
                } else if (entry.getKey().startsWith("san_registeredID")) {
                    subjectAltName.addRegisteredID(entry.getValue());
                } else if (entry.getKey().startsWith("san_uniformResourceIdentifier")) {
                    subjectAltName.addUniformResourceIdentifier(entry.getValue());
                } else if (entry.getKey().startsWith("san_ediPartyName")) {
                    subjectAltName.addEdiPartyName(entry.getValue());
                } else if (entry.getKey().startsWith("san_directoryName")) {
                    subjectAltName.addDirectoryName(entry.getValue());
                } else if (entry.getKey().startsWith("san_x400Address")) {
                    subjectAltName.addX400Address(entry.getValue());
                } else if (entry.getKey().startsWith("san_dNSName")) {
                    subjectAltName.addDNSName(entry.getValue());
                } else if (entry.getKey().startsWith("san_rfc822Name")) {
                    subjectAltName.addRfc822Name(entry.getValue());
                } else if (entry.getKey().startsWith("san_otherName")) {
                    subjectAltName.addOtherName(entry.getValue());
                }
            } else if (entry.getKey().startsWith("ian_")) {
                if (issuerAltName == null) {
                    issuerAltName = new CertificateAltNames();
                }
                if (entry.getKey().startsWith("ian_iPAddress")) {
                    issuerAltName.addIPAddress(entry.getValue());
                } else if (entry.getKey().startsWith("ian_registeredID")) {
                    issuerAltName.addRegisteredID(entry.getValue());
                } else if (entry.getKey().startsWith("ian_uniformResourceIdentifier")) {
                    issuerAltName.addUniformResourceIdentifier(entry.getValue());
                } else if (entry.getKey().startsWith("ian_ediPartyName")) {
                    issuerAltName.addEdiPartyName(entry.getValue());
                } else if (entry.getKey().startsWith("ian_directoryName")) {
                    issuerAltName.addDirectoryName(entry.getValue());
                } else if (entry.getKey().startsWith("ian_x400Address")) {
                    issuerAltName.addX400Address(entry.getValue());
                } else if (entry.getKey().startsWith("ian_dNSName")) {
                    issuerAltName.addDNSName(entry.getValue());
                } else if (entry.getKey().startsWith("ian_rfc822Name")) {
                    issuerAltName.addRfc822Name(entry.getValue());
                } else if (entry.getKey().startsWith("ian_otherName")) {
                    issuerAltName.addOtherName(entry.getValue());
                }
            }
        }
        // A null alt-name holder is set as is, so the response carries no alt names for that side.
        cert.setSubjectAltName(subjectAltName);

        cert.setIssuerAltName(issuerAltName);

        LorlanixLog.smime.trace("GetSmimeCertificateInfo : certificate info details");
        LorlanixLog.smime.trace(cert.toString());
        return cert;
    }

    /*
     * Get certificate attributes for issuer/subject
     * 
     * @param dnKey issuer/subject key name
     * @param metaData certMetaData
     * @return certificate distinguishing attributes {@link CertificateDN}
     */
    static CertificateDN getCertificateDN(String dnKey, MailItem.CustomMetadata metaData) {
        // Reads seven attributes under the given prefix using the X.500 short names that
        // populateDNCustomData writes. For example, prefix it_ reads it_cn for the common name and
        // it_ou for the organizational unit.
        CertificateDN certDN = new CertificateDN();
        certDN.setEmail((String)metaData.get(dnKey + "emailAddress"));
        certDN.setCountry((String)metaData.get(dnKey + "c"));
        certDN.setState((String)metaData.get(dnKey + "st"));
        certDN.setCity((String)metaData.get(dnKey + "l"));
        certDN.setOrg((String)metaData.get(dnKey + "o"));
        certDN.setOrgunit((String)metaData.get(dnKey + "ou"));
        certDN.setCommonName((String)metaData.get(dnKey + "cn"));
        return certDN;
    }
}
