// Stand-in for the host server's SQL helpers.
package com.lorlanix.cs.db;

import java.util.Collection;

public final class DbUtil {

    private DbUtil() {
    }

    /** "(?, ?, ?)" for three. */
    public static String suitableNumberOfVariables(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    public static String suitableNumberOfVariables(Collection<?> values) {
        return suitableNumberOfVariables(values.size());
    }
}
