// Stand-in for Zopim chat's RowItem (the Zendesk/Zopim chat SDK is not served by any registry): one row of the chat
// log, keyed by its id.
package com.zopim.android.sdk.model.items;

public abstract class RowItem {
    public abstract String getId();
}
