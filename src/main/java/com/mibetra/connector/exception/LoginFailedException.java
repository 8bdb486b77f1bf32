/*
 * Exception for a failed login; its message carries a fixed login-failure prefix.
 */
package com.mibetra.connector.exception;

public class LoginFailedException extends CommonBaseException {
    public LoginFailedException(String msg) {
        super( "登录失败:" + msg);
    }
}
