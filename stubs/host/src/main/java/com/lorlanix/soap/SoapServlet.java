// Stand-in for the host server's SOAP servlet: takes a SOAP 1.2 envelope, checks the auth token of
// its header (or the auth cookie), runs the handler that a registered DocumentService gave for the
// body's request, and answers its reply or a fault. "SoapServlet" serves /service/soap and
// "AdminServlet" /service/admin/soap.
package com.lorlanix.soap;

import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.AuthToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.QName;

public class SoapServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Map<String, DocumentDispatcher> DISPATCHERS = new ConcurrentHashMap<>();

    private final String name;

    public SoapServlet(String name) {
        this.name = name;
    }

    public static void addService(String servletName, DocumentService service) {
        service.registerHandlers(dispatcher(servletName));
    }

    public static void removeService(String servletName, DocumentService service) {
        if (service instanceof RemovableDocumentService) {
            ((RemovableDocumentService) service).deregisterHandlers(dispatcher(servletName));
        }
    }

    static DocumentDispatcher dispatcher(String servletName) {
        return DISPATCHERS.computeIfAbsent(servletName, n -> new DocumentDispatcher());
    }

    /** Runs a request in the handler context of a call, after the auth that its handler needs. */
    static Element dispatch(String servletName, Element request, Map<String, Object> context) throws ServiceException {
        DocumentHandler handler = dispatcher(servletName).getHandler(request.getQName());
        if (handler == null) {
            throw ServiceException.UNKNOWN_DOCUMENT(request.getQName().getQualifiedName() + " in " + servletName, null);
        }
        LorlanixSoapContext zsc = DocumentHandler.getLorlanixSoapContext(context);
        if (handler.needsAuth(context) || handler.needsAdminAuth(context)) {
            if (zsc.getAuthToken() == null) {
                throw ServiceException.AUTH_REQUIRED();
            }
            // A token for the second step of a login, or for setting two-factor auth up, is no login.
            if (zsc.getAuthToken().getUsage() != AuthToken.Usage.AUTH) {
                throw ServiceException.AUTH_REQUIRED();
            }
            if (handler.needsAdminAuth(context) && !zsc.getAuthToken().isAdmin()) {
                throw ServiceException.PERM_DENIED("need admin token");
            }
        }
        return handler.handle(request, context);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Element reply;
        int status = HttpServletResponse.SC_OK;
        try {
            org.dom4j.Element envelope = DocumentHelper.parseText(
                    new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getRootElement();
            org.dom4j.Element header = envelope.element(QName.get("Header", SoapHttpTransport.SOAP));
            org.dom4j.Element body = envelope.element(QName.get("Body", SoapHttpTransport.SOAP));
            if (body == null || body.elements().isEmpty()) {
                throw ServiceException.INVALID_REQUEST("no SOAP body", null);
            }
            org.dom4j.Element ctxt = header == null ? null : header.element("context");
            String token = ctxt == null ? null : ctxt.elementTextTrim("authToken");
            if (token == null) {
                token = cookie(req, "AdminServlet".equals(name) ? ZAuthToken.COOKIE_ADMIN_AUTH_TOKEN : ZAuthToken.COOKIE_AUTH_TOKEN);
            }
            AuthToken authToken = AuthToken.getAuthToken(token);
            if (token != null && authToken == null) {
                throw ServiceException.AUTH_EXPIRED();
            }
            org.dom4j.Element account = ctxt == null ? null : ctxt.element("account");
            org.dom4j.Element userAgent = ctxt == null ? null : ctxt.element("userAgent");
            Map<String, Object> context = new HashMap<>();
            context.put(DocumentHandler.LORLANIX_CONTEXT, new LorlanixSoapContext(authToken,
                    account == null ? null : requestedAccountId(account),
                    userAgent == null ? req.getHeader("User-Agent") : userAgent.attributeValue("name")));
            context.put(DocumentHandler.SERVLET_NAME, name);
            reply = dispatch(name, Element.convertDOM(body.elements().get(0)), context);
        } catch (ServiceException e) {
            LorlanixLog.system.info("%s: %s", e.getCode(), e.getMessage());
            reply = fault(e.getMessage(), e.getCode(), e.isReceiversFault());
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } catch (DocumentException e) {
            reply = fault("malformed SOAP envelope: " + e.getMessage(), ServiceException.INVALID_REQUEST, false);
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } catch (RuntimeException e) {
            LorlanixLog.system.warn("handler failed", e);
            reply = fault("system failure: " + e, ServiceException.FAILURE, true);
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        org.dom4j.Element envelope = DocumentHelper.createElement(QName.get("Envelope", SoapHttpTransport.SOAP));
        envelope.addElement(QName.get("Body", SoapHttpTransport.SOAP)).add(reply.asDom4j());
        resp.setStatus(status);
        resp.setContentType("application/soap+xml; charset=utf-8");
        resp.getOutputStream().write(envelope.asXML().getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the header's account: its text, or the id of the account of that name (by="name"). */
    private static String requestedAccountId(org.dom4j.Element account) throws ServiceException {
        if (!"name".equals(account.attributeValue("by"))) {
            return account.getTextTrim();
        }
        com.lorlanix.cs.account.Account named = com.lorlanix.cs.account.Provisioning.getInstance()
                .get(com.lorlanix.common.account.Key.AccountBy.name, account.getTextTrim());
        if (named == null) {
            throw com.lorlanix.cs.account.AccountServiceException.NO_SUCH_ACCOUNT(account.getTextTrim());
        }
        return named.getId();
    }

    private static Element fault(String message, String code, boolean receiversFault) {
        Element fault = new Element.XMLElement(QName.get("Fault", SoapHttpTransport.SOAP));
        fault.addElement(QName.get("Code", SoapHttpTransport.SOAP))
                .addElement(QName.get("Value", SoapHttpTransport.SOAP)).setText(receiversFault ? "soap:Receiver" : "soap:Sender");
        fault.addElement(QName.get("Reason", SoapHttpTransport.SOAP))
                .addElement(QName.get("Text", SoapHttpTransport.SOAP)).setText(message);
        fault.addElement(QName.get("Detail", SoapHttpTransport.SOAP))
                .addElement(QName.get("Error", org.dom4j.Namespace.get(SoapHttpTransport.NAMESPACE_CONTEXT)))
                .addElement("Code").setText(code);
        return fault;
    }

    static String cookie(HttpServletRequest req, String cookieName) {
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
