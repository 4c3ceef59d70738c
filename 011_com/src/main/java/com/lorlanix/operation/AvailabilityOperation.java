/*
 * Answers availability lookups on behalf of one account. The constructor stores the account,
 * mailbox and auth object in the inherited fields, then builds an OperationContext tagged with the
 * client's user agent and IP; both query methods read that stored state. getFreeBusyData runs a
 * FreeBusyQuery for a single address and turns a null or empty result into an exception.
 * getWorkingHours resolves the address to an account through Provisioning, asks WorkingHours for
 * its intervals, and logs each interval when debug is on.
 */
package com.lorlanix.operation;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.fb.FreeBusy;
import com.lorlanix.cs.fb.FreeBusyQuery;
import com.lorlanix.cs.fb.WorkingHours;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.ews.auth.LorlanixAuth;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AvailabilityOperation extends LorlanixOperation {

	public AvailabilityOperation(Account acct, Mailbox mbox, 
			LorlanixAuth ewsAuth) throws ServiceException {

		this.account = acct;
		this.mailbox = mbox;
		// The context must exist before the next two lines set the user agent and request IP on
		// it. ewsAuth must not be null, because it is dereferenced here.
		this.octxt = new OperationContext(mbox);
		this.lorlanixAuth = ewsAuth;
		this.octxt.setUserAgent(ewsAuth.getUserAgent());
		this.octxt.setRequestIP(ewsAuth.getClientIp());
	}

	/**
	 * Query the free-busy data for the given mail address for
	 * the given date range and returns the results.
	 */
	public List<FreeBusy> getFreeBusyData(String emailAddress, 
			long startDate, long endDate, HttpServletRequest httpReq)
			throws LorlanixOperationException {

		List<FreeBusy> fbData = null;
		String exApptUid = null;
		//TODO Analyze what exApptUid is and make sure we pass proper value here.

		FreeBusyQuery fbQuery = new FreeBusyQuery(httpReq, account, 
				startDate, endDate, exApptUid);
		fbQuery.addEmailAddress(emailAddress, -1);
		
		fbData = (List<FreeBusy>) fbQuery.getResults();
		
		// Null and empty results both fail, so a caller gets either a non-empty list or a
		// LorlanixOperationException, never an empty list.
		if(fbData == null || fbData.size() == 0)
			throw new LorlanixOperationException("Free busy data was not found for: " + emailAddress);

		return fbData;
	}

	/**
	 * Returns the working hours configured for the given user as free busy data.
	 */
	public FreeBusy getWorkingHours(String emailAddress, long startDate, long endDate) 
			throws LorlanixOperationException {

		FreeBusy workingHrs = null;
		
		try {
			Provisioning prov = Provisioning.getInstance();
			// The caller's own account stays the first argument to WorkingHours, and reqAccount is
			// the account found for the requested address.
			Account reqAccount = prov.get(Key.AccountBy.name, emailAddress);
			
			workingHrs = WorkingHours.getWorkingHours(account, 
					false, reqAccount, emailAddress, startDate, endDate);

			// The loop only logs, so the intervals are left as they are and the same FreeBusy
			// object is returned.
			Iterator<FreeBusy.Interval> intervalItr = workingHrs.iterator();

			while(intervalItr.hasNext()) {
				FreeBusy.Interval intl = intervalItr.next();
				// Checking the level first avoids building the log string for each interval when
				// debug is off.
				if(LorlanixLog.ews.isDebugEnabled())
					LorlanixLog.ews.debug("WH: " + intl.getStatus() 
							+ ", " + intl.getStart() + "," + intl.getEnd());
			}
			
		} catch (ServiceException e) {
			// The ServiceException is not attached as the cause, so callers see only this fixed
			// message.
			throw new LorlanixOperationException("Error fetching working hours data.");
		}
		
		return workingHrs;
	}	
}
