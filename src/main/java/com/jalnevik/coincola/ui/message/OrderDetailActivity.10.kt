package com.jalnevik.coincola.ui.message

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SimpleAdapter
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.GalleryUtil
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.ViewUtils
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.BaseObserver
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener,
    PaymentPasswordDialog.PasswordInputListener, Injectable {

    private var contentBinding: ChatBinding? = null
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var messageAdapter: MessageAdapter? = null
    private var chatId: String? = null

    private var isBuyer = false
    private var tradeBean: AdvertiseTradeBean? = null
    private var keyboardHeight = 0
    private var inputVisible = false
    private var isLoadingMore = false

    @Inject
    lateinit var imRepository: ImRepository

    private var lastChatTime: Long = 0

    private var imageFile: File? = null

    private var isActive: Boolean = false

    private var currentInputMode = 0

    private var lastCoupon: SceneCouponBean? = null

    private var countdownDisposable: Disposable? = null

    private lateinit var rxPermissions: RxPermissions
    private lateinit var handler: Handler
    private lateinit var gestureDetector: GestureDetectorCompat

    /**
     * Closes this screen once the appeal screen reports RESULT_OK; any other result leaves the
     * order open.
     */
    private val appealLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                finishAfterTransition()
            }
        }

    /**
     * TakePicture writes into the Uri passed at launch and reports only success, so the file comes
     * from the imageFile field set before launching.
     */
    private val takePhotoLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { result: Boolean ->
            if (result && imageFile != null) {
                insertImageToGallery(imageFile!!)
            }
        }

    private val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onImagePicked(it)
        }

    companion object {

        const val MATCH_TYPE = "match"
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val EXTRA_TRADE_ID = "trade_id"
        private const val EXTRA_GUIDED = "guided"

        /**
         * Input modes; 3 (the more panel) has no named constant and is matched as a literal in
         * switchInputMode.
         */
        private const val MODE_KEYBOARD = 1
        private const val MODE_NONE = 0
        private const val MODE_FREQUENT_SENTENCES = 2

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        /**
         * Throws IllegalArgumentException for a null or empty chat id.
         */
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }
    }

    @SuppressLint("CheckResult")
    private fun requestImagePermission() {

        // API 33 replaced broad storage reads with READ_MEDIA_IMAGES.
        val permissionName: String =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE

        rxPermissions.request(permissionName).subscribe({ granted ->
            if (granted) {
                imagePickerLauncher.launch(
                    Intent(
                        this@OrderDetailActivity,
                        SelectMaterialActivity::class.java
                    )
                )
                // Collapses any open panel and hides the keyboard while the picker is shown.
                switchInputMode(MODE_NONE)
            } else {
                DialogUtils.showMessage(
                    this@OrderDetailActivity, getString(R.string.need_permission_sdcard)
                )
            }
        }, { throwable: Throwable? ->

        })
    }

    private fun onMessageAction(message: MessageEntity, action: String) {
        UrlRouter.route(this@OrderDetailActivity, action) { route ->
            if (route == "/complain") {
                // The appeal screen receives the user's side as "BUYER" or "SELLER".
                val role = if (isBuyer) "BUYER" else "SELLER"
                appealLauncher.launch(
                    TradeAppealActivity.newIntent(
                        this@OrderDetailActivity, role, tradeBean!!
                    )
                )
            } else if (route == "/collectRealName") {
                showInputRealNameDialog(message)
            }
        }
    }

    // Waits for the input field to be laid out before showing the guide for the given trade type
    private fun showGuideAfterLayout(tradeType: String) {
        footerBinding?.etInput?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Layout listeners fire on every layout pass; removing it first makes the guide
                // show only once.
                footerBinding!!.etInput.removeOnLayoutChangeListener(this)
                // "GIFT_CARD" trades get their own guide; every other type gets the order guide.
                if (tradeType == "GIFT_CARD") {
                    showGiftCardGuide()
                } else {
                    showOrderGuide()
                }
            }
        })
    }

    private fun onLoadMore(adapter: MessageAdapter) {
        // Returns while a load is already running; the flag is not set here.
        if (isLoadingMore) {
            return
        }
        lifecycleScope.launch {
            loadMoreMessages(adapter)
        }
    }

    private fun switchInputMode(type: Int) {
        // Selecting the current mode is a no-op, so repeated taps don't re-run keyboard or window
        // changes.
        if (type == currentInputMode) {
            return
        }
        messageAdapter!!.clearSelection()
        inputVisible = true
        when (type) {
            MODE_NONE -> {
                hideKeyboard()
                footerBinding?.ivFrequentSentence?.setImageResource(R.drawable.selector_btn_frequent_sentence)
                footerBinding?.llInputBottomContainer?.visibility = View.GONE
                tradingDetailBinding?.root?.visibility = View.VISIBLE
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
            MODE_KEYBOARD -> {
                // From MODE_NONE no panel is open, so only the keyboard needs showing.
                if (currentInputMode != MODE_NONE) {
                    if (keyboardHeight > 0) {
                        // Coming from a panel with a known keyboard height, INVISIBLE keeps the
                        // panel's height in the layout while the keyboard rises. After 500 ms the
                        // resize mode is restored and the panel collapsed.
                        footerBinding?.llInputBottomContainer?.visibility = View.INVISIBLE
                        handler.postDelayed({
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                            footerBinding?.llInputBottomContainer?.visibility = View.GONE
                        }, 500L)
                    } else {
                        footerBinding?.llInputBottomContainer?.visibility = View.GONE
                    }
                    footerBinding?.ivFrequentSentence?.setImageResource(R.drawable.selector_btn_frequent_sentence)
                }
                SystemUtils.showSoftKeyBoard(this, footerBinding!!.etInput)
            }
            MODE_FREQUENT_SENTENCES -> {
                footerBinding!!.llInputBottomContainer.visibility = View.VISIBLE
                footerBinding!!.rvFrequentSentences.visibility = View.VISIBLE
                footerBinding!!.inputMore.root.visibility = View.GONE
                tradingDetailBinding?.root?.visibility = View.GONE
                footerBinding!!.ivFrequentSentence.setImageResource(R.drawable.selector_btn_keyboard)
                hideKeyboard()
                // With a known keyboard height, ADJUST_NOTHING stops the window resizing as the
                // keyboard hides, so the panel takes its place.
                if (keyboardHeight > 0) {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
            }
            // more panel
            3 -> {
                footerBinding!!.llInputBottomContainer.visibility = View.VISIBLE
                footerBinding!!.rvFrequentSentences.visibility = View.GONE
                footerBinding!!.inputMore.root.visibility = View.VISIBLE
                tradingDetailBinding?.root?.visibility = View.GONE
                footerBinding!!.ivFrequentSentence.setImageResource(R.drawable.selector_btn_frequent_sentence)
                hideKeyboard()
                if (keyboardHeight > 0) {
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
            }
        }
        // Updated only after the switch, because the keyboard branch checks the previous mode.
        currentInputMode = type
    }

    private fun requestCameraPermission() {

        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(object : BaseObserver<Boolean>() {
                override fun onNext(granted: Boolean) {
                    if (granted) {
                        // A timestamped name keeps each capture from reusing an earlier file.
                        imageFile = File(
                            PathManager.getExternalPathPhotos(this@OrderDetailActivity),
                            "chat_" + System.currentTimeMillis() + ".jpg"
                        )

                        // The != true check also covers a null parent; a failed mkdirs aborts with
                        // a toast.
                        if (imageFile?.parentFile?.exists() != true) {
                            if (!imageFile!!.parentFile!!.mkdirs()) {
                                showToast("Create image folder failed!")
                                return
                            }
                        }
                        try {
                            // createNewFile returns false when the file already exists, which also
                            // aborts the capture.
                            if (!imageFile!!.createNewFile()) {
                                showToast("Create image file failed!")
                                return
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return
                        }
                        // The file stays in imageFile so the result callback can copy it to the
                        // gallery.
                        takePhotoLauncher.launch(FileUtils.fileToUri(this@OrderDetailActivity, imageFile!!))
                        switchInputMode(MODE_NONE)
                    } else {
                        DialogUtils.showMessage(
                            this@OrderDetailActivity, getString(R.string.need_permission_camera_sdcard)
                        )
                    }
                }
            })
    }

    private fun onTouchGesture(view: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private fun goToSell() {
        // Opens the OTC list of BUY ads for this trade's crypto currency; tradeBean must be
        // non-null.
        UrlRouter.open(
            this,
            UrlRouter.Builder().path("/otc")
                .param("crypto_currency", tradeBean!!.crypto_currency)
                .param("ad_type", "BUY")
                .build().toString()
        )
        EventTracker.track("giftcard_trade_gotosell_click")
    }

    @SensorsDataInstrumented
    private fun onBackClick(view: View) {
        // Resets the input mode first so the keyboard is hidden before the screen closes.
        switchInputMode(MODE_NONE)
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun showMoreMenu(context: Context, targetView: View, type: String) {
        val contentView = View.inflate(context, R.layout.popwindow_otc_more_list, null)
        val listView = contentView.findViewById<ListView>(R.id.list_view)
        listView.setBackgroundResource(R.drawable.bg_pop_triangle_right)
        val items = ArrayList<Map<String, String>>()
        val helpItem = HashMap<String, String>()
        helpItem["name"] = context.getString(R.string.help)
        items.add(helpItem)
        val complaintsItem = HashMap<String, String>()
        complaintsItem["name"] = context.getString(R.string.complaints_title)
        items.add(complaintsItem)
        // The appeal entry exists only with a trade, so position 2 is present only then.
        if (tradeBean != null) {
            val appealItem = HashMap<String, String>()
            appealItem["name"] = context.getString(R.string.common_appeal)
            items.add(appealItem)
        }
        listView.adapter = SimpleAdapter(
            context, items, R.layout.item_order_drop_down,
            arrayOf("name"), intArrayOf(R.id.text)
        )
        // Measured at the computed exact width so the popup can take the list's measured width;
        // height is left unspecified.
        listView.measure(
            View.MeasureSpec.makeMeasureSpec(ViewUtils.calcListViewWidth(listView), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        // -2 is WRAP_CONTENT for both sizes; true makes the popup focusable.
        val popupWindow = PopupWindow(contentView, -2, -2, true)
        popupWindow.width = listView.measuredWidth
        popupWindow.isOutsideTouchable = true
        // A background drawable, here fully transparent, lets outside touches dismiss the popup.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00FFFFFF))
        listView.setOnItemClickListener { parent, view, position, id ->
            onMoreMenuItemClick(type, context, popupWindow, position)
        }
        popupWindow.showAsDropDown(targetView, 0, 0)
    }

    private fun hideKeyboard() {
        // peekDecorView returns null before the window's decor exists, in which case there is no
        // keyboard to hide.
        val view = window.peekDecorView()
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun insertImageToGallery(file: File) {
        // Runs on the IO dispatcher in lifecycleScope, so the copy is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            GalleryUtil.insertImageToGallery(
                this@OrderDetailActivity, file.name, file
            )
        }
    }
}
