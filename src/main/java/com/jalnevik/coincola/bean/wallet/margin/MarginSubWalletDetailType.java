/*
 * Declares the allowed margin sub-wallet detail types as string constants. Through @StringDef,
 * lint flags any other string passed where the annotation is applied. Source retention means
 * nothing is kept at runtime.
 */
package com.jalnevik.coincola.bean.wallet.margin;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        MarginSubWalletDetailType.NONE,
        MarginSubWalletDetailType.BORROW,
        MarginSubWalletDetailType.REPAY,
        MarginSubWalletDetailType.DEDUCT_INTEREST,
        MarginSubWalletDetailType.CALCULATE_INTEREST,
        MarginSubWalletDetailType.TRANSFER_TO_MARGIN,
        MarginSubWalletDetailType.TRANSFER_FROM_MARGIN,
        MarginSubWalletDetailType.TRANSFER_TO_EXCHANGE,
        MarginSubWalletDetailType.TRANSFER_FROM_EXCHANGE
})
@Retention(RetentionPolicy.SOURCE)
public @interface MarginSubWalletDetailType {
    String NONE = "NONE";//    空
    String BORROW = "BORROW";//	借贷
    String REPAY = "REPAY";//	偿还
    String DEDUCT_INTEREST = "DEDUCT_INTEREST";//	扣除利息
    String CALCULATE_INTEREST = "CALCULATE_INTEREST";//	计算利息
    // Each constant's value equals its own name, so the string sent or received matches the
    // identifier letter for letter.
    String TRANSFER_TO_MARGIN = "TRANSFER_TO_MARGIN";//	从币币账户 划转至 杠杆账户
    String TRANSFER_FROM_MARGIN = "TRANSFER_FROM_MARGIN";//	从杠杆账户 划转至 币币账户
    String TRANSFER_TO_EXCHANGE = "TRANSFER_TO_EXCHANGE";//	从杠杆账户 划转至 币币账户
    String TRANSFER_FROM_EXCHANGE = "TRANSFER_FROM_EXCHANGE";//	从币币账户 划转至 杠杆账户
}
