/*
 * After login, each start command launches one sequence on an IO coroutine. The sequence sends the
 * UI language to the server, stores OTC assets in UserSession, broadcasts and saves the wallet
 * currency, and reports the FCM push token. Each step catches its own errors, so one failed call
 * does not skip the later steps. The steps run strictly in order because every call suspends or
 * blocks before the next one starts. onDestroy cancels the shared scope, which ends any sequence
 * still running.
 */
package com.jalnevik.coincola.service

import android.app.Service
import android.content.Context
import android.content.Intent
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.presenter.LogHelper
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import session.UserSession

class DataAfterLoginService : Service() {

    override fun onBind(intent: Intent): Nothing? {
        return null
    }

    /**
     * A single scope is shared by every start command, so repeated starts can run sequences side
     * by side, and one cancel stops them all.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    // 当 Service 启动时调用，执行登录后的数据获取流程
    // 1. 更新语言到服务端
    // 2. 获取用户 OTC 资产，存入到本地缓存
    // 3. 获取钱包货币单位
    // 4. 上报用户push ID
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        scope.launch {
            doBackgroundTask()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private suspend fun doBackgroundTask() {
        Logger.i("cc-service", "onHandleWork: DataAfterLoginService")

        // The log helper is prepared before the network calls in this sequence.
        LogHelper.getInstance().prepare()

        try {
            RetrofitClient.instance.settingsApi.setLanguage(LocaleUtils.getApiLanguage())
        } catch (e: Throwable) {
            Logger.e("cc-service", e.message)
        }

        runCatching {
            // A null response becomes an exception through !!, which runCatching routes to
            // onFailure and logs.
            RetrofitClient.instance.walletKTApi.getOtcAssetList()!!
        }.onSuccess { response ->
            if (response.success) {
                val assetListResponse = response.data!!
                UserSession.getInstance().updateOtcAssets(assetListResponse.accounts)
            }
        }.onFailure { e ->
            Logger.e("cc-service", e.message)
        }

        //获取钱包货币单位
        getWalletCurrency()
        reportPushID()
    }

    private suspend fun getWalletCurrency() {
        // Currency ends up null when the response is null (the thrown exception is caught) or when
        // the data or currency field is null; in that case nothing is broadcast or saved.
        val currency = try {
            RetrofitClient.instance.userApi.getCurrency("WALLET")!!
                .data?.currency

        } catch (e: Throwable) {
            Logger.w("cc-service", e.message)
            null
        }

        if (currency != null) {
            val intent = Intent("broadcast_wallet_currency_change")
            intent.putExtra("CurrencyCode", currency)
            // Listeners get the new code under the key "CurrencyCode" before it is saved under
            // "WALLET".
            BroadcastUtils.send(applicationContext, intent)

            UserDataStore.saveCurrency("WALLET", currency)
        }
    }

    private suspend fun reportPushID() {

        try {
            // Tasks.await blocks this IO thread until Firebase returns the token, and it is not
            // allowed on the main thread.
            val tokenId = Tasks.await(FirebaseMessaging.getInstance().token)
            // The token is passed to the same three places, in the same order, as in the
            // receiver's onNewToken.
            EventTracker.setPushToken(tokenId)
            AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, tokenId)
            RetrofitClient.instance.configService().reportPushID("FCM", tokenId)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {

        @JvmStatic
        fun startService(context: Context) {
            try {
                val intent = Intent(context, DataAfterLoginService::class.java)
                // startService can throw when the app is not allowed to start a service, for
                // example from the background; the failure is only logged.
                context.startService(intent)
            } catch (e: Throwable) {
                Logger.i("cc-service", "DataAfterLoginService start Failure ${e.message}")
            }
        }
    }

}
