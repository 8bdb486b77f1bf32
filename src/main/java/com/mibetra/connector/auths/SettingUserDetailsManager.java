/*
 * Supplies the single login user from a settings source: the username and password are read into a
 * UserSetting, cached, and replaced on reload. Spring Security calls loadUserByUsername during
 * form login and checks the submitted password against the encoded one returned here.
 */
package com.mibetra.connector.auths;

import cn.hutool.setting.Setting;

import com.mibetra.connector.controller.api.UserController;
import com.mibetra.connector.manager.SettingManager;
import com.mibetra.connector.model.UserSetting;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class SettingUserDetailsManager implements UserDetailsService {
    @Autowired
    private SettingManager settingManager;
    @Resource
    private PasswordEncoder passwordEncoder;

    /**
     * Declared volatile so the double-checked load publishes a fully built object, and the reload
     * callback's replacement becomes visible to other threads.
     */
    private volatile UserSetting userSettingHolder;

    private UserSetting getUserSetting() {
        // Double-checked: the lock is taken only while nothing is cached, and the inner check
        // keeps two threads from both loading and registering auto-reload. The lock is the
        // UserController class object, not this instance.
        if (userSettingHolder == null) {
            synchronized (UserController.class) {
                if (userSettingHolder == null) {
                    Setting setting = settingManager.getUserSetting();
                    userSettingHolder = setting.toBean(UserSetting.class);
                    // The listener is registered once; after each successful reload the cached
                    // bean is replaced, so a changed username or password takes effect without a
                    // restart.
                    setting.autoLoad(true, reload -> {
                        if (reload) {
                            userSettingHolder = setting.toBean(UserSetting.class);
                        }
                    });
                }
            }
        }

        return userSettingHolder;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        UserSetting userSetting = getUserSetting();
        // If the settings hold no username, every login is rejected.
        if (userSetting.getUsername() == null || !userSetting.getUsername().equals(username)) {
            throw new UsernameNotFoundException(username);
        }
        return User.builder().username(userSetting.getUsername())
                .password(passwordEncoder.encode(userSetting.getPassword())).roles("api").build();
    }
}
