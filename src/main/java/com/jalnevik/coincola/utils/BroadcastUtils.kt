/*
 * Sends app-private broadcasts through LocalBroadcastManager and registers receivers for them. A
 * receiver registered with several actions gets all of them through one IntentFilter and is
 * removed by a single unregister call. sendDelayed posts the send to the main looper and holds
 * only the application context until it fires.
 */
package com.jalnevik.coincola.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * App-private broadcasts ("broadcast_sign_out", "broadcast_nft_change" ...) through
 * LocalBroadcastManager: they never leave the process.
 */
object BroadcastUtils {

    @JvmStatic
    fun register(ctx: Context, receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter()
        // An empty actions list gives a filter that matches nothing.
        actions.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun unregister(ctx: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
    }

    @JvmStatic
    fun send(ctx: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
    }

    /**
     * Sends the action after delayMs, from the main thread.
     */
    @JvmStatic
    fun sendDelayed(ctx: Context, action: String, delayMs: Long) {
        // Only the application context is kept in the delayed task, so a short-lived activity
        // passed as ctx is not held for delayMs.
        val appContext = ctx.applicationContext
        Handler(Looper.getMainLooper()).postDelayed({ send(appContext, Intent(action)) }, delayMs)
    }
}
