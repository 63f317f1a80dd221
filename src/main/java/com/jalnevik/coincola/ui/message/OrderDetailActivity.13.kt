package com.jalnevik.coincola.ui.message

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.di.Injectable
import device.DeviceUtils
import account.UserSession
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Locale
import javax.inject.Inject
import kotlin.Lazy

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener, Injectable {

    companion object {
        const val COLLECT_TYPE = "collect"
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val REQUEST_TAKE_PHOTO = 1
        private const val MODE_KEYBOARD = 2
    }

    private var advertiseDetail: AdvertiseDetailBean? = null
    private var tradeBean: AdvertiseTradeBean? = null

    private var isBuyer: Boolean = false

    private var fixedHeight: Int = 0

    private var minKeyboardHeight: Int = 0

    private var lastWindowHeight: Int = 0

    private var inputVisible: Boolean = false

    private var currentInputMode = 0

    private var lastRefreshTime: Long = 0
    private var hasLoaded: Boolean = false

    private lateinit var rxPermissions: RxPermissions
    private var couponDialog: CouponSelectDialog? = null

    @Inject
    lateinit var imRepository: ImRepository

    private var contentBinding: ChatBinding? = null

    private var messageAdapter: OrderPresenter? = null

    private var tradingDetailBinding: OrderDetailContentBinding? = null

    private var footerBinding: BottomInputBinding? = null

    private lateinit var conversation: Conversation

    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>

    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    private lateinit var viewModel: Lazy<ViewModel>

    private lateinit var accountManager: UserSession

    // 额外一些信息
    private fun buildExtraJson(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("chat_id", conversation.chatId)
            jsonObject.put("sender_name", accountManager.userName)
            jsonObject.put("type", TradeTypeConverter.convert(conversation.type))
            if (advertiseDetail != null) {
                jsonObject.put("crypto_currency", advertiseDetail!!.crypto_currency.uppercase(Locale.getDefault()))
            }
            if (tradeBean != null) {
                jsonObject.put("crypto_currency", tradeBean!!.crypto_currency)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * 构建消息实体
     */
    private fun buildMessageEntity(): MessageEntity {
        val messageEntity = MessageEntity()
        messageEntity.chatId = conversation.chatId
        messageEntity.content = buildExtraJson()
        messageEntity.sender = if (isBuyer) "BUYER" else "SELLER"
        messageEntity.type = 1
        messageEntity.time = System.currentTimeMillis()
        messageEntity.isSent = true
        return messageEntity
    }

    /**
     * Detects the soft keyboard by comparing the visible window height across layout passes. A
     * change smaller than minKeyboardHeight leaves lastWindowHeight as it was, so the next pass is
     * still measured against the same baseline.
     */
    private fun onGlobalLayoutChanged(footerBinding: BottomInputBinding) {
        if (tradeBean == null) return

        // 视图可以展示的高度
        val rect = Rect()
        binding.root.getWindowVisibleDisplayFrame(rect)
        val visibleHeight = rect.height()
        // 首次监听键盘高度，并获取preHeight数据
        if (lastWindowHeight == 0) {
            lastWindowHeight = visibleHeight
        } else if (lastWindowHeight != visibleHeight) {
            // Shrinking by at least minKeyboardHeight means the keyboard opened. For example,
            // going from 2000 to 1200 gives a keyboard height of 800.
            if (lastWindowHeight - visibleHeight >= minKeyboardHeight) {
                // 显示键盘时的高度
                if (lastWindowHeight - visibleHeight != fixedHeight) {
                    fixedHeight = lastWindowHeight - visibleHeight
                    // 更新快捷语界面高度
                    footerBinding.sentenceList.layoutParams.height = fixedHeight
                    DeviceUtils.saveHeight(fixedHeight)
                }

                if (footerBinding.sentenceList.visibility == View.VISIBLE) footerBinding.sentenceList.visibility = View.GONE
                footerBinding.sentenceButton.setImageResource(R.drawable.selector_btn_frequent_sentence)
                // 隐藏底部栏
                tradingDetailBinding?.root?.apply {
                    if (visibility == View.VISIBLE) visibility = View.GONE
                }
                lastWindowHeight = visibleHeight
                inputVisible = false
                currentInputMode = 1
            } else if (visibleHeight - lastWindowHeight >= minKeyboardHeight) {
                if (!inputVisible) {
                    tradingDetailBinding?.root?.visibility = View.VISIBLE
                    footerBinding.sentenceList.visibility = View.GONE
                    currentInputMode = 0
                }
                lastWindowHeight = visibleHeight
            }
        }
    }

    @SensorsDataInstrumented
    private fun onDismissDialogClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
    }

    private fun doNothing() {
    }

    @SensorsDataInstrumented
    private fun onActionButtonClick(view: View) {
        requestImagePermission()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onPhotoClick(view: View) {
        switchInputMode(1)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onPaidConfirmClick(id: String, dialog: DialogInterface, which: Int) {
        // requestPaidTrade only launches a coroutine, so this tracking call runs before the
        // request finishes.
        requestPaidTrade(id)
        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
    }

    // 请求已支付接口
    private fun requestPaidTrade(id: String) {
        // Taken before launching the coroutine, so the tracked duration covers the whole request,
        // including showing the loading state.
        val measuringStartTime = SystemClock.elapsedRealtime()

        lifecycleScope.launch {
            showLoading()

            // tradeBean must already be set here; otherwise this throws before the request is
            // sent.
            EventTracker.trackPaidStart(tradeBean!!.id, getOrderId(), tradeBean!!.crypto_currency, tradeBean!!.advertisement_type)

            RetrofitClient.instance().safeApiCall {
                paidTrade(id)
            }?.onSuccess { bean ->
                hideLoading()

                // The bean is updated before trackResult, so the result event reads the fields
                // returned by the server.
                updateTradeBean(bean)

                EventTracker2.trackEvent("order_paid", SystemClock.elapsedRealtime() - measuringStartTime, true)

                // getOrderId() must be non-null on both outcomes, or the tracking call throws
                // after the loading view is hidden.
                EventTracker2.trackResult(tradeBean!!.id, getOrderId()!!, tradeBean!!.crypto_currency, tradeBean!!.advertisement_type, 0)
            }?.onFailure { e ->
                hideLoading()

                showError(e.message)

                // Server-side codes and HTTP status codes are reported as they are. Any other
                // failure, such as a network or parsing error, is reported as 400000.
                val resultCode = when (e) {
                    is ApiResponseException -> e.responseCode
                    is HttpException -> e.code()
                    else -> 400000
                }

                EventTracker2.trackEvent("order_paid", SystemClock.elapsedRealtime() - measuringStartTime, false, e.message)

                EventTracker2.trackResult(tradeBean!!.id, getOrderId()!!, tradeBean!!.crypto_currency, tradeBean!!.advertisement_type, resultCode)
            }
        }
    }
}
