// Stand-in for the host server's mobile sync admin SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class SyncAdminConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixSyncAdmin";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName ALLOW_DEVICE_REQUEST = QName.get("AllowDeviceRequest", NAMESPACE);
    public static final QName ALLOW_DEVICE_RESPONSE = QName.get("AllowDeviceResponse", NAMESPACE);
    public static final QName BLOCK_DEVICE_REQUEST = QName.get("BlockDeviceRequest", NAMESPACE);
    public static final QName BLOCK_DEVICE_RESPONSE = QName.get("BlockDeviceResponse", NAMESPACE);
    public static final QName GET_DEVICES_COUNT_REQUEST = QName.get("GetDevicesCountRequest", NAMESPACE);
    public static final QName GET_DEVICES_COUNT_SINCE_LAST_USED_REQUEST = QName.get("GetDevicesCountSinceLastUsedRequest", NAMESPACE);
    public static final QName GET_DEVICES_COUNT_USED_TODAY_REQUEST = QName.get("GetDevicesCountUsedTodayRequest", NAMESPACE);
    public static final QName REMOTE_WIPE_REQUEST = QName.get("RemoteWipeRequest", NAMESPACE);
    public static final QName REMOTE_WIPE_RESPONSE = QName.get("RemoteWipeResponse", NAMESPACE);
    public static final QName CANCEL_PENDING_REMOTE_WIPE_REQUEST = QName.get("CancelPendingRemoteWipeRequest", NAMESPACE);
    public static final QName CANCEL_PENDING_REMOTE_WIPE_RESPONSE = QName.get("CancelPendingRemoteWipeResponse", NAMESPACE);
    public static final QName GET_DEVICE_STATUS_REQUEST = QName.get("GetDeviceStatusRequest", NAMESPACE);
    public static final QName GET_DEVICE_STATUS_RESPONSE = QName.get("GetDeviceStatusResponse", NAMESPACE);
    public static final QName REMOVE_DEVICE_REQUEST = QName.get("RemoveDeviceRequest", NAMESPACE);
    public static final QName REMOVE_DEVICE_RESPONSE = QName.get("RemoveDeviceResponse", NAMESPACE);
    public static final QName SUSPEND_DEVICE_REQUEST = QName.get("SuspendDeviceRequest", NAMESPACE);
    public static final QName SUSPEND_DEVICE_RESPONSE = QName.get("SuspendDeviceResponse", NAMESPACE);
    public static final QName QUARANTINE_DEVICE_REQUEST = QName.get("QuarantineDeviceRequest", NAMESPACE);
    public static final QName QUARANTINE_DEVICE_RESPONSE = QName.get("QuarantineDeviceResponse", NAMESPACE);
    public static final QName RESUME_DEVICE_REQUEST = QName.get("ResumeDeviceRequest", NAMESPACE);
    public static final QName RESUME_DEVICE_RESPONSE = QName.get("ResumeDeviceResponse", NAMESPACE);
    public static final QName GET_SYNC_STATE_REQUEST = QName.get("GetSyncStateRequest", NAMESPACE);
    public static final QName GET_SYNC_STATE_RESPONSE = QName.get("GetSyncStateResponse", NAMESPACE);
    public static final QName REMOVE_STALE_DEVICE_METADATA_REQUEST = QName.get("RemoveStaleDeviceMetadataRequest", NAMESPACE);
    public static final QName REMOVE_STALE_DEVICE_METADATA_RESPONSE = QName.get("RemoveStaleDeviceMetadataResponse", NAMESPACE);
    public static final QName ACCOUNT_ONLY_REMOTE_WIPE_REQUEST = QName.get("AccountOnlyRemoteWipeRequest", NAMESPACE);
    public static final QName ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE = QName.get("AccountOnlyRemoteWipeResponse", NAMESPACE);
    public static final QName CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST = QName.get("CancelPendingAccountOnlyRemoteWipeRequest", NAMESPACE);
    public static final QName CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE = QName.get("CancelPendingAccountOnlyRemoteWipeResponse", NAMESPACE);

    private SyncAdminConstants() {
    }
}
