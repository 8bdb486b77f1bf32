/*
 * The login user read from user.setting.
 */
package com.mibetra.connector.model;

import lombok.Data;

@Data
public class UserSetting {
    private String username;
    private String password;
}
