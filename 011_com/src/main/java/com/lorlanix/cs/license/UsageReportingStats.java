package com.lorlanix.cs.license;

/*
 * Holds the current state of the usage reporting cycles
 */
public class UsageReportingStats {

    /**
     * Every field keeps its Java default (null, false or 0) until its setter runs. Nothing here is
     * synchronized.
     */
    private String lastReportingCycleLorlanixId;

    /**
     * False is also the default before any cycle is recorded, so on its own it does not separate a
     * failed cycle from none.
     */
    private boolean lastReportingCycleSuccessful;

    /**
     * Stored as given; the unit is whatever the caller supplies, with no conversion here.
     */
    private long lastReportingCycleDuration;

    /**
     * Free-form id string, not validated here.
     */
    private String currentLicenseLeader;

    /**
     * 0 until set. No check keeps lastRunTime before nextRunTime.
     */
    private long lastRunTime;

    private long nextRunTime;

    /**
     * Defaults to false until a caller records the save.
     */
    private boolean usageReportingStatsSavedInLDS;
    /**
     * Null unless a caller sets it. No check ties it to currentLicenseLeader.
     */
    private String forcedLeaderLorlanixId;
    /**
     * Free-form string; no set of allowed values is enforced here.
     */
    private String usageReportingCycleType;

    /**
     * @return the lastReportingCycleDuration
     */
    public long getLastReportingCycleDuration() {
        return lastReportingCycleDuration;
    }

    /**
     * @param lastReportingCycleDuration the lastReportingCycleDuration to set
     */
    public void setLastReportingCycleDuration(long lastReportingCycleDuration) {
        this.lastReportingCycleDuration = lastReportingCycleDuration;
    }

    /**
     * @return the lastReportingCycleLorlanixId
     */
    public String getLastReportingCycleLorlanixId() {
        return lastReportingCycleLorlanixId;
    }

    /**
     * @param lastReportingCycleLorlanixId the lastReportingCycleLorlanixId to set
     */
    public void setLastReportingCycleLorlanixId(String lastReportingCycleLorlanixId) {
        this.lastReportingCycleLorlanixId = lastReportingCycleLorlanixId;
    }

    /**
     * @return the lastReportingCycleSuccessful
     */
    public boolean isLastReportingCycleSuccessful() {
        return lastReportingCycleSuccessful;
    }

    /**
     * @param lastReportingCycleSuccessful the lastReportingCycleSuccessful to set
     */
    public void setLastReportingCycleSuccessful(boolean lastReportingCycleSuccessful) {
        this.lastReportingCycleSuccessful = lastReportingCycleSuccessful;
    }

    /**
     * @return the currentLicenseLeader
     */
    public String getCurrentLicenseLeader() {
        return currentLicenseLeader;
    }

    /**
     * @param currentLicenseLeader the currentLicenseLeader to set
     */
    public void setCurrentLicenseLeader(String currentLicenseLeader) {
        this.currentLicenseLeader = currentLicenseLeader;
    }

    /**
     * @return the lastRunTime
     */
    public long getLastRunTime() {
        return lastRunTime;
    }

    /**
     * @param lastRunTime the lastRunTime to set
     */
    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    /**
     * @return the nextRunTime
     */
    public long getNextRunTime() {
        return nextRunTime;
    }

    /**
     * @param nextRunTime the nextRunTime to set
     */
    public void setNextRunTime(long nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    /**
     * @return the usageReportingStatsSavedInLDS
     */
    public boolean isUsageReportingStatsSavedInLDS() {
        return usageReportingStatsSavedInLDS;
    }

    /**
     * @param usageReportingStatsSavedInLDS the usageReportingStatsSavedInLDS to set
     */
    public void setUsageReportingStatsSavedInLDS(boolean usageReportingStatsSavedInLDS) {
        this.usageReportingStatsSavedInLDS = usageReportingStatsSavedInLDS;
    }

    /**
     * @return the forcedLeaderLorlanixId
     */
    public String getForcedLeaderLorlanixId() {
        return forcedLeaderLorlanixId;
    }

    /**
     * @param forcedLeaderLorlanixId the forcedLeaderLorlanixId to set
     */
    public void setForcedLeaderLorlanixId(String forcedLeaderLorlanixId) {
        this.forcedLeaderLorlanixId = forcedLeaderLorlanixId;
    }

    /**
     * @return the usageReportingCycleType
     */
    public String getUsageReportingCycleType() {
        return usageReportingCycleType;
    }

    /**
     * @param usageReportingCycleType the usageReportingCycleType to set
     */
    public void setUsageReportingCycleType(String usageReportingCycleType) {
        this.usageReportingCycleType = usageReportingCycleType;
    }

}
