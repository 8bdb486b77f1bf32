/*
 * Carries one object's data: its API name, the master record's field values, and its detail
 * records. Detail records are grouped by detail object API name, each group as a list of field
 * maps.
 */
package com.mibetra.connector.dto;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString
/**
 * DSS对象数据
 */
public class DssDataDto implements Serializable {
    private static final long serialVersionUID = -2363399452105272531L;
    /**
     * 对象apiName
     */
    @Getter
    @Setter
    private String objAPIName;
    /**
     * 主对象字段和字段值
     */
    @Getter
    @Setter
    private Map<String, Object> masterFieldVal;
    /**
     * key:详情对象apiName
     * value:详情对象字段和字段值
     */
    @Getter
    @Setter
    private Map<String, List<Map<String, Object>>> detailFieldVals = Collections.emptyMap();

    /**
     * Builds an empty record whose master and detail maps can be written to and keep insertion
     * order. The no-arg constructor instead leaves the master map null and the detail map as an
     * empty map that cannot be written to.
     */
    public static DssDataDto buildDssData() {
        DssDataDto dssDataDto = new DssDataDto();
        dssDataDto.setMasterFieldVal(new LinkedHashMap<>());
        dssDataDto.setDetailFieldVals(new LinkedHashMap<>());
        return dssDataDto;
    }
}
