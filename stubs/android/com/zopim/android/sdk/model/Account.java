// Stand-in for Zopim chat's Account (the Zendesk/Zopim chat SDK is not served by any registry): whether the
// support account has agents online.
package com.zopim.android.sdk.model;

public final class Account {
    public enum Status { ONLINE, OFFLINE }

    private final Status status;

    public Account(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
