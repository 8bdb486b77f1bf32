/*
 * Implements the adapt proxy operations as a Spring service. Each method passes its request
 * unchanged to the injected DbAdaptManager and returns that result as it is. The class holds no
 * state of its own and adds no checks, so all validation and database work happen in the manager.
 */
package com.mibetra.connector.dssadapt.service.impl;

import com.mibetra.connector.dssadapt.manager.DbAdaptManager;
import com.mibetra.connector.dssadapt.service.AdaptProxyService;
import com.mibetra.connector.dto.DssDataDto;
import com.mibetra.connector.dto.arg.AdaptRequestArg;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdaptProxyServiceImpl implements AdaptProxyService {
    /**
     * Spring injects this manager, and every method calls it, so the bean must be wired before any
     * call.
     */
    @Autowired
    private DbAdaptManager dbAdaptManager;

    @Override
    public Map<String, Object> insertData(AdaptRequestArg requestArg) {
        return dbAdaptManager.insertData(requestArg);
    }

    @Override
    public Map<String, Object> updateData(AdaptRequestArg requestArg) {
        return dbAdaptManager.updateData(requestArg);
    }

    @Override
    public List<DssDataDto> queryMasterBatch(AdaptRequestArg requestArg) {
        return dbAdaptManager.queryMasterBatch(requestArg);
    }

    @Override
    public DssDataDto queryMasterById(AdaptRequestArg requestArg) {
        return dbAdaptManager.queryMasterById(requestArg);
    }
}
