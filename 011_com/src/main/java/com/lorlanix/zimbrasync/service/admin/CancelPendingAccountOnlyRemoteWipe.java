/*
 * Handles the admin request to cancel a pending account-only remote wipe. It resolves the required
 * "account" selector and fails with NO_SUCH_ACCOUNT when nothing matches. It then checks the
 * remote-wipe right against that account and cancels either the one device named in the request or
 * every device of the account's mailbox. Each processed device's status is written into the
 * response.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.service.GetDeviceStatus;

import java.util.List;
import java.util.Map;

public class CancelPendingAccountOnlyRemoteWipe extends NetworkDocumentHandler {
        /**
         * Returned below so the base handler knows which request element names the target account.
         */
        private static final String[] TARGET_ACCOUNT_PATH = new String[] { "account" };
        @Override
        protected String[] getProxiedAccountElementPath() {
            return TARGET_ACCOUNT_PATH;
        }

        @Override
        public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
            LorlanixSoapContext        zsc       = getLorlanixSoapContext(context);
            Element response = zsc.createElement(SyncAdminConstants.CANCEL_PENDING_ACCOUNT_ONLY_REMOTE_WIPE_RESPONSE);
            Element accountElement = request.getElement("account");
            String key = accountElement.getAttribute("by");
            String value = accountElement.getText();
            // The account is looked up and null-checked before the right check, so checkRight
            // always gets a real account.
            Account a = Provisioning.getInstance().get(Key.AccountBy.fromString(key), value, zsc.getAuthToken());
            if (a == null)
                throw AccountServiceException.NO_SUCH_ACCOUNT(value);
            checkRight(zsc, context, a, Rights.Admin.R_remoteWipe);
            Element deviceElement = request.getOptionalElement("device");
            // A "device" element limits the cancel to that one device id within the account's
            // mailbox.
            if (deviceElement != null) {
                String deviceId = deviceElement.getAttribute("id");
                Device device = Device.getDevice(MailboxManager.getInstance().getMailboxByAccount(a).getId(), deviceId);
                device.cancelPendingAccountOnlyRemoteWipe();
                GetDeviceStatus.encodeDeviceStatus(response, device);
            } else {
                // Devices are cancelled one at a time. If a call throws, the devices already
                // cancelled stay cancelled and the rest are not reached. An account with no
                // devices gives an empty response.
                List<Device> devices = Device.getDevices(MailboxManager.getInstance().getMailboxByAccount(a).getId());
                for (Device device : devices) {
                    device.cancelPendingAccountOnlyRemoteWipe();
                    GetDeviceStatus.encodeDeviceStatus(response, device);
                }
            }
            return response;
        }
}
