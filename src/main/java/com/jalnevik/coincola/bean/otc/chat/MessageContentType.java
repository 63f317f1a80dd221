/*
 * Text constants naming a chat message's content kind. Source-only retention means the annotation
 * is dropped when compiled.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageContentType {

    /**
     * 文本消息类型
     */
    String TEXT = "text";
    /**
     * 图片消息类型
     */
    String IMAGE = "image";
    /**
     * 文件消息类型
     */
    String FILE = "file";
}
