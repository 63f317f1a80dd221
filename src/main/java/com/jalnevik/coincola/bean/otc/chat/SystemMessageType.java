/*
 * Upper-case string constants for system notification kinds. The three warning levels use the wire
 * values SEVERE, MODERATE and MILD, which differ from their constant names.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SystemMessageType {

    /**
     * 显示一段固定的TIPS
     */
    String SHOW_TIPS = "SHOW_TIPS";

    /**
     * 汽车人会推送的消息
     */
    String CYBERTRON = "CYBERTRON";

    /**
     * 内容审核广告的系统通知
     */
    String PUSH = "PUSH";
    /**
     * 违规警告的系统通知
     */
    String OCT_TRADE_WARNING = "SEVERE";
    /**
     * 存在风险警告的系统通知
     */
    String OTC_TRADE_SECURITY = "MODERATE";
    /**
     * 安全提示的系统通知
     */
    String OTC_TRADE_PROMPT = "MILD";
    /**
     * 充币的系统通知
     */
    String DEPOSIT = "DEPOSIT";
    /**
     * 邀请售卖码的系统通知
     */
    String INVITE = "INVITE";

    /**
     * Wire value BUY, the same literal that AdTradeItemBean.copyFromConversation compares a
     * conversation side against.
     */
    String OTC_TRADE_BUY = "BUY";

    /**
     * Wire value SELL for the opposite trade side.
     */
    String OTC_TRADE_SELL = "SELL";
    /**
     * 交易成功返佣的系统通知
     */
    String TRADE_COMMISSION = "TRADE_COMMISSION";

}
