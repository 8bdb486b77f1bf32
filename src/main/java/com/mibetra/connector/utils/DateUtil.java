/*
 * Formats and parses dates with two per-thread formatters, one for date-time and one date-only.
 * Parse failures are logged and rethrown as an unchecked CommonBaseException with the SYSTEM_ERROR
 * code.
 */
package com.mibetra.connector.utils;

import com.mibetra.connector.constant.ResultEnum;
import com.mibetra.connector.exception.CommonBaseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger log = LoggerFactory.getLogger(DateUtil.class);

    // SimpleDateFormat is not thread-safe, so each thread gets its own instance
    private static ThreadLocal<DateFormat> dateTimeSdfThreadLocal = new ThreadLocal<DateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    /**
     * Date-only formatter used by formatDate and parse.
     */
    private static ThreadLocal<DateFormat> dateSdfThreadLocal = new ThreadLocal<DateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static String formatDateTime(Date date) {
        return dateTimeSdfThreadLocal.get().format(date);
    }

    public static String formatDate(Date date) {
        return dateSdfThreadLocal.get().format(date);
    }


    public static Date parseDateTime(String strDate) {
        try {
            // DateFormat.parse(String) stops once the pattern matches, so trailing text is
            // ignored, but input shorter than the full pattern throws.
            return dateTimeSdfThreadLocal.get().parse(strDate);
        } catch (ParseException e) {
            log.info("data:{}", strDate, e);
            throw new CommonBaseException(ResultEnum.SYSTEM_ERROR.getErrorCode(), "格式化异常");
        }
    }

    public static Date parse(String strDate) {
        try {
            // Since trailing text is ignored, a full date-time string also parses here, dropping
            // its time part and giving midnight in the default time zone.
            return dateSdfThreadLocal.get().parse(strDate);
        } catch (ParseException e) {
            log.info("data:{}", strDate, e);
            throw new CommonBaseException(ResultEnum.SYSTEM_ERROR.getErrorCode(), "格式化异常");
        }
    }

}
