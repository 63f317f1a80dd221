/*
 * Generic envelope with a success flag, a code, a message and a typed payload; convertJS passes
 * the whole envelope, payload included, to JsonUtils.toJson.
 */
package com.jalnevik.coincola.model.network.retrofit.response;

import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class Response<T> implements JsConvertible {
	public boolean success;
	public int code;
	public String message;
	public T data;

	@Override
	public String convertJS() {
		return JsonUtils.toJson(this);
	}
}
