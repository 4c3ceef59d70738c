// Stand-in for the host server's class loading helper.
package com.lorlanix.cs.store.helper;

public final class ClassHelper {

    private ClassHelper() {
    }

    public static Object getLorlanixClassInstanceBy(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
