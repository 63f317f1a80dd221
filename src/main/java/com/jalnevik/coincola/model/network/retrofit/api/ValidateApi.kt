/*
 * Suspending endpoints for rebinding the account email and for submitting and then polling a
 * manual identity review. Each call returns a nullable Response.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.bean.security.VerificationBean
import com.jalnevik.coincola.model.network.retrofit.response.Response
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * commitManualReview takes a raw RequestBody, so its content type and encoding come entirely from
 * the caller.
 */
interface ValidateApi {
    /**
     * newCode goes out as one_time_code and oldCode as old_one_time_code, so swapping the
     * arguments sends each code under the other name.
     */
    @FormUrlEncoded
    @POST("v1/email/rebind")
    suspend fun rebindEmail(
        @Field("email") email: String,
        @Field("one_time_code") newCode: String,
        @Field("old_one_time_code") oldCode: String
    ): Response<VerificationBean?>?

    @POST("user/auth/validate")
    suspend fun commitManualReview(@Body requestBody: RequestBody): Response<ReviewResultsBean?>?

    @FormUrlEncoded
    @POST("user/auth/validate/query")
    suspend fun queryManualReview(@Field("action_type") actionType: String): Response<ReviewResultsBean?>?
}
