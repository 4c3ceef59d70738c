/*
 * Lazily creates one Jackson ObjectMapper and hands that same instance to every caller for the
 * rest of the process.
 */
package com.lorlanix.cs.license.common;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SingletonObjectMapper {

    private static ObjectMapper singleton;

    private SingletonObjectMapper(){ }

    public static ObjectMapper getInstance() {
        // Locking on the class on every call keeps two threads from each creating a mapper.
        synchronized (SingletonObjectMapper.class) {
            if (singleton == null) {
                singleton = new ObjectMapper();
            }
        }
        return singleton;
    }

}
