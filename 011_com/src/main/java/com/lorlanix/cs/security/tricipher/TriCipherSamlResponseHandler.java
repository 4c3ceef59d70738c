/*
 * Receives SAML responses that MyOneLogin posts back and resolves the local account of the
 * asserted user. validateSamlResponse drives the flow: getCompanyName derives the company from the
 * assertion issuer, and the domain is found with the same foreign-name scheme the redirect handler
 * uses. A domain with a configured signing certificate is validated locally by the superclass.
 * Without one, the raw SAMLResponse parameter is sent in a SOAP call to the company's MyOneLogin
 * host, and the username it returns goes through getAccount.
 */
package com.lorlanix.cs.security.tricipher;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapProtocol;
import com.lorlanix.common.util.OrgW3cDomUtil;
import com.lorlanix.common.util.LorlanixHttpConnectionManager;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.httpclient.HttpProxyUtil;
import com.lorlanix.cs.security.saml.SamlLoginReceiverHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.dom4j.DocumentException;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.w3c.dom.Element;

public class TriCipherSamlResponseHandler extends SamlLoginReceiverHandler {

    /**
     * Namespace of the validate element in the remote SOAP request.
     */
    public static final Namespace TRICIPHER_SAML_NS = new Namespace("p", "http://saml.soa.tricipher.com/");

    @Override
    public String getPath() {
        return "/tricipher/samlreceiver";
    }

    @Override
    protected Account getAccount(String subjectNameId, Domain domain) throws ServiceException {
        // Accounts are matched by the SAML subject under the tricipherSaml foreign-name prefix
        // within the chosen domain.
        return Provisioning.getInstance().getAccountByForeignName(subjectNameId, TriCipherExtension.ACCOUNT_FOREIGN_NAME_PREFIX, domain);
    }

    @Override
    protected Account validateSamlResponse(Element samlRespElt, HttpServletRequest req) throws Exception {
        String companyName = getCompanyName(samlRespElt);
        LorlanixLog.extensions.debug("companyName: %s", companyName);
        Domain domain = Provisioning.getInstance().getDomainByForeignName(TriCipherExtension.DOMAIN_FOREIGN_NAME_PREFIX + ":" + companyName);
        // Issuer company "tricipher" falls back to the domain linked to "developer"; companyName
        // is switched too, so remote validation goes to developer.myonelogin.com.
        if (domain == null && "tricipher".equals(companyName)) {
            domain = Provisioning.getInstance().getDomainByForeignName(TriCipherExtension.DOMAIN_FOREIGN_NAME_PREFIX + ":developer");
            if (domain != null) {
                companyName = "developer";
            }
        }
        if (domain == null) {
            throw new ServletException("No domain found corresponding to MyOneLogin company name " + companyName);
        }
        String requestUrl = req.getRequestURL().toString();
        LorlanixLog.extensions.debug("requestUrl: %s", requestUrl);
        String signingCert = domain.getMyoneloginSamlSigningCert();
        // The remote path gets the raw request parameter, not the parsed element, and sends this
        // receiver's URL as the recipient name.
        return signingCert == null ? validateRemote(req.getParameter("SAMLResponse"), companyName, requestUrl, domain) :
            validateSamlResponse(samlRespElt, req, domain);
    }

    private static String getCompanyName(Element samlRespElt) throws DocumentException, ServiceException {
        Element assertionElt = OrgW3cDomUtil.getChildElement(samlRespElt, "Assertion");
        // SAML 2.0 puts the issuer in a child element, which is trimmed.
        String assertionIssuer = "2.0".equals(assertionElt.getAttribute("Version")) ?
                OrgW3cDomUtil.getChildElement(assertionElt, "Issuer").getTextContent().trim() :
                assertionElt.getAttribute("Issuer");   // pre-2.0 assertions carry the issuer as an attribute
        try {
            URL url = new URL(assertionIssuer);
            String host = url.getHost();
            return host.substring(0, host.indexOf('.'));
        } catch (MalformedURLException e) {
            // issuer is not a URL, use it as is
            return assertionIssuer;
        }
    }

