/*
 * Wraps a query so that it returns at most a given number of rows, in the syntax of the current
 * data source's database type: LIMIT, TOP or ROWNUM.
 */
package com.mibetra.connector.utils.sql;

import com.mibetra.connector.config.DynamicDataSource;

import java.util.HashMap;
import java.util.Map;

public class SqlWrapperPool {

    public interface SqlWrapper {
        String wrapLimit(String sql, int limit);
    }

    private static final SqlWrapper LIMIT = (sql, limit) -> "SELECT * FROM (" + sql + ") t LIMIT " + limit;
    private static final SqlWrapper TOP = (sql, limit) -> "SELECT TOP " + limit + " * FROM (" + sql + ") t";
    private static final SqlWrapper ROWNUM = (sql, limit) -> "SELECT * FROM (" + sql + ") WHERE ROWNUM <= " + limit;

    private static final Map<String, SqlWrapper> POOL = new HashMap<>();

    static {
        POOL.put("mysql", LIMIT);
        POOL.put("mariadb", LIMIT);
        POOL.put("postgresql", LIMIT);
        POOL.put("sqlserver", TOP);
        POOL.put("access", TOP);
        POOL.put("oracle", ROWNUM);
    }

    public static SqlWrapper get() {
        return POOL.getOrDefault(DynamicDataSource.getCurrentDbType(), LIMIT);
    }
}
