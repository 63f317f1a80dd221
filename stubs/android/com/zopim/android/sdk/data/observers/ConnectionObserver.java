// Stand-in for Zopim chat's ConnectionObserver (the Zendesk/Zopim chat SDK is not served by any registry): told
// the session's connection each time it changes.
package com.zopim.android.sdk.data.observers;

import com.zopim.android.sdk.model.Connection;

public interface ConnectionObserver {
    void update(Connection connection);
}
