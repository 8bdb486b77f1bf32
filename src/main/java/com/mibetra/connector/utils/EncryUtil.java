/*
 * The request token: MD5 of objApiName, requestTime and the parameters' JSON, joined.
 */
package com.mibetra.connector.utils;

public class EncryUtil {
    public static String encry(String objApiName, Long requestTime, String paramsJson) {
        return MD5Util.getMD5(objApiName + requestTime + paramsJson);
    }
}
