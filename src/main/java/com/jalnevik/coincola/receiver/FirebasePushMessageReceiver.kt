/*
 * Handles incoming Firebase push messages and token refreshes on top of the Rong push service. A
 * message whose data has push_type "GENERAL" is shown through PushNotifier, and every other
 * message goes to the parent handler. A new token is passed to the parent, the event tracker and
 * AppsFlyer uninstall tracking, and is then sent to the backend as a background report whose
 * result is ignored.
 */
package com.jalnevik.coincola.receiver

import android.net.Uri
import androidx.annotation.WorkerThread
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.RemoteMessage
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import io.rong.push.platform.google.RongFirebaseMessagingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebasePushMessageReceiver : RongFirebaseMessagingService() {

    private fun reportPushID(tokenId: String) {
        //上报pushID给我们的服务
        //上报结果无所谓
        ColaApplication.getApplication().applicationScope.launch(Dispatchers.IO) {
            // The report runs on the application-wide scope, so it can still finish after this
            // service callback returns; any error is swallowed.
            try {
                RetrofitClient.instance.configService().reportPushID("FCM", tokenId)
            } catch (e: Throwable) {
            }
        }
    }

    @WorkerThread
    override fun onMessageReceived(message: RemoteMessage) {
        Logger.d("cc-push", "message:" + message.data)
        // The constant is compared first, so a missing push_type key counts as not GENERAL and the
        // message goes to the Rong handling.
        if ("GENERAL" == message.data["push_type"]) {
            val notification = message.notification
            // The title and body are null for data-only messages; the redirect is parsed to a Uri
            // only when that key is present.
            PushNotifier.show(
                applicationContext,
                notification?.title,
                notification?.body,
                message.data["redirect"]?.let { Uri.parse(it) }
            )
        } else {
            super.onMessageReceived(message)
        }
    }

    @WorkerThread
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.d("cc-push", "firebase token:$token")
        EventTracker.setPushToken(token)
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        reportPushID(token)
    }
}
