/*
 * Command-line tool that restores mail accounts from an extracted NG backup directory into the
 * server, optionally under prefixed account names. main reads the options declared in
 * setupCommandLineOptions, checks them in validateCliInput and stops the process on the first
 * invalid one. It then builds one NgRestoreSessionStatus and one NGDataParser that restoreAccounts
 * shares across every account. restoreAccounts chains the item and account restore managers into a
 * single NGBackupHandler, restores each selected account in backup order, and writes the session
 * status as JSON named after the session start time. Fatal errors go through exitOnException,
 * which prints the message and ends the JVM with status 1.
 */
package com.lorlanix.restore.ngbackup;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.common.util.CliUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.cs.util.SoapCLI;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.backup.NGBackupHandler;
import com.lorlanix.restore.ngbackup.backup.NGBackupHandlerImpl;
import com.lorlanix.restore.ngbackup.common.ItemToRecover;
import com.lorlanix.restore.ngbackup.common.NGDataParser;
import com.lorlanix.restore.ngbackup.common.NGDataParserImpl;
import com.lorlanix.restore.ngbackup.common.RestoreOptions;
import com.lorlanix.restore.ngbackup.common.util.JsonUtil;
import com.lorlanix.restore.ngbackup.restore.AccountRestoreManager;
import com.lorlanix.restore.ngbackup.restore.ItemRestoreManager;
import com.lorlanix.restore.ngbackup.restore.ItemType;
import com.lorlanix.restore.ngbackup.restore.NGItemsRestoreManager;
import com.lorlanix.restore.ngbackup.restore.RestoreManager;
import com.lorlanix.restore.ngbackup.restore.impl.AccountRestore;
import com.lorlanix.restore.ngbackup.restore.impl.NGItemsRestore;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.validation.DirectoryRule;
import com.lorlanix.restore.ngbackup.validation.Rule;
import com.lorlanix.restore.ngbackup.validation.SimpleRule;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections.CollectionUtils;

public class ZmRestoreNgBackupCLIUtil extends SoapCLI {

	/**
	 * Only requires some text, an @ and a run of non-whitespace characters, so it accepts loosely
	 * formed addresses.
	 */
	public static final String EMAIL_REGEX = "^(.+)@(\\S+)$";
	/**
	 * Letters and digits only, so the prefix cannot itself contain the underscore that
	 * restoreAccounts inserts after it.
	 */
	public static final String PREFIX_REGEX = "^[a-zA-Z0-9]+$";
	public static final String ALL = "all";
	private static final String UNDER_SCORE = "_"; 

	protected ZmRestoreNgBackupCLIUtil() throws ServiceException {
		super(true);
	}

