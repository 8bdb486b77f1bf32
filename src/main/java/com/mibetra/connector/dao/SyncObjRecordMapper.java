/*
 * MyBatis mapper for sync_obj_record rows, which hold per-object sync records with a version
 * counter and timestamps. An insert writes every column, while an update touches only the changing
 * ones. Reads select by object name together with either a data id or an update-time window.
 */
package com.mibetra.connector.dao;

import com.mibetra.connector.entity.SyncObjRecordEntity;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface SyncObjRecordMapper {

    @Insert("insert into sync_obj_record(id,obj_name,md_str,data_id,data_body,create_time,update_time,version) values " +
            "(#{id},#{objName},#{mdStr},#{dataId},#{dataBody},#{createTime},#{updateTime},#{version})")
    public int insert(SyncObjRecordEntity syncObjRecordEntity);

    /**
     * Only version, update_time, md_str and data_body change; version is incremented in SQL, so
     * the entity's own version value is ignored here.
     */
    @Update("update sync_obj_record set version=version+1,update_time=#{updateTime},md_str=#{mdStr},data_body=#{dataBody} where id=#{id}")
    public int updateLastUpdateTime(SyncObjRecordEntity syncObjRecordEntity);

    @Results(id = "rsMap", value = {
            @Result(column = "id", property = "id"),
            @Result(column = "obj_name", property = "objName"),
            @Result(column = "md_str", property = "mdStr"),
            @Result(column = "data_id", property = "dataId"),
            @Result(column = "data_body", property = "dataBody"),
            @Result(column = "create_time", property = "createTime"),
            @Result(column = "update_time", property = "updateTime"),
            @Result(column = "version", property = "version")
    })
    @Select("select * from sync_obj_record t where obj_name=#{objName} and update_time>=#{startTime} and update_time<#{endTime}")
    public List<SyncObjRecordEntity> querySyncRecord(@Param("objName") String objName, @Param("startTime") Long startTime, @Param("endTime") Long endTime);

    /**
     * Returns null when no row matches, and MyBatis throws if more than one row shares the object
     * name and data id.
     */
    @Select("select * from sync_obj_record t where obj_name=#{objName} and data_id=#{dataId}")
    @ResultMap(value = "rsMap")
    public SyncObjRecordEntity getSyncRecord(@Param("objName") String objName, @Param("dataId") String dataId);

    @Select("select * from sync_obj_record t where obj_name=#{objName} and data_id=#{dataId}")
    @ResultMap(value = "rsMap")
    public SyncObjRecordEntity checkSyncDataExist(@Param("objName") String objName, @Param("dataId") String dataId);

}
