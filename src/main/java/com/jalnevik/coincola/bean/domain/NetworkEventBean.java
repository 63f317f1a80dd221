package com.jalnevik.coincola.bean.domain;

/**
 * 网络事件数据（记录请求过程中某个时机后的即时状态）
 */
public class NetworkEventBean {
    /**
     * 主域名（某些不指定端口号的请求）
     * 带端口号主域名：node.host+":"+node.port
     */
    public String host;
    /**
     * 主域名的解析ip（某些不指定端口号的请求，没有即为空）
     * 获取不到时，取请求过程中的第一个域名的实际解析ip
     */
    public String dns;
    /**
     * 域名
     */
    public String api;
    /**
     * 请求开始时间戳
     */
    public long request_timestamp;
    /**
     * 收到响应时间戳（没有即为主动终止）
     */
    public long response_timestamp;
    /**
     * 错误编码
     */
    public int code;
    /**
     * 错误信息
     */
    public String message;
}
