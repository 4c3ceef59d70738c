package com.lorlanix.cs.license.entity;

/**
 * A name and a count of accounts in a report, for example an edition and the accounts using it.
 */
public class Edition {

    private String name;
    private long count;

    public Edition(String name, long count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }
}
