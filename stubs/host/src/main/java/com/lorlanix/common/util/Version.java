// Stand-in for the host server's version comparison: numeric major.minor.micro, build suffix ignored.
package com.lorlanix.common.util;

import com.lorlanix.common.service.ServiceException;

public final class Version {

    private Version() {
    }

    /**
     * Compares two versions such as "24.12.2_ZEXTRAS_202412" by their dotted numbers before the
     * first '_'; a missing part counts as 0. Negative, zero or positive, as Comparator does.
     */
    public static int compare(String v1, String v2) throws ServiceException {
        int[] a = parse(v1);
        int[] b = parse(v2);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int[] parse(String version) throws ServiceException {
        String[] parts = version.split("_", 2)[0].split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw ServiceException.FAILURE("invalid version: " + version, e);
        }
        return numbers;
    }
}
