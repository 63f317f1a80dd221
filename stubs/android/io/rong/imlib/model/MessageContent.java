// Stand-in for RongCloud's MessageContent (the RongCloud SDK is not served by any registry): a message's content,
// sent as JSON under its object name (RC:TxtMsg, RC:ImgMsg, RC:FileMsg).
package io.rong.imlib.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent {
    public abstract String getObjectName();

    public abstract JSONObject encode() throws JSONException;
}
