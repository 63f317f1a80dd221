package com.jalnevik.coincola.model.network.retrofit.api

import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.UpgradeResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.HomeConfigResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.PopImageConfigResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.UpdateModulesResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WebKTApi {

    /**
     * The body is UpgradeRequest.toRequestBody(): the installed version and the device.
     */
    @POST("w/wrapper/app/upgrade")
    suspend fun getNewVersionInfo(@Body body: RequestBody): ApiResponse<UpgradeResponse>

    @GET("w/wrapper/get_pops_config")
    suspend fun getPopsConfig(@Query("lang") lang: String): ApiResponse<PopImageConfigResponse>

    /**
     * The home screen's banners, entries and links in one language.
     */
    @GET("w/wrapper/get_home_config")
    suspend fun getHomeConfig(@Query("lang") lang: String): ApiResponse<HomeConfigResponse>

    /**
     * The hybrid web modules and their patches.
     */
    @GET("w/wrapper/hybrid/modules")
    suspend fun getUpdateModules(): ApiResponse<UpdateModulesResponse>
}
