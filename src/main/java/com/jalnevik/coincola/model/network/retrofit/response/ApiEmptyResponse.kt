package com.jalnevik.coincola.model.network.retrofit.response

/**
 * API 成功且沒有返回值時的 response
 */
class ApiEmptyResponse<T> : ApiResponse<T>()
