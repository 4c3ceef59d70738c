/*
 * Mutable holder for one feature's usage correction: the feature name, its limit, the used count,
 * the number of released seats, and the accounts whose feature was disabled. It has only the
 * implicit no-arg constructor and setters, so each field starts as null or zero until a caller
 * fills it.
 */
package com.lorlanix.cs.license.common;

import com.lorlanix.cs.account.Account;

import java.util.List;

public class UsageCorrectionEvent {

    private String featureName;
    private long featureLimit;
    private long usedCount;
    /**
     * Plain count set by the caller. No code here derives it from featureLimit or usedCount.
     */
    private long releasedSeats;
    /**
     * Nothing here ties this list to disabledFeatureAccountsName. Callers set each list separately
     * and must keep their sizes and order consistent themselves if they rely on that.
     */
    private List<Account> disabledFeatureAccounts;
    private List<String> disabledFeatureAccountsName;

    //Getter & Setters
    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public long getFeatureLimit() {
        return featureLimit;
    }

    public void setFeatureLimit(long featureLimit) {
        this.featureLimit = featureLimit;
    }

    public long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(long usedCount) {
        this.usedCount = usedCount;
    }

    public long getReleasedSeats() {
        return releasedSeats;
    }

    public void setReleasedSeats(long releasedSeats) {
        this.releasedSeats = releasedSeats;
    }

    public List<Account> getDisabledFeatureAccounts() {
        return disabledFeatureAccounts;
    }

    public void setDisabledFeatureAccounts(List<Account> disabledFeatureAccounts) {
        this.disabledFeatureAccounts = disabledFeatureAccounts;
    }

    public List<String> getDisabledFeatureAccountsName() {
        return disabledFeatureAccountsName;
    }

    public void setDisabledFeatureAccountsName(List<String> disabledFeatureAccountsName) {
        this.disabledFeatureAccountsName = disabledFeatureAccountsName;
    }

}
