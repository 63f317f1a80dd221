package com.jalnevik.coincola.bean.user

/**
 * 验证码 ID 数据模型
 */
data class CaptchaIDResponse(
    val captcha_id: String?
)
