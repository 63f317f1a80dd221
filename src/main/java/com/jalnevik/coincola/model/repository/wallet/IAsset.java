/*
 * Parcelable asset contract: lock and unlock with a LockItemBean, and return a string key.
 */
package com.jalnevik.coincola.model.repository.wallet;

import android.os.Parcelable;

import com.jalnevik.coincola.bean.wallet.LockItemBean;

public interface IAsset extends Parcelable {
    void lock(LockItemBean item);

    void unlocked(LockItemBean item);

    String getKey();
}
