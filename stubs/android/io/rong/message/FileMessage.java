// Stand-in for RongCloud IM's FileMessage (the RongCloud SDK is not served by any registry):
// only the members the app calls. The local file stays with the sender: a received file has none.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessage extends MessageContent {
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

    @Override
    public String getObjectName() {
        return "RC:FileMsg";
    }

    @Override
    public JSONObject encode() throws JSONException {
        return new JSONObject().put("name", name).put("size", size).put("type", type)
                .put("fileUrl", ImageMessage.str(mediaUrl));
    }

    public static FileMessage decode(JSONObject json) {
        return new FileMessage(json.optString("name"), json.optLong("size"), json.optString("type"),
                ImageMessage.uri(json, "fileUrl"), null);
    }
}
