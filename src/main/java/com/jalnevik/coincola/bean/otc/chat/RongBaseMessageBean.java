package com.jalnevik.coincola.bean.otc.chat;

/**
 * 融云消息的通用字段
 */
public class RongBaseMessageBean {

    /**
     * 消息类型发送者 uid
     */
    public String from_user_id;

    /**
     * 消息类型接收者 uid
     */
    public String to_user_id;

    /**
     * 消息类型uid
     */
    public String msg_uid;

    /**
     * 消息类型
     */
    public String object_name;

    /**
     * 消息体
     */
    public String content;

    /**
     * 消息时间
     */
    public long msg_timestamp;

    /**
     * 单群聊标识
     */
    public int channel_type;

}
