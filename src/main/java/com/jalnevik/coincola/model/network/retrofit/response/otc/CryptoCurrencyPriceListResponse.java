/*
 * Price entries for several crypto currencies against one currency and country code.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc;

import java.util.List;

public class CryptoCurrencyPriceListResponse {
    public String country_code;
    public String currency;
    public List<CryptoCurrencyPriceResponse> crypto_currency_prices;
}
