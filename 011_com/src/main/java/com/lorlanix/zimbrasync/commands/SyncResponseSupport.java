package com.lorlanix.zimbrasync.commands;

/** Marker interface for EAS commands that are capable of building the sync response.
 */
public interface SyncResponseSupport {

}
