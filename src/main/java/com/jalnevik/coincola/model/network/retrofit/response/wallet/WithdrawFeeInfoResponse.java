/*
 * Wraps a list of withdraw fee info entries read from withdraw_fee_infos.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.WithdrawFeeInfoBean;

import java.util.List;

public class WithdrawFeeInfoResponse {
   public List<WithdrawFeeInfoBean> withdraw_fee_infos;
}
