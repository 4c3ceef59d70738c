/*
 * A runtime exception that carries the numeric id of an item that could not be found, so code can
 * report a missing item without declaring a checked exception. Each constructor mirrors a
 * RuntimeException constructor and also stores the id.
 */
package com.lorlanix.zimbrasync.commands;

public class UncheckedNoSuchItemException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private int itemId;
    
    public int getItemId() {
        return itemId;
    }
    
    public UncheckedNoSuchItemException(int itemId) {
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
