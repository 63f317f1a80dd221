package com.jalnevik.coincola.model.network.retrofit

import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.adapter.CCCallAdapterFactory
import com.jalnevik.coincola.model.network.retrofit.api.AdvertiseKTApi
import com.jalnevik.coincola.model.network.retrofit.api.AdvertisePublishApi
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.api.CouponApi
import com.jalnevik.coincola.model.network.retrofit.api.ExchangeKTApi
import com.jalnevik.coincola.model.network.retrofit.api.DownloadApi
import com.jalnevik.coincola.model.network.retrofit.api.KycApi
import com.jalnevik.coincola.model.network.retrofit.api.LoginRegisterApi
import com.jalnevik.coincola.model.network.retrofit.api.LoginRegisterKTApi
import com.jalnevik.coincola.model.network.retrofit.api.NftApi
import com.jalnevik.coincola.model.network.retrofit.api.OthersApi
import com.jalnevik.coincola.model.network.retrofit.api.RedPacketApi
import com.jalnevik.coincola.model.network.retrofit.api.SecurityApi
import com.jalnevik.coincola.model.network.retrofit.api.SecurityKTApi
import com.jalnevik.coincola.model.network.retrofit.api.SettingsApi
import com.jalnevik.coincola.model.network.retrofit.api.TradeKTApi
import com.jalnevik.coincola.model.network.retrofit.api.UploadApi
import com.jalnevik.coincola.model.network.retrofit.api.UserApi
import com.jalnevik.coincola.model.network.retrofit.api.UserKTApi
import com.jalnevik.coincola.model.network.retrofit.api.ValidateApi
import com.jalnevik.coincola.model.network.retrofit.api.WalletKTApi
import com.jalnevik.coincola.model.network.retrofit.api.WebKTApi
import com.jalnevik.coincola.model.network.retrofit.progress.ProgressInterceptor
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.TipApiResponse
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.webview.ColaWebViewLayout
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import session.UserSession

/**
 * The app's one HTTP client against ActivityContentHelper.baseUrl(): JSON through JsonUtils.mapper,
 * RxJava2 and suspend methods, CCHttpException for non-2xx answers and X-DProgress progress. It
 * holds every API and the coroutine request helpers.
 */
class RetrofitClient private constructor() {

    private val progressInterceptor = ProgressInterceptor()

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(progressInterceptor)
        .addInterceptor { chain ->
            // The app's headers on every call, and the signed-in user's token unless the call names one.
            val request = chain.request().newBuilder()
                .header("Accept-Language", LocaleUtils.getLanguage())
                .header("X-User-Agent", userAgent)
            val token = UserSession.getInstance().token
            if (token != null && chain.request().header("Authorization") == null) {
                request.header("Authorization", "Bearer $token")
            }
            chain.proceed(request.build())
        }
        .addInterceptor(TwoFactorInterceptor())
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ActivityContentHelper.baseUrl())
        .client(okHttpClient)
        .addConverterFactory(progressInterceptor)
        .addConverterFactory(JacksonConverterFactory.create(JsonUtils.mapper))
        .addCallAdapterFactory(CCCallAdapterFactory())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
    val advertiseApi: AdvertiseKTApi = retrofit.create(AdvertiseKTApi::class.java)
    val advertisePublishApi: AdvertisePublishApi = retrofit.create(AdvertisePublishApi::class.java)
    val couponApi: CouponApi = retrofit.create(CouponApi::class.java)
    val exchangeKTApi: ExchangeKTApi = retrofit.create(ExchangeKTApi::class.java)
    val kycApi: KycApi = retrofit.create(KycApi::class.java)
    val loginRegisterApi: LoginRegisterApi = retrofit.create(LoginRegisterApi::class.java)
    val loginRegisterKTApi: LoginRegisterKTApi = retrofit.create(LoginRegisterKTApi::class.java)
    val nftApi: NftApi = retrofit.create(NftApi::class.java)
    val redPacketApi: RedPacketApi = retrofit.create(RedPacketApi::class.java)
    val securityApi: SecurityApi = retrofit.create(SecurityApi::class.java)
    val securityKTApi: SecurityKTApi = retrofit.create(SecurityKTApi::class.java)
    val settingsApi: SettingsApi = retrofit.create(SettingsApi::class.java)
    val tradeKTApi: TradeKTApi = retrofit.create(TradeKTApi::class.java)
    val uploadApi: UploadApi = retrofit.create(UploadApi::class.java)
    val userApi: UserApi = retrofit.create(UserApi::class.java)
    val userKTApi: UserKTApi = retrofit.create(UserKTApi::class.java)
    val validateApi: ValidateApi = retrofit.create(ValidateApi::class.java)
    val walletKTApi: WalletKTApi = retrofit.create(WalletKTApi::class.java)
    val webKTApi: WebKTApi = retrofit.create(WebKTApi::class.java)

    private val othersApi: OthersApi = retrofit.create(OthersApi::class.java)
    private val downloadApi: DownloadApi = retrofit.create(DownloadApi::class.java)

    /**
     * How the app names itself to its own server's web pages (WebActivity's X-User-Agent): the
     * head of the WebView's user agent.
     */
    val userAgent: String
        get() = ColaWebViewLayout.userAgentHead()

    /**
     * The remote config, push, IP country, home summary, live news and other small endpoints.
     */
    fun configService(): OthersApi = othersApi

    /**
     * Downloads of files, images and the APK.
     */
    fun fileService(): DownloadApi = downloadApi

    /**
     * Runs block on the ApiService (its receiver and its argument) and unwraps the envelope: the
     * data on success, an ApiResponseException when success is false, otherwise what was thrown
     * (CCHttpException, IOException...). Null when the coroutine was cancelled, so neither
     * onSuccess nor onFailure runs.
     */
    suspend fun <T> request(block: suspend ApiService.(ApiService) -> ApiResponse<T>): Result<T>? = execute {
        val response = block(apiService, apiService)
        @Suppress("UNCHECKED_CAST")
        if (response.success) response.data as T else throw ApiResponseException(response)
    }

    /**
     * As request, but succeeds with the whole response, tip included.
     */
    suspend fun <T> requestWithTip(
        block: suspend ApiService.(ApiService) -> TipApiResponse<T>
    ): Result<TipApiResponse<T>>? = execute {
        block(apiService, apiService).also { if (!it.success) throw ApiResponseException(it) }
    }

    /**
     * What block returns or throws, as a Result; null when the coroutine was cancelled.
     */
    suspend fun <T> execute(block: suspend () -> T): Result<T>? = try {
        Result.success(block())
    } catch (e: CancellationException) {
        null
    } catch (e: Exception) {
        Result.failure(e)
    }

    companion object {
        @JvmStatic
        val instance: RetrofitClient by lazy { RetrofitClient() }

        /**
         * Writes body to file; false when that fails.
         */
        @JvmStatic
        fun saveFile(file: File, body: ResponseBody): Boolean = try {
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            Logger.e("RetrofitClient", "save %s failed: %s", file.name, e.message)
            false
        }
    }
}
