/*
 * String ids of guide popups and floating layers, kept as source-only constants checked by lint
 * through @StringDef. Each value is its constant name in lowercase, unlike the uppercase values in
 * the other popup constant sets.
 */
package com.jalnevik.coincola.bean.pops;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({//定义注解接受的类型
        PopupId.OTC_ACCOUNT_FLOATED_LAYER_GUIDE_FIRST_ASSET,
        PopupId.GUIDE_TRADE_TRANSFER_TO_MARGIN_FIRST,
        PopupId.GUIDE_TRADE_TRANSFER_TO_MARGIN_NO_FIRST,
        PopupId.EXCHANGE_TUTORIAL_NO_PLACE_ORDER
})
@Retention(RetentionPolicy.SOURCE)//指定注解只保存在源码中
public @interface PopupId {
    String OTC_ACCOUNT_FLOATED_LAYER_GUIDE_FIRST_ASSET = "otc_account_floated_layer_guide_first_asset";//OTC首次资产引导浮层
    String GUIDE_TRADE_TRANSFER_TO_MARGIN_FIRST = "guide_trade_transfer_to_margin_first";//首次交易账户划转至杠杆账户引导弹窗
    String GUIDE_TRADE_TRANSFER_TO_MARGIN_NO_FIRST = "guide_trade_transfer_to_margin_no_first";//非首次交易账户划转至杠杆账户引导弹窗
    String EXCHANGE_TUTORIAL_NO_PLACE_ORDER = "exchange_tutorial_no_place_order";//交易引导教程(未下单过)弹窗
}
