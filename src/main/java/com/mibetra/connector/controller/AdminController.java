/*
 * Admin POST endpoints under "admin" that pass each request straight to DataSourceService and
 * return its Result as is. The controller keeps no state, and only the create-or-update call
 * checks its input before delegating.
 */
package com.mibetra.connector.controller;

import cn.hutool.setting.GroupedMap;

import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.service.DataSourceService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("admin")
public class AdminController {

    private static final Logger log = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private DataSourceService dataSourceService;

    @PostMapping("createSyncObjRecordTable")
    public Result<Void> createSyncObjRecordTable() {
        return dataSourceService.tryCreateSyncObjRecordTable();
    }

    @PostMapping("getDataSourceSetting")
    public Result<GroupedMap> getDataSourceSetting() {
        return dataSourceService.getDataSourceSetting();
    }

    @PostMapping("createOrUpdateDataSource")
    public Result<Void> createOrUpdateDataSource(@RequestBody Map<String, String> properties) {
        // The name comes from the same JSON body, and the whole map, name key included, is passed
        // on as the data source properties.
        String name = properties.get("name");
        // A body without a "name" key gets an error result and never reaches the service.
        if (name == null) {
            return Result.newError("name 必传");
        }
        return dataSourceService.createOrUpdateDataSource(name, properties);
    }

    /**
     * Here the name is a request parameter, not part of a JSON body.
     */
    @PostMapping("removeDataSource")
    public Result<Void> removeDataSource(@RequestParam String name) {
        return dataSourceService.removeDataSource(name);
    }

}
