/*
 * Names the executor strategy slots; the default executor registers itself under DEFAULT_STRATEGY.
 */
package com.mibetra.connector.constant;

public enum DBProxyStrategyEnum {

    DEFAULT_STRATEGY,
    MYSQL,
    MYSQL_CJ,
    SQLSERVER,
    PGSQL,
    ORACLE;

}
