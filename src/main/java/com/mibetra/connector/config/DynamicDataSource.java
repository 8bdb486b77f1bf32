/*
 * Routes each connection request to one of several named pools, choosing by the key that DsHolder
 * holds for the current thread. Pools are added or removed at runtime: adding configures and
 * initializes a Druid pool, records a DataSourceInfo with its detected dbType, and then calls
 * afterPropertiesSet so routing sees the change. targetDataSources belongs to each instance, while
 * dsInfoMap is static and shared, and the static key and dbType lookups read only that shared map.
 */
package com.mibetra.connector.config;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.JarClassLoader;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.setting.Setting;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.mibetra.connector.exception.CommonBaseException;
import com.mibetra.connector.model.DataSourceInfo;
import com.mibetra.connector.utils.DsHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * @Description 动态切换数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);


    /**
     * The same concurrent map is handed to the parent in the constructor and again after each
     * change.
     */
    private final ConcurrentHashMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();

    /**
     * Insertion-ordered, so getDataSourceKeys returns keys in the order sources were added.
     */
    private static final Map<String, DataSourceInfo> dsInfoMap = Collections.synchronizedMap(new LinkedHashMap<>());

    public DynamicDataSource() {
        setTargetDataSources(targetDataSources);
    }

    @Override
    protected String determineCurrentLookupKey() {
        // This class sets no default target, so a thread key that matches no source makes Spring's
        // lookup fail with IllegalStateException.
        return DsHolder.get();
    }


    public void addOrUpdateDataSource(String dataSourceKey, DataSourceWrapper dataSource, Setting setting) {
        try {


            // Only wrappers around a DruidDataSource are supported; any other pool type fails this
            // cast.
            DruidDataSource raw = (DruidDataSource) dataSource.getRaw();

            // The key becomes the pool's name, which identifies it in Druid's statistics.
            raw.setName(dataSourceKey);

            //连接失败时重试，超过重试次数后停止获取
            raw.setBreakAfterAcquireFailure(true);
            // After 100 failed connection retries the pool stops trying to acquire.
            raw.setConnectionErrorRetryAttempts(100);

            // 开启慢日志
            StatFilter statFilter = new StatFilter();
            statFilter.setLogSlowSql(true);
            // Statements running longer than 10000 ms are logged as slow; merged SQL groups
            // statements that differ only in literal values.
            statFilter.setSlowSqlMillis(10000);
            statFilter.setMergeSql(true);
            // Replaces any proxy filters the factory had set with just this StatFilter.
            raw.setProxyFilters(Collections.singletonList(statFilter));


            // 使用外部自定义jar load driverClass
            String driverJarPath = setting.get("driverJarPath");
            if (StrUtil.isNotBlank(driverJarPath)) {
                // The class loader must be set before init so the driver class is loaded from the
                // external jar.
                JarClassLoader jarClassLoader = ClassLoaderUtil.getJarClassLoader(FileUtil.file(driverJarPath));
                raw.setDriverClassLoader(jarClassLoader);
                log.info("driver class will load by {}", driverJarPath);
            }
            String driverName = raw.getDriverClassName();
            // Both Oracle driver class names are matched, ignoring case.
            if ("oracle.jdbc.OracleDriver".equalsIgnoreCase(driverName) || "oracle.jdbc.driver.OracleDriver".equalsIgnoreCase(driverName)) {
                //Oracle驱动开启J2EE13兼容模式
                raw.addConnectionProperty("oracle.jdbc.J2EE13Compliant", "true");
            }

            // init opens the pool; an SQLException from it becomes CommonBaseException carrying
            // the root cause message.
            raw.init();
            //获取底层dbType
            String dbType = raw.getDbType();
            // ucanaccess 连接未识别出 dbType 时，按 access 处理
            if (StringUtils.isEmpty(dbType) && setting.get("url").startsWith("jdbc:ucanaccess:")) {
                dbType = "access";
            }

            DataSourceInfo dataSourceInfo =
                    DataSourceInfo.builder().name(dataSourceKey).dbType(dbType).build();

            // Registered only after init succeeded, so a failed pool never enters either map; an
            // existing key is replaced.
            targetDataSources.put(dataSourceKey, dataSource);
            dsInfoMap.put(dataSourceKey, dataSourceInfo);

            super.setTargetDataSources(targetDataSources);
        } catch (SQLException e) {
            log.error("init datasource error", e);
            throw new CommonBaseException(String.format("数据源初始化失败,%s,%s", dataSourceKey, ExceptionUtil.getRootCauseMessage(e)));
        }


        // Rebuilds the parent's resolved lookup from targetDataSources; without it routing keeps
        // the previous set of sources.
        afterPropertiesSet();
    }

    public void removeDataSources(String dataSourceKey) {
        targetDataSources.remove(dataSourceKey);
        dsInfoMap.remove(dataSourceKey);
        // Removes the key from both maps and re-resolves, so later requests for that key no longer
        // find a source.
        super.setTargetDataSources(targetDataSources);
        afterPropertiesSet();
    }


    public static List<String> getDataSourceKeys() {
        // Returns a copy, so callers can modify the list without affecting the registry.
        return new ArrayList<>(dsInfoMap.keySet());
    }

    public static Map<String, DataSourceInfo> getDsInfoMap() {
        return MapUtil.unmodifiable(dsInfoMap);
    }


    public static String getCurrentDbType() {
        // Requires the current thread key to name a registered source.
        return dsInfoMap.get(DsHolder.get()).getDbType();
    }

    public Db getCurrentDb() {
        // Resolves the pool through the current thread key, then wraps it in a Hutool Db.
        DataSource dataSource = determineTargetDataSource();
        return Db.use(dataSource);
    }



}
