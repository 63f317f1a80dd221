package com.jalnevik.coincola.bean.kyc

/**
 * Pairs a liveness task status with its result, which may be null.
 */
data class LivenessSubmitResponse(
    val task_status: String,           //活体状态
    val result: LivenessResult?
)
