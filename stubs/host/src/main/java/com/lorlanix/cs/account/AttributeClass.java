// Stand-in for the host server's directory object classes.
package com.lorlanix.cs.account;

public final class AttributeClass {

    public static final String OC_lorlanixCalendarResource = "lorlanixCalendarResource";

    private AttributeClass() {
    }
}
