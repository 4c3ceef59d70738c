/*
 * Wires the three S/MIME request handlers into a DocumentDispatcher and takes them out again.
 * registerHandlers binds each SmimeConstants request key to a new handler instance.
 * deregisterHandlers unregisters the same three keys, so the two methods must be changed together:
 * a handler added to only one would never be bound, or would stay bound after removal. Each step
 * is followed by a debug line whose handler name is a literal, not read from the constant.
 */
package com.lorlanix.cs.service.smime;

import com.lorlanix.common.soap.SmimeConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

public class SmimeService implements RemovableDocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher documentDispatcher) {
        documentDispatcher.registerHandler(SmimeConstants.SEND_SECURE_MSG_REQUEST, new SendSecureMsg());
        LorlanixLog.smime.debug("SmimeService : registered handler = %s", "SendSecureMsgRequest");

        /* register the handler for certificate listing */
        documentDispatcher.registerHandler(SmimeConstants.GET_SMIME_CERT_INFO_REQUEST, new GetSmimeCertificateInfo());
        LorlanixLog.smime.debug("SmimeService : registered handler = %s", "GetSmimeCertificateInfoRequest");

        /* register the handler for saving certificate */
        documentDispatcher.registerHandler(SmimeConstants.SAVE_SMIME_CERTIFICATE_REQUEST, new SaveSmimeCertificate());
        LorlanixLog.smime.debug("SmimeService : registered handler = %s", "SaveSmimeCertificateRequest");

    }

    @Override
    public void deregisterHandlers(DocumentDispatcher documentDispatcher) {
        // Removal needs only the request keys, not the handler objects created during
        // registration.
        documentDispatcher.unRegisterHandler(SmimeConstants.SEND_SECURE_MSG_REQUEST);
        LorlanixLog.smime.debug("SmimeService : unregistered handler = %s", "SendSecureMsgRequest");

        documentDispatcher.unRegisterHandler(SmimeConstants.GET_SMIME_CERT_INFO_REQUEST);
        LorlanixLog.smime.debug("SmimeService : unregistered handler = %s", "GetSmimeCertificateInfoRequest");

        documentDispatcher.unRegisterHandler(SmimeConstants.SAVE_SMIME_CERTIFICATE_REQUEST);
        LorlanixLog.smime.debug("SmimeService : unregistered handler = %s", "SaveSmimeCertificateRequest");
    }

}
