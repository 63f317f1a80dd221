/*
 * An image button that flips a favorite flag on each click and shows it through the selected state
 * of a selector drawable. Clicks go through toggleFavorite to setFavorite with animation and
 * listener notification turned on. Callers can also set the flag silently.
 */
package com.jalnevik.coincola.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.jalnevik.coincola.R

class FavoriteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {
    private var isFavorite = false
    private var favoriteListener: ((Boolean) -> Unit)? = null

    init {
        // 设置选择状态的图标
        setImageResource(R.drawable.selector_favorite)


        setOnClickListener {
            toggleFavorite()
        }
    }

    private fun toggleFavorite() {
        val targetState = !isFavorite
        setFavorite(targetState, animate = true, notify = true)
    }

    fun setFavorite(
        favorite: Boolean,
        animate: Boolean = false,
        notify: Boolean = false
    ) {
        // When the value is unchanged, nothing happens, so repeated calls from data updates
        // neither animate nor fire the listener.
        if (isFavorite != favorite) {
            isFavorite = favorite
            isSelected = isFavorite

            if (animate) {
                playPopAnimation()
            }

            if (notify) {
                favoriteListener?.invoke(isFavorite)
            }
        }
    }

    fun setOnFavoriteChangeListener(listener: (Boolean) -> Unit) {
        favoriteListener = listener
    }

    /**
     * Scales up to 120% over 200 ms, then back to 100% over 100 ms once the first step ends.
     */
    private fun playPopAnimation() {
        // 放大动画
        animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).withEndAction {
            // 恢复原大小动画
            animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
        }.start()
    }
    

}
