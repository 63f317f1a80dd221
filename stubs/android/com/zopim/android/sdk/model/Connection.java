// Stand-in for Zopim chat's Connection (the Zendesk/Zopim chat SDK is not served by any registry): whether the
// chat session is connected.
package com.zopim.android.sdk.model;

public final class Connection {
    public enum Status { CONNECTED, DISCONNECTED }

    private final Status status;

    public Connection(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
