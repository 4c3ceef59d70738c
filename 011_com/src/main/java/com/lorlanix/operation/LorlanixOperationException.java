/*
 * Checked exception for operation failures, which can carry an int error code.
 */
package com.lorlanix.operation;

@SuppressWarnings("serial")
public class LorlanixOperationException extends Exception {

	/**
	 * Only the two constructors that take a code set this field, so every other constructor leaves
	 * it at 0, and getErrorCode then returns 0.
	 */
	private int errorCode;
	
	public LorlanixOperationException() {
	}

	public LorlanixOperationException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public LorlanixOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public LorlanixOperationException(String message) {
		super(message);
	}

	public LorlanixOperationException(Throwable cause) {
		super(cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public LorlanixOperationException(int code, String message) {
		super(message);
		errorCode = code;
	}

	public LorlanixOperationException(int code, Throwable cause) {
		super(cause);
		errorCode = code;
	}
}
