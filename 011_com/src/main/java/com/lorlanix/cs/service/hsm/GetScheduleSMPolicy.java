/*
 * Reads a server's scheduled storage management policy by running "zmschedulesmpolicy -g" on that
 * server through RemoteManager. The caller's right is checked against the server named in the
 * request before the command runs. The text between the output markers becomes the schedule, and
 * the exit status decides whether the method returns a response or fails.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.rmgmt.RemoteManager;
import com.lorlanix.cs.rmgmt.RemoteResult;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Service which returns the scheduled storage management policy of a server
 */

public class GetScheduleSMPolicy extends NetworkDocumentHandler {

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context)
            throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Provisioning prov = Provisioning.getInstance();
        // get target server
        Element serverElem = request.getElement("server");

        String serverName= serverElem.getAttribute("name");
        Server server = prov.get(Key.ServerBy.name, serverName);
        // check the caller's right on the target server
        defendAgainstServerNameHarvesting(server, Key.ServerBy.name, serverName, zsc, Rights.Admin.R_getHSMStatus);
        RemoteManager remoteManager = RemoteManager.getRemoteManager(server);
        String command = "zmschedulesmpolicy -g";
        Element response = zsc.createElement(HsmConstants.SCHEDULE_SMPOLICY_RESPONSE);
        Log.hsm.debug("Command: %s ",command);

                RemoteResult remoteResult = remoteManager.execute(command);
                Charset csUtf8 = Charset.forName("UTF-8");
                // Both output streams are decoded as UTF-8, and each stays null when the remote
                // result has no bytes for it.
                String stdOut = remoteResult.getMStdout() != null ? new String(remoteResult.getMStdout(), csUtf8) : null;
                String stdErr = remoteResult.getMStderr() != null ? new String(remoteResult.getMStderr(), csUtf8) : null;
                // the schedule is printed between the SM_START: and :SM_END markers
                int smStart = stdOut != null ? stdOut.indexOf("SM_START:") : -1;
                // The offset 9 is the length of "SM_START:", so the search for the end marker
                // starts after the start marker. For example, "x SM_START:abc:SM_END" gives "abc".
                int smEnd = smStart >= 0 ? stdOut.indexOf(":SM_END", smStart + 9) : -1;
                String subStdout = smEnd >= 0 ? stdOut.substring(smStart + 9, smEnd) : null;
                // False when stdout, either marker or the text between the markers is missing or
                // empty.
                boolean smSchedulePloicyEnabled = StringUtil.isNullOrEmpty(subStdout)? false : true;
                // The marker parsing above runs whatever the exit status, but its result is used
                // only on a zero exit.
                if (remoteResult.getMExitStatus() == 0) {
                    // Stderr output does not turn a zero exit into a failure; it is only logged.
                    if (stdErr != null) {
                        Log.hsm.info("Command \"%s\" completed successfully with stderr output; "
                                        + "exit code=%d; stderr=\n%s",
                                command, remoteResult.getMExitStatus(), stdErr);
                    }
                    response.addAttribute("smSchedulePolicyEnabled", smSchedulePloicyEnabled);
                    // The raw marker contents, or null when there was no stdout or no markers.
                    response.addAttribute("smSchedulePolicyStartTime", subStdout);
                    return response;
                }
                else {
                    String errorMsg = String.format("Command \"%s\" failed; exit code=%d; stderr=\n%s",
                            command, remoteResult.getMExitStatus(), stdErr);
                    Log.hsm.error("errorMsg: %s ",errorMsg);
                    // On a nonzero exit the caller gets a failure carrying the exit code and
                    // stderr.
                    throw ServiceException.FAILURE(errorMsg, null);
                }


    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_getHSMStatus);
        notes.add("Requires " + Rights.Admin.R_getHSMStatus.getName() + " right on the target server");
    }

}
