/*
 * Holds the name, size, type and local and remote locations of a file sent in chat, either copied
 * from a Rong FileMessage or filled in field by field. Both locations are kept as Uri objects.
 * Jackson skips the Uri getters marked @JsonIgnore, so JSON reads and writes them as strings
 * through the snake_case getter and setter pairs. toString returns that JSON form.
 */
package com.jalnevik.coincola.bean.otc.chat;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.support.JsonUtils;

import io.rong.message.FileMessage;

/**
 * 消息内容文件类型
 */
public class FileMessageContent {

    /**
     * 新建一个文件消息
     *
     * @param fileMessage 融云文件消息
     */
    public FileMessageContent(FileMessage fileMessage) {
        // Copies all five fields from the Rong message as they are, including a null local path or
        // media URL.
        this.name = fileMessage.getName();
        this.size = fileMessage.getSize();
        this.type = fileMessage.getType();
        this.remote_url = fileMessage.getMediaUrl();
        this.local_path = fileMessage.getLocalPath();
    }

    /**
     * 文件名称
     */
    private String name;
    /**
     * 本地文件路径
     */
    @Nullable
    private Uri local_path;
    /**
     * 远端文件路径
     */
    @Nullable
    private Uri remote_url;
    /**
     * 文件大小
     */
    private long size;
    /**
     * 文件类型
     */
    private String type;

    /**
     * Hidden from JSON; getLocal_path exposes the same value as text.
     */
    @JsonIgnore
    public Uri getLocalPath() {
        return local_path;
    }

    public String getLocal_path() {
        // A missing Uri becomes null rather than the text "null".
        return local_path == null ? null : local_path.toString();
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public Uri getRemoteUrl() {
        return remote_url;
    }

    public String getRemote_url() {
        return remote_url == null ? null : remote_url.toString();
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public void setLocal_path(String localPathUri) {
        // A null or empty string returns early and keeps the previous Uri, so this setter can
        // never clear the field.
        if (TextUtils.isEmpty(localPathUri)) {
            return;
        }
        this.local_path = Uri.parse(localPathUri);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemote_url(String remoteUrlUri) {
        if (TextUtils.isEmpty(remoteUrlUri)) {
            return;
        }
        this.remote_url = Uri.parse(remoteUrlUri);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    /**
     * Gives a JSON mapper an empty instance whose fields the setters then fill.
     */
    public FileMessageContent() {
    }
}
