// Stand-in for RongCloud IM's FileMessage (the RongCloud SDK is not served by any registry):
// only the members the app calls.
package io.rong.message;

import android.net.Uri;

public class FileMessage {
    private final String name;
    private final long size;
    private final String type;
    private final Uri mediaUrl;
    private final Uri localPath;

    public FileMessage(String name, long size, String type, Uri mediaUrl, Uri localPath) {
        this.name = name;
        this.size = size;
        this.type = type;
        this.mediaUrl = mediaUrl;
        this.localPath = localPath;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public Uri getLocalPath() {
        return localPath;
    }
}
