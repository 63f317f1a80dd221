/*
 * Int codes for three wallet kinds. Without @Retention the annotation gets default CLASS
 * retention.
 */
package com.jalnevik.coincola.bean.wallet;

public @interface WalletType {

    /**
     * 币币钱包类型
     */
    int TYPE_EXCHANGE = 0;

    /**
     * OTC钱包类型
     */
    int TYPE_OTC = 1;

    /**
     * 金融钱包类型
     */
    int TYPE_MARGIN = 2;
}
