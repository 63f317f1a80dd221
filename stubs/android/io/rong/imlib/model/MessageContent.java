// Stand-in for RongCloud's MessageContent (the RongCloud SDK is not served by any registry): a message's content,
// sent as JSON under its object name (RC:TxtMsg, RC:ImgMsg, RC:FileMsg), with the sender's extra.
package io.rong.imlib.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent {
    private String extra;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public abstract String getObjectName();

    public abstract JSONObject encode() throws JSONException;
}
