package com.jalnevik.coincola.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.jalnevik.coincola.lib.utils.logger.Logger

/**
 * Starts screens. A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK; an Intent that
 * nothing can handle is logged instead of crashing the caller.
 */
object ActivityNavigator {

    private const val TAG = "cc-navigator"

    @JvmStatic
    fun start(ctx: Context, intent: Intent) {
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "no activity for %s", intent)
        }
    }

    @JvmStatic
    fun start(ctx: Context, screen: Class<out Activity>) = start(ctx, Intent(ctx, screen))

    @JvmStatic
    fun startForResult(activity: Activity, intent: Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "no activity for %s", intent)
        }
    }

    /**
     * The result is delivered to the fragment's onActivityResult, not its activity's.
     */
    @JvmStatic
    fun startForResultFromFragment(fragment: Fragment, intent: Intent, requestCode: Int) {
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "no activity for %s", intent)
        }
    }

    /**
     * Starts the app again from its launcher, on a new task.
     */
    @JvmStatic
    fun restart(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        start(activity, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * Opens the app's page in the store; without a store app, the store's web page.
     */
    @JvmStatic
    fun navigateToUpgrade(ctx: Context) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.packageName))
        if (market.resolveActivity(ctx.packageManager) != null) {
            start(ctx, market)
        } else {
            start(
                ctx,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.packageName)
                )
            )
        }
    }
}
