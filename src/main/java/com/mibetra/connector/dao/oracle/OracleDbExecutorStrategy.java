/*
 * Registers this instance as the Oracle entry in DBExecutorStrategyFactory and inherits all query,
 * insert and update behaviour from DBDefaultExecutorStrategy.
 */
package com.mibetra.connector.dao.oracle;

import com.mibetra.connector.constant.DBProxyStrategyEnum;
import com.mibetra.connector.dao.DBDefaultExecutorStrategy;
import com.mibetra.connector.dao.DBExecutorStrategyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class OracleDbExecutorStrategy extends DBDefaultExecutorStrategy {
    private final static Logger log = LoggerFactory.getLogger(OracleDbExecutorStrategy.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        // The factory has this ORACLE entry only after afterPropertiesSet has run on this
        // instance.
        DBExecutorStrategyFactory.registerDbExecutorStrategy(DBProxyStrategyEnum.ORACLE, this);
    }
}
