package com.lorlanix.zimbrasync.data;

/**
 * A recipient a device names in a SmartForward's Forwardees, by name (optional) and address.
 */
public class Forwardee {

    private final String name;
    private final String email;

    public Forwardee(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
