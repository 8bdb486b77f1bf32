/*
 * Operations on the connector's database sources: creating and checking the sync_obj_record table,
 * and reading, adding, replacing or removing data source groups in the stored settings.
 */
package com.mibetra.connector.service;

import cn.hutool.setting.GroupedMap;

import com.mibetra.connector.dto.result.Result;

import java.util.Map;

public interface DataSourceService {
    Result<Void> tryCreateSyncObjRecordTable();

    Result<GroupedMap> getDataSourceSetting();

    Result<Void> createOrUpdateDataSource(String group, Map<String, String> properties);

    Result<Void> removeDataSource(String group);

    Result<Boolean> checkRecordTable();
}
