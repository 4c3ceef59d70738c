/*
 * Maps Exchange Web Services user settings onto a mailbox account: out-of-office preferences,
 * inbox rules, delegate grants, password expiry and tag categories. Each operation works on the
 * account, mailbox and operation context given to the constructor, and failures are logged and
 * rethrown as LorlanixOperationException. Inbox rules follow one path: the account's current
 * incoming rules are read, each create, set or delete operation edits that list in memory, and the
 * whole list is written back once at the end. Conditions and exceptions of a rule become tests in
 * a single "allof" FilterTests, and exceptions are marked negative.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.CreateRuleOperationType;
import com.microsoft.schemas.exchange.services._2006.types.DeleteRuleOperationType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.ExternalAudience;
import com.microsoft.schemas.exchange.services._2006.types.FlaggedForActionType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.RuleActionsType;
import com.microsoft.schemas.exchange.services._2006.types.RuleOperationType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateDateRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateSizeRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicatesType;
import com.microsoft.schemas.exchange.services._2006.types.RuleType;
import com.microsoft.schemas.exchange.services._2006.types.SetRuleOperationType;
import com.microsoft.schemas.exchange.services._2006.types.TargetFolderIdType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.account.ZAttrProvisioning;
import com.lorlanix.common.mailbox.Color;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.W3cDomUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.ACLUtil;
import com.lorlanix.cs.account.accesscontrol.LorlanixACE;
import com.lorlanix.cs.filter.RuleManager;
import com.lorlanix.cs.ldap.LdapDateUtil;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.service.EwsConstants;
import com.lorlanix.ews.util.EwsCategory;
import com.lorlanix.ews.util.EwsCategoryMapper;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.LogUtil;
import com.lorlanix.ews.util.UserUtil;
import com.lorlanix.operation.data.OofSetting;
import com.lorlanix.soap.mail.type.FilterAction;
import com.lorlanix.soap.mail.type.FilterRule;
import com.lorlanix.soap.mail.type.FilterTest;
import com.lorlanix.soap.mail.type.FilterTests;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no state of its own beyond the account, mailbox, operation context and auth inherited from
 * LorlanixOperation, which the constructor fills.
 */
public class UserOperation extends LorlanixOperation implements UserOperationI {

	/**
	 * Names of the eight out-of-office account attributes, filled once by the static block below.
	 */
	private static List<String> oOfAttrs = new ArrayList<String>();
	/**
	 * Returned as the expiry time when the password never expires, so callers can treat it as a
	 * time beyond any real date.
	 */
	private static final long PASSWORD_MAX_EXPIRY = Long.MAX_VALUE;

	static {
		oOfAttrs.add("lorlanixPrefOutOfOfficeExternalReply");
		oOfAttrs.add("lorlanixPrefOutOfOfficeExternalReplyEnabled");
		oOfAttrs.add("lorlanixPrefOutOfOfficeFreeBusyStatus");
		oOfAttrs.add("lorlanixPrefOutOfOfficeFromDate");
		oOfAttrs.add("lorlanixPrefOutOfOfficeReply");
		oOfAttrs.add("lorlanixPrefOutOfOfficeReplyEnabled");
		oOfAttrs.add("lorlanixPrefOutOfOfficeStatusAlertOnLogin");
		oOfAttrs.add("lorlanixPrefOutOfOfficeUntilDate");
	}

	/**
	 * The operation context is built on this mailbox and tagged with the client's user agent and
	 * IP, so every later mailbox call made through octxt carries them.
	 */
	public UserOperation(Account account, Mailbox mailbox, LorlanixAuth lorlanixAuth) throws ServiceException {
		this.account = account;
		this.mailbox = mailbox;
		octxt = new OperationContext(mailbox);
		this.lorlanixAuth = lorlanixAuth;
		octxt.setUserAgent(lorlanixAuth.getUserAgent());
		octxt.setRequestIP(lorlanixAuth.getClientIp());
	}

	/**
	 * Builds the out-of-office view from the account held by this operation; the address parameter
	 * is not consulted. Both reply texts go through handleLineBreak, dates are copied only when
	 * set, and the external sender type is left unset when the account value is none of ALL, INAB
	 * or ALLNOTINAB.
	 */
	@Override
	public OofSetting getOofSetting(String emailAddress){
		OofSetting oof = new OofSetting();
		oof.setExternalReply(handleLineBreak(account.getPrefOutOfOfficeExternalReply()));
		oof.setExternalReplyEnabled(account.getBooleanAttr("lorlanixPrefOutOfOfficeExternalReplyEnabled", false));
		oof.setFreeBusyStatus(account.getPrefOutOfOfficeFreeBusyStatusAsString());
		if(account.getPrefOutOfOfficeFromDate() != null) {
			oof.setFromDate(account.getPrefOutOfOfficeFromDate().getTime());
		}
		oof.setReply(handleLineBreak(account.getPrefOutOfOfficeReply()));
		oof.setEnabled(account.getBooleanAttr("lorlanixPrefOutOfOfficeReplyEnabled", false));
		if(account.getPrefOutOfOfficeUntilDate() != null) {
			oof.setUntilDate(account.getPrefOutOfOfficeUntilDate().getTime());
		}
		if(account.getPrefExternalSendersType().isALL()) {
			oof.setExternalSendersType(EwsConstants.OofExternalSenderType.ALL);
		} else if(account.getPrefExternalSendersType().isINAB()) {
			oof.setExternalSendersType(EwsConstants.OofExternalSenderType.INAB);
		} else if(account.getPrefExternalSendersType().isALLNOTINAB()) {
			oof.setExternalSendersType(EwsConstants.OofExternalSenderType.ALLNOTINAB);
		}
		oof.setSuppressExternalReply(account.isPrefOutOfOfficeSuppressExternalReply());
		return oof;
	}

