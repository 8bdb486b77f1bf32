/*
 * Declares the operations for writing and reading master data. Each one takes a single
 * AdaptRequestArg. Insert and update return a map of results. The two queries return DssDataDto
 * records, either as a list or as one record found by primary key.
 */
package com.mibetra.connector.dssadapt.service;

import com.mibetra.connector.dto.DssDataDto;
import com.mibetra.connector.dto.arg.AdaptRequestArg;

import java.util.List;
import java.util.Map;

public interface AdaptProxyService {
    /**
     * 新增主数据
     *
     * @param requestArg {@link AdaptRequestArg}
     */
    Map<String, Object> insertData(AdaptRequestArg requestArg);

    /**
     * 更新主数据
     *
     * @param requestArg {@link AdaptRequestArg}
     */
    Map<String, Object> updateData(AdaptRequestArg requestArg);

    /**
     * 批量查询对象
     *
     * @param requestArg {@link AdaptRequestArg}
     * @return 返回具体对象集合
     */
    List<DssDataDto> queryMasterBatch(AdaptRequestArg requestArg);

    /**
     * 根据主键查询对象
     *
     * @param requestArg {@link AdaptRequestArg}
     * @return 返回具体的对象
     */
    DssDataDto queryMasterById(AdaptRequestArg requestArg);

}
