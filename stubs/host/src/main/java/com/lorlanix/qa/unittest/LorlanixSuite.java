// Stand-in for the host server's in-server unit test suite: the test classes that extensions add.
package com.lorlanix.qa.unittest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LorlanixSuite {

    private static final List<Class<?>> TESTS = new CopyOnWriteArrayList<>();

    private LorlanixSuite() {
    }

    public static void addTest(Class<?> test) {
        TESTS.add(test);
    }

    public static List<Class<?>> getTests() {
        return TESTS;
    }
}
