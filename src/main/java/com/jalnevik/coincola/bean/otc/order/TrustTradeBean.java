/*
 * Holds one trade between a seller and a buyer as public fields, with no logic. Amounts and price
 * are BigDecimal, so values keep their exact decimal scale.
 */
package com.jalnevik.coincola.bean.otc.order;

import com.jalnevik.coincola.bean.otc.OldPaymentProvider;
import com.jalnevik.coincola.bean.otc.RawStage;
import com.jalnevik.coincola.bean.otc.Stage;
import com.jalnevik.coincola.bean.user.ChatUserBean;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 买卖交易信息
 */
public class TrustTradeBean {
    public String id;
    public String crypto_currency;
    public BigDecimal quantity;
    public String currency;
    public BigDecimal amount;
    public String chat_id;
    public String created;
    public BigDecimal price;
    public Stage stage;
    public RawStage raw_stage;
    /**
     * No list is created by default, so this stays null until it is assigned.
     */
    public ArrayList<OldPaymentProvider> payment_providers;
    public ChatUserBean seller;
    public ChatUserBean buyer;
}
