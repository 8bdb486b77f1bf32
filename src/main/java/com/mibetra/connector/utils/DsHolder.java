/*
 * Holds, per thread, the key of the data source that DynamicDataSource routes to.
 */
package com.mibetra.connector.utils;

public class DsHolder {
    private static final ThreadLocal<String> THREAD_KEY = new ThreadLocal<>();

    public static String get() {
        return THREAD_KEY.get();
    }

    public static void setThreadKey(String key) {
        THREAD_KEY.set(key);
    }

    public static void clear() {
        THREAD_KEY.remove();
    }
}
