/*
 * Exposes two app-level calls to web pages under the bridge module name "app": starting another
 * installed app by package name, and reporting whether a package is installed.
 */
package com.jalnevik.coincola.ui.web;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.jalnevik.coincola.support.jsbridge.module.JsCallback;
import com.jalnevik.coincola.support.jsbridge.module.JsMethod;
import com.jalnevik.coincola.support.jsbridge.module.JsModule;

public class AppModule extends JsModule {
    @Override
    public String getModuleName() {
        return "app";
    }

    @JsMethod
    public void launchExternalApp(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        // Null when the package is not found or has no launcher activity. The user then sees a
        // short toast and nothing is started.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            Toast.makeText(getContext(), "Not install " + packageName, Toast.LENGTH_SHORT).show();
            return;
        }
        getContext().startActivity(launchIntent);
    }

    @JsMethod
    public void checkAppInstalled(String packageName, JsCallback callback) {
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Looks the package up with no flags. A NameNotFoundException leaves packageInfo null,
            // so the page receives false rather than an error.
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        callback.invoke(packageInfo != null);
    }
}
