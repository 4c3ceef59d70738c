// Stand-in for the host server's mail SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class MailConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixMail";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName SEND_MSG_REQUEST = QName.get("SendMsgRequest", NAMESPACE);
    public static final QName SEND_MSG_RESPONSE = QName.get("SendMsgResponse", NAMESPACE);
    public static final QName CREATE_FOLDER_REQUEST = QName.get("CreateFolderRequest", NAMESPACE);
    public static final QName CREATE_FOLDER_RESPONSE = QName.get("CreateFolderResponse", NAMESPACE);
    public static final QName ADD_MSG_REQUEST = QName.get("AddMsgRequest", NAMESPACE);
    public static final QName ADD_MSG_RESPONSE = QName.get("AddMsgResponse", NAMESPACE);
    public static final QName SAVE_DOCUMENT_REQUEST = QName.get("SaveDocumentRequest", NAMESPACE);
    public static final QName SAVE_DOCUMENT_RESPONSE = QName.get("SaveDocumentResponse", NAMESPACE);
    public static final QName GET_FOLDER_REQUEST = QName.get("GetFolderRequest", NAMESPACE);
    public static final QName GET_FOLDER_RESPONSE = QName.get("GetFolderResponse", NAMESPACE);
    public static final QName FOLDER_ACTION_REQUEST = QName.get("FolderActionRequest", NAMESPACE);
    public static final QName FOLDER_ACTION_RESPONSE = QName.get("FolderActionResponse", NAMESPACE);
    public static final QName SEARCH_REQUEST = QName.get("SearchRequest", NAMESPACE);
    public static final QName SYNC_REQUEST = QName.get("SyncRequest", NAMESPACE);
    public static final QName SYNC_RESPONSE = QName.get("SyncResponse", NAMESPACE);
    public static final QName CREATE_APPOINTMENT_REQUEST = QName.get("CreateAppointmentRequest", NAMESPACE);
    public static final QName CREATE_APPOINTMENT_RESPONSE = QName.get("CreateAppointmentResponse", NAMESPACE);
    public static final QName MODIFY_APPOINTMENT_REQUEST = QName.get("ModifyAppointmentRequest", NAMESPACE);
    public static final QName MODIFY_APPOINTMENT_RESPONSE = QName.get("ModifyAppointmentResponse", NAMESPACE);
    public static final QName CANCEL_APPOINTMENT_REQUEST = QName.get("CancelAppointmentRequest", NAMESPACE);
    public static final QName CANCEL_APPOINTMENT_RESPONSE = QName.get("CancelAppointmentResponse", NAMESPACE);
    public static final QName CREATE_APPOINTMENT_EXCEPTION_REQUEST = QName.get("CreateAppointmentExceptionRequest", NAMESPACE);
    public static final QName CREATE_APPOINTMENT_EXCEPTION_RESPONSE = QName.get("CreateAppointmentExceptionResponse", NAMESPACE);
    public static final QName GET_FREE_BUSY_REQUEST = QName.get("GetFreeBusyRequest", NAMESPACE);
    public static final QName GET_FREE_BUSY_RESPONSE = QName.get("GetFreeBusyResponse", NAMESPACE);

    public static final String E_FOLDER = "folder";
    public static final String E_MSG = "m";
    public static final String E_DOC = "doc";
    public static final String E_UPLOAD = "upload";
    public static final String E_CONTACT = "cn";
    public static final String E_DELETED = "deleted";
    public static final String A_ID = "id";
    public static final String A_NAME = "name";
    /** The folder (by id) that an item is in or goes to. */
    public static final String A_FOLDER = "l";
    public static final String A_VIEW = "view";
    /** The id of an upload that a request uses. */
    public static final String A_ATTACHMENT_ID = "aid";

    private MailConstants() {
    }
}
