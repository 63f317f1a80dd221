/*
 * Pairs a full name with a map of document details keyed by string.
 */
package com.jalnevik.coincola.bean.user.kyc;

import android.text.TextUtils;

import com.jalnevik.coincola.support.JsonUtils;

import java.util.Map;

public class CertPicInfoBean {
    public String full_name;
    public Map<String, CertPicDetailBean> cert_detail;

    @Override
    public int hashCode() {
        String json = JsonUtils.toJson(this);
        if (TextUtils.isEmpty(json)) return 0;
        return json.hashCode();
    }
}
