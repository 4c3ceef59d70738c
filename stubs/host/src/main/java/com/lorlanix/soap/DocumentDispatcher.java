// Stand-in for the host server's SOAP dispatcher: the handler for each request name.
package com.lorlanix.soap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.QName;

public class DocumentDispatcher {

    private final Map<QName, DocumentHandler> handlers = new ConcurrentHashMap<>();

    public void registerHandler(QName qname, DocumentHandler handler) {
        handlers.put(qname, handler);
    }

    public void unRegisterHandler(QName qname) {
        handlers.remove(qname);
    }

    public DocumentHandler getHandler(QName qname) {
        return handlers.get(qname);
    }
}
