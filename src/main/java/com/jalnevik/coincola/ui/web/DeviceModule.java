/*
 * Answers the bridge module "device" with two kinds of description: this app's package name and
 * version, and the device's system name, OS version, model and identifier.
 */
package com.jalnevik.coincola.ui.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnevik.coincola.bean.hybird.DeviceInfoBean;
import com.jalnevik.coincola.bean.hybird.PackageInfoBean;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.lib.utils.Utils;
import com.jalnevik.coincola.support.jsbridge.module.JsCallback;
import com.jalnevik.coincola.support.jsbridge.module.JsMethod;
import com.jalnevik.coincola.support.jsbridge.module.JsModule;

import device.DeviceUtils;

public class DeviceModule extends JsModule {
    @Override
    public String getModuleName() {
        return "device";
    }

    @JsMethod
    public void getPlatform(JsCallback callback) {
        try {
            // Uses the application-wide context from Utils, not the bridge's context, and looks up
            // the app's own package.
            Context context = Utils.getContext();
            PackageInfo info;
            PackageManager manager = context.getPackageManager();
            // With flags 0 only the basic package fields are filled. Those fields are all that is
            // copied below.
            info = manager.getPackageInfo(context.getPackageName(), 0);
            PackageInfoBean packageInfoBean = new PackageInfoBean();
            packageInfoBean.packageName = info.packageName;
            packageInfoBean.versionName = info.versionName;
            // Copies the int version code field from PackageInfo.
            packageInfoBean.versionCode = info.versionCode;
            callback.invoke(packageInfoBean);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrows the lookup failure as an unchecked exception, so the callback is not
            // invoked on this path.
            throw new RuntimeException(e);
        }
    }

    @JsMethod
    public void getDeviceInfo(JsCallback callback) {
        DeviceInfoBean infoBean = new DeviceInfoBean();
        // The system name is a fixed label. The remaining fields are read from the utility helpers
        // at call time.
        infoBean.systemName = "Android OS";
        infoBean.systemVersion = SystemUtils.getOsVersionName();
        infoBean.model = SystemUtils.getModelInfo();
        infoBean.identifier = DeviceUtils.getDeviceId();
        callback.invoke(infoBean);
    }
}
