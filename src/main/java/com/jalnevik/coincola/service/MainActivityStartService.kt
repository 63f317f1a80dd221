/*
 * Runs startup background checks in a service and hands the resulting popups to the UI by
 * broadcast. Each start command launches doBackgroundTask on an IO coroutine scope, which the
 * service cancels in onDestroy. The task checks for a new version at most every four hours and
 * broadcasts any upgrade popup on its own. It checks the notification permission once per calendar
 * day and reads cached action pops for four positions. The permission prompt and the cached pops
 * are then sent together as one list broadcast.
 */
package com.jalnevik.coincola.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import com.jalnevik.coincola.bean.pops.PopupDialogInfoBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.CacheRepository
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.request.UpgradeRequest
import com.jalnevik.coincola.presenter.LogHelper
import com.jalnevik.coincola.utils.BroadcastUtils
import device.DeviceUtils
import session.UserSession
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 执行后台任务的 service
 */
class MainActivityStartService: Service() {

    companion object {
        private const val TAG = "MainActivityStartService"

        @JvmStatic
        fun start(context: Context) {
            // Any exception thrown by startService is caught and logged, so callers never see a
            // start failure.
            runCatching {
                val intent = Intent(context, MainActivityStartService::class.java)
                context.startService(intent)
            }.onFailure {
                Logger.i("cc-service", "$TAG start Failure ${it.message}")
            }
        }
    }


    /**
     * SupervisorJob keeps the scope usable after one launched task fails, so a later start command
     * can still launch a new one.
     */
    private val mScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        // Each start command launches a separate run, so repeated starts can run the task
        // concurrently.
        mScope.launch {
            doBackgroundTask()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private suspend fun doBackgroundTask() {
        Logger.i("cc-service", "onHandleWork: MainActivityStartWorker")

        val lastUpgradeCheckTime = DeviceUtils.getLastUpgradeCheckTime()
        // The threshold is 4*60*60*1000 = 14,400,000 ms. With a last check at 09:00, starts before
        // 13:00 skip the version request.
        if (System.currentTimeMillis() - lastUpgradeCheckTime > 4 * 60 * 60 * 1000) {
            val response = withContext(Dispatchers.IO) {
                // runCatching turns any request exception into a null response. The success branch
                // is then skipped and no check time is saved, so the next start tries again.
                runCatching {
                    RetrofitClient.instance.webKTApi.getNewVersionInfo(
                        UpgradeRequest.create(applicationContext).toRequestBody()
                    )
                }
            }.getOrNull()

            if (response?.success == true) {
                // The upgrade popup goes out immediately under the single extra "dialog_info",
                // separately from the list broadcast at the end.
                response.data?.apk?.let {
                    DeviceUtils.setLatestVersion(it.version)
                    // 更新版本
                    val info = PopupDialogInfoBean().apply {
                        this.position = "HOMEPAGE"
                        this.type = 1
                        this.obj = it
                    }
                    val intent = Intent("broadcast_popup_dialog")
                    intent.putExtra("dialog_info", info)
                    BroadcastUtils.send(applicationContext, intent)
                }
                // This runs on every successful response, even one with no apk, so the four-hour
                // wait applies either way.
                DeviceUtils.setLastUpgradeCheckTime(System.currentTimeMillis())
            }
        }
        // 需要弹的
        val dialogInfos = arrayListOf<PopupDialogInfoBean>()

        // 检查通知开关的状态
        val lastCheckTimestamp = DeviceUtils.getLastNotificationCheckTime()
        // The date comparison is done by TimeUtil.isSameDay, so this block runs only when the
        // stored check time falls on a different day from now.
        if (!TimeUtil.isSameDay(System.currentTimeMillis(), lastCheckTimestamp)) {
            val nm = NotificationManagerCompat.from(applicationContext)
            val enabled = nm.areNotificationsEnabled()
            if (!enabled) {
                dialogInfos.add(PopupDialogInfoBean().apply {
                    position = "OTC"
                    type = 3
                })
            }
            val cacheEnabled = DeviceUtils.getNotificationsEnabledCache()
            // 发生变化才上报
            if (cacheEnabled == null || cacheEnabled != enabled) {
                SensorsDataAPI.sharedInstance().profileSet("notifications_enabled", enabled)
            }
            DeviceUtils.setNotificationsEnabled(enabled)
        }
        // 同步 log
        if (UserSession.getInstance().isLoggedIn()) {
            LogHelper.getInstance().syncLog()
        }
        // 查询本地 action pop 信息
        val actionPopPositionTypes =
            listOf(
                "HOMEPAGE",
                "OTC",
                "EXCHANGE",
                "WALLET"
            )
        // Each cached entry becomes a type 4 popup that keeps its own position and priority.
        val tasks = CacheRepository.instance.getPopImages(actionPopPositionTypes)
        for (task in tasks) {
            val actionPop = PopupDialogInfoBean().apply {
                this.position = task.position
                this.priority = task.priority
                this.type = 4
                this.obj = task
            }
            dialogInfos.add(actionPop)
        }

        // All pending popups go out in one broadcast, and none is sent when the list is empty.
        if (dialogInfos.size > 0) {
            val intent = Intent("broadcast_popup_dialog")
            intent.putParcelableArrayListExtra("dialog_info_list", dialogInfos)
            BroadcastUtils.send(applicationContext, intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any task still running.
        mScope.cancel()
    }

}
