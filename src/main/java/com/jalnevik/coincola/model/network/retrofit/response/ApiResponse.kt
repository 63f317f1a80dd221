/*
 * Holds a request outcome's data, code, message, success flag and error, defaulting each to null
 * or false unless a subclass passes it.
 */
package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 基本 API response
 */
open class ApiResponse<T>(
    override val data: T? = null,
    override val code: Int? = null,
    override val message: String? = null,
    override val success: Boolean = false,
    open val error: Throwable? = null
) : BaseResponse<T>() {

    /**
     * The printed text leaves out success, so two responses that differ only in that flag print
     * the same.
     */
    override fun toString(): String {
        return "ApiResponse(data=$data, code=$code, message=$message, error=$error)"
    }
}
