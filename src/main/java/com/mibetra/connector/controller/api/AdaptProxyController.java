/*
 * Proxy API that inserts, updates and reads records through AdaptProxyService. Each handler
 * follows the same steps: remember the thread's name, rename the thread to the caller's traceId
 * header, call the service, then restore the old name. Exceptions are caught and turned into a
 * Result carrying SYSTEM_ERROR's code and the exception message, so a failure comes back as an
 * ordinary response body. On success the service's output becomes the Result's data.
 */
package com.mibetra.connector.controller.api;

import com.mibetra.connector.constant.ResultEnum;
import com.mibetra.connector.dssadapt.service.AdaptProxyService;
import com.mibetra.connector.dto.DssDataDto;
import com.mibetra.connector.dto.arg.AdaptRequestArg;
import com.mibetra.connector.dto.result.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dbadapt/proxy/api")
public class AdaptProxyController {

    private static final Logger log = LoggerFactory.getLogger(AdaptProxyController.class);

    @Autowired
    private AdaptProxyService adaptProxyService;

    /**
     * Renames the request's worker thread so anything that reads the thread name during the
     * service call sees the trace id.
     */
    private void setThreadName(String name) {
        Thread.currentThread().setName(name);
    }

    /**
     * The traceId header is required under default binding, so a request without it is rejected
     * before this method runs.
     */
    @RequestMapping(value = "/create", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public Result insertData(@RequestBody AdaptRequestArg requestArg, @RequestHeader("traceId") String traceId) {
        Result result = new Result();
        // Saved because server threads are reused across requests; without the restore below, this
        // trace id would stay on the thread for the next request.
        String oldName = Thread.currentThread().getName();
        setThreadName(traceId);
        try {
            Map<String, Object> objectMap = adaptProxyService.insertData(requestArg);
            result.setData(objectMap);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("新增数据失败：", e);
        }
        // Reached after both the success path and the caught-failure path, putting the saved name
        // back.
        Thread.currentThread().setName(oldName);
        return result;
    }

    @RequestMapping(value = "/update", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public Result updateData(@RequestBody AdaptRequestArg requestArg, @RequestHeader("traceId") String traceId) {
        Result result = new Result();
        String oldName = Thread.currentThread().getName();
        setThreadName(traceId);
        try {
            Map<String, Object> objectMap = adaptProxyService.updateData(requestArg);
            result.setData(objectMap);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("更新数据失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }

    @RequestMapping(value = "/queryMasterBatch", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public Result queryData(@RequestBody AdaptRequestArg requestArg, @RequestHeader("traceId") String traceId) {
        Result result = new Result();
        String oldName = Thread.currentThread().getName();
        setThreadName(traceId);
        try {
            List<DssDataDto> datas = adaptProxyService.queryMasterBatch(requestArg);
            // totalNum is the size of the returned list, not a separate count: a batch of 3 rows
            // gives totalNum 3 and a dataList of those 3 rows; a null list fails here and is
            // reported as SYSTEM_ERROR.
            Map dataListMap = new HashMap();
            dataListMap.put("totalNum", datas.size());
            dataListMap.put("dataList", datas);
            result.setData(dataListMap);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("查询列表失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }

    /**
     * No method or produces restriction is set, so this endpoint accepts any HTTP method, unlike
     * the three POST-only handlers above.
     */
    @RequestMapping(value = "/queryMasterById")
    @ResponseBody
    public Result getData(@RequestBody AdaptRequestArg requestArg, @RequestHeader("traceId") String traceId) {
        Result result = new Result();
        String oldName = Thread.currentThread().getName();
        setThreadName(traceId);
        try {
            DssDataDto data = adaptProxyService.queryMasterById(requestArg);
            result.setData(data);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("查询数据失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }


    @RequestMapping(value = "/invalid")
    @ResponseBody
    public Result<String> invalidErpObjData(@RequestBody AdaptRequestArg requestArg,
                                            @RequestHeader("traceId") String traceId) {
        return new Result<>();
    }
}
