/*
 * Inbound CXF interceptor, run in the pre-invoke phase, that lets GET requests through. It rejects
 * any other HTTP request whose Content-Type is not text/xml or application/soap+xml, answering 415
 * and aborting the interceptor chain.
 */
package com.lorlanix.ews.interceptor;

import com.lorlanix.common.util.LorlanixLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

public class ContentTypeValidationInterceptor extends AbstractPhaseInterceptor<Message> {
    public ContentTypeValidationInterceptor() {
        super("pre-invoke");
    }

    @Override
    public void handleMessage(Message message) {
        HttpServletRequest request = (HttpServletRequest)
            message.get("HTTP.REQUEST");
        HttpServletResponse response = (HttpServletResponse)
            message.get("HTTP.RESPONSE");
        
        // Messages with no servlet request attached are passed through unchecked.
        if (request == null) return;

        final String method = request.getMethod();
        if ("GET".equalsIgnoreCase(method)) {
            return;
        }
        String contentType = request.getContentType();

        // A missing Content-Type becomes an empty string, which matches neither allowed type, so
        // such requests are rejected.
        String normalized = contentType != null ? contentType.toLowerCase().trim() : "";
        
        // Parameters are dropped before comparing: "Text/XML; charset=utf-8" lowercases to
        // "text/xml; charset=utf-8" and splits to "text/xml".
        final String baseType = normalized.split(";", 2)[0].trim();

        boolean isValid =
            "text/xml".equals(baseType) || "application/soap+xml".equals(baseType);

        if (!isValid) {
            LorlanixLog.ews.warn("Blocked CSRF attempt on EWS endpoint. Content-Type=" + contentType +
                    ", IP=" + request.getRemoteAddr());

            if (response != null) {
                try {
                    response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported Content-Type");
                } catch (Exception e) {
                    LorlanixLog.ews.warn("Failed to send error response", e);
                }
            }
            // Aborting stops the chain so the service method is not invoked, even when sending the
            // error response failed.
            message.getInterceptorChain().abort();
        }
    }
}
