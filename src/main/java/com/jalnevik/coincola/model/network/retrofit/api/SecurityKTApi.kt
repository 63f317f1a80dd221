/*
 * Declares a single Retrofit call that fetches the user's security switch states as a list of
 * SecurityVerificationBean, using a POST with no body.
 */
package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import java.util.ArrayList
import retrofit2.http.POST

interface SecurityKTApi {
    @POST("validation/switch/status")
    suspend fun getUserSecurityStatus(): ApiResponse<ArrayList<SecurityVerificationBean>>?
}
