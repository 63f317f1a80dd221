/*
 * Scene strings that tag which flow a request belongs to, spanning account actions, trading,
 * wallet, OTC and KYC country selection. Every value equals its constant name. Lint checks uses at
 * source level only, so a value added here must also be added to the StringDef list or annotated
 * code using it gets flagged.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 场景
 */
@StringDef({
        SceneType.REGISTER,
        SceneType.BIND_MOBILE,
        SceneType.REBIND_MOBILE,
        SceneType.RETRIEVING_PASSWORD,
        SceneType.LOGIN,
        SceneType.EXCHANGE,
        SceneType.MARGIN,
        SceneType.WALLET,
        SceneType.DEPOSIT,
        SceneType.WITHDRAW,
        SceneType.ALL,
        SceneType.OTC_GENERAL,
        SceneType.OTC_GIFT_CARD,
        SceneType.OTC_TRANSFER,
        SceneType.OTC_TRADE,
        SceneType.EXCHANGE_TRANSFER,
        SceneType.KYC_ISSUING_COUNTRY,
        SceneType.KYC_NATIONALITY,
})
@Retention(RetentionPolicy.SOURCE)
public @interface SceneType {
    String REGISTER = "REGISTER";
    String BIND_MOBILE = "BIND_MOBILE";
    String REBIND_MOBILE = "REBIND_MOBILE";
    String RETRIEVING_PASSWORD = "RETRIEVING_PASSWORD";
    String LOGIN = "LOGIN";
    String EXCHANGE = "EXCHANGE";
    String MARGIN = "MARGIN";
    String WALLET = "WALLET";
    String DEPOSIT = "DEPOSIT";
    String WITHDRAW = "WITHDRAW";
    // ALL shares its string with OrderSide.ALL but belongs to a separate set.
    String ALL = "ALL";
    String OTC_GENERAL="OTC_GENERAL";
    String OTC_GIFT_CARD="OTC_GIFT_CARD";
    String OTC_TRANSFER="OTC_TRANSFER";
    String OTC_TRADE="OTC_TRADE";
    String EXCHANGE_TRANSFER="EXCHANGE_TRANSFER";
    // The two KYC entries separate the country that issued a document from the user's nationality.
    String KYC_ISSUING_COUNTRY="KYC_ISSUING_COUNTRY";
    String KYC_NATIONALITY="KYC_NATIONALITY";
}
