/*
 * Base of the service's own exceptions: a message and an error code, SYSTEM_ERROR unless given.
 */
package com.mibetra.connector.exception;

import com.mibetra.connector.constant.ResultEnum;

public class CommonBaseException extends RuntimeException {
    private final String errorCode;

    public CommonBaseException(String msg) {
        this(ResultEnum.SYSTEM_ERROR.getErrorCode(), msg);
    }

    public CommonBaseException(String errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public static CommonBaseException errorException(String msg) {
        return new CommonBaseException(msg);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
