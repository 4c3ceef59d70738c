/*
 * Carries one feature's usage-correction figures: the actual used count, the overused count, the
 * total limit and the names of disabled accounts. All values are set in the single constructor and
 * can be changed later through setters. No relation between the counts is checked here, so
 * overUsedCount is not recomputed from actualUsedCount and totalLimit.
 */
package com.lorlanix.cs.license.common;

import java.util.List;

public class UsageCorrectionFeatureData {

    private String featureName;
    private long actualUsedCount;
    private long overUsedCount;
    private long totalLimit;
    private List<String> disabledAccounts;

    /**
     * The disabledAccounts list is stored as the reference passed in, not a copy, so later changes
     * the caller makes to it show through getDisabledAccounts.
     */
    public UsageCorrectionFeatureData(String featureName, long actualUsedCount, long overUsedCount, long totalLimit, List<String> disabledAccounts) {
        this.featureName = featureName;
        this.actualUsedCount = actualUsedCount;
        this.overUsedCount = overUsedCount;
        this.totalLimit = totalLimit;
        this.disabledAccounts = disabledAccounts;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public long getActualUsedCount() {
        return actualUsedCount;
    }

    public void setActualUsedCount(long actualUsedCount) {
        this.actualUsedCount = actualUsedCount;
    }

    public long getOverUsedCount() {
        return overUsedCount;
    }

    public void setOverUsedCount(long overUsedCount) {
        this.overUsedCount = overUsedCount;
    }

    public long getTotalLimit() {
        return totalLimit;
    }

    public void setTotalLimit(long totalLimit) {
        this.totalLimit = totalLimit;
    }

    public List<String> getDisabledAccounts() {
        return disabledAccounts;
    }

    public void setDisabledAccounts(List<String> disabledAccounts) {
        this.disabledAccounts = disabledAccounts;
    }
}
