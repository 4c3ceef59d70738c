// Stand-in for the MyOneLogin sign-in service of one company, on localhost: its sign-in page
// (/SAAS/API/1.0/GET/redirect?successRedirect=URL) takes a user's name and password and answers a
// form that posts a SAML 2.0 response, its assertion signed with the company's key, to that URL;
// and its SAML validation service (POST /SAAS/API/1.0/SOA/validateSaml, SOAP 1.1) over HTTPS,
// reached through a proxy on localhost that tunnels only CONNECT <company>.myonelogin.com:443.
package com.myonelogin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyOneLoginServer {

    public static final String SIGN_IN_PATH = "/SAAS/API/1.0/GET/redirect";
    public static final String LOGIN_PATH = "/SAAS/API/1.0/POST/login";
    public static final String VALIDATE_PATH = "/SAAS/API/1.0/SOA/validateSaml";

    private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final String company;
    private final PrivateKey key;
    private final X509Certificate cert;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private HttpServer server;
    private HttpsServer validationServer;
    private ServerSocket proxy;

    /** The service of this company, signing with this key; its certificate goes in the assertions' KeyInfo. */
    public MyOneLoginServer(String company, PrivateKey key, X509Certificate cert) {
        this.company = company;
        this.key = key;
        this.cert = cert;
    }

    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    /** The issuer of the company's assertions: its MyOneLogin address. */
    public String getIssuer() {
        return "https://" + company + ".myonelogin.com";
    }

    /** Starts on a free port of localhost. */
    public MyOneLoginServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(SIGN_IN_PATH, this::signInPage);
        server.createContext(LOGIN_PATH, this::login);
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Also serves the company's SAML validation over HTTPS, with the key of the keystore (PKCS12),
     * and starts a proxy on a free port of localhost that tunnels a CONNECT to the company's host
     * (its issuer's) on port 443 to it: with http.proxyHost and http.proxyPort pointing at the
     * proxy, the mail server reaches the company's validation URL on this machine.
     */
    public MyOneLoginServer startValidation(File keystore, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        validationServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        validationServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        validationServer.createContext(VALIDATE_PATH, this::validate);
        validationServer.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException e) {
                // the proxy is closed
            }
        });
        return this;
    }

    public int getProxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        if (validationServer != null) {
            validationServer.stop(0);
            try {
                proxy.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** Tunnels a CONNECT to the company's host on port 443 through to the validation server; refuses others. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String request = readLine(in);
            while (!readLine(in).isEmpty()) {
                // the request's headers
            }
            if (!request.startsWith("CONNECT " + company + ".myonelogin.com:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), validationServer.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                daemon(() -> {
                    try {
                        target.getInputStream().transferTo(out);
                        c.shutdownOutput();
                    } catch (IOException e) {
                        // the tunnel is closed
                    }
                });
                in.transferTo(target.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The validation service: Envelope/Body/validate with samlResponse (the base64 of the response)
     * and recipientName (the URL it was posted to). Answers validateResponse/return with valid,
     * username and message, or a SOAP fault for a request that it cannot read.
     */
    private void validate(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Document request = parse(exchange.getRequestBody());
            String recipient = text(request.getDocumentElement(), "*", "recipientName");
            Element response = parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
                    text(request.getDocumentElement(), "*", "samlResponse")))).getDocumentElement();
            String message = check(response, recipient);
            String user = message == null ? text(response, SAML, "NameID") : "";
            reply = "<p:validateResponse xmlns:p=\"http://saml.soa.tricipher.com/\"><return><valid>" + (message == null)
                    + "</valid><username>" + escape(user) + "</username><message>" + escape(message == null ? "" : message)
                    + "</message></return></p:validateResponse>";
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", envelope(reply));
    }

    /**
     * Why the response does not hold, or null when it does: the response or its assertion must be
     * signed with the company's key, the signature referring to its element, and the response's
     * Destination must be the recipient.
     */
    private String check(Element response, String recipient) throws Exception {
        Element signed = child(response, XMLSignature.XMLNS, "Signature") != null ? response : child(response, SAML, "Assertion");
        Element signatureElt = signed == null ? null : child(signed, XMLSignature.XMLNS, "Signature");
        if (signatureElt == null) {
            return "SAML response is not signed";
        }
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signatureElt);
        context.setIdAttributeNS(signed, null, "ID");
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        List<?> references = signature.getSignedInfo().getReferences();
        if (references.size() != 1 || !("#" + signed.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())
                || !signature.validate(context)) {
            return "SAML signature of the " + signed.getLocalName() + " is not valid";
        }
        String destination = response.getAttribute("Destination");
        return destination.equals(recipient) ? null : "SAML response is meant for " + destination + ", not " + recipient;
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static Element child(Element parent, String ns, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ns.equals(child.getNamespaceURI()) && name.equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String text(Element parent, String ns, String name) {
        NodeList found = parent.getElementsByTagNameNS(ns, name);
        if (found.getLength() == 0) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return found.item(0).getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    private void signInPage(HttpExchange exchange) throws IOException {
        String successRedirect = params(exchange.getRequestURI().getRawQuery()).get("successRedirect");
        if (!"GET".equals(exchange.getRequestMethod()) || successRedirect == null) {
            send(exchange, 400, "<html><body>successRedirect is missing</body></html>");
            return;
        }
        send(exchange, 200, "<html><body><form method=\"post\" action=\"" + LOGIN_PATH + "\">"
                + "<input type=\"hidden\" name=\"successRedirect\" value=\"" + escape(successRedirect) + "\"/>"
                + "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get("username");
        String successRedirect = form.get("successRedirect");
        if (!"POST".equals(exchange.getRequestMethod()) || successRedirect == null) {
            send(exchange, 400, "<html><body>successRedirect is missing</body></html>");
            return;
        }
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(form.get("password"))) {
            send(exchange, 401, "<html><body>Sign-in failed</body></html>");
            return;
        }
        String samlResponse;
        try {
            samlResponse = Base64.getEncoder().encodeToString(samlResponse(user, successRedirect));
        } catch (Exception e) {
            send(exchange, 500, "<html><body>" + escape(e.toString()) + "</body></html>");
            return;
        }
        send(exchange, 200, "<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + escape(successRedirect) + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse + "\"/>"
                + "</form></body></html>");
    }

    /** A SAML 2.0 response for the user, to the destination, with its assertion signed (RSA-SHA256). */
    byte[] samlResponse(String user, String destination) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String notOnOrAfter = now.plus(5, ChronoUnit.MINUTES).toString();

        Element response = doc.createElementNS(SAMLP, "samlp:Response");
        response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
        response.setAttribute("ID", "_" + UUID.randomUUID());
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", now.toString());
        response.setAttribute("Destination", destination);
        doc.appendChild(response);
        add(response, SAML, "saml:Issuer").setTextContent(getIssuer());
        add(add(response, SAMLP, "samlp:Status"), SAMLP, "samlp:StatusCode")
                .setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

        Element assertion = add(response, SAML, "saml:Assertion");
        String assertionId = "_" + UUID.randomUUID();
        assertion.setAttribute("ID", assertionId);
        assertion.setIdAttribute("ID", true);
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", now.toString());
        add(assertion, SAML, "saml:Issuer").setTextContent(getIssuer());
        Element subject = add(assertion, SAML, "saml:Subject");
        add(subject, SAML, "saml:NameID").setTextContent(user);
        Element confirmation = add(subject, SAML, "saml:SubjectConfirmation");
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element confirmationData = add(confirmation, SAML, "saml:SubjectConfirmationData");
        confirmationData.setAttribute("Recipient", destination);
        confirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
        Element conditions = add(assertion, SAML, "saml:Conditions");
        conditions.setAttribute("NotBefore", now.toString());
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
        add(add(conditions, SAML, "saml:AudienceRestriction"), SAML, "saml:Audience").setTextContent(destination);
        Element authn = add(assertion, SAML, "saml:AuthnStatement");
        authn.setAttribute("AuthnInstant", now.toString());
        add(add(authn, SAML, "saml:AuthnContext"), SAML, "saml:AuthnContextClassRef")
                .setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

        // Enveloped, after the assertion's Issuer, as SAML places it.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference reference = fac.newReference("#" + assertionId, fac.newDigestMethod(DigestMethod.SHA256, null),
                java.util.List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(cert))));
        DOMSignContext context = new DOMSignContext(key, assertion, subject);
        context.setDefaultNamespacePrefix("ds");
        fac.newXMLSignature(signedInfo, keyInfo).sign(context);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element add(Element parent, String ns, String name) {
        Element child = parent.getOwnerDocument().createElementNS(ns, name);
        parent.appendChild(child);
        return child;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", html);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
