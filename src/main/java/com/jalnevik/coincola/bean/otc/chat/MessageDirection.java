/*
 * Integer constants for message direction: 1 for sent, 0 for received.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageDirection {
    /**
     * 消息方向发送
     */
    int SEND = 1;

    /**
     * 消息方向接收
     */
    int RECEIVE = 0;
}
