/*
 * String constants for wallet transaction categories, each value equal to its name. Several match
 * WalletDetailResponseType strings exactly. The annotation is kept only in source.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WalletTransactionType {
    String ALL = "ALL";  //所有
    String NETWORK_IN = "NETWORK_IN";  //平台外转入
    String PLATFORM_IN = "PLATFORM_IN";  //平台内转入
    String NETWORK_OUT = "NETWORK_OUT";  //平台外转出
    String PLATFORM_OUT = "PLATFORM_OUT";  //平台内转出
    String TRADE_IN = "TRADE_IN";  //买入
    String TRADE_OUT = "TRADE_OUT";  //卖出
    /**
     * One value covers both directions of OTC and exchange transfers.
     */
    String TRANSFER_BETWEEN_OTC_AND_EXCHANGE = "TRANSFER_BETWEEN_OTC_AND_EXCHANGE";  //OTC
    String TRADING_COMMISSION = "TRADING_COMMISSION";  //交易佣金
    String FEE = "FEE";  //手续费
    String CAMPAIGN = "CAMPAIGN";  //营销活动
    String COMBO = "COMBO";  //组合宝
    String USER_RED_PACKET = "USER_RED_PACKET";  //红包
    String BORROW = "BORROW";  //借币
    String REPAY = "REPAY";  //还款
    String CALCULATE_INTEREST = "CALCULATE_INTEREST";  //预计利息
    String DEDUCT_INTEREST = "DEDUCT_INTEREST";  //扣除利息
    String ASSET_TRANSFER = "ASSET_TRANSFER";  //资产转移
    String ACTIVITY_REWARD = "ACTIVITY_REWARD";  //参与营销活动获得的奖励 固定投资奖励
}
