/*
 * Unpublishes an ACTIVE ad or republishes an ad with any other status, storing the chosen action
 * name in statusRef for the caller, and returns the outcome as a Result rather than throwing.
 */
package com.jalnevik.coincola.ui.ad.publish

import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * 广告上下架协程 - 用于广告上架/下架操作
 */
class PublishToggleCoroutine(
    private val status: String,
    private val statusRef: Ref.ObjectRef<String>,
    private val advertiseId: String
) {
    /**
     * 执行广告上下架操作
     */
    public suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        return kotlin.runCatching {
            val api = RetrofitClient.instance.advertiseApi
            val response = if (status == "ACTIVE") {
                // statusRef is set before the request, so it holds the attempted action even when
                // the call throws.
                statusRef.element = "unpublish"
                api.unpublishAdvertise(advertiseId)
            } else {
                statusRef.element = "republish"
                api.republishAdvertise(
                    advertiseId,
                    R.string.auth_face_challenge_before_operator_republish_ad
                )
            }
            // A missing response becomes an IOException; an unsuccessful one becomes an
            // ApiResponseException.
            if (response == null || !response.success) {
                throw response?.let { ApiResponseException(it) } ?: java.io.IOException("No response")
            }
            Unit
        }
    }
}
