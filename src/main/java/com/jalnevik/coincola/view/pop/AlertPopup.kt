package com.jalnevik.coincola.view.pop

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.jalnevik.coincola.databinding.PopupAlertBinding
import com.jalnevik.coincola.utils.DimenUtils

/**
 * A speech bubble with an optional title and a text, pointing at the anchor. It opens below the
 * anchor, or above it when there is no room below, moved down by yOffset pixels, and closes on
 * any touch outside it.
 */
object AlertPopup {

    @JvmStatic
    fun show(activity: Activity?, anchor: View, title: String?, content: String?, yOffset: Int): PopupWindow? {
        if (activity == null || activity.isFinishing || anchor.windowToken == null) return null
        val binding = PopupAlertBinding.inflate(LayoutInflater.from(activity))
        binding.tvTitle.text = title
        binding.tvTitle.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.tvContent.text = content

        val screen = activity.resources.displayMetrics
        val margin = DimenUtils.dp(8f).toInt()
        val width = screen.widthPixels - 2 * margin
        binding.root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupWidth = binding.root.measuredWidth
        val popupHeight = binding.root.measuredHeight

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorCenterX = location[0] + anchor.width / 2
        val below = location[1] + anchor.height + popupHeight + yOffset <= screen.heightPixels
        val x = (anchorCenterX - popupWidth / 2).coerceIn(margin, (screen.widthPixels - margin - popupWidth).coerceAtLeast(margin))
        val y = if (below) location[1] + anchor.height + yOffset else location[1] - popupHeight - yOffset

        // The arrow tip sits over the anchor's centre; see BubbleBackgroundView for the geometry.
        val inset = DimenUtils.dp(10f)
        val arrowWidth = DimenUtils.dp(14f)
        val span = popupWidth - 2 * inset - arrowWidth
        binding.bubble.setArrowLocation(if (below) BubbleBackgroundView.ArrowLocation.TOP else BubbleBackgroundView.ArrowLocation.BOTTOM)
        if (span > 0) binding.bubble.setArrowPosition((anchorCenterX - x - inset - arrowWidth / 2) / span)

        return PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
        }
    }
}
