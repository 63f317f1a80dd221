/*
 * Wraps the address book entries returned under the addresses key.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.AddressBookBean;

import java.util.ArrayList;

public class WithdrawAddressResponse {
    public ArrayList<AddressBookBean> addresses;
    
}
