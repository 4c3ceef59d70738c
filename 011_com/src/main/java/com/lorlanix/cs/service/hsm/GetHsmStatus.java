/*
 * Reports the state of the latest blob move, as kept by BlobMoverThread, as attributes on the
 * response. If no move has been recorded, the response carries only running=false.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.hsm.BlobMoverStatus;
import com.lorlanix.cs.hsm.BlobMoverThread;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.List;
import java.util.Map;

/**
 * Retrieves status information about the most recent HSM (or other blob move) process. 
 */

public class GetHsmStatus extends NetworkDocumentHandler {

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context)
            throws ServiceException {
        LorlanixSoapContext zc = getLorlanixSoapContext(context);
        checkRight(zc, context, Provisioning.getInstance().getLocalServer(), Rights.Admin.R_getHSMStatus);
        Element response = zc.createElement(HsmConstants.GET_HSM_STATUS_RESPONSE);
        // Null when no blob move has been recorded, and then the other attributes are left out.
        BlobMoverStatus status = BlobMoverThread.getLatestStatus();
        if (status == null) {
            response.addAttribute("running", false);
            return response;
        }
        response.addAttribute("startDate", status.getStartDate().getTime());
        // The end date is added only when the status has one.
        if (status.getEndDate() != null)
            response.addAttribute("endDate", status.getEndDate().getTime());
        // Taken from the thread itself rather than from the stored status, so it reflects whether
        // a move is running right now.
        response.addAttribute("running", BlobMoverThread.isRunning());
        response.addAttribute("wasAborted", status.wasAborted());
        // The attribute is added only when it is true, so a missing "aborting" attribute means no
        // abort is pending.
        if (status.shouldAbort())
            response.addAttribute("aborting", status.shouldAbort());
        if (status.getError() != null)
            response.addAttribute("error", status.getError().toString());
        response.addAttribute("numBlobsMoved", status.getNumBlobsMoved());
        response.addAttribute("numBytesMoved", status.getNumBytesMoved());
        response.addAttribute("numMailboxes", status.getNumMailboxes());
        response.addAttribute("totalMailboxes", status.getTotalMailboxes());
        response.addAttribute("destVolumeId", status.getDestVolumeId());
        System.err.println("QUERY:"+status.getQuery());
        response.addAttribute("query", status.getQuery());
        return response;
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_getHSMStatus);
        notes.add("Requires " + Rights.Admin.R_getHSMStatus.getName() + " right on the target server");
    }
    
}
