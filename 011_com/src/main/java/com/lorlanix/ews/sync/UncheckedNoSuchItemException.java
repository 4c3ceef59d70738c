/*
 * Carries the numeric id of a missing item in an unchecked exception, so it needs no throws
 * clause. Each constructor mirrors a RuntimeException constructor and also records itemId.
 */
package com.lorlanix.ews.sync;

public class UncheckedNoSuchItemException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the constructors; nothing changes it afterwards.
	 */
	private int itemId;

	public int getItemId() {
		return itemId;
	}
	
	public UncheckedNoSuchItemException(int itemId) {
		super();
		this.itemId = itemId;
	}

	public UncheckedNoSuchItemException(String message, int itemId) {
		super(message);
		this.itemId = itemId;
	}
	
	public UncheckedNoSuchItemException(Throwable cause, int itemId) {
		super(cause);
		this.itemId = itemId;
	}
	
	public UncheckedNoSuchItemException(String message, Throwable cause, int itemId) {
		super(message, cause);
		this.itemId = itemId;
	}
}
