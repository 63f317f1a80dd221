/*
 * Scene coupon list that skips unknown JSON fields; Jackson never fills parametersHash, so it
 * stays 0 unless code sets it after parsing.
 */
package com.jalnevik.coincola.model.network.retrofit.response.coupon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnevik.coincola.bean.coupons.SceneCouponBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SceneCouponResponse {
	public List<SceneCouponBean> coupons;
	@JsonIgnore
	public int parametersHash;//请求时申请的parametersHash
}
