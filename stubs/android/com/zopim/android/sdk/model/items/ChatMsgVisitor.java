// Stand-in for Zopim chat's ChatMsgVisitor (the Zendesk/Zopim chat SDK is not served by any registry): a message
// or a file the visitor sent.
package com.zopim.android.sdk.model.items;

import java.io.File;

public final class ChatMsgVisitor extends RowItem {
    private final String id;
    private final String message;
    private final File file;

    public ChatMsgVisitor(String id, String message) {
        this.id = id;
        this.message = message;
        this.file = null;
    }

    public ChatMsgVisitor(String id, File file) {
        this.id = id;
        this.message = null;
        this.file = file;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public File getFile() {
        return file;
    }
}
