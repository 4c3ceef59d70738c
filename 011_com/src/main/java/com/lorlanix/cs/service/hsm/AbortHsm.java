/*
 * Lets a system administrator stop the running blob mover thread and reports whether the abort
 * took effect in an "aborted" attribute.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.hsm.BlobMoverThread;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.List;
import java.util.Map;

/**
 * Service to abort an HSM process the server is currently running.
 * Has no effect if an HSM process is not running.
 */
public class AbortHsm extends NetworkDocumentHandler {

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context)
            throws ServiceException {
        LorlanixSoapContext zc = getLorlanixSoapContext(context);
        // A null target with the system-admin-only right means no per-server grant is enough.
        checkRight(zc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        Element response = zc.createElement(HsmConstants.ABORT_HSM_RESPONSE);
        // Only logged; the response reports the result of abort, not this earlier check.
        String status = BlobMoverThread.isRunning() ? "is" : "is not";
        Log.hsm.debug("Thread %s running:", status);
        boolean aborted = BlobMoverThread.abort();
        response.addAttribute("aborted", aborted);
        return response;
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        notes.add("Only system admins are allowed.");
    }

}
