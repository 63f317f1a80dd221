package com.jalnevik.coincola.model.network.retrofit.response.login

/**
 * 第三方登入返回值
 */
data class OauthResponse(
    val id: String,
    val name: String,
    val email: String,
    val avatar: String?,
    val language: String,
    val time_zone: String,
    val can_rename: Boolean,
    val access_token: String
)
