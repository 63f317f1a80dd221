package com.jalnevik.coincola.bean.config;

/**
 * One downloadable config entry: a digest, its timestamp and where to fetch it.
 */
public class ConfigDownloadItemBean {
    public String md5;
    public long updated_at;//配置修改时间 毫秒时间戳
    public String download_url;//配置下载 URL 地址
}
