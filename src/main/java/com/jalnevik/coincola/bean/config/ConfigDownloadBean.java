/*
 * Groups config download entries: Android entries for UI strings and currency details, and one
 * global platform entry.
 */
package com.jalnevik.coincola.bean.config;

public class ConfigDownloadBean {
    public Android Android;
    public Global global;

    public static class Android {
        public ConfigDownloadItemBean android_ui;//Android UI字符串翻译配置
        public ConfigDownloadItemBean crypto_currency;//币种详细介绍
    }

    public static class Global {
        public ConfigDownloadItemBean platform_global;
    }
}
