package com.jalnevik.coincola.bean.kyc

/**
 * Lists the supported liveness task types and an optional recommended one.
 */
data class LivenessTypeResponse(
    val types: List<String>, //支持任务类型
    val recommend_type: String?
)
