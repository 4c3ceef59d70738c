/*
 * Mutable out-of-office settings record, returned by UserOperationI.getOofSetting. It holds two
 * reply texts, two enabled flags, a free/busy status string, a from/until pair of longs, a login
 * alert flag, the external sender type and a suppress flag. Fields start at Java defaults (null,
 * false or 0) until they are set. Nothing here checks that fromDate precedes untilDate, or that a
 * reply text exists when a reply is enabled.
 */
package com.lorlanix.operation.data;

import com.lorlanix.ews.service.EwsConstants;

public class OofSetting {

	private String externalReply;
	private boolean externalReplyEnabled;
	private String freeBusyStatus;
	/**
	 * Unset dates read as 0, so a 0 cannot be told apart from a date that was never set.
	 */
	private long fromDate;
	private String reply;
	private boolean enabled;
	private boolean statusAlertOnLogin;
	private long untilDate;
	
	/**
	 * Null until set, unlike the boolean fields, which default to false.
	 */
	private EwsConstants.OofExternalSenderType externalSendersType;
	private boolean suppressExternalReply;
	
	public String getExternalReply() {
		return externalReply;
	}
	public void setExternalReply(String externalReply) {
		this.externalReply = externalReply;
	}
	
	public boolean isExternalReplyEnabled() {
		return externalReplyEnabled;
	}
	public void setExternalReplyEnabled(boolean externalReplyEnabled) {
		this.externalReplyEnabled = externalReplyEnabled;
	}
	
	public String getFreeBusyStatus() {
		return freeBusyStatus;
	}
	public void setFreeBusyStatus(String freeBusyStatus) {
		this.freeBusyStatus = freeBusyStatus;
	}
	
	public long getFromDate() {
		return fromDate;
	}
	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}
	
	public String getReply() {
		return reply;
	}
	public void setReply(String reply) {
		this.reply = reply;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isStatusAlertOnLogin() {
		return statusAlertOnLogin;
	}
	public void setStatusAlertOnLogin(boolean statusAlertOnLogin) {
		this.statusAlertOnLogin = statusAlertOnLogin;
	}
	
	public long getUntilDate() {
		return untilDate;
	}
	public void setUntilDate(long untilDate) {
		this.untilDate = untilDate;
	}
	
	public EwsConstants.OofExternalSenderType getExternalSendersType() {
		return externalSendersType;
	}
	public void setExternalSendersType(EwsConstants.OofExternalSenderType type) {
		this.externalSendersType = type;
	}
	
	public boolean isSuppressExternalReply() {
		return suppressExternalReply;
	}
	public void setSuppressExternalReply(boolean suppressExternalReply) {
		this.suppressExternalReply = suppressExternalReply;
	}
	
	@Override
	public String toString() {
		// Leaves out externalSendersType and suppressExternalReply, and labels untilDate as
		// UntilDate with a capital U.
		StringBuilder builder = new StringBuilder();
		builder.append("OofSetting [externalReply=");
		builder.append(this.externalReply);
		builder.append(", externalReplyEnabled=");
		builder.append(this.externalReplyEnabled);
		builder.append(", freeBusyStatus=");
		builder.append(this.freeBusyStatus);
		builder.append(", fromDate=");
		builder.append(this.fromDate);
		builder.append(", reply=");
		builder.append(this.reply);
		builder.append(", enabled=");
		builder.append(this.enabled);
		builder.append(", statusAlertOnLogin=");
		builder.append(this.statusAlertOnLogin);
		builder.append(", UntilDate=");
		builder.append(this.untilDate);
		builder.append("]");
		return builder.toString();
	}
}
