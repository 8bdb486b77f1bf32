/*
 * 64-bit ids from Hutool's snowflake generator.
 */
package com.mibetra.connector.utils;

import cn.hutool.core.util.IdUtil;

public class SnowFlakeUtil {
    public static long snowflakeId() {
        return IdUtil.getSnowflakeNextId();
    }
}
