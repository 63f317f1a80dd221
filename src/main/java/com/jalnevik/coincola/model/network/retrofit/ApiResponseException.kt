/*
 * Wraps an ApiResponse as an exception carrying its message, and exposes the response and its
 * code, or -1 when the code is null.
 */
package com.jalnevik.coincola.model.network.retrofit

import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse

class ApiResponseException(private val response: ApiResponse<*>) : Exception(response.message) {

    @JvmField
    val version = 1L

    fun getResponseCode(): Int {
        return response.code ?: -1
    }

    fun getResponse(): ApiResponse<*> {
        return response
    }

}
