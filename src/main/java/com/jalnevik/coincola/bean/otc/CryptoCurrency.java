/*
 * Lint-only set of allowed currency strings, each equal to its constant name, with ALL listed
 * alongside the coin codes. Retention is SOURCE, so none of it survives to runtime.
 */
package com.jalnevik.coincola.bean.otc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({CryptoCurrency.ALL, CryptoCurrency.BTC, CryptoCurrency.ETH,
        CryptoCurrency.USDT, CryptoCurrency.BCH, CryptoCurrency.XRP,
        CryptoCurrency.LTC, CryptoCurrency.EOS, CryptoCurrency.GUSD,
        CryptoCurrency.SOL, CryptoCurrency.DOGE, CryptoCurrency.TRUMP})
@Retention(RetentionPolicy.SOURCE)
public @interface CryptoCurrency {
    String ALL = "ALL";
    String BTC = "BTC";
    String ETH = "ETH";
    // A constant added here must also be listed in the @StringDef above, or lint will reject it
    // for annotated values.
    String USDT = "USDT",
    BCH = "BCH",
    XRP = "XRP",
    LTC = "LTC",
    GUSD = "GUSD",
    SOL = "SOL",
    EOS = "EOS",
    DOGE = "DOGE",
    TRUMP = "TRUMP";
}
