// Stand-in for the host server's HSM SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.QName;

public final class HsmConstants {

    public static final QName HSM_REQUEST = QName.get("HsmRequest", AdminConstants.NAMESPACE);
    public static final QName HSM_RESPONSE = QName.get("HsmResponse", AdminConstants.NAMESPACE);
    public static final QName GET_HSM_STATUS_REQUEST = QName.get("GetHsmStatusRequest", AdminConstants.NAMESPACE);
    public static final QName GET_HSM_STATUS_RESPONSE = QName.get("GetHsmStatusResponse", AdminConstants.NAMESPACE);
    public static final QName ABORT_HSM_REQUEST = QName.get("AbortHsmRequest", AdminConstants.NAMESPACE);
    public static final QName ABORT_HSM_RESPONSE = QName.get("AbortHsmResponse", AdminConstants.NAMESPACE);
    public static final QName MOVE_BLOBS_REQUEST = QName.get("MoveBlobsRequest", AdminConstants.NAMESPACE);
    public static final QName MOVE_BLOBS_RESPONSE = QName.get("MoveBlobsResponse", AdminConstants.NAMESPACE);
    public static final QName GET_APPLIANCE_HSM_FS_REQUEST = QName.get("GetApplianceHSMFSRequest", AdminConstants.NAMESPACE);
    public static final QName GET_APPLIANCE_HSM_FS_RESPONSE = QName.get("GetApplianceHSMFSResponse", AdminConstants.NAMESPACE);
    public static final QName SCHEDULE_SMPOLICY_REQUEST = QName.get("ScheduleSMPolicyRequest", AdminConstants.NAMESPACE);
    public static final QName SCHEDULE_SMPOLICY_RESPONSE = QName.get("ScheduleSMPolicyResponse", AdminConstants.NAMESPACE);
    public static final QName GET_SCHEDULE_SM_POLICY_REQUEST = QName.get("GetScheduleSMPolicyRequest", AdminConstants.NAMESPACE);

    private HsmConstants() {
    }
}
