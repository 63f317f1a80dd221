/*
 * Gathers app and device details into a form body for an upgrade request: create fills the fields
 * from the app and system helpers, and toRequestBody turns them into form fields.
 */
package com.jalnevik.coincola.model.network.retrofit.request;

import android.content.Context;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.lib.utils.AppUtils;
import com.jalnevik.coincola.lib.utils.SystemUtils;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class UpgradeRequest {

    public String version;
    public int version_code;
    public int os_version_code;
    public String model;
    public String brand;
    @Nullable
    public String channel;
    @Nullable
    public String tinker_id;
    @Nullable
    public String new_tinker_id;

    /**
     * tinker_id and new_tinker_id are not set here, so they stay null unless the caller assigns
     * them.
     */
    public static UpgradeRequest create(Context context) {
        final UpgradeRequest result = new UpgradeRequest();
        result.version = AppUtils.getVersionName();
        result.version_code = AppUtils.getVersionCode();
        result.os_version_code = SystemUtils.getOsVersionCode();
        result.model = SystemUtils.getModelInfo();
        result.brand = SystemUtils.getBrandInfo();
        result.channel = AppUtils.getChannel();
        return result;
    }

    public RequestBody toRequestBody() {
        final FormBody.Builder builder = new FormBody.Builder();
        // OkHttp's FormBody.Builder throws on a null value, so version, model and brand must be
        // set; the nullable fields below are added only when present.
        builder.add("version", version);
        // The int fields are sent as their decimal text.
        builder.add("version_code", String.valueOf(version_code));
        builder.add("os_version_code", String.valueOf(os_version_code));
        builder.add("model", model);
        builder.add("brand", brand);
        if (channel != null)
            builder.add("channel", channel);
        if (tinker_id != null)
            builder.add("tinker_id", tinker_id);
        if (new_tinker_id != null)
            builder.add("new_tinker_id", new_tinker_id);
        return builder.build();
    }
}
