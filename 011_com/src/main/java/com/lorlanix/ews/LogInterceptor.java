package com.lorlanix.ews;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.ews.exception.CachedOutputStreamParseException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

/**
 * Logs each incoming request (method, address, content type and SOAP action) and, with debug
 * logging on, its body, in the phase it is constructed with. The body is read into a cache and the
 * message reads on from the cache, so the request is unchanged for the rest of the chain. The
 * Authorization header is never logged.
 */
public class LogInterceptor extends AbstractPhaseInterceptor<Message> {

    public LogInterceptor(String phase) {
        super(phase);
    }

    @Override
    public void handleMessage(Message message) {
        HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
        if (request != null) {
            LorlanixLog.ews.info("Received %s %s Content-Type=%s SOAPAction=%s", request.getMethod(),
                request.getRequestURI(), request.getContentType(), request.getHeader("SOAPAction"));
        }
        if (!LorlanixLog.ews.isDebugEnabled()) {
            return;
        }
        InputStream is = message.getContent(InputStream.class);
        if (is == null) {
            return;
        }
        try {
            CachedOutputStream cache = new CachedOutputStream();
            IOUtils.copy(is, cache);
            cache.flush();
            is.close();
            message.setContent(InputStream.class, cache.getInputStream());
            StringBuilder body = new StringBuilder();
            cache.writeCacheTo(body, "UTF-8");
            cache.close();
            LorlanixLog.ews.debug("Request body: %s", body);
        } catch (IOException e) {
            throw new CachedOutputStreamParseException("Cannot read the request body", e);
        }
    }
}
