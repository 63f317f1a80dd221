package com.jalnevik.coincola.bean.kyc

/**
 * @Desc 文件提交Response
 **/
data class DocumentSubmitResponse(
    val task_status: String
)
