/*
 * String constants naming wallet detail record types, each value equal to its constant name. The
 * annotation is kept only in source. Several values share their strings with TransferType and
 * WalletTransactionType, so a value from one can be compared with equals against the other.
 */
package com.jalnevik.coincola.bean.wallet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WalletDetailResponseType {
    String BUY = "BUY";  //购买
    String SELL = "SELL";  //卖出
    String USER_RED_PACKET_SEND = "USER_RED_PACKET_SEND";  //发送红包 成功
    String USER_RED_PACKET_RECEIVE = "USER_RED_PACKET_RECEIVE";  //接受红包 成功
    /**
     * These four strings match the deposit and withdrawal constants in TransferType.
     */
    String EXTERNAL_WITHDRAW = "EXTERNAL_WITHDRAW";  //平台外转出
    String EXTERNAL_DEPOSIT = "EXTERNAL_DEPOSIT";  //平台外转入
    String INTERNAL_WITHDRAW = "INTERNAL_WITHDRAW";  //平台内转出
    String INTERNAL_DEPOSIT = "INTERNAL_DEPOSIT";  //平台内转入
    String COMBO_INCOME = "COMBO_INCOME";  //组合宝收入
    String COMBO_OUTCOME = "COMBO_OUTCOME";  //组合宝支出
    /**
     * The four TRANSFER_ values split OTC and exchange movements by direction, where
     * WalletTransactionType has a single value covering both directions.
     */
    String TRANSFER_FROM_EXCHANGE = "TRANSFER_FROM_EXCHANGE";  //从legal转入到otc
    String TRANSFER_FROM_OTC = "TRANSFER_FROM_OTC";  //从otc转出到to legal
    String TRANSFER_TO_EXCHANGE = "TRANSFER_TO_EXCHANGE";  //从otc转入到legal
    String TRANSFER_TO_OTC = "TRANSFER_TO_OTC";  //从legal转出到to otc
    String NONE = "NONE";
    String ADMIN_REWARD = "ADMIN_REWARD";  //管理员奖励
    String ACTIVITY_REWARD = "ACTIVITY_REWARD";  //参与营销活动获得的奖励
    String CAMPAIGN_INCOME = "CAMPAIGN_INCOME";  //参与营销活动转入
    String CAMPAIGN_OUTCOME = "CAMPAIGN_OUTCOME";  //参与营销活动转出
    /**
     * BORROW, REPAY and the two interest values share their strings with WalletTransactionType.
     */
    String BORROW = "BORROW";  //借币
    String REPAY = "REPAY";  //还款
    String TRANSFER_FROM_MARGIN = "TRANSFER_FROM_MARGIN";  //从金融账户转入
    String TRANSFER_TO_MARGIN = "TRANSFER_TO_MARGIN";  //转出至金融账户
    String CALCULATE_INTEREST = "CALCULATE_INTEREST";  //预计利息
    String DEDUCT_INTEREST = "DEDUCT_INTEREST";  //扣除利息
    String ASSET_TRANSFER = "ASSET_TRANSFER";  //资产转移
    String TRADING_COMMISSION = "TRADING_COMMISSION";  //交易佣金
    String USER_RED_PACKET_REFUND = "USER_RED_PACKET_REFUND";  //红包退款

}
