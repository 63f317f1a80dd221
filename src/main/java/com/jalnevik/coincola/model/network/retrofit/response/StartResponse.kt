package com.jalnevik.coincola.model.network.retrofit.response

/**
 * 請求開始
 */
class StartResponse<T> : ApiResponse<T>()
