package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 請求結束
 */
class FinishResponse<T> : ApiResponse<T>()
