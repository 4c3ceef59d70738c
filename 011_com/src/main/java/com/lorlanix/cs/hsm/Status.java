/*
 * Outcome of a move step: succeeded, failed, or nothing to do.
 */
package com.lorlanix.cs.hsm;

public enum Status {

	SUCCESS,

	FAIL,

	NO_OPERATION
}