	/**
	 * exitOnException never returns, so the constructor failure path cannot reach the setup call
	 * with a null cliUtil.
	 */
	public static void main(String[] args) {
		LorlanixLog.extensions.info("----%s----", "zm-restore-ng-backup");
		CliUtil.toolSetup();
		SoapTransport.setDefaultUserAgent("zmrestorengbackup", BuildInfo.VERSION);
		ZmRestoreNgBackupCLIUtil cliUtil = null;
		try {
			cliUtil = new ZmRestoreNgBackupCLIUtil();
		} catch (ServiceException exception) {
			exitOnException(exception);
		}
		cliUtil.setupCommandLineOptions();
		try {
			// A null command line is skipped silently; if parsing throws ParseException, the usage
			// text is printed instead.
			CommandLine commandLine = cliUtil.getCommandLine(args);
			if (commandLine != null) {
				String[] cliAccountInput = commandLine.getOptionValues("a");
				String[] itemsToRecover = commandLine.getOptionValues("itr");
				String ngBackupDirPath = commandLine.getOptionValue("dir");
				String prefixedRestoreAccountName = commandLine.getOptionValue("pre");
				System.out.println("--------- Input values --------");
				System.out.println("Accounts            : " + Arrays.asList(cliAccountInput));
				System.out.println("Items to recover    : " + Arrays.asList(itemsToRecover));
				System.out.println("NG Backup Directory : " + ngBackupDirPath);
				if (!StringUtil.isNullOrEmpty(prefixedRestoreAccountName))
					System.out.println("Prefix Restore Account names : " + prefixedRestoreAccountName);
				// Runs before any session state is created, so invalid input exits without writing
				// a session file.
				validateCliInput(cliAccountInput, itemsToRecover, ngBackupDirPath, prefixedRestoreAccountName);

				NgRestoreSessionStatus sessionStatus = new NgRestoreSessionStatus();
				// This start time drives both the JSON file name and the total restore time
				// computed at the end.
				sessionStatus.setStartTime(System.currentTimeMillis());

				NGDataParser ngDataParser = new NGDataParserImpl(ngBackupDirPath, sessionStatus);
				// "all" expands to every known item type
				RestoreOptions restoreOptions = new RestoreOptions(
						!ALL.equalsIgnoreCase(itemsToRecover[0]) ? itemsToRecover
								: Arrays.stream(ItemType.values()).map(ItemType::getType).toArray(String[]::new));
				// Restored mail and documents go into folders named Recovery in the target
				// account.
				restoreOptions.setMailFolderName("Recovery");
				restoreOptions.setDocumentFolderName("Recovery");
				restoreOptions.setAccountPrefix(prefixedRestoreAccountName);
				// The set removes duplicate addresses, so naming an account twice restores it
				// once.
				Set<String> accounts = new HashSet<>(Arrays.asList(cliAccountInput));
				boolean isAllAccountsSpecified = ALL.equalsIgnoreCase(cliAccountInput[0]);
				try {
					restoreAccounts(ngBackupDirPath, sessionStatus, ngDataParser, restoreOptions, accounts,
							isAllAccountsSpecified);
					sessionStatus.setEndTime(System.currentTimeMillis());
				} catch (ServiceException e) {
					LorlanixLog.extensions.error("Error in restoring account %s", e.getMessage());
					exitOnException(e);
				}
			}
		} catch (ParseException e) {
			cliUtil.usage(e);
		} catch (Exception e) {
			exitOnException(e);
		}
	}

