package com.jalnevik.coincola.ui.message

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.view.dialog.CustomerServiceDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.trello.rxlifecycle3.android.ActivityEvent
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.OrderDetailBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), Injectable, ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener {

    @Inject
    lateinit var imRepository: ImRepository
    private var contentBinding: ChatBinding? = null
    private var messageAdapter: OrderPresenter2? = null
    private var footerBinding: BottomInputBinding? = null
    private var appealPanel: OrderPresenter? = null
    private lateinit var conversation: Conversation
    private var isBuyer = false// 是否是买家
    private var fixedHeight = 0
    private var lastSyncTime = 0L
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>

    private val viewModel by viewModels<OrderDetailViewModel>()

    private fun confirmTradeWithPassword(id: String, password : String) {
        // 记录确认请求耗时用于打点
        val t = SystemClock.elapsedRealtime()
        toggleLayoutState(true)
        // The request is bound to DESTROY, so neither callback below runs once this activity is
        // destroyed.
        RetrofitClient.getInstance()
            .tradeKTApi()
            .confirmTrade(id, PasswordEncryptor.getPassWord(password.toCharArray()), R.string.otc_order_verification_code_tip, true, R.string.auth_face_challenge_before_operator_release)
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : ApiCallback<AdvertiseTradeResponse, Response<AdvertiseTradeResponse>>(){
                override fun onSuccess(response: AdvertiseTradeResponse) {
                    // updateActive(false) is called on both the success and error paths, so the
                    // active state is reset however the call ends.
                    updateActive(false)
                    showToast(getString(R.string.otc_trade_release_icon_successfully))
                    updateTradeBean(response)
                    // elapsedRealtime is monotonic, so the recorded duration is not skewed by
                    // wall-clock changes during the call.
                    EventTracker2.record("order_confirm_rx", SystemClock.elapsedRealtime() - t,true)
                }

                override fun onError(e: Throwable) {
                    updateActive(false)
                    showToast(e.message)
                    // Failures go to the same event name as successes, with the success flag false
                    // and the error message attached.
                    EventTracker2.record("order_confirm_rx", SystemClock.elapsedRealtime() - t,false,e.message)
                }
            })
    }

    private suspend fun updateFrequentSentences(source: String) {
        val values = withContext(Dispatchers.IO) {
            if (isChatExpanded()) {
                UserDataStore.fetchSentencesLocal(this@OrderDetailActivity, source)
            } else {
                UserDataStore.fetchSentencesRemote(this@OrderDetailActivity, source)
            }
        }

        // Switches back to Main because updateSentencesUi runs after the IO fetch finishes.
        withContext(Dispatchers.Main) {
            updateSentencesUi(values)
        }
    }

    private fun showConfirmDialog(id: String?) {
        DialogUtils.showTwoButtonDialog(this, getString(R.string.operator_remind), getString(R.string.ad_trade_dialog_tip5), null,
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> onDialogConfirm(id) }, null
        ) { _: DialogInterface?, _: Int -> dismissDialog2() }
    }

    companion object {
        const val MATCH_TYPE = "match"
        private const val EXTRA_TRADE = "trade"
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val REQUEST_TAKE_PHOTO = 1
        private const val MODE_KEYBOARD = 2

        /**
         * 通过订单信息进入订单页面
         */
        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(EXTRA_TRADE, tradeBean)
            return intent
        }

        /**
         * 通过会话信息进入消息页面
         */
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // A null or empty chat id throws IllegalArgumentException before any intent is built.
            if (TextUtils.isEmpty(chatId)) throw IllegalArgumentException("Chat id can't be empty!")
            val intent = Intent(context, OrderDetailActivity::class.java)
            // This key is a plain literal, not a constant like EXTRA_TRADE, so readers must use
            // the exact same string.
            intent.putExtra("chat_id", chatId)
            return intent
        }

        @SensorsDataInstrumented
        private fun onCustomerSentenceClick(customerDialog: CustomerServiceDialog, index: Int, activity: OrderDetailActivity, view: View?) {
            val content = customerDialog.message
            val sentences = LinkedHashMap<String, String>().apply {
                // Keys are 1-based, so index 0 is stored as "sentence1".
                put("sentence${index + 1}", content)
            }
            // isBuyer defaults to false, so the role is "SELLER" unless isBuyer has been set.
            val tradeRole = if (activity.isBuyer) {
                "BUYER"
            } else {
                "SELLER"
            }

            // Launched in lifecycleScope, so the save is cancelled if the activity is destroyed
            // first.
            activity.lifecycleScope.launch {
                activity.addFrequentSentence(index, content, tradeRole, sentences)
            }

            // The dialog is dismissed right away and does not wait for the coroutine above to
            // finish.
            customerDialog.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun noOp() = Unit
    }
}
