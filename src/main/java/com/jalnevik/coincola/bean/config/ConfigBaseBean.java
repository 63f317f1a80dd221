/*
 * Abstract base that gives config beans a shared updated_at timestamp field.
 */
package com.jalnevik.coincola.bean.config;

public abstract class ConfigBaseBean {
    public long updated_at;//配置修改时间 毫秒时间戳
}
