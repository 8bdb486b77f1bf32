/*
 * Exception for a failed service start; its message carries a fixed prefix.
 */
package com.mibetra.connector.exception;

public class ServiceStartException extends CommonBaseException {
    public ServiceStartException(String msg) {
        super("服务启动失败:" + msg);
    }
}
