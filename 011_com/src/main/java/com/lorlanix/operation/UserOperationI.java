/*
 * Declares reading the out-of-office settings for an address as an OofSetting. It also declares
 * writing them from a start and end time, internal and external reply texts, an account status and
 * an external audience value.
 */
package com.lorlanix.operation;

import com.lorlanix.operation.data.OofSetting;

public interface UserOperationI {

	public OofSetting getOofSetting(String emailAddress)
		throws LorlanixOperationException;
	
	public void setOofSetting(String lorlanixUserEmail, 
			long newStartTime, 
			long newEndTime, 
			String trimedInternalReply, 
			String trimedExternalReply, 
			int newAccountStatus,
			int newExternalAudience)
			throws LorlanixOperationException;
}
