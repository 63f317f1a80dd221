package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 提示問題 API response
 */
class TipApiResponse<T>(
    val tip: String?,
    override val code: Int,
    override val message: String,
    override val data: T?
) : ApiResponse<T>(data = data, code = code, message = message)
