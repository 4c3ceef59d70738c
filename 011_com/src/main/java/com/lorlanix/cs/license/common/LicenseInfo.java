/*
 * Holds a license's identifier, its activated product version and a status per feature, and turns
 * itself into JSON through the shared Jackson mapper. licenseFeatureDetails maps string keys to
 * FeatureStatus objects that carry limit, usage and status values, and the other two maps hold
 * plain string pairs. Every field is set only through a setter, so each one is null until set, and
 * toString and toJson both print whatever is present.
 */
package com.lorlanix.cs.license.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class LicenseInfo {

    private String licenseId;
    private String activatedProductVersion;
    /**
     * One FeatureStatus per key. It is null until setLicenseFeatureDetails is called, and toJson
     * then writes it as null.
     */
    private Map<String, FeatureStatus> licenseFeatureDetails;
    private Map<String, String> licenseActivationDetails;
    /**
     * The getter returns the stored map itself, so any edit made through it changes this object
     * and its JSON output.
     */
    private Map<String, String> foh;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public Map<String, FeatureStatus> getLicenseFeatureDetails() {
        return licenseFeatureDetails;
    }

    public void setLicenseFeatureDetails(Map<String, FeatureStatus> licenseFeatureDetails) {
        this.licenseFeatureDetails = licenseFeatureDetails;
    }

    public Map<String, String> getLicenseActivationDetails() {
        return licenseActivationDetails;
    }

    public void setLicenseActivationDetails(Map<String, String> licenseActivationDetails) {
        this.licenseActivationDetails = licenseActivationDetails;
    }

    public String getActivatedProductVersion() {
        return activatedProductVersion;
    }

    public void setActivatedProductVersion(String activatedProductVersion) {
        this.activatedProductVersion = activatedProductVersion;
    }

    public Map<String, String> getFoh() {
        return foh;
    }

    public void setFoh(Map<String, String> foh) {
        this.foh = foh;
    }

    @Override
    public String toString() {
        // Uses each map's own toString, so the nested FeatureStatus entries are printed through
        // FeatureStatus.toString.
        return "LicenseInfo{" +
                "licenseId='" + licenseId + '\'' +
                ", activatedProductVersion='" + activatedProductVersion + '\'' +
                ", licenseFeatureDetails=" + licenseFeatureDetails +
                ", licenseActivationDetails=" + licenseActivationDetails +
                ", foh=" + foh +
                '}';
    }

    /**
     * Jackson serializes through the public getters, so the JSON keys are the getter-derived names
     * such as licenseId, licenseFeatureDetails and foh, and nested FeatureStatus values are
     * written the same way. The mapper comes from SingletonObjectMapper instead of being built on
     * each call. Any IOException from Jackson propagates to the caller.
     */
    public String toJson() throws IOException {
        ObjectMapper objMapper = SingletonObjectMapper.getInstance();
        return objMapper.writeValueAsString(this);
    }

    /**
     * Status of one feature inside licenseFeatureDetails. The limit and usage values are stored as
     * strings, so callers must parse them before doing arithmetic, and overusedCount is the only
     * numeric count.
     */
    public static class FeatureStatus {
        private String statusMsg;
        private int statusCode;
        private String totalLimit;
        private String usedLimit;
        private String storeValue;
        /**
         * Stays 0 when the no-arg constructor or the five-argument constructor is used.
         */
        private long overusedCount;

        /**
         * Leaves every field at its default, with null strings and zero numbers, for callers that
         * fill it through setters.
         */
        public FeatureStatus() {
        }

        public FeatureStatus(String statusMsg, int statusCode, String totalLimit, String usedLimit, String storeValue) {
            this.statusMsg = statusMsg;
            this.statusCode = statusCode;
            this.totalLimit = totalLimit;
            this.usedLimit = usedLimit;
            this.storeValue = storeValue;
        }

        /**
         * Runs the five-argument constructor first and then adds the overused count.
         */
        public FeatureStatus(String statusMsg, int statusCode, String totalLimit, String usedLimit, String storeValue, long overusedCount) {
            this(statusMsg, statusCode, totalLimit, usedLimit, storeValue);
            this.overusedCount = overusedCount;
        }

        public String getStatusMsg() {
            return statusMsg;
        }

        public void setStatusMsg(String statusMsg) {
            this.statusMsg = statusMsg;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getTotalLimit() {
            return totalLimit;
        }

        public void setTotalLimit(String totalLimit) {
            this.totalLimit = totalLimit;
        }


        public String getUsedLimit() {
            return usedLimit;
        }

        public void setUsedLimit(String usedLimit) {
            this.usedLimit = usedLimit;
        }

        public String getStoreValue() {
            return storeValue;
        }

        public void setStoreValue(String storeValue) {
            this.storeValue = storeValue;
        }

        public long getOverusedCount() {
            return overusedCount;
        }

        public void setOverusedCount(long overusedCount) {
            this.overusedCount = overusedCount;
        }

        @Override
        public String toString() {
            return "FeatureStatus{" +
                    "statusMsg='" + statusMsg + '\'' +
                    ", statusCode=" + statusCode +
                    ", totalLimit='" + totalLimit + '\'' +
                    ", usedLimit='" + usedLimit + '\'' +
                    ", storeValue='" + storeValue + '\'' +
                    ", overusedCount=" + overusedCount +
                    '}';
        }
    }
}
