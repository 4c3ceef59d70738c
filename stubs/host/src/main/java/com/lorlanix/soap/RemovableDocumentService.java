// Stand-in for the host server's SOAP service that can take its handlers back.
package com.lorlanix.soap;

public interface RemovableDocumentService extends DocumentService {

    void deregisterHandlers(DocumentDispatcher dispatcher);
}
