package com.jalnevik.coincola.model.network.retrofit.response

/**
 * data class 沒有辦法繼承，改成 abstract class 讓其他 class 延伸使用
 */
abstract class BaseResponse<T> {

    abstract val data: T?

    abstract val success: Boolean

    /**
     * Only failed, ticket and tip responses set code; the others leave it null.
     */
    abstract val code: Int?

    abstract val message: String?
}
