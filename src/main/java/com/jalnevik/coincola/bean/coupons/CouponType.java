/*
 * Limits coupon type strings to AWARD or DISCOUNT for lint checks; the beans store the raw value
 * in their coupon_type field.
 */
package com.jalnevik.coincola.bean.coupons;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 券类型
 * {@link StringDef}
 */
@StringDef({
        CouponType.AWARD,
        CouponType.DISCOUNT,
})
@Retention(RetentionPolicy.SOURCE)
public @interface CouponType {
    String AWARD = "AWARD";// 奖励
    String DISCOUNT = "DISCOUNT";// 优惠
}
