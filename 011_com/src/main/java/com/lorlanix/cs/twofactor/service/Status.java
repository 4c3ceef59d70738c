/*
 * Outcome names that method implementations return as strings to the send-code handler.
 */
package com.lorlanix.cs.twofactor.service;

public enum Status {
    SENT, NOT_SENT, RESET_SUCCEEDED, RESET_FAILED;
}
