/*
 * Builds the primary routing DataSource bean from the db.setting groups supplied by
 * SettingManager, creating one Druid-backed pool per group and registering it under the group's
 * name. The bean is lazy, so this work and any connection failure happen on first use rather than
 * at context start.
 */
package com.mibetra.connector.config;

import cn.hutool.db.ds.DSFactory;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.db.ds.druid.DruidDSFactory;
import cn.hutool.setting.Setting;

import com.mibetra.connector.exception.ServiceStartException;
import com.mibetra.connector.manager.SettingManager;

import java.util.List;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

/**
 * 多数据源配置
 */
@Configuration
@MapperScan(basePackages = "com.mibetra.connector.dao")
public class DataSourceConfig {
    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);
    @Autowired
    private SettingManager settingManager;

    @Lazy
    @Bean
    @Primary
    public DynamicDataSource dynamicDataSource() {


        Setting setting = settingManager.getDbSetting();
        // 所有组名
        List<String> groups = setting.getGroups();
        // An empty group list stops startup with ServiceStartException, because there would be no
        // source to route to.
        if (groups.isEmpty()) {
            throw new ServiceStartException("需要配置db.setting");
        }
        DynamicDataSource dynamicDataSource = new DynamicDataSource();

        // Must run before the loop: it makes the global factory build Druid pools from this
        // setting, so DSFactory.get(group) reads that group's section.
        DSFactory.setCurrentDSFactory(new DruidDSFactory(setting));
        for (String group : groups) {
            // The cast to DataSourceWrapper is what lets DynamicDataSource reach the underlying
            // Druid pool through getRaw.
            DataSourceWrapper datasource = (DataSourceWrapper) DSFactory.get(group);
            // 添加一个数据源
            Setting groupSetting = setting.getSetting(group);
            // Each call configures and initializes the pool; a group that fails to initialize
            // throws CommonBaseException and the bean is not created.
            dynamicDataSource.addOrUpdateDataSource(group, datasource, groupSetting);
        }
        return dynamicDataSource;
    }

}
