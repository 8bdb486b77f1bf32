/*
 * Manages the connector's databases through two linked stores: the groups of db.setting, read and
 * rewritten through SettingManager, and the data sources registered in DynamicDataSource.
 * Create/update and remove change both stores, the data source first and the file after it. Table
 * creation asks the JDBC driver class of DynamicDataSource for the right dialect, picks a DDL
 * script for it, splits the script into statements and runs them as one batch. The table check
 * runs a one-row query. SQL failures come back as error Results rather than as thrown exceptions.
 */
package com.mibetra.connector.service.impl;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.dialect.DriverUtil;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.db.ds.GlobalDSFactory;
import cn.hutool.setting.GroupedMap;
import cn.hutool.setting.Setting;

import com.mibetra.connector.config.DynamicDataSource;
import com.mibetra.connector.dao.SyncObjRecordMapper;
import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.manager.SettingManager;
import com.mibetra.connector.service.DataSourceService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements DataSourceService {
    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);
    @Autowired
    private DynamicDataSource dataSource;
    @Autowired
    private SettingManager settingManager;
    @Autowired
    private SyncObjRecordMapper syncObjRecordMapper;

    @Override
    public Result<Void> tryCreateSyncObjRecordTable() {
        // The driver class name decides which DDL dialect is used below.
        String driver = DriverUtil.identifyDriver(dataSource);
        String createTableSql = getCreateTableSql(driver);
        // Splits the script at each semicolon into separate statements, dropping empty pieces,
        // because a batch takes one statement per entry. For example, the PostgreSQL script yields
        // a CREATE TABLE and a CREATE UNIQUE INDEX.
        List<String> sqls = StrUtil.split(createTableSql, ';', false, true);
        try {
            // If the table already exists the batch raises SQLException. That error comes back as
            // an error Result carrying the root cause message, so calling this again is harmless.
            Db.use(dataSource).executeBatch(sqls);
        } catch (SQLException e) {
            log.info("create table exception", e);
            return Result.newError("创建失败:" + ExceptionUtil.getRootCauseMessage(e));
        }
        return Result.newSuccess();
    }

    @Override
    public Result<GroupedMap> getDataSourceSetting() {
        Setting dbSetting = settingManager.getDbSetting();
        // The setting is read again on each call, so the groups reflect whatever the getter
        // returns now.
        return Result.newSuccess(dbSetting.getGroupedMap());
    }

    @Override
    public Result<Void> createOrUpdateDataSource(String group, Map<String, String> properties) {
        Setting dbSetting = settingManager.getDbSetting();
        // Keys in the map are group names; each group maps to that data source's properties.
        GroupedMap groupedMap = dbSetting.getGroupedMap();
        // Removing the group first replaces its properties outright, so old keys missing from the
        // new map do not survive a merge.
        groupedMap.remove(group);
        groupedMap.putAll(group, properties);
        // 更新数据源: close the pool cached for the group, so the new properties are used
        GlobalDSFactory.get().close(group);
        DataSourceWrapper newDs = (DataSourceWrapper) DSFactory.get(group);
        // The new source is registered before the file is stored. If registration throws,
        // db.setting on disk is left unchanged.
        dataSource.addOrUpdateDataSource(group, newDs, dbSetting.getSetting(group));
        // store writes the edited setting back to its file, so the change persists across
        // restarts.
        dbSetting.store();
        return Result.newSuccess();
    }

    @Override
    public Result<Void> removeDataSource(String group) {
        // The group is removed from routing before its entry is deleted from the file, mirroring
        // the order used when adding.
        dataSource.removeDataSources(group);
        Setting dbSetting = settingManager.getDbSetting();
        GroupedMap groupedMap = dbSetting.getGroupedMap();
        groupedMap.remove(group);
        dbSetting.store();
        return Result.newSuccess();
    }

    @Override
    public Result<Boolean> checkRecordTable() {
        try {
            // Asks for page 0 with size 1 of sync_obj_record; any successful return means the
            // table exists and can be read.
            Db.use(dataSource).page(Entity.create("sync_obj_record"), Page.of(0, 1));
            return Result.newSuccess(true);
        } catch (Throwable e) {
            log.info("check table exception", e);
            return Result.newError(e);
        }
    }

    /**
     * Returns the DDL script for a driver class name. Every script creates sync_obj_record with
     * primary key id and a unique index on (obj_name, data_id), so one object's data id appears
     * only once.
     */
    @NotNull
    private static String getCreateTableSql(String driver) {
        String createTableSql;
        switch (driver) {
            case "org.postgresql.Driver":
                createTableSql = "CREATE TABLE sync_obj_record (\n" +
                        "id int8 NOT NULL,\n" +
                        "obj_name varchar NOT NULL,\n" +
                        "md_str varchar NOT NULL,\n" +
                        "data_id varchar NOT NULL,\n" +
                        "data_body text NOT NULL,\n" +
                        "\"version\" int NOT NULL,\n" +
                        "create_time int8 NOT NULL,\n" +
                        "update_time int8 NOT NULL,\n" +
                        "CONSTRAINT sync_obj_record_pk PRIMARY KEY (id)\n" +
                        ");\n" +
                        "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON sync_obj_record (obj_name,data_id);\n";
                break;
            case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                // Splits into three statements: the table with its clustered key, the
                // lock-escalation ALTER, and the unique index.
                createTableSql = "CREATE TABLE [dbo].[sync_obj_record] ( [id] bigint NOT NULL, [obj_name] varchar(100) COLLATE Chinese_PRC_CI_AS NOT NULL, [md_str] varchar(32) COLLATE Chinese_PRC_CI_AS NOT NULL, [data_id] varchar(100) COLLATE Chinese_PRC_CI_AS NOT NULL, [data_body] text COLLATE Chinese_PRC_CI_AS NOT NULL, [version] int NOT NULL, [create_time] bigint NOT NULL, [update_time] bigint NOT NULL, CONSTRAINT [PK__sync_obj__3213E83F46CC8028] PRIMARY KEY CLUSTERED ([id])\n" +
                        "WITH\n" +
                        "(PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON\n" +
                        ")\n" +
                        "ON [PRIMARY] )\n" +
                        "ON [PRIMARY] TEXTIMAGE_ON [PRIMARY];\n" +
                        "\n" +
                        "ALTER TABLE [dbo].[sync_obj_record]\n" +
                        "\n" +
                        "SET (LOCK_ESCALATION = TABLE);\n" +
                        "\n" +
                        "CREATE UNIQUE NONCLUSTERED INDEX [sync_obj_record_u1]\n" +
                        "ON [dbo].[sync_obj_record] ( [obj_name] ASC, [data_id] ASC );";
                break;
            case "oracle.jdbc.driver.OracleDriver":
            // Both Oracle driver class names share one script.
            case "oracle.jdbc.OracleDriver":
                createTableSql = "CREATE TABLE sync_obj_record (\n" +
                        "    id NUMBER(19) NOT NULL,\n" +
                        "    obj_name VARCHAR2(255) NOT NULL,\n" +
                        "    md_str VARCHAR2(255) NOT NULL,\n" +
                        "    data_id VARCHAR2(255) NOT NULL,\n" +
                        "    data_body CLOB NOT NULL,\n" +
                        "    version NUMBER(19) NOT NULL,\n" +
                        "    create_time NUMBER(19) NOT NULL,\n" +
                        "    update_time NUMBER(19) NOT NULL,\n" +
                        "    CONSTRAINT sync_obj_record_pk PRIMARY KEY (id)\n" +
                        ");\n" +
                        "\n" +
                        "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON sync_obj_record (obj_name, data_id);";
                break;
            case "com.mysql.cj.jdbc.Driver":
            case "com.mysql.jdbc.Driver":
            // Both MySQL driver names and any unrecognized driver get this MySQL-style script; id
            // is BIGINT, 64-bit like the other dialects, since ids come from SnowFlakeUtil.
            default:
                createTableSql = "CREATE TABLE sync_obj_record ( id BIGINT NOT NULL,\n" +
                        "obj_name VARCHAR(255) NOT NULL,\n" +
                        "md_str VARCHAR(255) NOT NULL,\n" +
                        "data_id VARCHAR(255) NOT NULL,\n" +
                        "data_body TEXT NOT NULL,\n" +
                        "version INT NOT NULL,\n" +
                        "create_time BIGINT NOT NULL,\n" +
                        "update_time BIGINT NOT NULL,\n" +
                        "PRIMARY KEY (id) );\n" +
                        "\n" +
                        "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON\n" +
                        "sync_obj_record (obj_name,\n" +
                        "data_id);";
                break;
        }
        return createTableSql;
    }
}
