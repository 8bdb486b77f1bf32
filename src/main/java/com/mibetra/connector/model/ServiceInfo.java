/*
 * Builder-built data holder describing the running service: its version, a time string, its maven
 * coordinates and the list of configured data sources.
 */
package com.mibetra.connector.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 服务信息
 */
@Data
@Builder
public class ServiceInfo {
    /**
     * 版本号
     */
    private String version;
    private String time;
    /**
     * maven group
     */
    private String group;
    /**
     * maven artifact
     */
    private String artifact;
    /**
     * 数据源信息列表
     */
    private List<DataSourceInfo> dataSourceInfoList;
}
