/*
 * Holds two unvalidated counts, a total and a billable account count, each read and written
 * through its own getter and setter pair.
 */
package com.lorlanix.cs.license.entity;

public class Domain {

    private long allAccountsCount;
    private long billableAccountsCount;

    public long getAccountsCount() {
        return allAccountsCount;
    }

    public void setAccountsCount(long accountsCount) {
        this.allAccountsCount = accountsCount;
    }

    public long getBillableAccountsCount() {
        return billableAccountsCount;
    }

    /**
     * Stores the argument as the billable count; negative values are kept.
     */
    public void setBillableAccountsCount(long nonBillableAccountsCount) {
        this.billableAccountsCount = nonBillableAccountsCount;
    }
}
