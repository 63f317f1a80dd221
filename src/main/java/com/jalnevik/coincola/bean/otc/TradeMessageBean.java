/*
 * A trade message holding display text and an avatar, identified by its hash string.
 */
package com.jalnevik.coincola.bean.otc;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class TradeMessageBean {
    public String hash;
    public String display_information;
    public String avatar;

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality uses the hash alone. TextUtils.equals treats two null hashes as equal, and any
        // object that is not a TradeMessageBean, null included, is unequal.
        if (obj instanceof TradeMessageBean) {
            return TextUtils.equals(hash, ((TradeMessageBean) obj).hash);
        }
        return false;
    }
}
