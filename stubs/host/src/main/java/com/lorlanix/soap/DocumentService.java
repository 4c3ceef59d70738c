// Stand-in for the host server's SOAP service: registers its handlers with a dispatcher.
package com.lorlanix.soap;

public interface DocumentService {

    void registerHandlers(DocumentDispatcher dispatcher);
}
