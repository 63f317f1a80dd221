package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.event.AppEventBus
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.sdk.ImSdkHub
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.GestureUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import databinding.BottomInputBinding
import databinding.OrderDetailBinding
import device.DeviceUtils
import io.reactivex.disposables.Disposable
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(),
    ImCacheListener, ImConnectionListener, Injectable,
    PaymentPasswordDialog.PasswordInputListener {

    @Inject
    lateinit var imDataSource: ImRepository
    private val viewModel: ViewModel by viewModels()
    private lateinit var conversation: Conversation
    private var advertiseDetail: AdvertiseDetailBean? = null
    private var tradeBean: AdvertiseTradeBean? = null

    private var countdownDisposable: Disposable? = null

    private var isActive = false
    private var chatId: String? = null

    private var fixedHeight: Int = 0
    private var minKeyboardHeight: Int = 0
    private var photoFile: File? = null
    private lateinit var rxPermissions: RxPermissions
    private var currentInputMode: Int = 0
    private lateinit var handler: ActivityHandler
    private lateinit var gestureDetector: GestureDetectorCompat
    private var messageAdapter2: MessageAdapter? = null
    private var highLight: HighLight? = null
    private var messageAdapter: OrderPresenter2? = null
    private var connectionStatusReceiver = object : BroadcastReceiver() {
        // The intent's contents are ignored; the current status is read from ImSdkHub each time.
        override fun onReceive(context: Context?, intent: Intent?) {
            handleConnectionStatus(ImSdkHub.getInstance().connectionStatus)
        }
    }
    private var countdownTimer: Timer? = null
    private var paymentDialog: PaymentPasswordDialog? = null
    private var countdownSeconds: Long = 0 // 倒计时总秒数
    private var countdownEndTime: Long = 0 // 倒计时结束时间戳

    override fun onChatUpdated(chatId: String) {
        if (TextUtils.equals(conversation.chatId, chatId)) {
            loadAdvertisement()
        }
    }

    override fun enableSwipeBack(): Boolean {
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back in a non-zero input mode first returns to mode 0 and only leaves the screen from
        // mode 0.
        if (currentInputMode == 0) {
            super.onBackPressed()
        } else {
            switchInputMode(0)
        }
    }

    /**
     * The first status is applied directly because the listener and the broadcast receiver only
     * report later changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 创建手势检测器
        gestureDetector = GestureUtils.createDetector(this, object : SimpleGestureListener() {
            // Any fling or tap calls handlePhotoAction(0) and returns false, so the gesture is not
            // consumed and other handlers still see it.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                handlePhotoAction(0)
                return false
            }
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                handlePhotoAction(0)
                return false
            }
        })
        fixedHeight = DeviceUtils.getFixedHeight()
        // One third of the second value from getScreenDisplay, e.g. 2400 gives 800.
        minKeyboardHeight = SystemUtils.getScreenDisplay(this)[1] / 3
        handler = ActivityHandler(this, this.getMainLooper())
        rxPermissions = RxPermissions(this)
        // Restores the photo path saved in onSaveInstanceState; a missing or empty path leaves
        // photoFile null.
        if (savedInstanceState != null) {
            val path = savedInstanceState.getString("take_photo_path")
            if (!TextUtils.isEmpty(path)) {
                photoFile = path?.let { File(it) }
            }
        }
        setupMessageList()
        initData()

        val eventBus = AppEventBus.getInstance()
        eventBus.register(this)
        ImSdkHub.getInstance().setConnectionListener(this)
        val connectionStatus = ImSdkHub.getInstance().connectionStatus
        handleConnectionStatus(connectionStatus)
        BroadcastUtils.register(this, connectionStatusReceiver, "broadcast_im_connection_status_changed")
    }

    override fun onDestroy() {
        AppEventBus.getInstance().unregister(this)
        ImSdkHub.getInstance().setConnectionListener(null)
        BroadcastUtils.unregister(this, connectionStatusReceiver)

        // Stopping the timer and clearing handler messages keeps ticks and the delayed reload from
        // running after destruction.
        countdownTimer?.let { timer ->
            timer.cancel()
            countdownTimer = null
        }
        handler.removeCallbacksAndMessages(null)

        // 发送广播通知订单状态已更改
        BroadcastUtils.send(this, "broadcast_otc_order_change")

        countdownDisposable?.let{
            it.dispose()
        }
        super.onDestroy()
    }

    /**
     * Holds the activity weakly so pending messages do not keep a finished activity alive.
     */
    private class ActivityHandler(activity: OrderDetailActivity,
                                  looper: Looper) : Handler(looper) {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Each message with what == 1 is one countdown tick; the activity is skipped once it
            // is gone or destroyed.
            if (msg.what == 1) {
                val activity = activityRef.get()
                if (activity != null && !activity.isDestroyed) {
                    if (activity.countdownSeconds > 0) {
                        // For example, 125 seconds shows as "02:05".
                        val minutesValue = activity.countdownSeconds / 60
                        val secondsValue = activity.countdownSeconds % 60
                        val binding = activity.getExpandBinding()
                        binding?.countdownText?.let { textView ->
                            val minutes = String.format(Locale.getDefault(), "%02d", minutesValue)
                            val seconds = String.format(Locale.getDefault(), "%02d", secondsValue)
                            textView.setText(String.format("%s:%s", minutes, seconds))
                        }
                    } else {
                        // At zero or below the order is marked expired locally, and the real state
                        // is reloaded two seconds later.
                        activity.tradeBean!!.stage = Stage.EXPIRED
                        activity.tradeBean!!.raw_stage = RawStage.EXPIRED
                        activity.updateTradeBean(activity.tradeBean!!)
                        postDelayed({ activity.reloadOrderInfo() }, 2000L)
                    }

                    // Runs after both branches, so the count keeps falling once it has reached
                    // zero.
                    activity.countdownSeconds--
                }
            }
        }
    }

    override fun onMessageReceived(conversation: Conversation, message: MessageEntity) {
        // Only messages for the open conversation are handled, and they are handled on the UI
        // thread whatever thread delivered them.
        if (TextUtils.equals(this.conversation.chatId, conversation.chatId)) {
            runOnUiThread {
                handleSystemMessage(message,this,conversation)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes initData read the new extras; clearing the old trade and advertisement
        // keeps the previous order's data from being reused.
        setIntent(intent)
        isActive = false

        tradeBean = null
        advertiseDetail = null
        initData()
    }

    fun onNextClick(view: View) {
        highLight?.let { hl ->
            if (hl.isShowing() && hl.hasNext()) {
                hl.next()
            } else {
                hl.remove()
            }
        }
    }

    override fun onPasswordEntered(password: String, extra: Bundle?) {
        // 密码输入完成，可以在这里进行加密货币释放操作
        EventTracker.trackPayment(tradeBean!!.id,chatId,tradeBean!!.crypto_currency,tradeBean!!.advertisement_type)
        val tradeId = extra?.getString("trade_id")
        if (password.isEmpty()) {
            paymentDialog?.setError(getString(R.string.account_assert_password_btc))
            return
        }

        // A missing or empty trade_id releases nothing; a missing "guided" flag, or a null extra,
        // counts as guided.
        if (tradeId.isNotNullOrEmpty()) {
            val guided = extra?.getBoolean("guided", true) ?: true

            releaseCoin(tradeId!!, password, guided)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        messageAdapter2?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The path is saved only when a photo file exists.
        photoFile?.let {
            outState.putString("take_photo_path", it.absolutePath)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the remaining seconds from the end timestamp so the display is not left behind
        // by ticks missed while stopped. Integer division truncates, e.g. 90,500 ms left gives 90.
        if (countdownSeconds > 0) {
            // 计算剩余时间
            val currentTime = System.currentTimeMillis()
            countdownSeconds = (countdownEndTime - currentTime) / 1000 // 转换为秒
        }
    }

    override fun onStop() {
        super.onStop()
        conversation.chatStatus = 0
    }


    companion object IntentFactory {
        private const val MODE_KEYBOARD = 2

        @SensorsDataInstrumented
        private fun onSendClick(activity: OrderDetailActivity, binding: BottomInputBinding, view: View) {
            activity.sendText(binding.editInput.text.toString())
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @SensorsDataInstrumented
        private fun onConfirmPayment(activity: OrderDetailActivity, orderId: String, dialog: DialogInterface, which: Int) {
            // 埋点
            EventTracker.trackCancel(activity.tradeBean!!.id,activity.chatId,activity.tradeBean!!.crypto_currency,activity.tradeBean!!.advertisement_type)
            activity.authenticatePayment(orderId)
            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
        }

        @JvmStatic fun createChatIntent(context: Context, chatId: String?): Intent {
            // A null or empty chat id throws here instead of opening the screen with no chat.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }

            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }

        @JvmStatic fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }
    }

}
