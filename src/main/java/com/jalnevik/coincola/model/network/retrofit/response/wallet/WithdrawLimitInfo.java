/*
 * Holds a currency's limit info text; token_type may be null.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import androidx.annotation.Nullable;

public class WithdrawLimitInfo {
    public String crypto_currency;
    @Nullable
    public String token_type;
    public String limit_info;
}
