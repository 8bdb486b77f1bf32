/*
 * Runs caller-supplied SQL from an AdaptRequestArg through whatever strategy
 * DBExecutorStrategyFactory returns, and keeps a per-object record table of fetched rows. Inserts
 * and updates run the master statement and then the detail statements in one transaction; on
 * insert, each detail statement has its '#pid' placeholder replaced by the new master id. Reads
 * either query the database directly, fetching detail rows for each master row, or page through
 * stored records. When a stored-record read comes back empty, a background job copies the object's
 * data into the record table in 10000-row pages, and objCacheStatus stops a second job for the
 * same object from starting while one runs.
 */
package com.mibetra.connector.dssadapt.manager;

import cn.hutool.core.util.ObjUtil;

import com.mibetra.connector.config.DynamicDataSource;
import com.mibetra.connector.dao.DBExecutorStrategyFactory;
import com.mibetra.connector.dao.SyncObjRecordMapper;
import com.mibetra.connector.dto.DssDataDto;
import com.mibetra.connector.dto.arg.AdaptRequestArg;
import com.mibetra.connector.entity.SyncObjRecordEntity;
import com.mibetra.connector.exception.CommonBaseException;
import com.mibetra.connector.utils.JackJsonUtil;
import com.mibetra.connector.utils.MD5Util;
import com.mibetra.connector.utils.SnowFlakeUtil;
import com.mibetra.connector.utils.ThreadUtil;
import com.mibetra.connector.utils.sql.SqlWrapperPool;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class DbAdaptManager {

    private final static Logger log = LoggerFactory.getLogger(DbAdaptManager.class);

    /**
     * Maps an object API name to true while its background copy job runs; queryDataFromCache sets
     * the flag and the job's finally block clears it.
     */
    private final Map<String, Boolean> objCacheStatus = new ConcurrentHashMap<>();

    @Autowired
    private SyncObjRecordMapper syncObjRecordMapper;
    @Autowired
    private DynamicDataSource dynamicDataSource;

    /**
     * 数据插入，主对象和从对象在同一个事务中执行
     * 出参中masterDataId为主对象主键id，detailDataIds为各从对象的主键id列表
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> insertData(AdaptRequestArg requestArg) {
        // Holds "masterDataId" and, only when detail SQL is present, "detailDataIds" as a map from
        // detail key to the ids in statement order.
        Map<String, Object> resultIds = new HashMap<>();
        String masterSql = requestArg.getAdaptSqlParams().getMasterSql();
        String masterIdSql = requestArg.getAdaptSqlParams().getMasterIdQuerySql();
        // The master row is inserted first because each detail statement needs its id.
        String masterId = DBExecutorStrategyFactory.getDbExecutorStrategy().insertData(masterSql, masterIdSql);
        resultIds.put("masterDataId", masterId);

        Map<String, List<String>> detailDataSql = requestArg.getAdaptSqlParams().getDetailSqlList();
        if (!CollectionUtils.isEmpty(detailDataSql)) {
            Map<String, List<String>> detailIds = new HashMap<>();
            resultIds.put("detailDataIds", detailIds);
            for (Map.Entry<String, List<String>> entry : detailDataSql.entrySet()) {
                List<String> ids = new ArrayList<>();
                List<String> sqlList = entry.getValue();
                for (int i = 0; i < sqlList.size(); i++) {
                    String detailIdQuerySql = "";
                    // The id query for detail statement i is taken from the same index in the list
                    // under the same key, so that list must have at least as many entries as
                    // sqlList; with no list for the key an empty string is passed.
                    if (requestArg.getAdaptSqlParams().getDetailIdQuerySql() != null && requestArg.getAdaptSqlParams().getDetailIdQuerySql().containsKey(entry.getKey())) {
                        detailIdQuerySql = requestArg.getAdaptSqlParams().getDetailIdQuerySql().get(entry.getKey()).get(i);
                    }
                    // Both the detail statement and its id query get '#pid' replaced with the
                    // master id before running.
                    String detailId = DBExecutorStrategyFactory.getDbExecutorStrategy().insertData(dealDetailSqlWithMasterId(sqlList.get(i), masterId),
                            dealDetailSqlWithMasterId(detailIdQuerySql, masterId));
                    ids.add(detailId);
                }
                detailIds.put(entry.getKey(), ids);
            }
        }
        return resultIds;
    }

    /**
     * 数据更新，主对象和从对象在同一个事务中执行
     * 从对象sql以insert开头时执行插入，并把新主键id放入detailDataIds；其余sql执行更新
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> updateData(AdaptRequestArg requestArg) {
        Map<String, Object> resultIds = new HashMap<>();
        String masterSql = requestArg.getAdaptSqlParams().getMasterSql();
        // Only detail inserts produce ids, so this result never contains "masterDataId".
        DBExecutorStrategyFactory.getDbExecutorStrategy().updateData(masterSql);

        Map<String, List<String>> detailDataSql = requestArg.getAdaptSqlParams().getDetailSqlList();
        if (!CollectionUtils.isEmpty(detailDataSql)) {
            Map<String, List<String>> detailIds = new HashMap<>();
            resultIds.put("detailDataIds", detailIds);
            for (Map.Entry<String, List<String>> entry : detailDataSql.entrySet()) {
                List<String> ids = new ArrayList<>();
                List<String> sqlList = entry.getValue();
                for (int i = 0; i < sqlList.size(); i++) {
                    String detailSql = sqlList.get(i);
                    // A statement counts as an insert only when, after lower-casing and trimming,
                    // it begins with "insert" followed by a space; for example "  INSERT INTO t
                    // ..." inserts, and anything else goes to updateData. Unlike insertData, no
                    // '#pid' substitution happens here.
                    if (detailSql.toLowerCase().trim().startsWith("insert ")) {
                        String detailIdQuerySql = "";
                        if (requestArg.getAdaptSqlParams().getDetailIdQuerySql() != null && requestArg.getAdaptSqlParams().getDetailIdQuerySql().containsKey(entry.getKey())) {
                            detailIdQuerySql = requestArg.getAdaptSqlParams().getDetailIdQuerySql().get(entry.getKey()).get(i);
                        }
                        String detailId = DBExecutorStrategyFactory.getDbExecutorStrategy().insertData(detailSql, detailIdQuerySql);
                        ids.add(detailId);
                    } else {
                        DBExecutorStrategyFactory.getDbExecutorStrategy().updateData(detailSql);
                    }
                }
                // Every detail key gets an entry, empty when all of its statements were updates.
                detailIds.put(entry.getKey(), ids);
            }
        }
        return resultIds;
    }

    /**
     * 把从对象sql里的'#pid'占位符替换为主对象id
     */
    private String dealDetailSqlWithMasterId(String detailSql, String masterId) {
        log.info("dealDetailSqlWithMasterId,masterId={},detailSql={}", masterId, detailSql);
        // Null or empty SQL is returned unchanged, so the empty id query from insertData passes
        // through untouched.
        if (StringUtils.isEmpty(detailSql)) {
            return detailSql;
        }
        // 单引号转义，避免id值破坏sql
        String quotedId = String.format("'%s'", String.valueOf(masterId).replace("'", "''"));
        // Only the quoted token '#pid', quotes included, is replaced; quoteReplacement stops $ or
        // \ in the id from being read as group references. Example: "where pid='#pid'" with id 42
        // becomes "where pid='42'".
        String newDetailSql = detailSql.replaceAll("'#pid'", Matcher.quoteReplacement(quotedId));
        log.info("dealDetailSqlWithMasterId,masterId={},newDetailSql={}", masterId, newDetailSql);
        return newDetailSql;
    }

    public void saveRecord(String objApiName, String keyField, DssDataDto dssDataDto) {
        try {
            // A missing key field yields the string "null" as the data id.
            String dataId = String.valueOf(dssDataDto.getMasterFieldVal().get(keyField));
            String jsonData = JackJsonUtil.obj2String(dssDataDto);
            // The MD5 covers the whole serialized DTO, master and detail values, so any change in
            // either triggers a write.
            String md5 = MD5Util.getMD5(jsonData);
            SyncObjRecordEntity syncObjRecord = syncObjRecordMapper.checkSyncDataExist(objApiName, dataId);
            if (syncObjRecord != null && md5.equals(syncObjRecord.getMdStr())) {
                //数据一致，不需要更新了
                return;
            }
            if (syncObjRecord != null) {
                //更新
                syncObjRecord.setMdStr(md5);
                syncObjRecord.setDataBody(jsonData);
                syncObjRecord.setUpdateTime(System.currentTimeMillis());
                // A zero row count is only logged; the caller is not told.
                int i = syncObjRecordMapper.updateLastUpdateTime(syncObjRecord);
                if (i == 0) {
                    log.error("更新失败：data:{},md:{}", JackJsonUtil.obj2String(dssDataDto), md5);
                }
            } else {
                //新增
                syncObjRecord = new SyncObjRecordEntity();
                // New records start at version 1 with a snowflake id, and creation and update
                // times are both set to now.
                syncObjRecord.setId(SnowFlakeUtil.snowflakeId());
                syncObjRecord.setMdStr(md5);
                syncObjRecord.setObjName(objApiName);
                syncObjRecord.setDataId(dataId);
                syncObjRecord.setDataBody(jsonData);
                syncObjRecord.setCreateTime(System.currentTimeMillis());
                syncObjRecord.setUpdateTime(System.currentTimeMillis());
                syncObjRecord.setVersion(1);
                int i = syncObjRecordMapper.insert(syncObjRecord);
                if (i == 0) {
                    log.error("新增失败：data:{},md:{}", JackJsonUtil.obj2String(dssDataDto), md5);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so one failing row does not stop
            // cacheObjData from saving the rest of the page.
            log.error("保存数据失败:", e);
        }
    }

    public void cacheObjData(AdaptRequestArg requestArg) {
        // Each call fetches one page and saves each row, then recurses with the offset moved on by
        // the limit while pages come back full; with limit 10000, a full 10000-row page leads to
        // offset 10000, and a shorter page ends the chain. requestArg is changed in place.
        List<DssDataDto> dssDataDtos = queryDataDirector(requestArg);
        dssDataDtos.forEach(v -> saveRecord(requestArg.getObjApiName(), requestArg.getMasterPrimaryKey(), v));
        //noOffset的sql不带offset，再查仍是同一页，只缓存这一页
        if (!requestArg.isNoOffset() && dssDataDtos.size() >= requestArg.getLimit()) {
            requestArg.setOffset(requestArg.getOffset() + requestArg.getLimit());
            cacheObjData(requestArg);
        }
    }

    private List<DssDataDto> queryDataFromCache(AdaptRequestArg requestArg) {
        // While a copy job for this object runs, callers get an empty list rather than a partial
        // table.
        if (objCacheStatus.getOrDefault(requestArg.getObjApiName(), false)) {
            //对象数据正在从数据库缓存到专属库
            return Collections.emptyList();
        }
        // PageHelper applies this offset and limit to the next mapper query on this thread,
        // querySyncRecord.
        PageHelper.offsetPage(requestArg.getOffset(), requestArg.getLimit());
        List<SyncObjRecordEntity> syncObjRecords = syncObjRecordMapper.querySyncRecord(requestArg.getObjApiName(), requestArg.getStartTime(), requestArg.getEndTime());
        List<DssDataDto> dssDataDtos = new ArrayList<>();
        for (SyncObjRecordEntity syncObjRecord : syncObjRecords) {
            DssDataDto dssDataDto = JackJsonUtil.string2Obj(syncObjRecord.getDataBody(), DssDataDto.class);
            dssDataDtos.add(dssDataDto);
        }
        // put returns the previous flag, so checking and setting happen in one atomic step and
        // only the caller that finds no TRUE starts the job.
        if (CollectionUtils.isEmpty(dssDataDtos) && !Boolean.TRUE.equals(objCacheStatus.put(requestArg.getObjApiName(), true))) {
            //没有数据，则先异步从数据库缓存到专属库；启动前置上缓存中标记，同一对象同时只有一个缓存任务
            AdaptRequestArg syncRequestArg = new AdaptRequestArg();
            // The job works on a copy so that its offset changes do not alter the caller's
            // request.
            BeanUtils.copyProperties(requestArg, syncRequestArg);
            syncRequestArg.setOffset(0);
            // The copy always starts from the first row, whatever page the caller asked for.
            syncRequestArg.setLimit(10000);
            ThreadUtil.execute(() -> {
                try {
                    cacheObjData(syncRequestArg);
                } catch (Exception e) {
                    log.error("cacheObjData error", e);
                } finally {
                    // Clearing the flag even after a failure lets a later empty read start a new
                    // copy.
                    objCacheStatus.put(requestArg.getObjApiName(), false);
                }
            });
        }
        // This call still returns the empty list; data appears on later reads once the copy has
        // stored it.
        return dssDataDtos;
    }

    /**
     * 查询主对象列表，并为每条主对象数据查询从对象，一起返回
     *
     * @param requestArg obj信息
     */
    private List<DssDataDto> queryDataDirector(AdaptRequestArg requestArg) {
        log.info("queryDataDirector,requestArg={}", requestArg);
        // Defaults: 10000 rows from offset 0 when the request leaves them null.
        int limit = ObjUtil.defaultIfNull(requestArg.getLimit(), 10000);
        int offset = ObjUtil.defaultIfNull(requestArg.getOffset(), 0);
        List<DssDataDto> resultDatas = new ArrayList<>();
        // Each semicolon-separated statement is run in turn until the row budget is used up.
        String[] sqls = requestArg.getAdaptSqlParams().getMasterSql().split(";");//一个主对象可能有多条查询sql
        List<Map<String, Object>> masterDataList = new ArrayList<>();
        boolean noOffset = requestArg.isNoOffset();
        for (String sql : sqls) {
            if (noOffset) {
                // With noOffset the limit is written into the SQL; otherwise PageHelper pages the
                // next query, using the same offset for every statement.
                sql = SqlWrapperPool.get().wrapLimit(sql, limit);
            } else {
                PageHelper.offsetPage(offset, limit);
            }
            List<? extends Map<String, Object>> maps = DBExecutorStrategyFactory.getDbExecutorStrategy().queryData(sql);
            masterDataList.addAll(maps);
            // Example: limit 100 and the first statement returns 60, so the second is fetched with
            // limit 40; returning 100 ends the loop.
            limit -= maps.size();//维护一个单次采集的total
            if (limit <= 0) {
                break;
            }
        }
        if (CollectionUtils.isEmpty(masterDataList)) {
            return resultDatas;
        }
        boolean queryDetailFlag = !CollectionUtils.isEmpty(requestArg.getAdaptSqlParams().getDetailSqlList());
        for (Map<String, Object> masterData : masterDataList) {
            log.info("queryDataDirector,masterData={}", masterData);
            DssDataDto dssDataDto = new DssDataDto();
            dssDataDto.setObjAPIName(requestArg.getObjApiName());
            dssDataDto.setMasterFieldVal(masterData);
            Map<String, List<Map<String, Object>>> details = new HashMap<>();
            if (queryDetailFlag) {//判断是否需要查从对象
                for (Map.Entry<String, List<String>> entry : requestArg.getAdaptSqlParams().getDetailSqlList().entrySet()) {
                    // Only the first SQL in each detail list is used for querying.
                    String detailQuerySql = entry.getValue().get(0);
                    //从主对象结果映射中获取主键值填充至从对象查询sql进行查询
                    Object masterIdData = masterData.get(requestArg.getMasterPrimaryKey());
                    // Fallback for a key like "t.id" that is absent from the row: the part after
                    // the first dot is looked up, so "a.b.c" uses "b".
                    if (masterIdData == null && org.apache.commons.lang3.StringUtils.containsIgnoreCase(requestArg.getMasterPrimaryKey(), ".")) {
                        List<String> items = Splitter.on(".").splitToList(requestArg.getMasterPrimaryKey());
                        log.info("queryDataDirector,masterPrimaryKey={},items={}", requestArg.getMasterPrimaryKey(), items);
                        //主键形如{表}.{字段}时，取字段名部分
                        if (!CollectionUtils.isEmpty(items) && items.size() > 1) {
                            masterIdData = masterData.get(items.get(1));
                        }
                    }
                    log.info("queryDataDirector,masterIdData={}", masterIdData);
                    // A master id that is still null is substituted as the text 'null'.
                    detailQuerySql = dealDetailSqlWithMasterId(detailQuerySql, String.valueOf(masterIdData));
                    List<Map<String, Object>> detailDatas = DBExecutorStrategyFactory.getDbExecutorStrategy().queryData(detailQuerySql);
                    details.put(entry.getKey(), detailDatas);
                }
            }
            dssDataDto.setDetailFieldVals(details);
            resultDatas.add(dssDataDto);
        }
        return resultDatas;
    }

    public List<DssDataDto> queryMasterBatch(AdaptRequestArg requestArg) {
        // The cache flag chooses between stored records and a direct database query.
        if (requestArg.getQueryDataFromCache()) {
            return queryDataFromCache(requestArg);
        } else {
            return queryDataDirector(requestArg);
        }
    }

    public DssDataDto queryMasterById(AdaptRequestArg requestArg) {
        if (requestArg.getQueryDataFromCache()) {
            // A cache request is turned into a direct query for one row from offset 0; otherwise
            // the caller's own offset and limit apply.
            requestArg.setQueryDataFromCache(false);
            requestArg.setOffset(0);
            requestArg.setLimit(1);
        }
        List<DssDataDto> dssDataDtos = queryMasterBatch(requestArg);
        if (CollectionUtils.isEmpty(dssDataDtos)) {
            throw CommonBaseException.errorException("数据不存在");
        }
        // More than one row can come back only when the caller's own limit allows it.
        if (dssDataDtos.size() > 1) {
            throw CommonBaseException.errorException("查到多个数据，请检查");
        }
        return dssDataDtos.get(0);
    }
}
