/*
 * Exception for an illegal parameter; its message carries a fixed prefix before the detail.
 */
package com.mibetra.connector.exception;

public class ParamIllegalException extends CommonBaseException {

    public ParamIllegalException(String msg) {
        super("参数不合法:" + msg);
    }
}
