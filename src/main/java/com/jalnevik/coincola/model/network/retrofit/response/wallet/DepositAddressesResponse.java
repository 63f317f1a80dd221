/*
 * Holds deposit address entries and a total count read from the response.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.DepositAddressBean;

import java.util.List;

public class DepositAddressesResponse {
    public List<DepositAddressBean> addresses;
    public int total;
}
