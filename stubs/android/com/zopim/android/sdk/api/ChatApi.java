// Stand-in for Zopim chat's ChatApi (the Zendesk/Zopim chat SDK is not served by any registry): one chat session.
package com.zopim.android.sdk.api;

import java.io.File;

public interface ChatApi {
    boolean hasEnded();

    void endChat();

    /** Adds a visitor message to the chat log; an ended session takes none. */
    void send(String message);

    /** Adds a file the visitor sends to the chat log; an ended session takes none. */
    void send(File file);
}
