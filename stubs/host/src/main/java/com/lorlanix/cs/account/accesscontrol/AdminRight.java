// Stand-in for the host server's admin right.
package com.lorlanix.cs.account.accesscontrol;

public class AdminRight {

    private final String name;

    public AdminRight(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
