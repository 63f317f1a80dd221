/*
 * Ignores unknown JSON fields, so extra server keys do not fail parsing.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.ad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 发布/修改后，返回的广告id和启用状态
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdPublishResponse {
	public String id;
	public String status;//启用/禁用状态
}
