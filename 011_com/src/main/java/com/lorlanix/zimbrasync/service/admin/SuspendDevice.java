/*
 * Suspends syncing for one device or for all devices of an account, for a system administrator.
 * The account is required. When a device element is present, only that device id in the account's
 * mailbox is suspended; otherwise every device in the mailbox is. After each suspension, the
 * device's status is written into the response.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;

import java.util.List;
import java.util.Map;

/*
 * Suspends a device from syncing 
 */
public class SuspendDevice extends NetworkDocumentHandler {
    /**
     * Path of the required account child element, returned as is by getProxiedAccountElementPath.
     */
    private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };

    @Override
    protected String[] getProxiedAccountElementPath() {
	return TARGET_ACCOUNT_PATH;
    }


    @Override
    public Element handleNetworkRequest(Element request,
	    Map<String, Object> context) throws ServiceException {
	LorlanixSoapContext zsc = getLorlanixSoapContext(context);
	// Only system administrators may suspend devices, and the check runs before the account is
	// looked up.
	checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
	// Created first so that each suspended device's status can be appended to it in the branches
	// below.
	Element response = zsc.createElement( SyncAdminConstants.SUSPEND_DEVICE_RESPONSE );
	
	Element accountElem = request.getElement("account");
	String key = accountElem.getAttribute("by");
	String value = accountElem.getText();
	// The by attribute picks how the account text is matched; an unknown account stops the request
	// before any device is changed.
	Account deviceAccount = Provisioning.getInstance().get(Key.AccountBy.fromString(key), value, zsc.getAuthToken());
	if (deviceAccount == null)
		throw AccountServiceException.NO_SUCH_ACCOUNT(value);
	// An optional device element chooses between suspending one device and suspending all of them.
	Element deviceElem = request.getOptionalElement( "device" );
	
	if( deviceElem != null ) {
	    // Suspend a particular device
	    String deviceId = deviceElem.getAttribute( "id" );
	    Device device = Device.getDevice( MailboxManager.getInstance().getMailboxByAccount(deviceAccount).getId() , deviceId);
	    device.suspendDevice();
	    // Written after suspendDevice, so the response shows the device in its suspended state.
	    com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus( response, device );
	}
	else {
	    // Suspend all devices for the user
	    List<Device> devices = Device.getDevices(MailboxManager.getInstance().getMailboxByAccount(deviceAccount).getId());
	    // An account with no devices gets an empty response and no error.
	    for( Device device : devices ) {
		device.suspendDevice();
		com.lorlanix.zimbrasync.service.GetDeviceStatus.encodeDeviceStatus( response, device );
	    }
	}
	return response;
    }

}
