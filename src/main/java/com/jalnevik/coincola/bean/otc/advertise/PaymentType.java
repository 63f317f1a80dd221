/*
 * Source-retained String constraint listing the payment methods lint accepts for annotated values:
 * bank and transfer methods, cash, online wallets and many retail and gaming gift cards. At
 * runtime only the constants remain, as plain String fields compared with equals.
 */
package com.jalnevik.coincola.bean.otc.advertise;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lint checks a value against this list, not against the constants declared below, so a new
 * constant must be added in both places before annotated code accepts it.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({PaymentType.NATIONAL_BANK, PaymentType.SEPA, PaymentType.CASH_DEPOSIT, PaymentType.WESTERN_UNION, PaymentType.MONEYGRAM,
        PaymentType.ALIPAY, PaymentType.PAYPAL, PaymentType.WECHAT_PAY, PaymentType.KAKAO_PAY, PaymentType.PAYTM, PaymentType.GOOGLE_PLAY_GIFT_CARD,
        PaymentType.APP_STORE, PaymentType.ITUNES_GIFT_CARD, PaymentType.NETFLIX, PaymentType.STEAM_WALLET_GIFT_CARD, PaymentType.XBOX,
        PaymentType.AMAZON_GIFT_CARD, PaymentType.TARGET, PaymentType.WALMART_GIFT_CARD, PaymentType.OFFGAMERS_COM, PaymentType.NIKE, PaymentType.SEPHORA_GIFT_CARD,
        PaymentType.NORDSTROM, PaymentType.GAMESTOP, PaymentType.EBAY_GIFT_CARD, PaymentType.MACY, PaymentType.SAKS_FIFTH_AVENUE,
        PaymentType.ADVCASH, PaymentType.CASH, PaymentType.EPAY, PaymentType.MYVANILLA, PaymentType.PERFECT_MONEY, PaymentType.PAYEER, PaymentType.ONEVANILLA, PaymentType.PLAYSTATION_NETWORK})
public @interface PaymentType {
    // All constants form one comma-separated String declaration. Fields of an annotation type are
    // implicitly public static final, so each is a compile-time constant usable in switch cases.
    String NATIONAL_BANK = "NATIONAL_BANK", //银行卡
            SEPA = "SEPA", //汇款转账
            CASH_DEPOSIT = "CASH_DEPOSIT", //银行柜台webmoney
            WESTERN_UNION = "WESTERN_UNION", //西联
            MONEYGRAM = "MONEYGRAM", //速汇金
            ALIPAY = "ALIPAY", //支付宝
            PAYPAL = "PAYPAL", //贝宝
            WECHAT_PAY = "WECHAT_PAY", //微信支付
            KAKAO_PAY = "KAKAO_PAY", //Kakao pay
            PAYTM = "PAYTM", //Paytm
            GOOGLE_PLAY_GIFT_CARD = "GOOGLE_PLAY_GIFT_CARD", //谷歌游戏商店购物卡
            APP_STORE = "APP_STORE", //苹果应用商店购物卡
            ITUNES_GIFT_CARD = "ITUNES_GIFT_CARD", //苹果iTunes
            NETFLIX = "NETFLIX", //Netflix
            STEAM_WALLET_GIFT_CARD = "STEAM_WALLET_GIFT_CARD", //Steam
            XBOX = "XBOX", //XBOX 游戏礼品卡
            AMAZON_GIFT_CARD = "AMAZON_GIFT_CARD", //亚马逊用户购物卡
            TARGET = "TARGET", //TARGET 购物卡
            WALMART_GIFT_CARD = "WALMART_GIFT_CARD", //沃尔玛购物卡
            OFFGAMERS_COM = "OFFGAMERS_COM", //OFFGAMERS.COM Gift Card
            NIKE = "NIKE", //Nike Card
            SEPHORA_GIFT_CARD = "SEPHORA_GIFT_CARD", //Sephora Card
            NORDSTROM = "SEPHORA_GIFT_CARD",
            GAMESTOP = "GAMESTOP", //GameStop Card
            EBAY_GIFT_CARD = "EBAY_GIFT_CARD", //EBay Card
            MACY = "MACY", //Macy Card
            SAKS_FIFTH_AVENUE = "SAKS_FIFTH_AVENUE", //Saks Fifth Avenue Card
            ADVCASH = "ADVCASH",
            CASH = "CASH",
            EPAY = "EPAY",
            MYVANILLA="MYVANILLA",
            PERFECT_MONEY="PERFECT_MONEY",
            PAYEER="PAYEER",
            ONEVANILLA="ONEVANILLA",
            PLAYSTATION_NETWORK="PLAYSTATION_NETWORK",
            OTHER = "OTHER" ; //其它
}
