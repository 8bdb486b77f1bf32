/*
 * Error codes and messages that a Result carries back to the caller.
 */
package com.mibetra.connector.constant;

public enum ResultEnum {

    SUCCESS("0", "success"),
    SYSTEM_ERROR("s106240000", "系统错误"),
    SYSTEM_LOGIN_ERROR("s106240001", "未登录或登录失败");

    private final String errorCode;
    private final String errMsg;

    ResultEnum(String errorCode, String errMsg) {
        this.errorCode = errorCode;
        this.errMsg = errMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
