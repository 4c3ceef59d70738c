/*
 * Registers the two admin SOAP handlers, EnableArchive and DisableArchive, under their request
 * QNames in the urn:lorlanixAdmin namespace. The element and attribute names here are shared:
 * ArchiveSoapProvisioning writes requests with them and EnableArchive reads them back, so changing
 * one side without the other breaks the exchange.
 */
package com.lorlanix.cs.archive;

import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

import org.dom4j.Namespace;
import org.dom4j.QName;

public class ArchiveService implements DocumentService {

    public static final String NAMESPACE_STR = "urn:lorlanixAdmin";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);
    
    public static final QName ENABLE_ARCHIVE_REQUEST = QName.get("EnableArchiveRequest", NAMESPACE);
    public static final QName ENABLE_ARCHIVE_RESPONSE = QName.get("EnableArchiveResponse", NAMESPACE);

    public static final QName DISABLE_ARCHIVE_REQUEST = QName.get("DisableArchiveRequest", NAMESPACE);
    public static final QName DISABLE_ARCHIVE_RESPONSE = QName.get("DisableArchiveResponse", NAMESPACE);
    
    public static final String E_ARCHIVE = "archive";
    public static final String A_CREATE = "create";
    
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(ENABLE_ARCHIVE_REQUEST, new EnableArchive());
        dispatcher.registerHandler(DISABLE_ARCHIVE_REQUEST, new DisableArchive());
    }

}
