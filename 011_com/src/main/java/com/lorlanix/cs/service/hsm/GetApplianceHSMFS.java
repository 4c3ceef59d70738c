/*
 * Lists the file systems mounted directly under the HSM directory, with their sizes. It runs df,
 * reads its output line by line, and adds one "fs" element for each matching mount point.
 */
package com.lorlanix.cs.service.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.account.accesscontrol.Rights;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 *    This class is resposible about getting HSM Mountpoint list by executing df command
 * and picking up list which matches HSM_PATH.
 * It uses df command to get a list of mounted file systems.
 */
public class GetApplianceHSMFS extends NetworkDocumentHandler {

    public static final String HSM_PATH = "/opt/lorlanix/data/mailboxd/hsm/";
    /**
     * -P forces one line per file system and -T adds the type column, so the mount point is the
     * seventh field. -B 1024 reports sizes in 1024-byte blocks, and -x tmpfs leaves out tmpfs
     * mounts.
     */
    public static final String HSM_COMMAND = "df -x tmpfs -P -T -B 1024";

    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zc = getLorlanixSoapContext(context);
        checkRight(zc, context, Provisioning.getInstance().getLocalServer(), Rights.Admin.R_manageVolume);
        Element response = zc.createElement(HsmConstants.GET_APPLIANCE_HSM_FS_RESPONSE);
        try {
            Process p = Runtime.getRuntime().exec(HSM_COMMAND);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line = reader.readLine(); line!= null; line = reader.readLine()) {
                // Splits on runs of spaces, giving filesystem, type, total blocks, used,
                // available, capacity and mount point as fields 0 to 6.
                String[] fields = line.split(" +");
                // Matches only direct children of HSM_PATH. For example, ".../hsm/vol1" matches,
                // while ".../hsm/vol1/sub" does not. The header's seventh field, "Mounted", does
                // not match either.
                if(fields[6].matches(String.format("%s[^/]*", HSM_PATH))) {
                    Element efs = response.addElement("fs");
                    efs.setText(fields[6]);
                    // The size is the total in 1024-byte blocks taken from the third column.
                    efs.addAttribute("size", fields[2]);
                }
            }
            // Runs after stdout has been read to the end.
            p.waitFor();
            } finally {
                // Stdout is closed by the try-with-resources block, so only the remaining two
                // process streams are closed here.
                p.getOutputStream().close();
                p.getErrorStream().close();
            }
            return response;
        } catch (IOException e) {
            throw ServiceException.FAILURE(String.format("Command %s failed list file systems in %s ", HSM_COMMAND, HSM_PATH), e);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before the exception is turned into a ServiceException.
            Thread.currentThread().interrupt();
            throw ServiceException.FAILURE(String.format("Command %s failed list file systems in %s ", HSM_COMMAND, HSM_PATH), ie);
        }
    }

    @Override
    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
        relatedRights.add(Rights.Admin.R_manageVolume);
        notes.add("Requires " + Rights.Admin.R_manageVolume.getName() + " right on the target server");
        notes.add(String.format("Lists file systems under %s by parsing the output of %s command",
            HSM_PATH,
            HSM_COMMAND));
        notes.add("Currently applicable only to Lorlanix Appliance");
    }
}
