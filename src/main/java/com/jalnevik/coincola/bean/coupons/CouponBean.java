package com.jalnevik.coincola.bean.coupons;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 券
 */
public class CouponBean {
    /**
     * 券编号
     */
    public String coupon_id;
    /**
     * 券类型 {@link CouponType}
     */
    public String coupon_type;
    /**
     * 折扣
     * 类型为DISCOUNT时返回
     */
    @Nullable
    public String award_discount;
    /**
     * 奖励币种
     * 类型为AWARD时返回
     */
    @Nullable
    public String award_crypto_currency;
    /**
     * 奖励金额
     * 类型为AWARD时返回
     */
    @Nullable
    public String award_amount;
    /**
     * 券状态 {@link CouponStage}
     */
    public String status;
    /**
     * 生效开始时间
     * 毫秒时间戳
     */
    public long validity_begin;
    /**
     * 生效结束时间
     * 毫秒时间戳
     */
    public long validity_end;
    /**
     * 券领取入口链接
     */
    public String url;
    /**
     * 券创建时间
     */
    public long created;
    /**
     * 用户规则内容
     */
    public String user_rule_content;
    /**
     * 交易对象规则内容
     */
    public String target_object_rule_content;
    /**
     * 交易规则内容
     */
    public String trade_rule_content;

    // 列表项是否展开（仅内存中）
    @JsonIgnore
    public boolean isExpanding = false;
}
