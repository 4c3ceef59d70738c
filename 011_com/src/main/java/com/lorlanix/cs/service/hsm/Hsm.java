package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.hsm.BlobMoverThread;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts an HSM session: a blob mover thread that moves, for each of the server's HSM policies,
 * the blobs of the items it selects from the message volumes to the current secondary message
 * volume. A policy is "types:query", such as "message,document:before:-30d"; without one, every
 * item older than the server's HSM age is moved.
 */
public class Hsm extends NetworkDocumentHandler {

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);

        Server server = Provisioning.getInstance().getLocalServer();
        String[] policies = server.getHsmPolicy();
        if (policies.length == 0) {
            policies = new String[] { "all:before:-" + server.getHsmAge() };
        }
        List<BlobMoverThread.Parameters> policy = new ArrayList<>();
        for (String entry : policies) {
            int colon = entry.indexOf(':');
            if (colon < 0) {
                throw ServiceException.INVALID_REQUEST("invalid HSM policy: " + entry, null);
            }
            BlobMoverThread.Parameters params = new BlobMoverThread.Parameters();
            params.types = parseTypes(entry.substring(0, colon).toLowerCase());
            params.query = entry.substring(colon + 1);
            policy.add(params);
        }

        VolumeManager volumeManager = VolumeManager.getInstance();
        Volume destination = volumeManager.getCurrentSecondaryMessageVolume();
        if (destination == null) {
            throw ServiceException.FAILURE("there is no secondary message volume", null);
        }
        List<Short> sources = new ArrayList<>();
        for (Volume volume : volumeManager.getAllVolumes()) {
            if (volume.getType() == Volume.TYPE_MESSAGE && volume.getId() != destination.getId()) {
                sources.add(volume.getId());
            }
        }
        Log.hsm.info("starting HSM from volumes %s to volume %d", sources, destination.getId());
        BlobMoverThread.startThread(policy, sources, destination.getId());
        return zsc.createElement(HsmConstants.HSM_RESPONSE);
    }

    /**
     * The item types of a comma-separated list of names, such as "message,document"; "all" is
     * every type.
     */
    public static Set<MailItem.Type> parseTypes(String types) throws ServiceException {
        if ("all".equals(types.trim())) {
            return EnumSet.allOf(MailItem.Type.class);
        }
        Set<MailItem.Type> result = EnumSet.noneOf(MailItem.Type.class);
        for (String name : types.split(",")) {
            MailItem.Type type = MailItem.Type.of(name.trim());
            if (type == MailItem.Type.UNKNOWN) {
                throw ServiceException.INVALID_REQUEST("invalid item type: " + name, null);
            }
            result.add(type);
        }
        return result;
    }
}
