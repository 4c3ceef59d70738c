package com.lorlanix.ews;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.ews.exception.CachedOutputStreamParseException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * With debug logging on, logs each response body once it has been written. The response still
 * streams to the client as it is written; a copy is cached and logged when the stream closes.
 */
public class LogOutZInterceptor extends AbstractPhaseInterceptor<Message> {

    public LogOutZInterceptor() {
        super(Phase.PRE_STREAM);
    }

    @Override
    public void handleMessage(Message message) {
        if (!LorlanixLog.ews.isDebugEnabled()) {
            return;
        }
        OutputStream os = message.getContent(OutputStream.class);
        if (os == null) {
            return;
        }
        CacheAndWriteOutputStream cacheAndWrite = new CacheAndWriteOutputStream(os);
        message.setContent(OutputStream.class, cacheAndWrite);
        cacheAndWrite.registerCallback(new LoggingCallback());
    }

    private static class LoggingCallback implements CachedOutputStreamCallback {

        @Override
        public void onFlush(CachedOutputStream cos) {
        }

        /**
         * The callback may not throw a checked exception, so a failure to read the cache is
         * thrown unchecked.
         */
        @Override
        public void onClose(CachedOutputStream cos) {
            try {
                StringBuilder body = new StringBuilder();
                cos.writeCacheTo(body, "UTF-8");
                LorlanixLog.ews.debug("Response body: %s", body);
            } catch (IOException e) {
                throw new CachedOutputStreamParseException("Cannot read the cached response", e);
            }
        }
    }
}
