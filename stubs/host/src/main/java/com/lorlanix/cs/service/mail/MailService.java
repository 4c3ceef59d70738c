// Stand-in for the host server's mail SOAP service: the server-core requests that the program's own
// clients send (sending mail, looking up the S/MIME certificates of addresses, creating folders, adding
// messages and saving documents).
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.common.soap.SmimeConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

public class MailService implements DocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(MailConstants.SEND_MSG_REQUEST, new SendMsg());
        dispatcher.registerHandler(SmimeConstants.GET_SMIME_PUBLIC_CERTS_REQUEST, new GetSMIMEPublicCerts());
        dispatcher.registerHandler(MailConstants.CREATE_FOLDER_REQUEST, new CreateFolder());
        dispatcher.registerHandler(MailConstants.ADD_MSG_REQUEST, new AddMsg());
        dispatcher.registerHandler(MailConstants.SAVE_DOCUMENT_REQUEST, new com.lorlanix.cs.service.doc.SaveDocument());
        dispatcher.registerHandler(MailConstants.GET_FOLDER_REQUEST, new GetFolder());
        dispatcher.registerHandler(MailConstants.FOLDER_ACTION_REQUEST, new FolderAction());
        dispatcher.registerHandler(MailConstants.SYNC_REQUEST, new Sync());
        dispatcher.registerHandler(MailConstants.CREATE_APPOINTMENT_REQUEST, new CreateAppointment());
        dispatcher.registerHandler(MailConstants.MODIFY_APPOINTMENT_REQUEST, new ModifyAppointment());
        dispatcher.registerHandler(MailConstants.CANCEL_APPOINTMENT_REQUEST, new CancelAppointment());
        dispatcher.registerHandler(MailConstants.CREATE_APPOINTMENT_EXCEPTION_REQUEST, new CreateAppointmentException());
        dispatcher.registerHandler(MailConstants.GET_FREE_BUSY_REQUEST, new GetFreeBusy());
        dispatcher.registerHandler(MailConstants.SEARCH_REQUEST, new Search());
    }
}