	/*
	 * Replaces the line breaks of the message with <BR>.
	 */
	private String handleLineBreak(String message) {
		// Null and empty messages are returned unchanged, so callers get back whatever the account
		// attribute held.
		if (!StringUtil.isNullOrEmpty(message)) {
			// Turns CRLF line breaks into HTML breaks for the EWS client, for example
			// "Away\r\nBack soon" becomes "Away<BR>Back soon".
			message = StringUtil.replaceAll(message, "\r\n ?", "<BR>");
		}
		return message;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws LorlanixOperationException
	 */
	@Override
	public void setOofSetting(String emailAddress, long startTime, long endTime, String internalMsg, 
			String externalMsg, int oOfState, int extAudType) throws LorlanixOperationException {
		try {
			// Collects every changed attribute so the account is updated in one modifyAttrs call
			// at the end.
			HashMap<String, Object> prefs = new HashMap<String, Object>();
			// Both dates start as null so they are cleared on the account unless the scheduled
			// state below sets them; for example state 1 with a start time still clears the from
			// date.
			prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeFromDate, null);
			prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeUntilDate, null);

			// state 2 is scheduled, state 1 is enabled
			if (startTime > 0 && oOfState == 2) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(startTime);
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeFromDate, LdapDateUtil.toGeneralizedTime(cal.getTime()));
			}
			// A null result means no body text was supplied, and the stored external reply is then
			// left as it is.
			externalMsg = EwsUtil.extractBodyText(externalMsg);
			if (null != externalMsg) {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeExternalReply, externalMsg);
			}
			// Scheduled and enabled both turn the reply on; any other state value turns it off.
			if (oOfState == 1 || oOfState == 2) {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeReplyEnabled, "TRUE");
			} else {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeReplyEnabled, "FALSE");
			}
			if (endTime > 0 && oOfState == 2) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(endTime);
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeUntilDate, LdapDateUtil.toGeneralizedTime(cal.getTime()));
			}
			internalMsg = EwsUtil.extractBodyText(internalMsg);
			if (null != internalMsg) {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeReply, internalMsg);
			}
			// The audience arrives as an ExternalAudience ordinal; a value matching none of ALL,
			// KNOWN or NONE leaves the sender type, external reply and suppress flags untouched.
			if (extAudType == ExternalAudience.ALL.ordinal()) {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefExternalSendersType,
						ZAttrProvisioning.PrefExternalSendersType.ALL);
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeExternalReplyEnabled, "TRUE");
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeSuppressExternalReply, "FALSE");
			} else if (extAudType == ExternalAudience.KNOWN.ordinal()) {
				prefs.put(ZAttrProvisioning.A_lorlanixPrefExternalSendersType,
						ZAttrProvisioning.PrefExternalSendersType.INAB);
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeExternalReplyEnabled, "TRUE");
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeSuppressExternalReply, "FALSE");
			} else if (extAudType == ExternalAudience.NONE.ordinal()) {
				// NONE does not change the external senders type, only switches the external reply
				// off and suppression on.
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeSuppressExternalReply, "TRUE");
				prefs.put(ZAttrProvisioning.A_lorlanixPrefOutOfOfficeExternalReplyEnabled, "FALSE");
			}
			// All collected attributes are written in one call using the caller's auth token; a
			// ServiceException here is wrapped and rethrown.
			Provisioning.getInstance().modifyAttrs(account, prefs, true, octxt.getAuthToken());
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error fetching out of office setting", e);
			throw new LorlanixOperationException("Error fetching out of office setting." + e.getMessage());
		}
    }


	/**
	 * Does nothing and has no effect on stored rules; rule changes go through modifyInboxRules.
	 */
	public void updateInboxRules() {
		return;
	}

	/**
	 * @throws LorlanixOperationException
	 */
	public List<FilterRule> getInboxRules() throws LorlanixOperationException {
		// Returns the account's incoming filter rules in their stored order, as read by
		// RuleManager.
		List<FilterRule> filterRules = null;
		try {
			filterRules = RuleManager.getIncomingRulesAsXML(account);
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly("Error fetching Inbox rules", e);
			throw new LorlanixOperationException("Error fetching Inbox rules." + e.getMessage());
		}
		return filterRules;
	}

	/**
	 *
	 * @param ruleList
	 * @param smtpAddr
	 * @throws LorlanixOperationException
	 */
	public void modifyInboxRules(List<RuleOperationType> ruleList, String smtpAddr) throws LorlanixOperationException {
		// The current rules are the base that every operation below edits; if they cannot be read
		// no operation is applied.
		List<FilterRule> filterRules = null;
		try {
			filterRules = RuleManager.getIncomingRulesAsXML(account);
		} catch (ServiceException e1) {
			LorlanixLog.ews.errorQuietly("Error fetching Inbox rules from lorlanix server", e1);
			throw new LorlanixOperationException("Error fetching Inbox rules."+ e1.getMessage());
		}
		// Operations are applied in list order against the same in-memory list, so a later delete
		// can remove a rule created earlier in the same request.
		for(RuleOperationType ruleOprType: ruleList) {
			// Set & Creates
			if( (ruleOprType instanceof CreateRuleOperationType) ||
					(ruleOprType instanceof SetRuleOperationType)) {
				RuleType rule =null;
				FilterRule zFilterRule =null;
				//Set
				if( ruleOprType instanceof SetRuleOperationType) {
					// A set replaces a rule: the old one is removed by id and a fresh rule is
					// built from the request, so no old actions or tests carry over.
					SetRuleOperationType ruleOpr = (SetRuleOperationType) ruleOprType;
					rule = ruleOpr.getRule();
					String ruleId = rule.getRuleId();
					// Rule names serve as ids here, so the lookup compares the stored name with
					// the EWS rule id.
					zFilterRule = findFilterRule(filterRules, ruleId);
					// If no rule matches, findFilterRule returns null and this remove leaves the
					// list unchanged, so the set then acts as a create.
					filterRules.remove(zFilterRule);
					// The rebuilt rule is named with the EWS rule id so a later set or delete with
					// the same id finds it again.
					zFilterRule = new FilterRule(rule.getRuleId(), rule.isIsEnabled());
				}
				else {
					// create
					CreateRuleOperationType ruleOpr = (CreateRuleOperationType) ruleOprType;
					rule = ruleOpr.getRule();
					// A created rule is named by its display name, which later set and delete
					// requests must then pass as the rule id.
					zFilterRule = new FilterRule(rule.getDisplayName(), rule.isIsEnabled());
				}
				// Actions start from an empty list, and each supported EWS action present on the
				// request appends one FilterAction below in a fixed order.
				List<FilterAction> zActions = new ArrayList<FilterAction>();
				zFilterRule.setFilterActions(zActions);
				// Add the Actions to the FilterRule object
				RuleActionsType actionsType = rule.getActions();
				FilterAction zAction = null;
				// Delete is a Boolean that may be absent; only an explicit true adds the discard
				// action.
				if(actionsType.isDelete() !=null && actionsType.isDelete() ) {
					zAction = new FilterAction.DiscardAction();
					zFilterRule.addFilterAction(zAction);
				}
				if(actionsType.getAssignCategories() !=null) {
					// Several categories become one comma-separated tag value on a single tag
					// action.
					List<String> tags = actionsType.getAssignCategories().getString();
					String value = UserUtil.convertToCsvStrings(tags);
					zAction = new FilterAction.TagAction(value);
					zFilterRule.addFilterAction(zAction);
				}
				if(actionsType.getMoveToFolder() != null) {
					TargetFolderIdType targetFldrType = actionsType.getMoveToFolder();
					String fldr = null;
					// A plain folder id is used as given; a distinguished folder name is mapped to
					// a mailbox folder id by FolderUtil.
					if(targetFldrType.getFolderId() != null ) {
						fldr = targetFldrType.getFolderId().getId();
					}
					else if(targetFldrType.getDistinguishedFolderId() != null) {
						String fldrStrg = targetFldrType.getDistinguishedFolderId().getId().value();
						fldr = FolderUtil.mapFolderId(fldrStrg);
					}
					Folder folder= null;
					try {
						// The id must parse as an integer mailbox folder id; a missing folder
						// surfaces as a ServiceException and stops the whole request before
						// anything is saved.
						folder = mailbox.getFolderById(octxt, Integer.valueOf(fldr));
						// The leading slash of the folder path is dropped, so "/Inbox/Work" is
						// filed as "Inbox/Work".
						zAction = new FilterAction.FileIntoAction(folder.getPath().substring(1));
						zFilterRule.addFilterAction(zAction);

					} catch (ServiceException e) {
						LorlanixLog.ews.info(LogUtil.getStackTrace(e));
						throw new LorlanixOperationException("Could not find folder, into which message is to be filed."+ e.getMessage());
					}
				}
				// All redirect recipients are joined into one comma-separated address value on a
				// single redirect action.
				if(actionsType.getRedirectToRecipients() != null) {
					List<EmailAddressType> addrsList = actionsType.getRedirectToRecipients().getAddress();
					String value = UserUtil.convertToCsvEmail(addrsList);
					zAction = new FilterAction.RedirectAction(value);
					zFilterRule.addFilterAction(zAction);
				}

				if(actionsType.isMarkAsRead() != null) {
					zAction = new FilterAction.FlagAction("read");
					zFilterRule.addFilterAction(zAction);
				}
				// Only HIGH and LOW produce a flag action; NORMAL adds nothing.
				if(actionsType.getMarkImportance() != null ) {
					ImportanceChoicesType impChoice = actionsType.getMarkImportance();
					if(impChoice == ImportanceChoicesType.HIGH) {
						zAction = new FilterAction.FlagAction(Flag.FlagInfo.HIGH_PRIORITY.name());
						zFilterRule.addFilterAction(zAction);
					}
					else if(impChoice == ImportanceChoicesType.LOW) {
						zAction = new FilterAction.FlagAction(Flag.FlagInfo.LOW_PRIORITY.name());
						zFilterRule.addFilterAction(zAction);
					}
				}
				// These EWS actions have no mapping, so their presence rejects the whole request
				// and none of the rules are saved.
				if(actionsType.getCopyToFolder() != null ||
						actionsType.getSendSMSAlertToRecipients() != null ||
						actionsType.getForwardToRecipients() != null ) {
					throw new LorlanixOperationException("The inbox rule could not be created, as all actions are not supported.");
				}

				if(actionsType.getForwardAsAttachmentToRecipients() != null ||
						actionsType.isPermanentDelete() != null) {
					throw new LorlanixOperationException("The inbox rule could not be created, as all actions are not supported.");
				}

				// The stop action is appended after all other actions, with its index set from the
				// number of actions added so far.
				if(actionsType.isStopProcessingRules() != null && actionsType.isStopProcessingRules()) {
					zAction = new FilterAction.StopAction();
					int count = zFilterRule.getActionCount();
					zAction.setIndex(count-1);
					zFilterRule.addFilterAction(zAction);
				}

				// actions done
				// Add the Condition to the filter rule object
				RulePredicatesType condition = rule.getConditions();
				// Any of these predicates has no filter-test equivalent, so its presence rejects
				// the request before the rule list is written.
				if(condition.isIsApprovalRequest() != null || condition.isIsAutomaticForward() != null ||  condition.isIsAutomaticReply() != null 
					|| condition.isIsEncrypted() != null || condition.isIsNDR() != null || condition.isIsPermissionControlled() != null
					|| condition.isIsSigned() != null || condition.isIsVoicemail() != null || condition.getFromConnectedAccounts() != null
					|| condition.getItemClasses() != null || condition.getMessageClassifications() != null || condition.getSensitivity() != null) {
					throw new LorlanixOperationException(condition + ": condition " +
							" for inbox rule is not supported on the lorlanix server side. Inbox rule cannot be created.");
				}
				// populate the filter tests object - positive.
				FilterTests zFilters = FilterTests.createForCondition("allof");
				// Conditions are added as positive tests.
				populateFilterTests(condition, zFilters, Boolean.FALSE);
				// populate the filter tests object - negative.
				// Add the exception to the filter rule object
				RulePredicatesType exception =  rule.getExceptions();
				// Exceptions are optional, and the same unsupported predicates are rejected for
				// them as for conditions.
				if(null != exception) {
					if(exception.isIsApprovalRequest() != null || exception.isIsAutomaticForward() != null ||  exception.isIsAutomaticReply() != null 
							|| exception.isIsEncrypted() != null || exception.isIsNDR() != null || exception.isIsPermissionControlled() != null
							|| exception.isIsSigned() != null || exception.isIsVoicemail() != null || exception.getFromConnectedAccounts() != null
							|| exception.getItemClasses() != null || exception.getMessageClassifications() != null || exception.getSensitivity() != null) {
						throw new LorlanixOperationException(exception + ": exception " +
							" for inbox rule is not supported on the lorlanix server side. Inbox rule cannot be created.");
					}
					// Exceptions are added to the same allof set with each test negated, so "has
					// attachment" as an exception becomes "not has attachment".
					populateFilterTests(exception, zFilters, Boolean.TRUE);
				}
				zFilterRule.setFilterTests(zFilters);
				// Add the filter rule to the list of filter rules
				filterRules.add(zFilterRule);
			}

			// Deletes
			if(ruleOprType instanceof DeleteRuleOperationType) {
				// A delete with an unknown id finds null and leaves the list unchanged rather than
				// failing.
				DeleteRuleOperationType ruleOpr = (DeleteRuleOperationType) ruleOprType;
				String id = ruleOpr.getRuleId();
				FilterRule rule = findFilterRule(filterRules, id);
				filterRules.remove(rule);
			}
		}

		try {
			// The whole edited list replaces the account's incoming rules in one write; if it
			// fails, none of the request's changes are kept.
			RuleManager.setIncomingXMLRules(account, filterRules);
		} catch (ServiceException e) {
			LorlanixLog.ews.info("Error creating inbox rules." +LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error creating InBoxRules."+ e.getMessage());
		}

		return;
	}

	/**
	 * Appends one or more tests to zFilters for each predicate present, setting each test's
	 * negative flag from isException, so the same method serves both conditions and exceptions.
	 */
	private void populateFilterTests(RulePredicatesType condition, FilterTests zFilters, boolean isException) {
		FilterTest test = null;
		// with attachment test
		if(condition.isHasAttachments() != null && condition.isHasAttachments()) {
			// Only an explicit true adds the attachment test; false or absent adds nothing.
			test = new FilterTest.AttachmentTest();
			test.setNegative(isException);
			zFilters.addTest(test);
		}
		if(condition.getFromAddresses() != null || condition.getSentToAddresses() != null) {
			// add Address test - From or To
		    if(condition.getFromAddresses() != null) {
				// All sender addresses go into one address test on the From header with exact "is"
				// matching.
				addAddressTest(condition.getFromAddresses().getAddress(), "from", isException, zFilters);
		    }
		    if(condition.getSentToAddresses() != null) {
				// Recipient addresses are checked across To, Cc and Bcc in one test.
				addAddressTest(condition.getSentToAddresses().getAddress(), "to,cc,bcc", isException, zFilters);
			}
		}
		if(condition.getImportance() != null) {
			// create a ImportanceTest
			FilterTest.ImportanceTest impTest = null;
			// Any importance other than HIGH or LOW, including NORMAL, maps to the normal
			// importance test.
			if(condition.getImportance() == ImportanceChoicesType.HIGH ) {
				impTest = new FilterTest.ImportanceTest(FilterTest.Importance.high);
			}
			else if(condition.getImportance() == ImportanceChoicesType.LOW ) {
				impTest = new FilterTest.ImportanceTest(FilterTest.Importance.low);
			}
			else {
				impTest = new FilterTest.ImportanceTest(FilterTest.Importance.normal);
			}
			impTest.setNegative(isException);
			zFilters.addTest(impTest);
		}
		
		// The "sent to me" tests match the account's primary mail attribute against the named
		// headers.
		if(condition.isSentToMe() !=null && condition.isSentToMe()) {
			/* tests the To, Cc and Bcc headers */
			createSentToHeaderTest(account.getAttr(ZAttrProvisioning.A_mail), "to,cc,bcc", isException, zFilters, "contains");
		}
		// Not-sent-to-me reuses the same header test with the negation flipped: as a condition it
		// is a negative test, and as an exception it becomes a positive one.
		if(condition.isNotSentToMe() !=null && condition.isNotSentToMe()) {
			/* tests the To, Cc and Bcc headers */
			createSentToHeaderTest(account.getAttr(ZAttrProvisioning.A_mail), "to,cc,bcc", !isException, zFilters, "contains");
		}
		if(condition.isSentCcMe() !=null && condition.isSentCcMe()) {
			/* tests the Cc header */
			createSentToHeaderTest(account.getAttr(ZAttrProvisioning.A_mail), "cc", isException, zFilters, "contains");
		}

		if(condition.isSentToOrCcMe() != null && condition.isSentToOrCcMe()) {
			/* tests the To and Cc headers */
			createSentToHeaderTest(account.getAttr(ZAttrProvisioning.A_mail), "to,cc", isException, zFilters, "contains");
		}

		if(condition.isSentOnlyToMe() != null && condition.isSentOnlyToMe()) {
			/* tests that the To header is exactly the account's address */
			createSentToHeaderTest(account.getAttr(ZAttrProvisioning.A_mail), "to", isException, zFilters, "is");
		}

		// A read receipt is detected by a Content-Type header containing
		// message/disposition-notification.
		if(condition.isIsReadReceipt() != null ) {
			FilterTest.MimeHeaderTest mimeHdrTst = new FilterTest.MimeHeaderTest();
			mimeHdrTst.setHeaders("content-type");
			mimeHdrTst.setStringComparison("contains");
			mimeHdrTst.setValue("message/disposition-notification");
			mimeHdrTst.setNegative(isException);
			zFilters.addTest(mimeHdrTst);
		}

		// Meeting requests and meeting responses both become invite tests, with methods
		// "anyrequest" and "anyreply" respectively.
		if(condition.isIsMeetingRequest() != null ) {
			FilterTest.InviteTest test1 = new FilterTest.InviteTest();
			List<String> methods = new ArrayList<String>();
			methods.add("anyrequest");
			test1.setMethods(methods);
			test1.setNegative(isException);
			zFilters.addTest(test1);
		}

		if(condition.isIsMeetingResponse() != null ) {
			FilterTest.InviteTest test1 = new FilterTest.InviteTest();
			List<String> methods = new ArrayList<String>();
			methods.add("anyreply");
			test1.setMethods(methods);
			test1.setNegative(isException);
			zFilters.addTest(test1);
		}

		if(condition.getFlaggedForAction() != null) {
			FlaggedForActionType flaggedAction  = condition.getFlaggedForAction();
			FilterTest.FlaggedTest test1 = null;
			// Only READ and FOLLOW_UP have a flag to test; any other value adds no test.
			if(flaggedAction == FlaggedForActionType.READ) {
				test1 = new FilterTest.FlaggedTest("read");
			}
			else if(flaggedAction == FlaggedForActionType.FOLLOW_UP) {
				test1 = new FilterTest.FlaggedTest("flagged");
			}
			if(test1 !=null ) {
				test1.setNegative(isException);
				zFilters.addTest(test1);
			}
		}

		// A range with both bounds becomes two tests, for example minimum 10 and maximum 100 give
		// "under 100K" and "over 10K", and since the set is allof both must hold.
		if(condition.getWithinSizeRange() != null) {
			// create a SizeTest
			RulePredicateSizeRangeType sizeRange = condition.getWithinSizeRange();
			FilterTest.SizeTest sizeTest = new FilterTest.SizeTest();
			// Sizes are passed with a K suffix, so the EWS values are read as kilobytes.
			if(sizeRange.getMaximumSize() != null) {
				String sizeMax = String.valueOf(sizeRange.getMaximumSize());
			    sizeTest.setNumberComparison("under");
			    sizeTest.setSize(sizeMax+ "K");
			}
			if(sizeRange.getMinimumSize() != null) {
				// When a maximum was set, that test is added first and a new SizeTest is started
				// so the minimum does not overwrite it.
				if(sizeRange.getMaximumSize() != null) {
					sizeTest.setNegative(isException);
					zFilters.addTest(sizeTest);
					sizeTest = new FilterTest.SizeTest();
				}
				String sizeMin = String.valueOf(sizeRange.getMinimumSize());
				sizeTest.setNumberComparison("over");
				sizeTest.setSize(sizeMin+ "K");
			}
			// Adds the single remaining test: the minimum when present, otherwise the maximum, or
			// a test with no size when the range has neither bound.
			sizeTest.setNegative(isException);
			zFilters.addTest(sizeTest);
		}

		// Subject and sender strings become case-insensitive "contains" header tests through
		// createHeaderTest.
		if(condition.getContainsSubjectStrings() != null) {
			List<String> matchStrgList = condition.getContainsSubjectStrings().getString();
			FilterTest.HeaderTest headerTest = createHeaderTest(matchStrgList, "subject");
			headerTest.setNegative(isException);
			zFilters.addTest(headerTest);
		}

		if(condition.getContainsSenderStrings() != null) {
			List<String> matchStrgList = condition.getContainsSenderStrings().getString();
			FilterTest.HeaderTest headerTest = createHeaderTest(matchStrgList, "from");
			headerTest.setNegative(isException);
			zFilters.addTest(headerTest);
		}

		// Body strings are joined into one comma-separated value on a single body test.
		if(condition.getContainsBodyStrings() != null) {
			List<String> matchStrgList = condition.getContainsBodyStrings().getString();
			String value = UserUtil.convertToCsvStrings(matchStrgList);
			FilterTest.BodyTest test1 = new FilterTest.BodyTest();
			test1.setValue(value);
			test1.setNegative(isException);
			zFilters.addTest(test1);
		}

		if(condition.getContainsRecipientStrings() != null) {
			List<String> matchStrgList = condition.getContainsRecipientStrings().getString();
			FilterTest.HeaderTest headerTest = createHeaderTest(matchStrgList, "to,cc,bcc");
			headerTest.setNegative(isException);
			zFilters.addTest(headerTest);
		}

		// Subject-or-body is expressed as two tests, one on the subject and one on the body, both
		// added to the same allof set.
		if(condition.getContainsSubjectOrBodyStrings() != null ) {
			List<String> matchStrgList = condition.getContainsSubjectOrBodyStrings().getString();
			FilterTest.HeaderTest headerTest = createHeaderTest(matchStrgList, "subject");
			headerTest.setNegative(isException);
			zFilters.addTest(headerTest);
				
			String value = UserUtil.convertToCsvStrings(matchStrgList);
			FilterTest.BodyTest test1 = new FilterTest.BodyTest();
			test1.setValue(value);
			test1.setNegative(isException);
			zFilters.addTest(test1);
		}

		// The listed header names are joined into one header-exists test.
		if(condition.getContainsHeaderStrings() != null) {
			List<String> headers = condition.getContainsHeaderStrings().getString();
			String value = UserUtil.convertToCsvStrings(headers);
			FilterTest.HeaderExistsTest test1 = new FilterTest.HeaderExistsTest(value);
			test1.setNegative(isException);
			zFilters.addTest(test1);
	}

		// A date range gives an "after" test for its start and a "before" test for its end, each
		// only when that bound is set.
		if(condition.getWithinDateRange() != null) {
			RulePredicateDateRangeType dateRange = condition.getWithinDateRange();
			XMLGregorianCalendar startDate = dateRange.getStartDateTime();
			if( null != startDate) {
				FilterTest.DateTest dateTest = new FilterTest.DateTest();
				dateTest.setNegative(isException);
				dateTest.setDateComparison("after");
				// Dates are stored in seconds, so milliseconds are divided by 1000;
				// 1,700,000,000,000 ms becomes 1,700,000,000.
				dateTest.setDate(startDate.toGregorianCalendar().getTimeInMillis()/1000);
				zFilters.addTest(dateTest);
			}

			XMLGregorianCalendar endDate = dateRange.getEndDateTime();
			if( null != endDate) {
				FilterTest.DateTest dateTest = new FilterTest.DateTest();
				dateTest.setNegative(isException);
				dateTest.setDateComparison("before");
				dateTest.setDate(endDate.toGregorianCalendar().getTimeInMillis()/1000);
				zFilters.addTest(dateTest);
			}
		}

	}

	/**
	 * Returns the first rule whose name equals the given string, or null when none does; callers
	 * pass EWS rule ids here because rules are named by id.
	 */
	public FilterRule findFilterRule(List<FilterRule> filterRules, String ruleName) {
		FilterRule zFilterRule = null;
		for(FilterRule filterRule : filterRules) {
			if((filterRule.getName()).equals(ruleName)) {
				zFilterRule = filterRule;
				break;
			}
		}
		return zFilterRule;
	}

	/**
	 * @param matchStrgList
	 * @param headerName
	 * Creates a header test
	 */
	public FilterTest.HeaderTest createHeaderTest(List<String> matchStrgList, String headerName) {
		// Joins the match strings into one comma-separated value and builds a case-insensitive
		// "contains" test on the given header list.
		String value = UserUtil.convertToCsvStrings(matchStrgList);
		FilterTest.HeaderTest headerTest = new FilterTest.HeaderTest();
		headerTest.setValue(value);
		headerTest.setHeaders(headerName);
		headerTest.setCaseSensitive(Boolean.FALSE);
		headerTest.setStringComparison("contains");
	return headerTest;
	}

	/**
	 * @param matchStr
	 * @param headers
	 * @param isNegative
	 * @param zFilters
	 * @param compareStrg
	 * Creates a SENT ME header test
	 */
	public void createSentToHeaderTest(String matchStr, String headers, boolean isNegative, FilterTests zFilters, String compareStrg) {
		// Unlike createHeaderTest, this sets the negative flag and comparison from its arguments
		// and adds the test to zFilters itself.
		FilterTest.HeaderTest headerTest = new FilterTest.HeaderTest();
		headerTest.setValue(matchStr);
		headerTest.setHeaders(headers);
		headerTest.setCaseSensitive(Boolean.FALSE);
		headerTest.setNegative(isNegative);
		headerTest.setStringComparison(compareStrg);
		zFilters.addTest(headerTest);
	}

	/**
	 * Builds an exact "is" address test on the given header from all addresses joined by commas,
	 * and adds it to zFilters.
	 */
	private void addAddressTest(List<EmailAddressType> addrList, String header, boolean isException, FilterTests zFilters) {
		FilterTest.AddressTest test = new FilterTest.AddressTest();
		test.setHeader(header);
		test.setValue(UserUtil.convertToCsvEmail(addrList));
		test.setStringComparison("is");
		test.setNegative(isException);
		zFilters.addTest(test);
	}

	/**
	 * Returns all ACEs granted on the account held by this operation; a lookup or ACL failure is
	 * reported as a single generic error.
	 */
	public List<LorlanixACE> getDelegateData(String email) throws LorlanixOperationException {
		List<LorlanixACE> aces = null;
		try {
			Account account = Provisioning.getInstance().get(Key.AccountBy.name, email);
			ACLUtil.getAllowedDelegableACEs(account);
			aces = ACLUtil.getAllACEs(this.account);
		} catch (ServiceException e) {
			throw new LorlanixOperationException("Error fetching delegates for this account.");
		}
		return aces;
	}

	public void removeDelegate(String email) throws LorlanixOperationException {
		try{
			Account account = Provisioning.getInstance().get(Key.AccountBy.name, email);
			// the delegable rights that this account granted to the delegate
			Set<LorlanixACE> ace = ACLUtil.getAllowedDelegableACEs(this.account);
			// When the delegate account is not found every ACE is removed, so the revoke below has
			// nothing to revoke.
			ace.removeIf(granted -> account == null || !granted.getGrantee().equals(account.getId()));
			// Revokes only the ACEs left in the set, leaving grants to other delegates in place.
			ACLUtil.revokeRight(Provisioning.getInstance(), this.account, ace);
		}catch (ServiceException e) {
			throw new LorlanixOperationException("Error removing delegates for this account.");
		}
	}

	/**
	 * Changes the rights the delegate holds on the given folder by granting again with the new
	 * rights; no share notification is sent, unlike addDelegate.
	 */
	public ACL.Grant updateDelegate(String delgEmail, short rights, int itemId)
			throws LorlanixOperationException {
		ACL.Grant grant = null;
		// grantee type: 1 is a user, 2 is a group
		byte gtype = 1;
		try {
			// The lookup is made as a user grantee, and the type is switched to group when the
			// name resolves to a group.
			NamedEntry nentry = UserUtil.lookupGranteeByName(delgEmail, (byte) 1);
			String grantee = nentry.getId();
			if (nentry instanceof Group) gtype = 2;
			// the delegate's share is there (and mounted) since addDelegate: only its rights change
			grant = mailbox.grantAccess(octxt, itemId, grantee, gtype, rights, null, 0L);
		} catch (ServiceException e) {
			LorlanixLog.ews.info("Error adding delegate" +LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error adding delegate, "+ e.getMessage());
		}
		return grant;
	}

	/**
	 * Grants the delegate the given rights on the folder, then sends the delegate a share
	 * notification for that folder.
	 */
	public ACL.Grant addDelegate(String delgEmail, short rights, int itemId)
			throws LorlanixOperationException {
		ACL.Grant grant = null;
		// grantee type: 1 is a user, 2 is a group
		byte gtype = 1;
		try {
			NamedEntry nentry = UserUtil.lookupGranteeByName(delgEmail, (byte) 1);
			String grantee = nentry.getId();
			if (nentry instanceof Group) gtype = 2;
			// The grant comes before the folder lookup and notification, so a failure in either of
			// those still reports an error after the grant call has run.
			grant = mailbox.grantAccess(octxt, itemId, grantee, gtype, rights, null, 0L);
			Folder folder = mailbox.getFolderById(octxt, itemId);
			UserUtil.sendShareNotification(grant, folder, nentry, gtype, rights, account, mailbox);
		} catch (MessagingException | ServiceException e) {
			LorlanixLog.ews.info("Error adding delegate" +LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error adding delegate, "+ e.getMessage());
		}
		return grant;
	}

	/**
	 * Computes expiry in milliseconds as the last password change plus the maximum age in days.
	 */
	public long getPasswordExpirationDate(String emailAddress)
			throws LorlanixOperationException {
		long passwdExpTime = -1L;
		try {
			Account account = Provisioning.getInstance().get(Key.AccountBy.name, emailAddress);
			// An unknown address is reported as an error instead of a default expiry.
			if (account == null) {
				throw new LorlanixOperationException("Error calculating the password expiration time: no such account");
			}
			int maxPasswdAge = account.getPasswordMaxAge();
			Date modTime = account.getPasswordModifiedTime(); // get time, when password was last modified
			// A maximum age of zero or no recorded change time means the password never expires,
			// so PASSWORD_MAX_EXPIRY is returned.
			if (maxPasswdAge != 0 && modTime != null) {
				Calendar cal = new GregorianCalendar();
				cal.setTime(modTime);
				// Adds the age in whole days to the change time, for example a change at time T
				// with a maximum age of 90 gives T plus 90 days.
				cal.add(Calendar.DAY_OF_YEAR, maxPasswdAge);
				passwdExpTime = cal.getTimeInMillis();
			} else {
				passwdExpTime = PASSWORD_MAX_EXPIRY;
			}
		} catch (ServiceException e) {
			LorlanixLog.ews.info("Error calculating the password expiration time:" + LogUtil.getStackTrace(e));
			throw new LorlanixOperationException("Error calculating the password expiration time: "+ e.getMessage());
		}
		return passwdExpTime;
	}

	/**
	 * Reads the tag list of this operation's own mailbox; the mailbox parameter is not consulted.
	 */
	public List<Tag> getTags(Mailbox mailbox) throws LorlanixOperationException {
		List<Tag> tags = new ArrayList<Tag>();
		try {
			tags = this.mailbox.getTagList(octxt);
		} catch (ServiceException e) {
			LorlanixLog.ews.errorQuietly(String.format("Error fetchings tags for %s", account.getName()), e);
			throw new LorlanixOperationException("Error fetching the tags: ", e);
		}
		return tags;
	}

	/**
	 * Brings the mailbox tags in line with an XML categories list: categories not matching an
	 * existing tag are created, and existing tags not named in the list are deleted.
	 */
	public void updateTagList(String catgInfo) throws LorlanixOperationException {
		try {
			List<Tag> tags = mailbox.getTagList(octxt);
			List<EwsCategory> existingTags = new ArrayList<EwsCategory>();
			List<EwsCategory> retainedTags = new ArrayList<EwsCategory>();
			// Tag names with a known EWS color take that color; others get 0, which affects how
			// they compare with incoming categories.
			Map<String, Integer> ewscatgMap = EwsCategoryMapper.getInstance().getZtoEwsCategoryColor();
			for(Tag tag: tags) {
				// use the EWS color mapped to the tag name, if there is one
				int color=0;
				if(ewscatgMap.get(tag.getName()) != null){
					color = ewscatgMap.get(tag.getName());
					}
				EwsCategory ewsCatgr = new EwsCategory(tag.getName(), color, tag.getId());
				existingTags.add(ewsCatgr);
			}
			// parse the categories information string
			DocumentBuilder docBuilder = W3cDomUtil.getSecureDocumentBuilder();
            // catgInfo is expected as a categories root element with category children carrying
            // name and color attributes.
            InputSource is = new InputSource(new StringReader(catgInfo));
            // Parsing uses the builder from W3cDomUtil.getSecureDocumentBuilder; malformed XML
            // throws SAXException, which is logged and rethrown.
            Document doc = docBuilder.parse(is);

            // Get all categories
            XPath xPath = XPathFactory.newInstance().newXPath();
            String expression = "/categories/category";
            // Selects every category element directly under the categories root.
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
    		// loop through each category from ews and see if some categories
            // can be deleted or created.
            for (int i = 0; i < nodeList.getLength(); i++) {
				// Get the category
		        Node nNode = nodeList.item(i);
		        // Only element nodes are handled, and other node types are skipped.
		        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		            Element catgElement = (Element) nNode;
		            String name = catgElement.getAttribute("name");
		            // The color attribute must be an integer EWS color index.
		            int color = Integer.parseInt(catgElement.getAttribute("color"));
		            EwsCategory ewsCatgr = new EwsCategory(name, color, -1);
		            // Maps the EWS color index to an RGB string for the new tag, falling back to
		            // black when the index has no mapping.
		            Map<Integer, String> ewsToZ = EwsCategoryMapper.getInstance().getEwsToZCategoryColorRGB();
		            String defZColor = "#000000";  // by default the color set in lorlanix is black.
		            if(ewsToZ.get(color) != null) {
		            	defZColor=ewsToZ.get(color);
		            }
		            // Matching against existing tags uses EwsCategory's equality, with -1 in place
		            // of a mailbox id.
		            if(!existingTags.contains(ewsCatgr)) {    
						// New tags are created before any deletion, so the categories list is
						// applied in full before stale tags are removed.
						mailbox.createTag(octxt, name, new Color(defZColor));
		            }
					else {
						// Matched categories are remembered so the deletion pass keeps the
						// corresponding tags.
						retainedTags.add(new EwsCategory(name, color, -1));
					}
		       }
           }
           // Each existing tag not matched by any incoming category is deleted by its mailbox id.
           for(EwsCategory tag: existingTags) {
				if(!retainedTags.contains(tag)) {
					mailbox.delete(octxt, tag.getzId(), MailItem.Type.TAG, null);
				}
		    }
		} catch (ServiceException | ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
			// Any service, parser, I/O or XPath failure is logged with the account name and
			// rethrown; tags created or deleted before the failure are not rolled back here.
			LorlanixLog.ews.errorQuietly(String.format("Error updating tags for %s", account.getName()), e);
			throw new LorlanixOperationException("Error updating tags for: " + account.getName(), e);
		}
	}
}
