/*
 * Registers this instance as the SQL Server entry in DBExecutorStrategyFactory and inherits all
 * query, insert and update behaviour from DBDefaultExecutorStrategy.
 */
package com.mibetra.connector.dao.sqlserver;

import com.mibetra.connector.constant.DBProxyStrategyEnum;
import com.mibetra.connector.dao.DBDefaultExecutorStrategy;
import com.mibetra.connector.dao.DBExecutorStrategyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SqlServerDbExecutorStrategy extends DBDefaultExecutorStrategy {
    private final static Logger log = LoggerFactory.getLogger(SqlServerDbExecutorStrategy.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        // The factory has this SQLSERVER entry only after afterPropertiesSet has run on this
        // instance.
        DBExecutorStrategyFactory.registerDbExecutorStrategy(DBProxyStrategyEnum.SQLSERVER, this);
    }
}
