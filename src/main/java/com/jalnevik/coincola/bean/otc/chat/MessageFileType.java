/*
 * Holds the string constant that marks a video file inside a file message.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageFileType {

    /**
     * 视频消息类型
     */
    String VIDEO = "video";

}
