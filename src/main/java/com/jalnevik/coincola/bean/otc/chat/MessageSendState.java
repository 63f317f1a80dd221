package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 消息发送状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MessageSendState {
    /**
     * 发送成功
     */
    int SUCCESS = 0;

    /**
     * 发送中
     */
    int SENDING = 1;
    /**
     * 发送失败
     */
    int FAILED = 2;


}