    private Account validateRemote(String samlResponse, String companyName, String requestUrl, Domain domain) throws ServletException,
            ServiceException, IOException, DocumentException {
        // Validates the SAML response remotely with the MyOneLogin service
        com.lorlanix.common.soap.Element soapReq = getValidateRequest(samlResponse, requestUrl);
        String soapReqStr = soapReq.toString();
        if (LorlanixLog.extensions.isDebugEnabled()) {
            LorlanixLog.extensions.debug("SAML validation request %s", soapReqStr);
        }
        HttpPost post = null;
        try {
            HttpClientBuilder clientBuilder = LorlanixHttpConnectionManager.getExternalHttpConnMgr().newHttpClient();
            HttpProxyUtil.configureProxy(clientBuilder);
            // The company name chooses the validation host, with port 443 given explicitly.
            post = new HttpPost(String.format("https://%s.myonelogin.com:443/SAAS/API/1.0/SOA/validateSaml", companyName));
            post.setEntity(new StringEntity(soapReqStr, "text/xml", "utf-8"));
            HttpResponse response = clientBuilder.build().execute(post);
            // The body is parsed whatever the HTTP status; SOAP faults are reported by
            // handleValidateResponse.
            com.lorlanix.common.soap.Element soapResp = com.lorlanix.common.soap.Element.parseXML(response.getEntity().getContent());
            if (LorlanixLog.extensions.isDebugEnabled()) {
                LorlanixLog.extensions.debug("SAML validation response %s", soapResp.toString());
            }
            String username = handleValidateResponse(soapResp);
            // The username from the service becomes the subject name used for the account lookup.
            return getAccount(username, domain);
        } finally {
            // Runs even when parsing or validation throws, so the pooled connection is always
            // released.
            if (post != null) {
                post.releaseConnection();
            }
        }
    }

    /**
     * Expects Envelope/Body/validateResponse/return with valid, message and username children. A
     * Fault in the body becomes a ServletException carrying its faultstring.
     */
    private static String handleValidateResponse(com.lorlanix.common.soap.Element envelope) throws ServletException, ServiceException {
        com.lorlanix.common.soap.Element body = envelope.getElement("Body");
        com.lorlanix.common.soap.Element fault = body.getOptionalElement("Fault");
        if (fault != null) {
            LorlanixLog.extensions.info(envelope.toString());
            throw new ServletException(fault.getElement("faultstring").getText());
        }
        com.lorlanix.common.soap.Element validateResponseElt = body.getElement("validateResponse");
        com.lorlanix.common.soap.Element returnElt = validateResponseElt.getElement("return");
        // Boolean.valueOf treats any text other than "true" (case-insensitive) as invalid.
        boolean isValid = Boolean.valueOf(returnElt.getElement("valid").getTextTrim());
        if (!isValid) {
            String message = returnElt.getElement("message").getText();
            throw new ServletException("SAML validation failed with message " + message);
        }
        return returnElt.getElement("username").getTextTrim();
    }

    /**
     * Builds a SOAP 1.1 Envelope/Body holding a validate element with samlResponse and
     * recipientName children.
     */
    private static com.lorlanix.common.soap.Element getValidateRequest(String samlResponse, String recipientName) {
        com.lorlanix.common.soap.Element envelope = new com.lorlanix.common.soap.Element.XMLElement(
                new QName("Envelope", SoapProtocol.Soap11.getNamespace()));
        com.lorlanix.common.soap.Element body = envelope.addElement(new QName("Body",
                SoapProtocol.Soap11.getNamespace()));
        com.lorlanix.common.soap.Element validateElt = body.addElement(new QName("validate", TRICIPHER_SAML_NS));
        validateElt.addElement("samlResponse").addText(samlResponse);
        validateElt.addElement("recipientName").addText(recipientName);
        return envelope;
    }
}
