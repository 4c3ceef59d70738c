package com.lorlanix.cs.license;

/**
 * Lock calls are keyed by parentPath and report success as a boolean.
 */
public interface ElectionWatchService {

    /**
     * This method returns true if lock acquisition is successful
     * otherwise false.
     */
    boolean isLockAcquiredForCurrentMailStore(final String parentPath);

    /**
     * This method returns true if lock release is successful
     * otherwise false.
     */
    boolean isLockReleasedForCurrentMailStore(final String parentPath);
}
