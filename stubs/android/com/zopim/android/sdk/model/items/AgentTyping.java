// Stand-in for Zopim chat's AgentTyping (the Zendesk/Zopim chat SDK is not served by any registry).
package com.zopim.android.sdk.model.items;

public final class AgentTyping {
    private final boolean typing;

    public AgentTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isTyping() {
        return typing;
    }
}
