package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 處理單問題 API response
 */
class TicketIdApiResponse<T>(
    val ticket_id: String?,
    override val code: Int,
    override val message: String,
    override val data: T?
) : ApiResponse<T>(data = data, code = code, message = message)
