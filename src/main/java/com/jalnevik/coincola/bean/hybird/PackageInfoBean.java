/*
 * Carries the app package name and version, which convertJS turns into a JSON string via JsonUtils
 * for the JS side.
 */
package com.jalnevik.coincola.bean.hybird;

import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class PackageInfoBean implements JsConvertible {

    public String packageName;
    public String versionName;
    public int versionCode;

    @Override
    public String convertJS() {
        return JsonUtils.toJson(this);
    }
}
