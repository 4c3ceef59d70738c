/*
 * Creates the target account for a restore from backed-up account metadata and records the outcome
 * on the caller's per-account session status. createAccount parses the stored attribute JSON into
 * a map and removes immutable attributes through filterAttributesForAccountCreation, which also
 * removes lorlanixId for prefixed accounts. It then calls SoapUtils.createLorlanixAccount with
 * that map and its userPassword value. Each outcome, whether a new account, an existing address or
 * another failure, ends in buildErrorMsg, which writes the status flag, message and notes onto the
 * session status.
 */
package com.lorlanix.restore.ngbackup.restore.impl;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.common.RestoreOptions;
import com.lorlanix.restore.ngbackup.common.util.JsonUtil;
import com.lorlanix.restore.ngbackup.restore.AccountRestoreManager;
import com.lorlanix.restore.ngbackup.restore.ImmutableAttributes;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.soap.SoapUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AccountRestore implements AccountRestoreManager {

  /**
   * Supplies the account prefix that decides whether lorlanixId is removed before creation.
   */
  private RestoreOptions restoreOptions;
  NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus;

  public AccountRestore(RestoreOptions restoreOptions) {
    this.restoreOptions = restoreOptions;
  }

  @Override
  public void createAccount(
      String account,
      AccountMetaData accountMetaData,
      NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus) {
    // The name is set first, so the status carries the account even when creation later fails.
    accountSessionStatus.setAccountName(account);
    HashMap<String, Object> attrs = null;
    try {
      // A JSONException leaves attrs null, and creation still goes ahead below with null
      // attributes and a null password.
      attrs = JsonUtil.createAttributeMap(accountMetaData.getAttributesJson());
      LorlanixLog.extensions.debug(
          "Printing attribute names=%s for account %s", attrs != null ? attrs.keySet() : null, account);
    } catch (JSONException e) {
      LorlanixLog.extensions.error(
          "Error in creating attrs map for account %s with cause: %s",
          account,
          e.getMessage());
    }

    // Filtering runs only on a non-empty map; a null or empty map is passed on unchanged.
    if (attrs == null || attrs.isEmpty()) {
      LorlanixLog.extensions.warn(
          "ldap attributes not found so account will be created with default attributes. ");
    } else {
      filterAttributesForAccountCreation(attrs, account);
    }

    try {
      // The password is read after filtering, so it is non-null only if userPassword was not
      // removed as an immutable attribute.
      String password = attrs != null ? (String) attrs.get("userPassword") : null;
      SoapUtils.createLorlanixAccount(account, password, attrs);
      buildErrorMsg(
          accountSessionStatus,
          true,
          "new account created",
          "account successfully created for restoring items");
    } catch (ServiceException e) {
      // A duplicate address is recorded with restore status true, the same as a newly created
      // account; only other service failures record false.
      if (e.getMessage().contains("email address already exists")) {
        buildErrorMsg(
            accountSessionStatus,
            true,
            "email address already exists",
            "email address already exists, skipped new account creation.");
      } else {
        LorlanixLog.extensions.error(
            "Account restore failed for : %s, skipping restore, cause: %s",
            account,
            e.getMessage());
        final String errorMsg = String.format("account couldn't be created, cause: %s", e.getMessage());
        buildErrorMsg(
            accountSessionStatus,
            false,
            "failed to create account",
            errorMsg);
      }
    }
  }

  /**
   * Edits attrs in place: drops every immutable attribute, and lorlanixId only when a non-empty
   * prefix is set and the account name starts with it.
   */
  public void filterAttributesForAccountCreation(
      HashMap<String, Object> attrs, String account) {

    List<Object> allImmutableAttributes = ImmutableAttributes.getAllImmutableAttributes();
    // Example: with prefix "r_" and account "r_user1", lorlanixId is removed; with an empty or
    // null prefix it is kept.
    try {
      // removing immutable attributes from the list.
      attrs.keySet().removeIf(allImmutableAttributes::contains);
      // removing lorlanixId attribute it is handle by the restore itself.
      if (!StringUtil.isNullOrEmpty(restoreOptions.getAccountPrefix())
          && account.startsWith(restoreOptions.getAccountPrefix())) {
        attrs.keySet().remove("lorlanixId");
      }
    } catch (Exception ex) {
      // Any exception here is logged and swallowed, so creation proceeds with whatever attributes
      // were already removed.
      LorlanixLog.extensions.error(
          "Error while removing immutable attributes for the account. ",
          ex.getMessage());
    }
  }

  /**
   * Records success as well as failure: each call overwrites the restore flag, creation message
   * and notes.
   */
  private void buildErrorMsg(NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus, boolean restoreStatus,
      String accountCreateStatus, String notes) {
    accountSessionStatus.setAccountRestoreStatus(restoreStatus);
    accountSessionStatus.setAccountCreationStatusMsg(accountCreateStatus);
    accountSessionStatus.setNotes(notes);
  }
}
