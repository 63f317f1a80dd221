/*
 * Gives every screen that extends it shared behaviour: a locale-wrapped context and font-scale
 * setup at creation, a content-attach hook after each setContentView, a reusable loading dialog,
 * guarded toasts and an in-app banner for pushed messages. The message receiver is registered in
 * onResume and unregistered in onPause, so banners appear only while the screen is in the
 * foreground, and subclasses can opt out through shouldRegisterReceiver. onPause also cancels
 * pending toasts and marks the notification helper inactive, while tapping a banner marks it
 * active again before routing to the message's redirect.
 */
package com.jalnevik.coincola.support.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.bean.otc.notification.NotificationBean
import com.jalnevik.coincola.lib.share.ShareFileManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.LoadingDialog
import com.jalnevik.coincola.view.notification.NotificationHelper
import com.jalnevik.coincola.view.notification.NotificationListener
import com.jalnevik.coincola.view.toast.CustomToast
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

open class BaseActivity : RxAppCompatActivity() {
    /**
     * Reacts only to the broadcast_message_received action; it reads the NotificationBean extra
     * and shows its title and content as a banner whose tap handler opens the message.
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            if (TextUtils.equals("broadcast_message_received", intent.action)) {
                val bean =
                    intent.getParcelableExtra<NotificationBean>("NotificationBean")
                NotificationHelper.show(this@BaseActivity, bean!!.title, bean.content) { listener ->
                    openNotification(this@BaseActivity, bean, listener)
                }
            }
        }

        private fun openNotification(
            activity: BaseActivity,
            bean: NotificationBean,
            listener: NotificationListener
        ) {
            // Marks the helper active before routing; onPause sets it back to false.
            NotificationHelper.setActive(true)
            UrlRouter.open(activity, bean.redirect)
        }
    }
    private var loadingDialog: LoadingDialog? = null

    /**
     * Subclasses return false to skip both the register in onResume and the unregister in onPause;
     * the two calls check it separately, so it should return the same value across a resume and
     * pause pair.
     */
    protected open fun shouldRegisterReceiver(): Boolean {
        return true
    }

    fun showToast(message: CharSequence?) {
        // Null or empty text, or a destroyed activity, shows nothing; errors from building the
        // toast are reported rather than thrown.
        if (message == null || message.length == 0 || isDestroyed) {
            return
        }
        try {
            CustomToast.makeText(this, message!!, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    fun showLoadingDialog() {
        // The dialog is created on first use, and the same instance is reused by both show
        // methods.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        loadingDialog!!.show()
    }

    fun showLoadingDialogWithMessage(@StringRes messageId: Int) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        loadingDialog!!.setMessage(messageId)
        loadingDialog!!.show()
    }

    fun dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemUtils.configFontScale(this, resources)
    }

    override fun onDestroy() {
        // The dialog is closed before the activity is torn down, and the shared files are cleared
        // after super.onDestroy.
        dismissLoadingDialog()
        super.onDestroy()
        ShareFileManager.getInstance().clear()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        ActivityContentHelper.instance.attach(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        ActivityContentHelper.instance.attach(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.wrapContext(newBase))
    }

    override fun onPause() {
        super.onPause()
        CustomToast.cancelAll()
        if (shouldRegisterReceiver()) {
            BroadcastUtils.unregister(this, messageReceiver)
        }
        NotificationHelper.setActive(false)
    }

    override fun onResume() {
        super.onResume()
        if (shouldRegisterReceiver()) {
            BroadcastUtils.register(this, messageReceiver, "broadcast_message_received")
        }
    }
}
