/*
 * Moves blobs of the requested item types from the listed source volumes to one destination
 * volume. It parses and checks the request attributes first, then runs the move through one of two
 * LorlanixBlobMover implementations. The response carries the blob, byte and mailbox counts from
 * the returned status.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.hsm.BlobMover;
import com.lorlanix.cs.hsm.BlobMoverStatus;
import com.lorlanix.cs.hsm.blobmover.LorlanixBlobMover;
import com.lorlanix.cs.hsm.blobmover.LorlanixBlobMoverAdaptor;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.service.admin.AdminDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command to move blobs from one volume to another.
 */
public class MoveBlobs extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context)
    throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, Provisioning.getInstance().getLocalServer(), Rights.Admin.R_moveBlobs);
        
        // The types string is lowercased before Hsm.parseTypes reads it.
        String typesString = request.getAttribute("types").toLowerCase();
        Set<MailItem.Type> types = Hsm.parseTypes(typesString);
        // A comma-separated list such as "1,2" becomes source volumes 1 and 2.
        String[] stringArray = request.getAttribute("sourceVolumeIds").split(",");
        List<Short> sourceVolumeIds = new ArrayList<>(stringArray.length);
        for (int i=0; i<stringArray.length; i++)
            sourceVolumeIds.add(Short.parseShort(stringArray[i]));
        long destVolumeLong = request.getAttributeLong("destVolumeId");
        // Validated as a long before the cast, so the narrowing to short cannot wrap. For example,
        // 40000 is rejected here instead of becoming a negative id.
        validateVolumeId("destVolumeId", destVolumeLong);
        short destVolumeId = (short) destVolumeLong;
        Element queryEl = request.getOptionalElement("query");
        // When no query element is given, the query defaults to "is:anywhere".
        String query = queryEl == null ? "is:anywhere" : queryEl.getText();
        // Stays null when the maxBytes attribute is absent, and null is what the mover then
        // receives.
        Long maxBytes = null;
        String maxBytesStr = request.getAttribute("maxBytes", null);
        if (maxBytesStr != null) {
            maxBytes = request.getAttributeLong("maxBytes");
        }
        
        LorlanixBlobMover lorlanixBlobMover;
        // The local config flag selects the adaptor; otherwise BlobMover is used. Both are driven
        // through the same LorlanixBlobMover call.
        if(LC.lorlanix_hybrid_blob_mover_enabled.booleanValue()) {
            lorlanixBlobMover = new LorlanixBlobMoverAdaptor();
        } else {
            lorlanixBlobMover = new BlobMover();
        }

        BlobMoverStatus status = lorlanixBlobMover.moveBlobs(
            query, types, sourceVolumeIds, destVolumeId, maxBytes, 0, null);
        
        Element response = zsc.createElement(HsmConstants.MOVE_BLOBS_RESPONSE);
        response.addAttribute("numBlobsMoved", status.getNumBlobsMoved());
        response.addAttribute("numBytesMoved", status.getNumBytesMoved());
        response.addAttribute("totalMailboxes", status.getTotalMailboxes());
        return response;
    }

    private void validateVolumeId(String name, long volumeId) throws ServiceException {
        // Accepts 1 to Short.MAX_VALUE (32767). Zero, negative values and anything that would not
        // fit in a short are rejected as an invalid request.
        if (volumeId < 1 || volumeId > Short.MAX_VALUE) {
            String msg = String.format("Invalid value %d for %s.", volumeId, name);
            throw ServiceException.INVALID_REQUEST(msg, null);
        }
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_moveBlobs);
        notes.add("Requires " + Rights.Admin.R_moveBlobs.getName() + " right on the target server");
    }
}
