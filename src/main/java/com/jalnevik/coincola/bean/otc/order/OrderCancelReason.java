/*
 * Lists the reasons an order can be cancelled. Each constant carries the string resource that
 * holds its display text. getName returns that resource id, not the text itself, so callers must
 * still resolve it through Android resources before showing it.
 */
package com.jalnevik.coincola.bean.otc.order;

import androidx.annotation.StringRes;

import com.jalnevik.coincola.R;

/**
 * 订单取消原因
 */
public enum OrderCancelReason {
    UNSUITABLE_PRICE(R.string.order_cancel_reason_unsuitable_price),//价格不合适
    UN_RESPONSIVE(R.string.order_cancel_reason_un_responsive),//买方无应答
    HOW_TO_PAY(R.string.order_cancel_reason_how_to_pay),//买方对如何付款不清楚
    PAYMENT_PROBLEM(R.string.order_cancel_reason_payment_problem),//买方支付遇到问题
    WRONG_ORDER(R.string.order_cancel_reason_wrong_order),//卖方下错单
    HOW_TO_TRADE(R.string.order_cancel_reason_how_to_trade),//买方不清楚如何交易
    UN_WILLING_TRADE(R.string.order_cancel_reason_un_willing_trade),//卖方不想交易
    HOW_TO_OPERATE(R.string.order_cancel_reason_how_to_operate),//卖方不清楚如何操作
    OTHERS_ENDS_TRADE(R.string.order_cancel_reason_others_ends_trade),//其他原因结束交易
    ;


    /**
     * Set only by the constructor and never reassigned, so each constant keeps the same resource
     * id.
     */
    @StringRes
    private int name;

    OrderCancelReason(@StringRes int name) {
        this.name = name;
    }

    @StringRes
    public int getName() {
        return name;
    }
}
