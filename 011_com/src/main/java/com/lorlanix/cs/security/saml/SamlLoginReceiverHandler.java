package com.lorlanix.cs.security.saml;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.common.util.OrgW3cDomUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.service.AuthProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives the SAML response that an identity provider posts back after sign-in (the HTTP POST
 * binding: the form field SAMLResponse, base64), has the subclass validate it and find the account,
 * then logs that account in with an auth cookie and sends the browser on to the web client.
 */
public abstract class SamlLoginReceiverHandler extends ExtensionHttpHandler {

    private static final String PARAM_SAML_RESPONSE = "SAMLResponse";

    /** The ID attributes that enveloped signatures refer to: SAML 2.0's, then SAML 1.1's. */
    private static final String[] ID_ATTRS = { "ID", "ResponseID", "AssertionID" };

    /** The account of the subject that the validated response names, or null when there is none. */
    protected abstract Account getAccount(String subjectNameId, Domain domain) throws ServiceException;

    /** Validates the response that this request posted and returns the account it signs in, or null. */
    protected abstract Account validateSamlResponse(Element samlRespElt, HttpServletRequest req) throws Exception;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String samlResponse = req.getParameter(PARAM_SAML_RESPONSE);
        if (StringUtil.isNullOrEmpty(samlResponse)) {
            throw new ServletException("Request does not contain SAMLResponse parameter");
        }
        Account account;
        try {
            Element samlRespElt = OrgW3cDomUtil.parseXML(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(samlResponse))).getDocumentElement();
            account = validateSamlResponse(samlRespElt, req);
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Exception e) {
            LorlanixLog.extensions.warn("SAML response refused", e);
            throw new ServletException(e.getMessage(), e);
        }
        if (account == null) {
            throw new ServletException("No account found for the subject of the SAML response");
        }
        LorlanixLog.extensions.info("SAML sign-in of %s", account.getName());
        AuthToken authToken = AuthProvider.getAuthToken(account);
        authToken.encode(resp, false, req.isSecure());
        resp.sendRedirect("/");
    }

    /**
     * Validates the response locally against the domain: the response or its assertion must carry
     * an enveloped signature that the key of the domain's signing certificate verifies, and a
     * response that names its destination must name the URL it was posted to. Returns the account
     * of the assertion's subject.
     */
    protected Account validateSamlResponse(Element samlRespElt, HttpServletRequest req, Domain domain) throws Exception {
        X509Certificate signingCert = getSigningCert(domain);
        Element assertionElt = OrgW3cDomUtil.getChildElement(samlRespElt, "Assertion");
        // Either signature covers the assertion that the subject is read from.
        boolean responseSigned = verifySignature(samlRespElt, signingCert);
        boolean assertionSigned = verifySignature(assertionElt, signingCert);
        if (!responseSigned && !assertionSigned) {
            throw new ServletException("SAML response is not signed");
        }
        // SAML 2.0 names it Destination, SAML 1.1 Recipient.
        String destination = samlRespElt.getAttribute("Destination");
        if (destination.isEmpty()) {
            destination = samlRespElt.getAttribute("Recipient");
        }
        String requestUrl = req.getRequestURL().toString();
        if (!destination.isEmpty() && !destination.equals(requestUrl)) {
            throw new ServletException("SAML response is meant for " + destination + ", not " + requestUrl);
        }
        String subjectNameId = getSubjectNameId(assertionElt);
        LorlanixLog.extensions.debug("SAML subject: %s", subjectNameId);
        return getAccount(subjectNameId, domain);
    }

    private static X509Certificate getSigningCert(Domain domain) throws Exception {
        String cert = domain.getMyoneloginSamlSigningCert();
        if (cert == null) {
            throw new ServletException("No SAML signing certificate for domain " + domain.getName());
        }
        // PEM, or the bare base64 of the DER encoding
        byte[] encoded = cert.contains("-----BEGIN") ? cert.getBytes(StandardCharsets.US_ASCII) :
            Base64.getMimeDecoder().decode(cert);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Whether the element carries a signature of its own. A signature that refers to anything but
     * its element, or that the certificate's key does not verify, is refused.
     */
    private static boolean verifySignature(Element elt, X509Certificate signingCert) throws Exception {
        Element signatureElt = null;
        for (Node child = elt.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(child.getNamespaceURI())
                    && "Signature".equals(child.getLocalName())) {
                signatureElt = (Element) child;
                break;
            }
        }
        if (signatureElt == null) {
            return false;
        }
        DOMValidateContext context = new DOMValidateContext(signingCert.getPublicKey(), signatureElt);
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
        String id = null;
        for (String idAttr : ID_ATTRS) {
            if (elt.hasAttribute(idAttr)) {
                id = elt.getAttribute(idAttr);
                context.setIdAttributeNS(elt, null, idAttr);
                break;
            }
        }
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        @SuppressWarnings("unchecked")
        List<Reference> references = signature.getSignedInfo().getReferences();
        String uri = references.size() == 1 ? references.get(0).getURI() : null;
        if (uri == null || !(uri.isEmpty() || uri.equals("#" + id))) {
            throw new ServletException("SAML signature does not refer to its " + elt.getLocalName());
        }
        if (!signature.validate(context)) {
            throw new ServletException("SAML signature of the " + elt.getLocalName() + " is not valid");
        }
        return true;
    }

    /** SAML 2.0's Subject/NameID, or SAML 1.1's NameIdentifier in a statement's Subject. */
    private static String getSubjectNameId(Element assertionElt) throws ServletException {
        for (String name : new String[] { "NameID", "NameIdentifier" }) {
            NodeList nameIds = assertionElt.getElementsByTagNameNS("*", name);
            if (nameIds.getLength() > 0) {
                return nameIds.item(0).getTextContent().trim();
            }
        }
        throw new ServletException("SAML assertion names no subject");
    }
}
