// Stand-in for Zopim chat's ChatMsgVisitor (the Zendesk/Zopim chat SDK is not served by any registry): a message
// the visitor sent.
package com.zopim.android.sdk.model.items;

public final class ChatMsgVisitor extends RowItem {
    private final String id;
    private final String message;

    public ChatMsgVisitor(String id, String message) {
        this.id = id;
        this.message = message;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
