package com.jalnevik.coincola.sdk

import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ZendeskRequestsApi
import com.jalnevik.coincola.support.JsonUtils
import com.zopim.android.sdk.api.ZopimChatApi
import com.zopim.android.sdk.model.VisitorInfo
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import session.UserSession

/**
 * Customer service: the Zendesk requests (tickets) API on the app's host, and who the visitor of
 * the support chat is.
 */
class SdkHelper private constructor() {

    /**
     * The Zendesk answers are plain Zendesk JSON, not the app's envelope, so they get a Retrofit of
     * their own on the app's HTTP client.
     */
    @JvmField
    val zendeskApi: ZendeskRequestsApi = Retrofit.Builder()
        .baseUrl(ActivityContentHelper.baseUrl())
        .client(RetrofitClient.instance.okHttpClient)
        .addConverterFactory(JacksonConverterFactory.create(JsonUtils.mapper))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ZendeskRequestsApi::class.java)

    companion object {
        private val helper by lazy { SdkHelper() }

        @JvmStatic
        fun getInstance(): SdkHelper = helper

        /**
         * A visitor who is not signed in chats under the contact info they gave.
         */
        @JvmStatic
        fun setVisitorInfo(info: String) {
            ZopimChatApi.setVisitorInfo(VisitorInfo.Builder().name(info).build())
        }

        /**
         * After sign-in the user chats under their own name and email.
         */
        @JvmStatic
        fun trackLogin() {
            val session = UserSession.getInstance()
            val name = session.nickname.ifEmpty { session.username }
            ZopimChatApi.setVisitorInfo(VisitorInfo.Builder().name(name).email(session.email).build())
        }

        /**
         * After sign-out the chat has no visitor until one is given; the user's chat ends.
         */
        @JvmStatic
        fun logout() {
            ZopimChatApi.setVisitorInfo(VisitorInfo.Builder().build())
        }
    }
}
