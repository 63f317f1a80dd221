/*
 * Lower-case string constants telling group, private and system messages apart. Only the
 * annotation is dropped after compiling.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageType {
    /**
     * 群聊消息类型
     */
    String GROUP = "group";

    /**
     * 单聊聊消息类型
     */
    String PRIVATE = "private";

    /**
     * 系统消息类型
     */
    String SYSTEM = "system";

}
