/*
 * Lazily loads user settings from SettingManager into a UserSetting bean and keeps that bean
 * current whenever the settings source reloads.
 */
package com.mibetra.connector.controller.api;

import cn.hutool.setting.Setting;

import com.mibetra.connector.manager.SettingManager;
import com.mibetra.connector.model.UserSetting;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class UserController {

    @Autowired
    private SettingManager settingManager;

    /**
     * volatile so a holder written on first load or on reload is seen complete by threads that
     * read it outside the lock.
     */
    private volatile UserSetting userSettingHolder;

    @PermitAll
    private UserSetting getUserSetting() {
        if (userSettingHolder == null) {
            synchronized (UserController.class) {
                // Checked again inside the lock because another thread may have loaded it while
                // this one waited.
                if (userSettingHolder == null) {
                    Setting setting = settingManager.getUserSetting();
                    userSettingHolder = setting.toBean(UserSetting.class);
                    // Auto-reload callback: on a successful reload (b true) the bean is rebuilt
                    // from the new values; a failed reload keeps the old bean.
                    setting.autoLoad(true, (b) -> {
                        if (b) {
                            userSettingHolder = setting.toBean(UserSetting.class);
                        }
                    });
                }
            }
        }
        return userSettingHolder;
    }
}
