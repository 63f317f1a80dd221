package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.jalnevik.coincola.ui.coupons.CouponViewModel
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.textChangeWithAfter
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import q2.BottomInputBinding
import q2.ChatBinding
import q2.NoticePanelBinding
import q2.OrderDetailBinding
import q2.OrderDetailContentBinding
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener,
    PaymentPasswordDialog.PasswordInputListener, Injectable {

    companion object {
        const val COLLECT_TYPE: String = "collect"
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val EXTRA_TRADE_ID = "trade_id"

        private const val REQUEST_TAKE_PHOTO: Int = 1
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val FORMAT_KEY_VALUE = "%s:%s"

        private const val MODE_KEYBOARD: Int = 2
        private const val EXTRA_TRADE: String = "trade"

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            return Intent(context, OrderDetailActivity::class.java)
                .putExtra(EXTRA_TRADE, tradeBean)
        }

        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // Throws IllegalArgumentException for a null or empty id before any Intent is built.
            require(!chatId.isNullOrEmpty()) { "Chat id can't be empty!" }
            return Intent(context, OrderDetailActivity::class.java).putExtra(EXTRA_CHAT_ID, chatId)
        }
    }

    /**
     * 订单详情参数
     */
    private var tradeBean: AdvertiseTradeBean? = null

    /**
     * 选择的优惠券
     */
    private var selectedCoupon: SceneCouponBean? = null

    private var lastCoupon: SceneCouponBean? = null

    /**
     * 优惠券弹窗
     */
    private var couponDialog: CouponSelectDialog? = null

    /**
     * 优惠券列表
     */
    private var couponList: List<SceneCouponBean>? = null

    private var labels: List<String>? = null

    /**
     * 照相文件
     */
    private var photoFile: File? = null

    private lateinit var rxPermissions: RxPermissions

    private var noticePanel: NoticePanelBinding? = null

    /**
     * 是否买入
     */
    private var isBuyer: Boolean = false

    /**
     * 输入模式
     */
    private var currentInputMode = 0

    @Inject
    lateinit var imRepository: ImRepository

    private var hasLoaded: Boolean = false
    private var lastChatTime: Long = 0

    private var contentBinding: ChatBinding? = null
    private var detailPanel: OrderDetailPanel? = null
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var detailDelegate: OrderDetailDelegate? = null

    private var isActive = false

    private lateinit var conversation: Conversation

    private val appealLauncher: ActivityResultLauncher<Intent>
    private val takePhotoLauncher: ActivityResultLauncher<Uri>
    private val filePickerLauncher: ActivityResultLauncher<Intent>
    private var connectionStatusReceiver: BroadcastReceiver

    private val couponViewModel by viewModels<CouponViewModel>()

    private fun showCouponDialog(sceneCouponList: List<SceneCouponBean>) {
        // 防重复弹出：如果对话框已经存在且处于显示状态，直接返回
        if (couponDialog?.isShowing == true) return
        couponDialog = CouponDialogHelper.show(
            this,
            sceneCouponList.toMutableList(),
            lastCoupon
        ) { selectedCouponBean ->
            // 选择了某个优惠券后的回调
            if (selectedCouponBean != null && selectedCoupon != selectedCouponBean && selectedCoupon?.id != selectedCouponBean.id) {
                selectedCoupon = selectedCouponBean
                showCouponMessage(selectedCouponBean)
            }
        }
    }

    private fun openWalletOperator(tradeBean: AdvertiseTradeBean) {
        ActivityNavigator.start(this, WalletOperatorActivity.newIntent(this, tradeBean.crypto_currency, "OTC", 0))
    }

    private fun loadCouponsOrShow() {
        // An empty cached list counts as not loaded, so each tap fetches again until a non-empty
        // list is cached.
        if (!couponList.isNullOrEmpty()) {
            showCouponDialog(couponList!!)
            return
        }
        showLoadingDialog()
        // Throws if tradeBean is still null.
        couponViewModel.fetchSceneCoupons(null, null, null, tradeBean!!.id, 0, false)
    }

    private fun setupChatInputBar() {
        // The input bar is inflated only on the first call. That first call also clears the
        // container and hides the pre-order reminder. Later calls reuse the same binding.
        if (footerBinding == null) {
            binding2.bottomContainer.removeAllViews()
            binding2.tvChatBeforeOrderRemind.visibility = View.GONE
            val titleWidget = BottomInputBinding.inflate(this.layoutInflater, binding2.root, false)
            binding2.bottomContainer.addView(titleWidget.root)
            footerBinding = titleWidget
        }
        val inputWidget = footerBinding!!
        inputWidget.ivMoreFunction.setOnClickListener {
            // Tapping again while in keyboard mode returns to mode 1.
            if (currentInputMode == MODE_KEYBOARD) {
                switchInputMode(1)
            } else {
                switchInputMode(MODE_KEYBOARD)
            }
        }
        inputWidget.ivQuickReply.setOnClickListener {
            // Same toggle for quick replies: mode 3 goes back to mode 1.
            if (currentInputMode == 3) {
                switchInputMode(1)
            } else {
                switchInputMode(3)
            }
        }
        //当文本改变时调用
        inputWidget.etMessageInput.textChangeWithAfter(lifecycleScope) { editable ->
            inputWidget.tvSend.isEnabled = !editable.isNullOrBlank()
        }
        inputWidget.etMessageInput.setOnClickListener {
            switchInputMode(MODE_KEYBOARD)
        }
        binding2.root.viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayoutChanged(inputWidget) }
        inputWidget.layoutFunctionPanel.itemCollectName.setOnClickListener {
            onCollectNameItemClick()
        }
        inputWidget.layoutFunctionPanel.itemCoupon.setOnClickListener {
            onCouponItemClick()
        }
        initFrequentSentences(tradeBean!!.crypto_currency, inputWidget)
        inputWidget.tvQuickAnswer.setOnClickListener {
            onQuickAnswerClick(inputWidget)
        }
    }

    /**
     * 提交收款人信息
     *
     * @param d 消息实体
     * @param c 输入文本
     */
    private fun commitCollectName(d: MessageEntity, c: String?) {
        // Only null or empty input is refused. The hint asks a buyer for the seller's name and a
        // seller for the buyer's.
        if (c.isNullOrEmpty()) {
            showToast(if (isBuyer) getString(R.string.hint_input_seller_real_name) else getString(R.string.hint_input_buyer_real_name))
            return
        }
        lifecycleScope.launch {
            val result = RetrofitClient.instance.request { collectName(c) }
            // A null result runs neither branch, so nothing is shown or saved.
            result?.onSuccess {
                val resId = if (isBuyer) {
                    R.string.otc_trade_tip_remind_seller_not_verified_collected
                } else {
                    R.string.otc_trade_tip_remind_buyer_not_verified_collected
                }
                // The message is stamped with the current time and its text is built from the
                // name. It is then shown in the list and saved to the cache.
                d.timestamp = System.currentTimeMillis()
                d.content = getString(resId, c)
                messageAdapter!!.addMessage(d.toMessage())
                imCache.save(d)
            }
            result?.exceptionOrNull()?.let {
                showToast(it.message)
            }
        }
    }

    /**
     * 获取生物识别 nonce 后弹出生物识别验证
     */
    private suspend fun openAuthenticate(id: String, identifier: String?) {
        // The loading dialog covers the nonce request and is dismissed after either outcome.
        showLoadingDialog()
        val result = withContext(Dispatchers.IO) {
            // runCatching turns a failed request into a toast instead of an exception that escapes
            // the coroutine.
            runCatching {
                RetrofitClient.instance.checkPayMethod(identifier)
            }
        }
        // The biometric prompt opens only after the nonce call succeeds, and its callback receives
        // the returned data.
        result.onSuccess { data ->
            biometricHelper.showBiometricPrompt(
                getString(R.string.biometric_payment_title),
                getString(R.string.biometric_payment_desc),
                getString(R.string.bio_dialog_use_password),
                BiometricAuthCallback(this, id, identifier, data)
            )
        }
        result.exceptionOrNull()?.let {
            showToast(it.message)
        }
        dismissLoadingDialog()
    }

    /**
     * 已付款确认弹窗
     */
    private fun showPaidConfirm(id: String) {
        var mTitle = getString(R.string.paid_sure)
        var mMsg = getString(R.string.ad_trade_dialog_tip4)
        var mNotice = getString(R.string.ad_trade_dialog_alert1)
        var mButton = getString(R.string.trade_release_buy_tip)
        DialogUtils.showConfirmDialog(this, mTitle, mMsg, mNotice, mButton, null, { d: DialogInterface, i: Int ->
            onPaidConfirmClick(id, d, i)
        }, null, { d: DialogInterface, i: Int ->
            onDismissDialogClick(d, i)
        })
    }

    /**
     * 倒计时
     */
    private fun startAppealCountdown(time: Long) {
        // Emits 0 through time inclusive, the first at once and then one per second, so the label
        // counts down from time to zero. For time = 90 it emits 91 values, showing 01:30 first and
        // 00:00 last.
        Observable.intervalRange(0, time + 1, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                @SuppressLint("SetTextI18n")
                override fun onNext(t: Long) {
                    // Uses whichever appeal binding exists; if neither is bound, the tick changes
                    // nothing.
                    val textView = appealBinding?.tvAppeal ?: appealButtonBinding?.tvAppeal
                    textView?.text =
                        getString(R.string.common_appeal) + " " + TimeUtil.format((time - t) * 1000, "mm:ss")
                }

                override fun onError(e: Throwable) {
                }

                // When the countdown ends, the label goes back to the plain appeal text with no
                // time.
                override fun onComplete() {
                    (appealBinding?.tvAppeal ?: appealButtonBinding?.tvAppeal)?.setText(R.string.common_appeal)
                }

                override fun onSubscribe(d: Disposable) {
                    // The handle is held in subscription so the running countdown can be disposed
                    // from outside this observer.
                    subscription = d
                }
            })
    }
}
