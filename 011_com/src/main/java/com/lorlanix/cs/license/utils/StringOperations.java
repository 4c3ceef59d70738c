package com.lorlanix.cs.license.utils;

public class StringOperations {

    // Inserts a space before each capital letter that is not followed by another capital
    public static String splitStringOnCaps(String input) {
        // "lorlanixFeatureMailEnabled" gives "lorlanix Feature Mail Enabled". A run of capitals splits
        // only before its last capital, so "XMLFile" gives "XML File". A null input throws
        // NullPointerException.
        return String.join(" ", input.split("(?=[A-Z](?![A-Z]))"));
    }
}
