// Stand-in for the host server's mobile sync SOAP names (the user's device requests) and the
// ActiveSync status codes that its sync code answers with.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class SyncConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixSync";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName ALLOW_DEVICE_REQUEST = QName.get("AllowDeviceRequest", NAMESPACE);
    public static final QName ALLOW_DEVICE_RESPONSE = QName.get("AllowDeviceResponse", NAMESPACE);
    public static final QName BLOCK_DEVICE_REQUEST = QName.get("BlockDeviceRequest", NAMESPACE);
    public static final QName BLOCK_DEVICE_RESPONSE = QName.get("BlockDeviceResponse", NAMESPACE);
    public static final QName GET_DEVICE_STATUS_REQUEST = QName.get("GetDeviceStatusRequest", NAMESPACE);
    public static final QName GET_DEVICE_STATUS_RESPONSE = QName.get("GetDeviceStatusResponse", NAMESPACE);
    public static final QName REMOVE_DEVICE_REQUEST = QName.get("RemoveDeviceRequest", NAMESPACE);
    public static final QName REMOVE_DEVICE_RESPONSE = QName.get("RemoveDeviceResponse", NAMESPACE);
    public static final QName SUSPEND_DEVICE_RESPONSE = QName.get("SuspendDeviceResponse", NAMESPACE);
    public static final QName RESUME_DEVICE_RESPONSE = QName.get("ResumeDeviceResponse", NAMESPACE);
    public static final QName REMOTE_WIPE_RESPONSE = QName.get("RemoteWipeResponse", NAMESPACE);
    public static final QName CANCEL_PENDING_REMOTE_WIPE_RESPONSE = QName.get("CancelPendingRemoteWipeResponse", NAMESPACE);
    public static final QName SUSPEND_DEVICE_REQUEST = QName.get("SuspendDeviceRequest", NAMESPACE);
    public static final QName QUARANTINE_DEVICE_REQUEST = QName.get("QuarantineDeviceRequest", NAMESPACE);
    public static final QName QUARANTINE_DEVICE_RESPONSE = QName.get("QuarantineDeviceResponse", NAMESPACE);
    public static final QName RESUME_DEVICE_REQUEST = QName.get("ResumeDeviceRequest", NAMESPACE);
    public static final QName REMOTE_WIPE_REQUEST = QName.get("RemoteWipeRequest", NAMESPACE);
    public static final QName CANCEL_PENDING_REMOTE_WIPE_REQUEST = QName.get("CancelPendingRemoteWipeRequest", NAMESPACE);
    public static final QName ACCOUNT_ONLY_REMOTE_WIPE_REQUEST = QName.get("AccountOnlyRemoteWipeRequest", NAMESPACE);
    public static final QName ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE = QName.get("AccountOnlyRemoteWipeResponse", NAMESPACE);
    public static final QName CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST = QName.get("CancelPendingAccountOnlyRemoteWipeRequest", NAMESPACE);
    public static final QName CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE = QName.get("CancelPendingAccountOnlyRemoteWipeResponse", NAMESPACE);

    /** Sync status codes (MS-ASCMD). */
    public static final int STATUS_PROTOCOL_ERROR = 4;
    public static final int STATUS_ERROR_IN_CONVERSATION = 6;
    public static final int STATUS_CONFLICT = 7;
    public static final int STATUS_OBJECT_NOT_FOUND = 8;
    public static final int STATUS_FOLDER_HIERARCHY_CHANGED = 12;

    /** ItemOperations status codes (MS-ASCMD). */
    public static final Integer ITEMOPERATIONS_STATUS_SUCCESS = 1;
    public static final Integer ITEMOPERATIONS_STATUS_PROTOCOL_ERROR = 2;
    public static final Integer ITEMOPERATIONS_STATUS_DOCUMENT_LIB_OBJECT_NOT_FOUND = 6;
    public static final Integer ITEMOPERATIONS_STATUS_ACTION_NOT_SUPPORTED = 156;

    private SyncConstants() {
    }
}
