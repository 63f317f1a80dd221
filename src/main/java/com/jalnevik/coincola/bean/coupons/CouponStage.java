/*
 * Lists the coupon status strings as a source-retained @StringDef, so lint can check annotated
 * strings while compiled code keeps only the constants.
 */
package com.jalnevik.coincola.bean.coupons;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 券状态
 * {@link StringDef}
 */
@StringDef({
        CouponStage.ACTIVE,
        CouponStage.IN_USE,
        CouponStage.USED,
        CouponStage.INACTIVE,
})
@Retention(RetentionPolicy.SOURCE)
public @interface CouponStage {
    String ACTIVE = "ACTIVE";// 可用
    String IN_USE = "IN_USE";// 使用中
    String USED = "USED";// 已使用
    String INACTIVE = "INACTIVE";// 待生效
}
