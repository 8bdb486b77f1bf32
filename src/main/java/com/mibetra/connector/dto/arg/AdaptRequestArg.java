/*
 * Describes one adapt request: the master object and primary key it targets, paging by offset and
 * limit, and a time window given by start and end times. It also carries the SQL to run for the
 * master and its details. Lombok builds equality and toString over all fields, and each field
 * declares its own getter and setter.
 */
package com.mibetra.connector.dto.arg;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class AdaptRequestArg implements Serializable {
    private static final long serialVersionUID = 5607260966605010367L;
    /**
     * 操作的主对象的主键
     */
    @Getter
    @Setter
    private String masterPrimaryKey;
    /**
     * 主对象的objectApi
     */
    @Getter
    @Setter
    private String objApiName;
    /**
     * 请求时间
     */
    @Getter
    @Setter
    private Long requestTime;
    /**
     * 请求token
     */
    @Getter
    @Setter
    private String requestToken;
    /**
     * 偏移值
     */
    @Getter
    @Setter
    private Integer offset;
    /**
     * 限定条数查询
     */
    @Getter
    @Setter
    private Integer limit;
    /**
     * 查询数据范围开始的时间
     */
    @Getter
    @Setter
    private Long startTime;
    /**
     * 查询数据范围结束时间
     */
    @Getter
    @Setter
    private Long endTime;
    /**
     * sql语句，用于数据查询
     */
    @Getter
    @Setter
    private AdaptSqlParams adaptSqlParams;
    /**
     * 是否从缓存中获取数据
     * 默认为false
     */
    @Getter
    @Setter
    private Boolean queryDataFromCache = false;
    /**
     * 是否不使用offset、limit
     * 默认为false
     */
    @Getter
    @Setter
    private boolean noOffset = false;

    /**
     * Groups the SQL for one request, with detail maps keyed by detail object API name, each
     * holding a list of statements. detailSqlList starts as an empty map that cannot be written
     * to, so the setter must replace it before entries are added. detailIdQuerySql starts null.
     */
    @Data
    public static class AdaptSqlParams implements Serializable {
        private static final long serialVersionUID = -6401322396363508454L;
        /**
         * 主sql
         */
        private String masterSql;
        /**
         * 主对象Id查询sql
         */
        private String masterIdQuerySql;
        /**
         * 查询应用详情sqls ,key:detail objApiName,value:sql list;
         */
        private Map<String, List<String>> detailSqlList = Collections.emptyMap();
        /**
         * 查询应用详情id sqls ,key:objApiName,value:sql list
         */
        private Map<String, List<String>> detailIdQuerySql;
    }
}
