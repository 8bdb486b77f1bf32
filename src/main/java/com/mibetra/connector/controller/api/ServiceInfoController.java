/*
 * Reports the service's build details together with the dynamic data sources currently known, and
 * checks whether the sync record table exists. Build fields come from Spring Boot build info, and
 * data source entries come from a static map on DynamicDataSource.
 */
package com.mibetra.connector.controller.api;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.mibetra.connector.config.DynamicDataSource;
import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.model.ServiceInfo;
import com.mibetra.connector.service.DataSourceService;

import java.util.ArrayList;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class ServiceInfoController {

    @Autowired(required = false)
    private BuildProperties buildProperties;

    @Autowired
    private DataSourceService dataSourceService;

    @RequestMapping("/getServiceInfo")
    @ResponseBody
    public Result<ServiceInfo> getServiceInfo() {
        // Without build info there is no version to report, so an error result is returned instead
        // of a partly empty one.
        if (buildProperties == null) {
            return Result.newError("can not get build properties");
        }
        DateTime buildTime = DateUtil.date(buildProperties.getTime());
        String version = buildProperties.getVersion();
        // The build day is appended as yyyyMMdd, so version 1.4.0 becomes 1.4.0 followed by a dot
        // and the eight digits of the build date.
        version = version + "." + buildTime.toString("yyyyMMdd");

        ServiceInfo serviceInfo = ServiceInfo.builder()
                .version(version)
                .group(buildProperties.getGroup())
                .artifact(buildProperties.getArtifact())
                .time(buildTime.toString())
                .dataSourceInfoList(new ArrayList<>(DynamicDataSource.getDsInfoMap().values()))
                .build();
        return Result.newSuccess(serviceInfo);
    }

    @RequestMapping("/checkExistRecordTable")
    @ResponseBody
    public Result<Boolean> checkExistRecordTable() {
        return dataSourceService.checkRecordTable();
    }

    @RequestMapping("/test")
    @ResponseBody
    @PermitAll
    public String test() {
        return "success";
    }
}
