/*
 * Builds a single Druid pool from the DBConnect section that ConnectConfig reads, plus a
 * transaction manager and a MyBatis SqlSessionFactory over that pool. The pool method copies the
 * connection values into instance fields and then applies fixed validation, eviction and sizing
 * settings, choosing a validation query by driver when none is configured.
 */
package com.mibetra.connector.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.mibetra.connector.utils.EncryUtil;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 数据库连接池配置类
 */
@Deprecated
public class MasterDataSourceConfig {
    private final static Logger log = LoggerFactory.getLogger(MasterDataSourceConfig.class);
    static final String PACKAGE = "com.mibetra.connector.dao";

    private String url;
    private String user;
    private String password;
    private String driverClass;
    private String testQuery;
    /**
     * 30 unless the config file supplies queryTimeout.
     */
    private Integer queryTimeout = 30;

    @Lazy
    @Bean(name = "masterDataSource")
    @Primary
    public DataSource masterDataSource() {
//      读取本地配置文件中的数据库连接信息
        Map<String, String> masterDataSourceConfig = ConnectConfig.loadDBConnectConfig();
        if (masterDataSourceConfig != null) {
            driverClass = masterDataSourceConfig.get("driverClass");
            // ConnectConfig stores the password in the file through EncryUtil.encry; decry is
            // applied here before the pool receives it.
            password = EncryUtil.decry(masterDataSourceConfig.get("password"));
            user = masterDataSourceConfig.get("username");
            url = masterDataSourceConfig.get("url");
            try {
                testQuery = masterDataSourceConfig.get("testQuery");
                // A non-numeric queryTimeout throws NumberFormatException, which is logged, and
                // the previous value of 30 is kept.
                if (masterDataSourceConfig.containsKey("queryTimeout")) {
                    queryTimeout = Integer.valueOf(masterDataSourceConfig.get("queryTimeout"));
                }
            } catch (Exception e) {
                log.error("masterDataSource Exception e={}", e);
            }
        }
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setDriverClassName(driverClass);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        if (StringUtils.isBlank(testQuery)) {
            // Oracle needs a FROM clause, so "select 1 from dual" is used when the driver class
            // contains "oracle" in any case; other drivers get "select 1".
            if (StringUtils.containsIgnoreCase(driverClass, "oracle")) {
                dataSource.setValidationQuery("select 1 from dual");
            } else {
                dataSource.setValidationQuery("select 1");
            }
        } else {
            dataSource.setValidationQuery(testQuery);
        }
        // Connections are validated on borrow, on return and while idle; the evictor runs every
        // 60000 ms (one minute).
        dataSource.setTestOnBorrow(true);
        dataSource.setTestOnReturn(true);
        dataSource.setTestWhileIdle(true);
        dataSource.setTimeBetweenEvictionRunsMillis(60000);
        dataSource.setQueryTimeout(queryTimeout);
        // A caller waits up to 10000 ms for a connection; the pool starts with 5, keeps at least 5
        // idle and allows up to 20 active.
        dataSource.setMaxWait(10000);
        dataSource.setInitialSize(5);
        dataSource.setMinIdle(5);
        dataSource.setKeepAlive(true);
        // Idle connections older than 120000 ms (two minutes) become evictable beyond the minimum
        // idle count.
        dataSource.setMinEvictableIdleTimeMillis(120000);
        dataSource.setMaxActive(20);
        dataSource.setRemoveAbandoned(true);
        // A connection held longer than 5000 ms counts as abandoned and is reclaimed.
        dataSource.setRemoveAbandonedTimeoutMillis(5000);
        try {
            // The "slf4j" filter alias logs pool and statement activity through SLF4J; if adding
            // it fails, the error is logged and the pool is still returned.
            dataSource.setFilters("slf4j");
        } catch (SQLException e) {
            log.error("datasource error", e);
        }

        return dataSource;
    }

    @Lazy
    @Bean(name = "masterTransactionManager")
    @Primary
    public DataSourceTransactionManager masterTransactionManager() {
        // Gets its pool by calling masterDataSource() directly rather than through a parameter.
        return new DataSourceTransactionManager(masterDataSource());
    }

    @Lazy
    @Bean(name = "masterSqlSessionFactory")
    @Primary
    public SqlSessionFactory masterSqlSessionFactory(@Qualifier("masterDataSource") DataSource masterDataSource)
            throws Exception {
        final SqlSessionFactoryBean sessionFactory = new SqlSessionFactoryBean();
        sessionFactory.setDataSource(masterDataSource);
        // Only the data source is set on the factory before it is built.
        return sessionFactory.getObject();
    }

}