	/**
	 * Restores every backed-up account, or only the named ones, and writes the session JSON under
	 * /opt/lorlanix/log.
	 */
	private static void restoreAccounts(String ngBackupDirPath, NgRestoreSessionStatus sessionStatus,
			NGDataParser ngDataParser, RestoreOptions restoreOptions, Set<String> accounts,
			boolean isAllAccountsSpecified) throws ServiceException {
		// Collects one status per account that reached the restore step; accounts filtered out or
		// lacking metadata are not added.
		List<NgRestoreSessionStatus.AccountSessionStatus> accountSessionStatusList = new ArrayList<>();
		List<String> lorlanixIds = ngDataParser.getLorlanixIdsFromBackupDir();

		ItemRestoreManager itemRestoreManager = new ItemRestoreManager();
		// Handlers must be registered before the manager is handed to NGItemsRestore, which uses
		// it to restore individual items.
		itemRestoreManager.registerHandlers();

		AccountRestoreManager accountRestoreManager = new AccountRestore(restoreOptions);
		NGItemsRestoreManager ngItemsRestoreManager = new NGItemsRestore(ngDataParser, restoreOptions, itemRestoreManager);
		RestoreManager restoreManager = new RestoreManager(accountRestoreManager, ngItemsRestoreManager);
		NGBackupHandler ngBackupHandler = new NGBackupHandlerImpl(restoreManager);

		Set<String> eligibleAccountsForRestore = new HashSet<>();
		Set<String> successFullyRestoredAccounts = new HashSet<>();
		int failedToCompleteRestoreAccounts = 0;
		int successfullyRestoredAccountsCount = 0;

		// With named accounts the total is the count of distinct names, including any that turn
		// out to be absent from the backup.
		if (isAllAccountsSpecified)
			sessionStatus.setTotalAccounts(lorlanixIds.size());
		else
			sessionStatus.setTotalAccounts(accounts.size());

		for (String lorlanixId : lorlanixIds) {
			AccountMetaData accountMetaData = ngDataParser.getAccountMetaDataByLorlanixId(lorlanixId);
			// Missing metadata only logs and skips the id; it is neither counted as failed nor
			// reported as an invalid account.
			if (accountMetaData == null) {
				LorlanixLog.extensions.error("Backup data doesn't exist for lorlanixId %s ", lorlanixId);
				continue;
			}
			if (!isAllAccountsSpecified) {
				// Every email found in the backup is recorded before filtering, so named accounts
				// never seen here can later be reported as not found.
				eligibleAccountsForRestore.add(accountMetaData.getEmail());
				if (!accounts.contains(accountMetaData.getEmail())) {
					continue;
				}
			}
			// Both counters start at zero, so the session JSON holds these keys even for an
			// account whose restore fails early.
			Map<String, Integer> itemsRestored = new HashMap<String, Integer>();
			itemsRestored.put("emails", 0);
			itemsRestored.put("documents", 0);
			String accountName = accountMetaData.getEmail();
			if (!StringUtil.isNullOrEmpty(restoreOptions.getAccountPrefix())) {
				String prefix = restoreOptions.getAccountPrefix() + UNDER_SCORE;
				accountName = prefix + accountName;
			}
			// AccountSessionStatus is an inner class, so each instance is created through, and
			// tied to, this session's status object.
			NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus = sessionStatus. new AccountSessionStatus(accountName);
			accountSessionStatus.setItemsRestored(itemsRestored);
			accountSessionStatus.setStartTime(System.currentTimeMillis());
			try {
				// The ServiceException is caught per account, so one failure is logged and the
				// loop moves on to the next account.
				ngBackupHandler.restore(accountName , accountMetaData, accountSessionStatus);
			} catch (ServiceException ex) {
				LorlanixLog.extensions.error("Restore failed for account : %s, cause: %s",
						accountMetaData.getEmail(), ex.getMessage());
			}
			accountSessionStatus.setEndTime(System.currentTimeMillis());
			// Success is read from the status object after the call, so a handler that finishes
			// without throwing can still count as failed.
			if (!accountSessionStatus.isAccountRestoreStatus()) {
				failedToCompleteRestoreAccounts++;
			} else {
				successFullyRestoredAccounts.add(accountName);
				successfullyRestoredAccountsCount++;
			}
			// lorlanixIds skipped above are not counted here.
			int totalAccountsCount = successfullyRestoredAccountsCount
					+ failedToCompleteRestoreAccounts;
			// progress is logged every 10 processed accounts and after the last one
			if (totalAccountsCount % 10 == 0
					|| totalAccountsCount == sessionStatus.getTotalAccounts())
				LorlanixLog.extensions.info(
						"successfully restored accounts so far: %d of total %d",
						successfullyRestoredAccountsCount, sessionStatus.getTotalAccounts());
			accountSessionStatusList.add(accountSessionStatus);
			// The duration is taken from the status timestamps set before and after the restore
			// call.
			accountSessionStatus.setAccountRestoreTimeInMs(
					accountSessionStatus.getEndTime() - accountSessionStatus.getStartTime());
		}
		sessionStatus.setAccountSessionStatus(accountSessionStatusList);

		Set<String> failedAccounts = null;
		// When all accounts were requested there is no name list to check, so failedAccounts stays
		// null.
		if (!isAllAccountsSpecified) {
			LorlanixLog.extensions.debug("eligible accounts accounts: %s", eligibleAccountsForRestore);
			// Keeps requested names whose email matched no backed-up account with metadata; these
			// are logged as invalid.
			failedAccounts = accounts.stream()
										.filter(account -> !eligibleAccountsForRestore.contains(account))
										.collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(failedAccounts))
				LorlanixLog.extensions.error("Not a valid account(s): %s", failedAccounts);
		}
		sessionStatus.setEndTime(System.currentTimeMillis());
		// Covers the whole session, from the start time set in main to this point, including
		// backup parsing and the JSON preparation.
		sessionStatus.setTotalRestoreTimeInMs(sessionStatus.getEndTime() - sessionStatus.getStartTime());
		failedToCompleteRestoreAccounts += failedAccounts == null ? 0 : failedAccounts.size();
		// Example: 5 named accounts, 1 not in the backup and 1 failed restore give 3.
		sessionStatus.setNumOfAccountsRestoredSuccessfully(
				successfullyRestoredAccountsCount);
		// The directory is fixed; only the timestamp part of the name changes between runs.
		String fileName = "/opt/lorlanix/log/" + getJsonFileName(sessionStatus) +"-ngrestore-session.json";
		JsonUtil.writeToJson(fileName, sessionStatus);
		LorlanixLog.extensions.info("The session details can be found in the file : %s", fileName);
	}

	private static String getJsonFileName(NgRestoreSessionStatus sessionStatus) {
		// The start time is converted in the JVM default time zone, so the same session gets a
		// different name on hosts in other zones.
		LocalDateTime ldt = Instant.ofEpochMilli(sessionStatus.getStartTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
		// The pattern yields date_time with colons, and this string becomes the leading part of
		// the session file name.
		return ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss"));
	}

	private static void validateCliInput(String[] cliAccountInput, String[] itemsToRecover, String ngBackupDirPath,
			String prefixedRestoreAccountName) {
		boolean validationSuccess = true;
		Rule accountValidationRule = new SimpleRule(false, true, EMAIL_REGEX);
		// Allowed item values are the constant names of ItemToRecover, compared against every
		// value given to -itr.
		Rule itemToRecoverValidationRule = new SimpleRule(false, Stream.of(ItemToRecover.values()).map(Enum::name).collect(Collectors.toList()));
		Rule ngBackupDirPathValidationRule = new DirectoryRule();
		Rule prefixedRestoreAccountNameRule = new SimpleRule(false, true, PREFIX_REGEX);

		// The else-if chain stops at the first failing option, so only one validation message is
		// logged per run; "all" skips the email check but still lets the later options be
		// validated.
		if (!ALL.equalsIgnoreCase(cliAccountInput[0]) && !accountValidationRule.execute(cliAccountInput)) {
			validationSuccess = false;
			printValidationMessage("account", accountValidationRule);

		} else if (!itemToRecoverValidationRule.execute(itemsToRecover)) {
			validationSuccess = false;
			printValidationMessage("itemstorecover", itemToRecoverValidationRule);

		} else if (!ngBackupDirPathValidationRule.execute(ngBackupDirPath)) {
			validationSuccess = false;
			printValidationMessage("ngbkdir", ngBackupDirPathValidationRule);

		} else if (!StringUtil.isNullOrEmpty(prefixedRestoreAccountName)
				&& !prefixedRestoreAccountNameRule.execute(prefixedRestoreAccountName)) {
			validationSuccess = false;
			printValidationMessage("prefix", prefixedRestoreAccountNameRule);
		}
		if (!validationSuccess) {
			// Ends the process with status 1 after logging the failing option.
			exitOnException(ServiceException.OPERATION_DENIED("invalid arguments"));
		}
	}

	private static void printValidationMessage(String optionName, Rule validationRule) {
		// The rule's own message supplies the cause, so the option name is the only context added
		// here.
		final String outputMessage = "validation failed for option: "
				+ optionName + " with cause: " + validationRule.getMessage();
		LorlanixLog.extensions.error(outputMessage);
	}

	protected static void exitOnException(Throwable e) {
		// The message goes to standard output, not the error log, before the JVM exits.
		System.out.println(e.getMessage());
		System.exit(1);
	}

	@Override
	protected String getCommandUsage() {
		return "Restore account from NG backup data";
	}

	@Override
	protected String getTrailer() {
		return "usage example - restores emails and documents for account abc@test.com to restore_abc@test.com : \n"
				+ "        zmrestorengbackup -a abc@test.com -pre restore -itr MESSAGE DOCUMENT -dir /opt/lorlanix/mybackup/ \n";
	}

	@Override
	protected void setupCommandLineOptions() {
		// The superclass options are added first, and the tool's own options are added to the same
		// Options object.
		super.setupCommandLineOptions();
		Options options = getOptions();
		Option account = new Option("a", "account", true,
				"Account email addresses, separated by white space or \"all\" for restoring all accounts. Required.");
		account.setRequired(true);
		// Unlimited values let a single -a take several space-separated addresses, which main
		// reads with getOptionValues.
		account.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(account);

		Option itemsToRecover = new Option("itr", "itemstorecover",
				true, "Items to recover, either white space separated values DOCUMENT MESSAGE or ALL");
		itemsToRecover.setRequired(true);
		// As with -a, several item names may follow one -itr flag.
		itemsToRecover.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(itemsToRecover);

		Option ngBackupDirPath = new Option("dir", "ngbkdir",
				true, "NG Backup extracted directory path");
		ngBackupDirPath.setRequired(true);
		options.addOption(ngBackupDirPath);

		Option accountPrefixOpt = new Option("pre", "prefix", true,
				"Restore to a new target account. A prefix is prepended to the original account names. Example: abc@test.com will restored as <prefix>_abc@test.com");
		// Left optional, so accounts are restored under their original names unless a prefix is
		// given.
		accountPrefixOpt.setRequired(false);
		options.addOption(accountPrefixOpt);
	}
}
