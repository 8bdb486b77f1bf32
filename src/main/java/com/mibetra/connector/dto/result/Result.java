/*
 * The body of every JSON answer: an error code and message, and the data. A new Result is a
 * success until an error code is set.
 */
package com.mibetra.connector.dto.result;

import com.mibetra.connector.constant.ResultEnum;

import java.io.Serializable;

import lombok.Data;

@Data
public class Result<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errCode = ResultEnum.SUCCESS.getErrorCode();
    private String errMsg = ResultEnum.SUCCESS.getErrMsg();
    private T data;

    public static <T> Result<T> newSuccess() {
        return new Result<>();
    }

    public static <T> Result<T> newSuccess(T data) {
        Result<T> result = new Result<>();
        result.setData(data);
        return result;
    }

    public static <T> Result<T> newError(String errCode, String errMsg) {
        Result<T> result = new Result<>();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        return result;
    }

    public static <T> Result<T> newError(String errMsg) {
        return newError(ResultEnum.SYSTEM_ERROR.getErrorCode(), errMsg);
    }

    public static <T> Result<T> newError(ResultEnum resultEnum) {
        return newError(resultEnum.getErrorCode(), resultEnum.getErrMsg());
    }

    public static <T> Result<T> newError(Throwable e) {
        return newError(e.getMessage());
    }
}
