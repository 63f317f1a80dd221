package com.jalnevik.coincola.view.notification

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jalnevik.coincola.databinding.ViewNotificationBannerBinding

/**
 * In-app banner for messages that arrive while the app is in the foreground. It drops in at the
 * top of the activity's content, closes by itself after [SHOW_MS], and a tap hands it to the
 * click callback. While a tapped notification is being opened (active), new banners are not shown.
 */
object NotificationHelper {
    private const val SHOW_MS = 4000L

    private val handler = Handler(Looper.getMainLooper())
    private var current: Banner? = null
    private var active = false

    /**
     * Replaces any banner still on screen. Nothing is shown for a finishing activity or while
     * active.
     */
    @JvmStatic
    fun show(activity: Activity, title: String?, content: String?, onClick: (NotificationListener) -> Unit) {
        if (active || activity.isFinishing || activity.isDestroyed) return
        val parent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        current?.dismiss()
        val banner = Banner(parent, title, content, onClick)
        current = banner
        handler.postDelayed(banner.timeout, SHOW_MS)
    }

    @JvmStatic
    fun setActive(active: Boolean) {
        this.active = active
    }

    private class Banner(
        private val parent: ViewGroup,
        title: String?,
        content: String?,
        onClick: (NotificationListener) -> Unit
    ) : NotificationListener {
        private val binding = ViewNotificationBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val timeout = Runnable { dismiss() }

        init {
            binding.tvTitle.text = title
            binding.tvContent.text = content
            binding.root.setOnClickListener {
                onClick(this)
                dismiss()
            }
            parent.addView(binding.root, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            binding.root.translationY = -parent.resources.displayMetrics.density * 120
            binding.root.animate().translationY(0f).setDuration(200).start()
        }

        override fun dismiss() {
            handler.removeCallbacks(timeout)
            parent.removeView(binding.root)
            if (current === this) current = null
        }
    }
}
