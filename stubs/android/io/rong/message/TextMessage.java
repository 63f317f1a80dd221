// Stand-in for RongCloud's TextMessage (the RongCloud SDK is not served by any registry).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries only the text under "content": encode and decode leave out the inherited extra.
 */
public class TextMessage extends MessageContent {
    private final String content;

    private TextMessage(String content) {
        this.content = content;
    }

    public static TextMessage obtain(String text) {
        return new TextMessage(text);
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getObjectName() {
        return "RC:TxtMsg";
    }

    @Override
    public JSONObject encode() throws JSONException {
        return new JSONObject().put("content", content);
    }

    public static TextMessage decode(JSONObject json) {
        return new TextMessage(json.optString("content"));
    }
}
