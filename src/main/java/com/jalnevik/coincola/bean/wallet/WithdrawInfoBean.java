/*
 * Holds one withdrawal request: address, optional tag, quantity and a timestamp. Equality and
 * hashing use only address, quantity and tag, so two requests that differ only in timeMillis count
 * as the same.
 */
package com.jalnevik.coincola.bean.wallet;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 资产提现
 */
public class WithdrawInfoBean {
    public String address;
    /**
     * Maps the JSON key address_tag onto this field; it may be null.
     */
    @JsonProperty("address_tag")
    @Nullable
    public String tag;
    public String quantity;
    public long timeMillis;

    public WithdrawInfoBean() {
    }

    public WithdrawInfoBean(String address, @Nullable String tag, String quantity, long timeMillis) {
        this.address = address;
        this.tag = tag;
        this.quantity = quantity;
        this.timeMillis = timeMillis;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // TextUtils.equals treats two nulls as equal, so requests that both lack a tag still
        // match.
        if (obj instanceof WithdrawInfoBean) {
            return TextUtils.equals(address, ((WithdrawInfoBean) obj).address)
                    && TextUtils.equals(quantity, ((WithdrawInfoBean) obj).quantity)
                    && TextUtils.equals(tag, ((WithdrawInfoBean) obj).tag);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash;
        // timeMillis is left out for the same reason.
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }
}
