/*
 * Gives a document dispatcher the sync admin request handlers and takes them away again.
 * registerHandlers maps each of sixteen request names from SyncAdminConstants to a new handler
 * object, and deregisterHandlers removes those same sixteen names. The two methods keep no state
 * of their own, so the dispatcher alone holds the handlers between the calls. The two lists must
 * stay in step: a name added only to registerHandlers would still be answered after
 * deregistration.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

/**
 * Acts as the removable service for the sync admin requests, so its handlers can be attached and
 * detached as one group.
 */
public class LorlanixSyncAdminService implements RemovableDocumentService {

    /**
     * Builds one handler per request name on every call, so calling it twice gives the dispatcher
     * new objects rather than sharing the old ones.
     */
    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
	dispatcher.registerHandler(SyncAdminConstants.ALLOW_DEVICE_REQUEST, new AllowDevice());
	dispatcher.registerHandler(SyncAdminConstants.GET_DEVICES_COUNT_REQUEST, new GetDevicesCount());
	dispatcher.registerHandler(SyncAdminConstants.GET_DEVICES_COUNT_SINCE_LAST_USED_REQUEST, new GetDevicesCountSinceLastUsed());
	dispatcher.registerHandler(SyncAdminConstants.GET_DEVICES_COUNT_USED_TODAY_REQUEST, new GetDevicesCountUsedToday());
	dispatcher.registerHandler(SyncAdminConstants.REMOTE_WIPE_REQUEST, new RemoteWipe());
	dispatcher.registerHandler(SyncAdminConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST, new CancelPendingRemoteWipe());
	dispatcher.registerHandler(SyncAdminConstants.GET_DEVICE_STATUS_REQUEST, new GetDeviceStatus());
	dispatcher.registerHandler(SyncAdminConstants.REMOVE_DEVICE_REQUEST, new RemoveDevice());
	dispatcher.registerHandler(SyncAdminConstants.SUSPEND_DEVICE_REQUEST, new SuspendDevice());
	dispatcher.registerHandler(SyncAdminConstants.QUARANTINE_DEVICE_REQUEST, new QuarantineDevice());
	dispatcher.registerHandler(SyncAdminConstants.RESUME_DEVICE_REQUEST, new ResumeDevice());
	dispatcher.registerHandler( SyncAdminConstants.GET_SYNC_STATE_REQUEST, new GetSyncState() );
	dispatcher.registerHandler( SyncAdminConstants.REMOVE_STALE_DEVICE_METADATA_REQUEST, new RemoveStaleDeviceMetadata() );
	dispatcher.registerHandler( SyncAdminConstants.BLOCK_DEVICE_REQUEST, new BlockDevice() );
	dispatcher.registerHandler(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, new AccountOnlyRemoteWipe());
	dispatcher.registerHandler(SyncAdminConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST, new CancelPendingAccountOnlyRemoteWipe());
    }

    /**
     * Removes by request name alone and does not need the handler objects built at registration.
     * It must name the same sixteen requests registered above.
     */
    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
	dispatcher.unRegisterHandler(SyncAdminConstants.ALLOW_DEVICE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.GET_DEVICES_COUNT_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.GET_DEVICES_COUNT_SINCE_LAST_USED_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.GET_DEVICES_COUNT_USED_TODAY_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.REMOTE_WIPE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.CANCEL_PENDING_REMOTE_WIPE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.GET_DEVICE_STATUS_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.REMOVE_DEVICE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.SUSPEND_DEVICE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.QUARANTINE_DEVICE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.RESUME_DEVICE_REQUEST);
	dispatcher.unRegisterHandler( SyncAdminConstants.GET_SYNC_STATE_REQUEST  );
	dispatcher.unRegisterHandler( SyncAdminConstants.REMOVE_STALE_DEVICE_METADATA_REQUEST );
	dispatcher.unRegisterHandler( SyncAdminConstants.BLOCK_DEVICE_REQUEST );
	dispatcher.unRegisterHandler(SyncAdminConstants.ACCOUNT_ONLY_REMOTE_WIPE_REQUEST);
	dispatcher.unRegisterHandler(SyncAdminConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_REQUEST);
    }

}
