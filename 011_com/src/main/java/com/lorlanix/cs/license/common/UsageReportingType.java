/*
 * Names three ways usage reporting is started, each with a fixed lowercase label.
 */
package com.lorlanix.cs.license.common;

public enum UsageReportingType {

        SCHEDULED_USAGE_REPORTING("scheduled"),
        LEADER_ELECTION_USAGE_REPORTING("leader-elected"),
        MANUAL_USAGE_REPORTING("manual");

        private String usageReportingType;

        private UsageReportingType(String usageReportingType)
        {
            this.usageReportingType = usageReportingType;
        }

        /**
         * Returns the label, such as "leader-elected", and not the constant name.
         */
        public String getUsageReportingType()
        {
            return this.usageReportingType;
        }
}
