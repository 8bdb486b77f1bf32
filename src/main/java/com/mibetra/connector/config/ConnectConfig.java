/*
 * Loads AdaptConnectConfig.json from the config folder under the working directory into a static
 * map and hands its DBConnect and Security sections to callers. Each public loader first calls the
 * refresh step, which re-reads and re-parses the file only when the map is empty or the file's
 * modification time is newer than the stored one, so all callers share one cached copy. After
 * parsing, a password in either section that is not flagged encried is replaced with the result of
 * EncryUtil.encry and the file is rewritten. dbType is taken from the file once and checked
 * against DBProxyStrategyEnum.
 */
package com.mibetra.connector.config;

import com.mibetra.connector.constant.DBProxyStrategyEnum;
import com.mibetra.connector.exception.CommonBaseException;
import com.mibetra.connector.utils.EncryUtil;
import com.mibetra.connector.utils.JackJsonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * @Description 用于解析本地配置，并保存为map存储
 */
@Deprecated
public class ConnectConfig {

    private final static Logger log = LoggerFactory.getLogger(ConnectConfig.class);
    /**
     * Computed once at class load from user.dir, so a later change to that property does not move
     * the config folder.
     */
    private final static String CONFIG_PATH = System.getProperty("user.dir") + File.separator + "config";
    public static String dbType = "";
    /**
     * Holds the parsed JSON plus a "lastModified" entry kept as a string; each re-read replaces
     * the whole map rather than merging into it.
     */
    private static Map<String, Object> CONNECT_INFO = new HashMap<>();


    private static void writeToFile(String content, File file) throws IOException {
        // FileWriter overwrites the whole file and encodes with the platform default charset.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(content);
        }
    }

    private static String readFile(File file) throws IOException {
//读取自定义编码配置项，未配置时默认UTF-8
        String configCharset = System.getProperty("configCharset");
        if (StringUtils.isEmpty(configCharset)) {
            configCharset = "UTF-8";
        }
        // readLine drops line terminators, so lines are joined with no separator; for JSON this
        // only removes the formatting between tokens.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), configCharset))) {
            StringBuffer content = new StringBuffer();
            String line = null;
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
            return content.toString();
        }
    }

    /**
     * Same reading as above but with an explicit charset; used by the fallback chain in the
     * refresh step.
     */
    private static String readFile(File file, @NotNull String configCharset) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), configCharset))) {
            StringBuffer content = new StringBuffer();
            String line = null;
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
            return content.toString();
        }
    }

    private static void refreshAdaptConnectConfig() {
        File file = new File(CONFIG_PATH + File.separator + "AdaptConnectConfig.json");
        if (file.exists()) {
            //只在第一次读取配置文件 和 文件内容发生变化时进行文件读取
            if (CONNECT_INFO.isEmpty() || (file.lastModified() > Long.valueOf(CONNECT_INFO.get("lastModified").toString()))) {
                try {
//默认编码解析失败时，改用其他编码重新读取解析

                    String configJsonData = readFile(file);

                    // A null result is treated as a failed parse, so the file is read again as
                    // ASCII, then GBK, then GB2312, stopping at the first charset that yields a
                    // map.
                    CONNECT_INFO = JackJsonUtil.string2Obj(configJsonData, Map.class);
                    if (configJsonData != null && CONNECT_INFO == null) {
                        configJsonData = readFile(file, "ASCII");
                        CONNECT_INFO = JackJsonUtil.string2Obj(configJsonData, Map.class);
                    }
                    if (configJsonData != null && CONNECT_INFO == null) {
                        configJsonData = readFile(file, "GBK");
                        CONNECT_INFO = JackJsonUtil.string2Obj(configJsonData, Map.class);
                    }
                    if (configJsonData != null && CONNECT_INFO == null) {
                        configJsonData = readFile(file, "GB2312");
                        CONNECT_INFO = JackJsonUtil.string2Obj(configJsonData, Map.class);
                    }
                    // Stored as a string because the check above parses it back with Long.valueOf.
                    // A rewrite below makes the file newer again, so the next call re-reads the
                    // rewritten file, whose flags are now "true" and cause no second change.
                    CONNECT_INFO.put("lastModified", String.valueOf(file.lastModified()));

                    //文件内容替换，对密码进行加密处理
                    Map<String, String> dbConfig = (Map<String, String>) CONNECT_INFO.get("DBConnect");
                    // Only a missing flag or the exact string "false" triggers the replacement;
                    // any other value leaves the password as it is.
                    if (dbConfig != null && (dbConfig.get("encried") == null || "false".equals(dbConfig.get("encried")))) {
                        dbConfig.put("password", EncryUtil.encry(dbConfig.get("password")));
                        dbConfig.put("encried", "true");
                        // The whole map is written back pretty-printed, including the lastModified
                        // entry.
                        writeToFile(JackJsonUtil.obj2StringPretty(CONNECT_INFO), file);
                    }
                    Map<String, String> securityConfig = (Map<String, String>) CONNECT_INFO.get("Security");
                    // Same handling as the DBConnect section; when both sections need it, the file
                    // is written twice.
                    if (securityConfig != null && (securityConfig.get("encried") == null || "false".equals(securityConfig.get("encried")))) {
                        securityConfig.put("password", EncryUtil.encry(securityConfig.get("password")));
                        securityConfig.put("encried", "true");
                        writeToFile(JackJsonUtil.obj2StringPretty(CONNECT_INFO), file);
                    }

                    // Runs only while dbType is empty, so once it is set a changed dbType in the
                    // file is not picked up.
                    if (StringUtils.isEmpty(dbType)) {
                        dbType = (String) CONNECT_INFO.get("dbType");
                        if (StringUtils.isEmpty(dbType)) {
                            throw CommonBaseException.errorException("代理数据库类型未配置，请修改配置文件dbType配置项");
                        }

                        try {
                            // Enum valueOf matches the exact constant name and throws for anything
                            // else, which the catch below turns into a message.
                            DBProxyStrategyEnum.valueOf(dbType);
                        } catch (Exception e) {
                            // Lists every supported constant except DEFAULT_STRATEGY, each
                            // followed by a semicolon, for the error message.
                            StringBuffer supportDb = new StringBuffer();
                            for (DBProxyStrategyEnum value : DBProxyStrategyEnum.values()) {
                                if (value != DBProxyStrategyEnum.DEFAULT_STRATEGY) {
                                    supportDb.append(value).append(";");
                                }
                            }
                            throw CommonBaseException.errorException(String.format("配置当前数据库【%s】暂时不支持，请修改配置文件参数：DbType为【%s】其中一个", dbType, supportDb));
                        }
                    }
                } catch (IOException e) {
                    // Only IOException is caught here; the CommonBaseException thrown for a
                    // missing or unsupported dbType reaches the caller.
                    log.error("读取配置文件失败：", e);
                }
            }
        }
    }

    public static Map<String, String> loadSecurityConnectConfig() {
        refreshAdaptConnectConfig();
        // Returns null when the file has no Security section.
        return (Map<String, String>) CONNECT_INFO.get("Security");
    }

    public static Map<String, String> loadDBConnectConfig() {
        refreshAdaptConnectConfig();
        // The message includes the dbType already read, so it names the configured database.
        if (CONNECT_INFO.get("DBConnect") == null) {
            throw CommonBaseException.errorException(String.format("未配置当前数据库【%s】的的连接信息", dbType));
        }
        return (Map<String, String>) CONNECT_INFO.get("DBConnect");
    }

}
