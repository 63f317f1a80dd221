package com.jalnevik.coincola.utils

import android.content.Context
import com.jalnevik.coincola.bean.otc.advertise.GiftCardTagBean
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

/**
 * The tags a gift-card ad can carry. The server's list is kept after the first load.
 */
class GiftCardTagRepository private constructor() {

    @Volatile
    private var tags: List<GiftCardTagBean>? = null

    /**
     * The tags, named by the server. A refusal throws ApiResponseException with its message.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun getGiftCardTags(ctx: Context): List<GiftCardTagBean> {
        tags?.let { return it }
        val response = RetrofitClient.instance.advertiseApi.getGiftCardTagList()
            ?: throw IllegalStateException("no answer for the gift card tags")
        if (!response.success) throw ApiResponseException(response)
        return response.data?.tags.orEmpty().also { tags = it }
    }

    companion object {
        private val instance = GiftCardTagRepository()

        @JvmStatic
        fun getInstance(): GiftCardTagRepository = instance
    }
}
