/*
 * Plugs the device management handlers into a SOAP DocumentDispatcher. registerHandlers maps
 * eleven request keys from SyncConstants to a new handler instance each. deregisterHandlers
 * removes the same eleven keys, so the two lists must be changed together when a handler is added
 * or dropped. A key left out of deregistration would keep its handler bound after the service is
 * removed.
 */
package com.lorlanix.zimbrasync.service;

import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

public class LorlanixSyncService implements RemovableDocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        // A single instance per request key is created at registration; the handler classes shown
        // here hold no instance fields, so one instance can serve repeated calls.
        dispatcher.registerHandler(SyncConstants.ALLOW_DEVICE_REQUEST, new AllowDevice());
        dispatcher.registerHandler(SyncConstants.BLOCK_DEVICE_REQUEST, new BlockDevice());
        dispatcher.registerHandler(SyncConstants.GET_DEVICE_STATUS_REQUEST, new GetDeviceStatus());
        dispatcher.registerHandler(SyncConstants.REMOVE_DEVICE_REQUEST, new RemoveDevice());
        dispatcher.registerHandler(SyncConstants.SUSPEND_DEVICE_REQUEST, new SuspendDevice());
        dispatcher.registerHandler(SyncConstants.QUARANTINE_DEVICE_REQUEST, new QuarantineDevice());
        dispatcher.registerHandler(SyncConstants.RESUME_DEVICE_REQUEST, new ResumeDevice());
        dispatcher.registerHandler(SyncConstants.REMOTE_WIPE_REQUEST, new RemoteWipe());
        dispatcher.registerHandler(SyncConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST, new CancelPendingRemoteWipe());
        dispatcher.registerHandler(SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, new AccountOnlyRemoteWipe());
        dispatcher.registerHandler(SyncConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, new CancelPendingAccountOnlyRemoteWipe());

    }

    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
        // Removal works by key alone, so it does not need the instances created in
        // registerHandlers.
        dispatcher.unRegisterHandler(SyncConstants.ALLOW_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.BLOCK_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.GET_DEVICE_STATUS_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.REMOVE_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.SUSPEND_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.QUARANTINE_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.RESUME_DEVICE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.REMOTE_WIPE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST);
        dispatcher.unRegisterHandler(SyncConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST);
    }

}
