/*
 * Finds the directory holding the db.setting and user.setting files and loads them with Hutool's
 * SettingUtil. At bean start it checks that both files have content and aborts startup otherwise.
 * Other beans call the two getters to read the settings whenever they need them.
 */
package com.mibetra.connector.manager;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.setting.SettingUtil;

import com.mibetra.connector.exception.ServiceStartException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SettingManager implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SettingManager.class);
    /**
     * Optional directory; it defaults to null when the property is absent, which triggers the
     * fallback below.
     */
    @Value("${setting.dir:#{null}}")
    private String baseDir;
    @Override
    public void afterPropertiesSet() {
        // Unset or blank directory falls back to "setting" under the working directory, e.g. /app
        // plus the separator plus setting.
        if( StrUtil.isBlank(baseDir)){
            baseDir = System.getProperty("user.dir") + FileUtil.FILE_SEPARATOR + "setting";
        }
        log.info("setting files load from baseDir,{}",baseDir);
        // An empty db.setting or user.setting throws ServiceStartException, which fails bean
        // creation and so stops the context from starting.
        Setting dbSetting = getDbSetting();
        if( dbSetting.isEmpty() ){
            throw new ServiceStartException("need set db.setting in " + baseDir);
        }
        Setting userSetting = getUserSetting();
        if( userSetting.isEmpty() ){
            throw new ServiceStartException("need set user.setting in " + baseDir);
        }
    }
    /**
     * Both getters build the path from baseDir, so they are only meaningful after
     * afterPropertiesSet has resolved it.
     */
    public Setting getUserSetting(){
        return SettingUtil.get(baseDir + FileUtil.FILE_SEPARATOR + "user.setting");
    }
    public Setting getDbSetting(){
        return SettingUtil.get(baseDir + FileUtil.FILE_SEPARATOR + "db.setting");
    }
}
