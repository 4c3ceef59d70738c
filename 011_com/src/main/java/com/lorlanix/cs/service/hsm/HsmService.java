/*
 * Adds the seven HSM admin handlers to a SOAP document dispatcher, each keyed by its request name,
 * and removes them again.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

/**
 * Responsible for handling HSM related requests.
 * Register and Deregister all HSM related Hanlders.
 */
public class HsmService implements RemovableDocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(HsmConstants.HSM_REQUEST, new Hsm());
        dispatcher.registerHandler(HsmConstants.GET_HSM_STATUS_REQUEST, new GetHsmStatus());
        dispatcher.registerHandler(HsmConstants.ABORT_HSM_REQUEST, new AbortHsm());
        // This is the MoveBlobs SOAP handler from this package, not the redo log operation of the
        // same name.
        dispatcher.registerHandler(HsmConstants.MOVE_BLOBS_REQUEST, new MoveBlobs());
        dispatcher.registerHandler(HsmConstants.GET_APPLIANCE_HSM_FS_REQUEST, new GetApplianceHSMFS());
        dispatcher.registerHandler(HsmConstants.SCHEDULE_SMPOLICY_REQUEST, new ScheduleSMPolicy());
        dispatcher.registerHandler(HsmConstants.GET_SCHEDULE_SM_POLICY_REQUEST, new GetScheduleSMPolicy());
    }

    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
        // Each name removed here matches one registered above, so any change to one list must be
        // made to the other.
        dispatcher.unRegisterHandler(HsmConstants.HSM_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.GET_HSM_STATUS_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.ABORT_HSM_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.MOVE_BLOBS_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.GET_APPLIANCE_HSM_FS_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.SCHEDULE_SMPOLICY_REQUEST);
        dispatcher.unRegisterHandler(HsmConstants.GET_SCHEDULE_SM_POLICY_REQUEST);
        
    }
}
