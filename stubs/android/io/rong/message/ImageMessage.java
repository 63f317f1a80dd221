// Stand-in for RongCloud IM's ImageMessage (the RongCloud SDK is not served by any registry):
// only the members the app calls. The local file stays with the sender: a received image has none.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessage extends MessageContent {
    private final Uri thumUri;
    private final Uri localUri;
    private final Uri remoteUri;

    public ImageMessage(Uri thumUri, Uri localUri, Uri remoteUri) {
        this.thumUri = thumUri;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    @Override
    public String getObjectName() {
        return "RC:ImgMsg";
    }

    @Override
    public JSONObject encode() throws JSONException {
        return new JSONObject().put("thumUri", str(thumUri)).put("imageUri", str(remoteUri));
    }

    public static ImageMessage decode(JSONObject json) {
        return new ImageMessage(uri(json, "thumUri"), null, uri(json, "imageUri"));
    }

    static String str(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    static Uri uri(JSONObject json, String key) {
        return json.isNull(key) ? null : Uri.parse(json.optString(key));
    }
}
