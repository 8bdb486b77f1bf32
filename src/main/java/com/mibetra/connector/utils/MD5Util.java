/*
 * MD5 of a UTF-8 string as 32 lower-case hex digits.
 */
package com.mibetra.connector.utils;

import cn.hutool.crypto.digest.DigestUtil;

public class MD5Util {
    public static String getMD5(String str) {
        return DigestUtil.md5Hex(str);
    }
}
