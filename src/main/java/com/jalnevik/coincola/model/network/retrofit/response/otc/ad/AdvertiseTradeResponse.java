/*
 * Trade bean extended with an action type, an SMS code type and an array of validation names.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean;

public class AdvertiseTradeResponse extends AdvertiseTradeBean {
    public String action_type;
    public String sms_code_type;
    public String[] validations;
}
