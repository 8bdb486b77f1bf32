/*
 * Static registry mapping strategy keys to executors; executors add themselves during bean
 * start-up, and the lookup always asks for DEFAULT_STRATEGY.
 */
package com.mibetra.connector.dao;

import com.mibetra.connector.constant.DBProxyStrategyEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBExecutorStrategyFactory {

    private static Map<DBProxyStrategyEnum, DBDefaultExecutorStrategy> dbExecutorStrategyMap = new ConcurrentHashMap<>();

    public static void registerDbExecutorStrategy(DBProxyStrategyEnum strategyEnum, DBDefaultExecutorStrategy executorStrategy) {
        dbExecutorStrategyMap.put(strategyEnum, executorStrategy);
    }

    public static DBDefaultExecutorStrategy getDbExecutorStrategy() {
        // Returns null if called before the default executor has registered itself.
        return dbExecutorStrategyMap.get(DBProxyStrategyEnum.DEFAULT_STRATEGY);
    }
}
