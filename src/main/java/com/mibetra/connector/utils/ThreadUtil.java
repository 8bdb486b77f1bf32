/*
 * Runs a task on Hutool's global pool, carrying the caller's DsHolder data source key into the
 * pool thread and clearing it when the task ends.
 */
package com.mibetra.connector.utils;

public class ThreadUtil {
    public static void execute(Runnable runnable) {
        String dsKey = DsHolder.get();
        cn.hutool.core.thread.ThreadUtil.execute(() -> {
            DsHolder.setThreadKey(dsKey);
            try {
                runnable.run();
            } finally {
                DsHolder.clear();
            }
        });
    }
}
