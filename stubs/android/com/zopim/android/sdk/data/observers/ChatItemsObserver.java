// Stand-in for Zopim chat's ChatItemsObserver (the Zendesk/Zopim chat SDK is not served by any registry): told the
// whole chat log, in the order sent, each time it changes.
package com.zopim.android.sdk.data.observers;

import com.zopim.android.sdk.model.items.RowItem;

import java.util.Map;

public interface ChatItemsObserver {
    void updateChatItems(Map<String, RowItem> chatItems);
}
