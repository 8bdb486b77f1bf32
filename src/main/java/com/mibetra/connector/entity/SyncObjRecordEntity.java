/*
 * One row of sync_obj_record: a cached object's data and the MD5 of it.
 */
package com.mibetra.connector.entity;

import lombok.Data;

@Data
public class SyncObjRecordEntity {
    private Long id;
    private String objName;
    private String mdStr;
    private String dataId;
    private String dataBody;
    private Long createTime;
    private Long updateTime;
    private Integer version;
}
