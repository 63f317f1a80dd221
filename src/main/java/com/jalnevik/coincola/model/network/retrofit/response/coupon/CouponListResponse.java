/*
 * Holds a coupon list, its total count and the server's current timestamp.
 */
package com.jalnevik.coincola.model.network.retrofit.response.coupon;

import com.jalnevik.coincola.bean.coupons.CouponBean;

import java.util.List;

public class CouponListResponse {
	public List<CouponBean> coupons;
	public int total;
	public long current_timestamp;//当前服务器时间戳
}
