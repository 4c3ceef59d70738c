/*
 * Running per-domain tally of all accounts and billable accounts, built up one account at a time
 * through the increment methods or set outright.
 */
package com.lorlanix.cs.license.entity;

public class DomainEntity {

  private long allAccountsCount;
  private long billableAccountsCount;

  public long getAccountsCount() {
    return allAccountsCount;
  }

  public void setAccountsCount(long accountsCount) {
    allAccountsCount = accountsCount;
  }

  public long getBillableAccountsCount() {
    return billableAccountsCount;
  }

  public void setBillableAccountsCount(long nonBillableAccountsCount) {
    this.billableAccountsCount = nonBillableAccountsCount;
  }


  /**
   * Counts start at zero, so n calls with no setter leave the total at n.
   */
  public void incrementTotalAccounts() {
     allAccountsCount++;
  }

  public void incrementBillableAccounts() {
    this.billableAccountsCount++;
  }
}
