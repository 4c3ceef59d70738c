package com.lorlanix.ews;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.auth.LorlanixAuthentication;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Lets a request through only when it carries HTTP Basic credentials with which the account logs
 * in. It runs after the read phase, where a WSDL request (GET ?wsdl) is answered without
 * credentials, and before the body is unmarshalled. A request without credentials, or whose login
 * is refused, is answered 401 with a Basic challenge and the chain is aborted, so the service is
 * never invoked.
 */
public class BasicAuthAuthorizationInterceptor extends AbstractPhaseInterceptor<Message> {

    private static final String REALM = "LorlanixEws";

    public BasicAuthAuthorizationInterceptor() {
        super(Phase.PRE_PROTOCOL);
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        // The HTTP transport decodes a Basic Authorization header into this policy. Other schemes
        // leave the user name unset.
        AuthorizationPolicy policy = message.get(AuthorizationPolicy.class);
        if (policy == null || policy.getUserName() == null || policy.getPassword() == null) {
            LorlanixLog.ews.info("Request without Basic credentials refused.");
            refuse(message);
            return;
        }
        try {
            LorlanixAuthentication.login(policy.getUserName(), policy.getPassword().toCharArray());
        } catch (AuthenticationException e) {
            LorlanixLog.ews.info("Login of %s refused: %s", policy.getUserName(), e.getMessage());
            refuse(message);
        } catch (ServiceException e) {
            // A failure of the server, not of the credentials, becomes a fault.
            throw new Fault(e);
        }
    }

    private static void refuse(Message message) {
        HttpServletResponse response = (HttpServletResponse) message.get("HTTP.RESPONSE");
        if (response != null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            try {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
            } catch (IOException e) {
                LorlanixLog.ews.warn("Failed to send error response", e);
            }
        }
        message.getInterceptorChain().abort();
    }
}
