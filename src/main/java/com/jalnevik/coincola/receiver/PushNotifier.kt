package com.jalnevik.coincola.receiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalnevik.coincola.R

/**
 * Shows a push as a system notification. A tap opens the app's screen for the push's redirect
 * link (as a VIEW of it within the app), or the app's start screen when it has none.
 */
object PushNotifier {

    private const val CHANNEL_ID = "general"

    /**
     * May be called off the main thread.
     */
    @JvmStatic
    fun show(context: Context, title: String?, body: String?, redirect: Uri?) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.push_channel_name))
                .build()
        )
        val intent = if (redirect != null) {
            Intent(Intent.ACTION_VIEW, redirect).setPackage(context.packageName)
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        }
        // Each push gets its own notification.
        val id = System.currentTimeMillis().toInt()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.notice_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        manager.notify(id, builder.build())
    }
}
