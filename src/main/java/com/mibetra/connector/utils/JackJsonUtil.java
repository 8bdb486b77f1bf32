/*
 * JSON with Jackson. A value that cannot be written or read gives null, and the failure is logged.
 */
package com.mibetra.connector.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JackJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JackJsonUtil.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String obj2String(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            log.warn("obj2String error", e);
            return null;
        }
    }

    public static <T> T string2Obj(String str, Class<T> clazz) {
        try {
            return MAPPER.readValue(str, clazz);
        } catch (Exception e) {
            log.warn("string2Obj error", e);
            return null;
        }
    }
}
