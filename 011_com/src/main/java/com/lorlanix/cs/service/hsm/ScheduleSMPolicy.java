/*
 * Handles an admin request that turns scheduled storage management policy runs on or off for a
 * named server by running a command there through the remote manager. The enabled flag must be the
 * text true or false. When it is true, a start time on a whole hour is also required and is
 * appended with -e; otherwise the command gets -f. The command's exit status decides between
 * returning a response and throwing a failure, and the response carries the flag and time only
 * when standard output holds the expected confirmation text.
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
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

/**
 * Schedules or flushes the storage management policy on a server.
 */
public class ScheduleSMPolicy extends NetworkDocumentHandler {
	@Override
	public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
		LorlanixSoapContext zsc = getLorlanixSoapContext(context);
		Provisioning prov = Provisioning.getInstance();
		Element serverElem = request.getElement("server");
		String serverName = serverElem.getAttribute("name");
		Server server = prov.get(Key.ServerBy.name, serverName);
		// Checks the caller against the named server before any other attribute is read; docRights
		// lists the same right.
		defendAgainstServerNameHarvesting(server, Key.ServerBy.name, serverName, zsc,
				Rights.Admin.R_getHSMStatus);

		// get smPolicy status
		String smSchedulePolicyEnabled = request.getAttribute("smSchedulePolicyEnabled");
		if (StringUtil.isNullOrEmpty(smSchedulePolicyEnabled))
			throw ServiceException.INVALID_REQUEST("No smSchedulePolicyEnabled defined.", null);
		else {
			// Spaces are trimmed and case is ignored, so " True " is accepted while "yes" or "1"
			// is rejected.
			smSchedulePolicyEnabled = smSchedulePolicyEnabled.trim();
			if (!("true".equalsIgnoreCase(smSchedulePolicyEnabled) || "false".equalsIgnoreCase(smSchedulePolicyEnabled)))
				throw ServiceException.INVALID_REQUEST("Only boolean value allowed in smSchedulePolicyEnabled", null);
		}

		boolean smSchedulePolicyFlag = smSchedulePolicyEnabled.equalsIgnoreCase("true");
		String command = "zmschedulesmpolicy";

		// get schedule policy time
		String smSchedulePolicyStartTime = request.getAttribute("smSchedulePolicyStartTime", null);

		if (smSchedulePolicyFlag) {

			// The start time is only required when enabling; when flushing it is not validated.
			if (StringUtil.isNullOrEmpty(smSchedulePolicyStartTime))
				throw ServiceException.INVALID_REQUEST("No time defined.", null);
			else {
				smSchedulePolicyStartTime = smSchedulePolicyStartTime.trim();

				/* validate time format */
				LocalTime scheduleTime = null;
				try {
					// The HH:mm pattern needs two-digit hours and minutes, so "03:00" parses while
					// "3:00" or "24:00" throws and is reported as an invalid format.
					scheduleTime = LocalTime.parse(smSchedulePolicyStartTime, DateTimeFormatter.ofPattern("HH:mm"));
				} catch (DateTimeParseException ex) {
					Log.hsm.error("scheduleTime: %s ", ex.getMessage());
					throw ServiceException.INVALID_REQUEST("Invalid time format.", null);
				}
				/* validate time */
				int hours = scheduleTime.getHour();
				int mins = scheduleTime.getMinute();
				if (hours < 0 || hours > 23)
					throw ServiceException.INVALID_REQUEST("Invalid hour defined.", null);

				// Only whole hours pass: "03:00" is accepted, "03:30" is rejected.
				if (mins != 0)
					throw ServiceException.INVALID_REQUEST("Minutes are not allowed.", null);
			}

			// The trimmed time is appended, so "03:00" gives zmschedulesmpolicy -e 03:00.
			command += " -e " + smSchedulePolicyStartTime;
		} else {
			command += " -f";
		}
		RemoteManager remoteManager = RemoteManager.getRemoteManager(server);
		Element response = zsc.createElement(HsmConstants.SCHEDULE_SMPOLICY_RESPONSE);

		Log.hsm.debug("Command: %s ", command);

		RemoteResult remoteResult = remoteManager.execute(command);

		Charset csUtf8 = Charset.forName("UTF-8");
		// Output bytes are decoded as UTF-8; a stream that is not present stays null rather than
		// becoming an empty string.
		String stdOut = remoteResult.getMStdout() != null ? new String(remoteResult.getMStdout(), csUtf8) : null;
		String stdErr = remoteResult.getMStderr() != null ? new String(remoteResult.getMStderr(), csUtf8) : null;

		if (remoteResult.getMExitStatus() == 0) {
			// A zero exit counts as success even when stderr has text, which is only logged.
			if (stdErr != null)
				Log.hsm.info("Command \"%s\" completed successfully with stderr output; exit code=%d; stderr=\n%s",
						command, remoteResult.getMExitStatus(), stdErr);

			// A zero exit without the marker text ("Current Schedule" when enabling, "Schedule
			// flushed" when flushing) still returns the response, but with no attributes.
			if (stdOut != null && ((smSchedulePolicyFlag && stdOut.contains("Current Schedule"))
					|| (!smSchedulePolicyFlag && stdOut.contains("Schedule flushed")))) {
				response.addAttribute("smSchedulePolicyEnabled", smSchedulePolicyFlag);
				response.addAttribute("smSchedulePolicyStartTime", smSchedulePolicyStartTime);
			}
			return response;
		}

		// Any non-zero exit becomes a failure carrying the command, exit code and stderr, which is
		// formatted as the text null when none was captured.
		String errorMsg = String.format(
				"Command \"%s\" failed; exit code=%d; stderr=\n%s", command,
				remoteResult.getMExitStatus(), stdErr);

		Log.hsm.error("errorMsg: %s ", errorMsg);
		throw ServiceException.FAILURE(errorMsg, null);
	}

	@Override
	public void docRights(List<AdminRight> relatedRights, List<String> notes) {
		relatedRights.add(Rights.Admin.R_getHSMStatus);
		notes.add("Requires " + Rights.Admin.R_getHSMStatus.getName() + " right on the target server");
	}
}
