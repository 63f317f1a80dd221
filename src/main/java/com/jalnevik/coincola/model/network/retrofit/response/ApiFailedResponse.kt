package com.jalnevik.coincola.model.network.retrofit.response

/**
 * API 回傳的 response 失敗
 */
data class ApiFailedResponse<T>(
    override val code: Int,
    override val message: String,
    override val data: T?
) : ApiResponse<T>(data = data, code = code, message = message)
