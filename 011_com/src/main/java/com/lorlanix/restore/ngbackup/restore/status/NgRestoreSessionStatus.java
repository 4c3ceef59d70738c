/*
 * Holds the outcome of one restore session for reporting: session timing and account counts, plus
 * one AccountSessionStatus entry per account with its name, timing, creation message, success
 * flag, notes and counts of restored items. Every value is set by callers through setters, and the
 * class computes nothing, so totals, counts and durations are only as consistent as the code that
 * fills them. The raw start and end timestamps are marked @JsonIgnore and stay out of Jackson
 * output, while the millisecond durations are serialized.
 */
package com.lorlanix.restore.ngbackup.restore.status;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

public class NgRestoreSessionStatus
{
    @JsonIgnore
    private long startTime;
    @JsonIgnore
    private long endTime;
    /**
     * Stored as given through setTotalRestoreTimeInMs; it is not derived from startTime and
     * endTime here.
     */
    private long totalRestoreTimeInMs;
    private int totalAccounts;
    /**
     * Not checked against totalAccounts or against the entries in accountSessionStatus.
     */
    private int numOfAccountsRestoredSuccessfully;
    /**
     * Null until a list is set; the getter returns the stored reference.
     */
    private List<AccountSessionStatus> accountSessionStatus;

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {

        this.endTime = endTime;
    }

    public int getTotalAccounts()
    {
        return totalAccounts;
    }

    public void setTotalAccounts(int totalAccounts)
    {
        this.totalAccounts = totalAccounts;
    }

    public int getNumOfAccountsRestoredSuccessfully()
    {
        return numOfAccountsRestoredSuccessfully;
    }

    public void setNumOfAccountsRestoredSuccessfully(int numOfAccountsRestoredSuccessfully)
    {
        this.numOfAccountsRestoredSuccessfully = numOfAccountsRestoredSuccessfully;
    }

    public List<AccountSessionStatus> getAccountSessionStatus()
    {
        return accountSessionStatus;
    }

    public void setAccountSessionStatus(List<AccountSessionStatus> accountSessionStatus)
    {
        this.accountSessionStatus = accountSessionStatus;
    }

    public long getTotalRestoreTimeInMs()
    {
        return totalRestoreTimeInMs;
    }

    public void setTotalRestoreTimeInMs(long totalRestoreTimeInMs)
    {
        this.totalRestoreTimeInMs = totalRestoreTimeInMs;
    }

    /**
     * Declared as a non-static inner class, so each instance must be created from an enclosing
     * session, e.g. session.new AccountSessionStatus(name).
     */
    public class AccountSessionStatus
    {
        @JsonIgnore
        private long startTime;
        @JsonIgnore
        private long endTime;
        private long accountRestoreTimeInMs;
        private String accountName;
        private String accountCreationStatusMsg;
        private boolean accountRestoreStatus;
        private String notes;

        /**
         * Maps a string key to the number of items restored under it; null until set.
         */
        private Map<String, Integer> itemsRestored;

        public Map<String, Integer> getItemsRestored()
        {
            return itemsRestored;
        }

        public void setItemsRestored(Map<String, Integer> itemsRestored)
        {
            this.itemsRestored = itemsRestored;
        }

        public String getAccountCreationStatusMsg()
        {
            return accountCreationStatusMsg;
        }

        public void setAccountCreationStatusMsg(String accountCreationStatusMsg)
        {
            this.accountCreationStatusMsg = accountCreationStatusMsg;
        }

        public String getNotes()
        {
            return notes;
        }

        public void setNotes(String notes)
        {
            this.notes = notes;
        }

        /**
         * Only the name is set; accountRestoreStatus starts false, the times at 0 and the other
         * references null until their setters run.
         */
        public AccountSessionStatus(String accountName)
        {
            this.accountName = accountName;

        }

        public long getStartTime()
        {
            return startTime;
        }

        public void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public void setEndTime(long endTime)
        {
            this.endTime = endTime;
        }

        public String getAccountName()
        {
            return accountName;
        }

        public void setAccountName(String accountName)
        {
            this.accountName = accountName;
        }

        public boolean isAccountRestoreStatus()
        {
            return accountRestoreStatus;
        }

        public void setAccountRestoreStatus(boolean accountRestoreStatus)
        {
            this.accountRestoreStatus = accountRestoreStatus;
        }

        public long getAccountRestoreTimeInMs()
        {
            return accountRestoreTimeInMs;
        }

        public void setAccountRestoreTimeInMs(long accountRestoreTimeInMs)
        {
            this.accountRestoreTimeInMs = accountRestoreTimeInMs;
        }

    }

}
