/*
 * Upper-case string constants for the chat participant roles of seller, buyer and customer
 * service.
 */
package com.jalnevik.coincola.bean.otc.chat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageRoleType {
    /**
     * 卖家
     */
    String SELLER = "SELLER";

    /**
     * 买家
     */
    String BUYER = "BUYER";

    /**
     * 客服
     */
    String CUSTOMER_SERVICE = "CUSTOMER_SERVICE";

}
