/*
 * Contract for a periodic counter of account and archiving totals that can be adjusted one at a
 * time, with a Listener called before and after each count.
 */
package com.lorlanix.cs.license;

interface LicenseCounter {
    int START_DELAY = 10;
    int INTERVAL_LONG = 60 * 60;
    int INTERVAL_SHORT = 60;
    void start();
    void count();
    void setListener(Listener listener);
    void setInterval(long seconds);
    long getAccountCount();
    long getArchvingCount();
    long getLorlanixXAccountCount();
    void incAccountCount();
    void incArchivingCount();
    void decAccountCount();
    void decArchivingCount();

    interface Listener {
        boolean beforeCount(LicenseCounter counter);
        void afterCount(LicenseCounter counter);
    }
}
