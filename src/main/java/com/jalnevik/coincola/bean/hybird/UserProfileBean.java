/*
 * Carries user id, avatar, name and language, which convertJS serializes to JSON through JsonUtils
 * for the JS bridge.
 */
package com.jalnevik.coincola.bean.hybird;

import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class UserProfileBean implements JsConvertible {

    public String userId;
    public String avatar;
    public String name;
    public String language;

    @Override
    public String convertJS() {
        return JsonUtils.toJson(this);
    }
}
