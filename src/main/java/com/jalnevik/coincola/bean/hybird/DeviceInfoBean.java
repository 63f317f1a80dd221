/*
 * Holds device identity fields, which convertJS serializes to a JSON string through JsonUtils for
 * the JS bridge.
 */
package com.jalnevik.coincola.bean.hybird;

import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class DeviceInfoBean implements JsConvertible {

    public String identifier;
    public String model;
    public String systemName;
    public String systemVersion;

    @Override
    public String convertJS() {
        return JsonUtils.toJson(this);
    }
}
