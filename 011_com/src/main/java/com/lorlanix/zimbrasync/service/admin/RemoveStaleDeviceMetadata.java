/*
 * Lets a system administrator delete stale device metadata by age in days. The age is read from
 * the request and raised to SyncUtil.METADATA_RETENTION_MIN_DAYS when lower, so no call can delete
 * metadata younger than that floor.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.util.List;
import java.util.Map;

public class RemoveStaleDeviceMetadata extends NetworkDocumentHandler {
    @Override
    public Element handleNetworkRequest( Element request, Map<String, Object> context )
    	throws ServiceException {
	LorlanixSoapContext zsc = getLorlanixSoapContext(context);
	checkRight(zsc, context, null,  AdminRight.PR_SYSTEM_ADMIN_ONLY);
	// The floor is the default, so a missing or unreadable attribute falls back to it; the empty
	// catch below keeps that fallback.
	int days = SyncUtil.METADATA_RETENTION_MIN_DAYS;
	try {
	    days = request.getAttributeInt("lastUsedDateOlderThan");
	}
	catch (Exception e) {
	}
	// Clamps low requests: a request for 1 day, if the floor is higher, runs with the floor
	// instead; a larger value is used as given.
	if (days < SyncUtil.METADATA_RETENTION_MIN_DAYS) {
	    days = SyncUtil.METADATA_RETENTION_MIN_DAYS;
	}
	Device.deleteStaleMetadata( days );
	Element response = zsc.createElement( SyncAdminConstants.REMOVE_STALE_DEVICE_METADATA_RESPONSE );
	return response;
    }

    /**
     * Lists no admin rights and only adds a note that system admins are required, matching the
     * check in handleNetworkRequest.
     */
    @Override
    public void docRights( List<AdminRight> relatedRights, List<String> notes ) {
	notes.add( "Only system admins are allowed." );
    }

}
