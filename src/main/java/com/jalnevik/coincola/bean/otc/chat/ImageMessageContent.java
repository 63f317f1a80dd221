/*
 * Holds the original, thumbnail and remote locations of a chat image, copied from a Rong
 * ImageMessage or set one by one. Each location has two accessor pairs. The Uri pair is hidden
 * from JSON, and the snake_case String pair is what Jackson reads and writes. The two kinds of
 * setter handle empty input differently, and toString gives the JSON form.
 */
package com.jalnevik.coincola.bean.otc.chat;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalnevik.coincola.support.JsonUtils;

import io.rong.message.ImageMessage;

/**
 * 消息内容图片类型
 */
public class ImageMessageContent {
    /**
     * 图片原始文件uri
     */
    @Nullable
    private Uri local_uri;

    /**
     * 图片缩略图文件uri
     */
    @Nullable
    private Uri thumb_uri;

    /**
     * 图片的远程地址
     */
    @Nullable
    private Uri remote_uri;


    public ImageMessageContent() {
    }

    /**
     * getThumUri is the Rong library's own method name; its result is stored as thumb_uri.
     */
    public ImageMessageContent(ImageMessage imageMessage) {
        this.thumb_uri = imageMessage.getThumUri();
        this.local_uri = imageMessage.getLocalUri();
        this.remote_uri = imageMessage.getRemoteUri();
    }

    /**
     * Returns its argument unchanged. Only getRemoteUri passes through it, while getRemote_uri
     * reads the field directly.
     */
    private Uri transformChatImage(@Nullable Uri uri) {
        return uri;
    }

    @JsonIgnore
    public Uri getLocalUri() {
        return local_uri;
    }

    public String getLocal_uri() {
        return local_uri == null ? null : local_uri.toString();
    }

    @JsonIgnore
    public Uri getRemoteUri() {
        return transformChatImage(remote_uri);
    }

    public String getRemote_uri() {
        return remote_uri == null ? null : remote_uri.toString();
    }

    @JsonIgnore
    public Uri getThumbUri() {
        return thumb_uri;
    }

    public String getThumb_uri() {
        return thumb_uri == null ? null : thumb_uri.toString();
    }

    /**
     * The Uri setters store whatever they are given, so passing null clears the field.
     */
    @JsonIgnore
    public void setLocalUri(Uri localUri) {
        this.local_uri = localUri;
    }

    public void setLocal_uri(String localUriUri) {
        // The String setters ignore null or empty text and keep the current value.
        if (TextUtils.isEmpty(localUriUri)) {
            return;
        }
        this.local_uri = Uri.parse(localUriUri);
    }

    public void setRemote_uri(String remoteUriUri) {
        if (TextUtils.isEmpty(remoteUriUri)) {
            return;
        }
        this.remote_uri = Uri.parse(remoteUriUri);
    }

    @JsonIgnore
    public void setThumbUri(Uri thumbUri) {
        this.thumb_uri = thumbUri;
    }

    public void setThumb_uri(String thumbUriUri) {
        if (TextUtils.isEmpty(thumbUriUri)) {
            return;
        }
        this.thumb_uri = Uri.parse(thumbUriUri);
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
