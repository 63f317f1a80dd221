/*
 * Shows a startup splash screen that waits for app configuration, optionally displays a cached
 * promotional image with a countdown, then opens either the main screen or the guide screen.
 * onCreate runs init at once if the config is ready, otherwise on a config broadcast or after a
 * 3000 ms fallback, whichever comes first. init loads the splash image off the main thread; on
 * success it sets the layout, sizes the image area after the first layout pass and schedules an
 * exit, and on error it exits at once. SplashHandler delivers the exit and countdown messages on
 * the main looper, and the exit and skip paths clear pending ones first.
 */
package com.jalnevik.coincola.ui.start

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.cache.CacheRepository
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.jalnevik.coincola.databinding.ActivitySplashBinding
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {
    /**
     * Set by the first init call, so the broadcast and the delayed fallback cannot both start a
     * load.
     */
    private var initStarted = false
    private lateinit var binding: ActivitySplashBinding
    lateinit var handler: Handler
    /**
     * Moment init began; scheduleJump measures its delays from here rather than from when the
     * image result arrives.
     */
    private var startTime: Long = 0
    /**
     * Stays null until an image is shown, so tracking calls made without an image pass null.
     */
    private var eventName: String? = null
    /**
     * Calls init when the config broadcast arrives; if the 3000 ms fallback already ran, init's
     * guard makes this a no-op.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            if (TextUtils.equals(intent.action, "broadcast_config_initialized")) {
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        // the task already exists and was only brought to the front
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT > 0) {
            finish()
            return
        }
        // On API 28 and above the window may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        // Created before any init call, because init's callbacks and the fallback post below both
        // use it.
        handler = SplashHandler(this, mainLooper)
        if (AppConfig.instance.isInitialized()) {
            init()
        } else {
            BroadcastUtils.register(this, broadcastReceiver, "broadcast_config_initialized")
            // Fallback so a broadcast that never arrives cannot leave the user on this screen.
            handler.postDelayed( { init() }, 3000)
        }
        // Tapping skip cancels the timers, records a pass action and leaves like a normal exit.
        binding.skipText.setOnClickListener { view ->
            gotoMain()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastUtils.unregister(this, broadcastReceiver)
    }

    private fun showSplashImage(right: Int, bottom: Int, bean: PopImageBean) {
        eventName = bean.eventName
        binding.splashLayout.visibility = View.VISIBLE
        // space kept free below the splash area
        val scale: Float = (right / 3f).coerceAtLeast(SystemUtils.dip2px(54f) * 1.2f)
        // Continuing the example with height 1920, the image area becomes 1560 px tall.
        binding.splashLayout.layoutParams.height = (bottom - scale).toInt()
        val imageRequest = ImageRequest.Builder(this)
            .data(bean.imageFile)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}

                // A failed image load leaves immediately instead of waiting out the 3200 ms jump,
                // tracking code 400009.
                override fun onError(error: Drawable?) {
                    gotoNext()
                    EventTracker.trackSplashResult(400009, bean.eventName)
                }

                override fun onSuccess(result: Drawable) {
                    binding.splashImage.setImageDrawable(result)
                    EventTracker.trackSplashResult(0, bean.eventName)
                    // show the skip button and start the countdown
                    binding.skipText.visibility = View.VISIBLE
                    // Cancels the 3200 ms jump so the countdown alone decides the exit: ticks 3, 2
                    // and 1 a second apart, then 0 calls gotoNext.
                    handler.removeMessages(MSG_GOTO_NEXT)
                    val msg = Message.obtain()
                    msg.what = MSG_SKIP
                    msg.arg1 = 3
                    handler.sendMessage(msg)

                    // The image only becomes clickable with a uriScheme; the click goes straight
                    // to MainActivity with splash_redirect and skips the guide check in gotoNext.
                    if (!TextUtils.isEmpty(bean.uriScheme)) {
                        binding.splashImage.setOnClickListener { view ->
                            handler.removeMessages(MSG_GOTO_NEXT)
                            handler.removeMessages(MSG_SKIP)
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            intent.putExtra("splash_redirect", bean.uriScheme)
                            startActivity(intent)
                            EventTracker.trackSplashAction(eventName, "startup_input")
                            finish()
                            SensorsDataAutoTrackHelper.trackViewOnClick(view)
                        }
                    }
                }
            }).build()
        val imageLoader = Coil.imageLoader(this)
        imageLoader.enqueue(imageRequest)
    }

    private fun init() {
        if (initStarted) {
            return
        }
        initStarted = true

        startTime = System.currentTimeMillis()
        // Rx result is bound to the lifecycle, so no callback arrives after the screen is gone.
        CacheRepository.instance.getSplashImage().compose(RxSchedulers.applySingleAsync())
            .compose(bindToLifecycle())
            .subscribe(object : SingleObserver<PopImageBean> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(popImageBean: PopImageBean) {
                    // The layout is set only here, so the error path leaves the screen without
                    // ever showing it.
                    setContentView(binding.root)
                    binding.root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            // Removed on the first call so the image is sized and loaded once, not
                            // on every later layout change.
                            binding.root.removeOnLayoutChangeListener(this)
                            showSplashImage(right - left, bottom - top, popImageBean)
                        }
                    })
                    // Exit if the image neither succeeds nor fails in time; a successful load
                    // replaces this with the countdown.
                    scheduleJump(3200)
                }
                override fun onError(e: Throwable) {
                    // With delay 0 the jump fires as soon as possible, since any elapsed time
                    // clamps to 0.
                    scheduleJump(0)
                }
            })
    }

    override fun finish() {
        super.finish()
        // Flag is set after the parent finish call, as the screen leaves.
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    private fun scheduleJump(delay: Long) {
        // Example: delay 3200 with 500 ms since init gives 2700; with 4000 ms elapsed it is -800
        // and clamps to 0.
        var d = delay - (System.currentTimeMillis() - startTime)
        if (d < 0) {
            d = 0
        }
        handler.sendEmptyMessageDelayed(MSG_GOTO_NEXT, d)
    }

    private fun gotoMain() {
        handler.removeMessages(MSG_GOTO_NEXT)
        handler.removeMessages(MSG_SKIP)
        EventTracker.trackSplashAction(eventName, "startup_pass")
        gotoNext()
    }

    /**
     * Public because SplashHandler calls it; clearing both message types first keeps a queued tick
     * or jump from starting a second navigation.
     */
    fun gotoNext() {
        handler.removeMessages(MSG_GOTO_NEXT)
        handler.removeMessages(MSG_SKIP)
        lifecycleScope.launch {
            // The stored version is read on the IO dispatcher, and the result is compared back on
            // the main thread.
            val shownVersion = withContext(Dispatchers.IO) {
                UserDataStore.getShownVersion().toLong()
            }
            // An equal version code means the guide was already shown for this build, so the user
            // goes straight to the main screen; any other value, such as on first install, shows
            // GuideActivity.
            if (shownVersion == AppUtils.getVersionCode().toLong()) {
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                // Extras from the launching intent, such as push data, are forwarded to whichever
                // screen opens.
                this@SplashActivity.intent.extras?.let {
                    intent.putExtras(it)
                }
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                val intent1 = Intent(this@SplashActivity, GuideActivity::class.java)
                intent.extras?.let {
                    intent1.putExtras(it)
                }
                startActivity(intent1)
            }
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateCountdown(second: Int) {
        // A tick of 0 is the last one and exits; SplashHandler schedules no further tick after it.
        if (second == 0) {
            gotoNext()
        } else {
            // For 3 this yields "3 S " followed by the jump string resource.
            val str: String = second.toString() + " S " + getString(R.string.jump)
            binding.skipText.text = str
        }
    }

    companion object {
        // leaves the splash screen
        private const val MSG_GOTO_NEXT = 100
        // countdown tick, arg1 holds the seconds left
        private const val MSG_SKIP = 101
    }
}

/**
 * Drives the splash screen: MSG_GOTO_NEXT leaves it; MSG_SKIP shows the seconds left in arg1 and
 * ticks again a second later until 0. It holds the screen weakly.
 */
private class SplashHandler(activity: SplashActivity, looper: Looper) : Handler(looper) {
    /**
     * Weak so delayed messages do not keep a finished screen alive; messages arriving after
     * collection are dropped.
     */
    private val activityRef = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        val activity = activityRef.get() ?: return
        when (msg.what) {
            // 100 and 101 are the same values as MSG_GOTO_NEXT and MSG_SKIP in the screen's
            // companion object.
            100 -> activity.gotoNext()
            101 -> {
                activity.updateCountdown(msg.arg1)
                // Posts the next tick with one second fewer, stopping once the tick with 0 has
                // been handled.
                if (msg.arg1 > 0) sendMessageDelayed(obtainMessage(101, msg.arg1 - 1, 0), 1000)
            }
        }
    }
}
