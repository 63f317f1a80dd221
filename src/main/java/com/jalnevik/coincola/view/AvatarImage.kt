/*
 * Loads an avatar into this image view with Coil, in one of two looks chosen by isNft. The NFT
 * path ignores url and loads the URL stored in UserSession, shaped by AvatarTransformation and
 * framed by a foreground drawable. The plain path loads url cropped to a circle over a background
 * drawable. Each call sets both background and foreground, so a reused view that switches looks
 * keeps no frame from the other.
 */
package com.jalnevik.coincola.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.glide.AvatarTransformation
import session.UserSession

/**
 * @describe 头像资源
 **/
class AvatarImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * url may be null, in which case Coil shows the error drawable, login_avatar.
     */
    fun loadAvatar(url: String?, isNft: Boolean = false) {
        if (isNft) {
            val cacheKey = UserSession.getInstance().getNftAvatarUrl()
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(cacheKey)
                .target(this)
                .placeholder(R.drawable.nft_avatar_placeholder)
                .error(R.drawable.nft_avatar_placeholder)
                .transformations(AvatarTransformation())
                .build()
            // The load runs asynchronously, and the placeholder stays until the image or the error
            // drawable arrives.
            imageLoader.enqueue(request)

            background = null
            foreground = ResourcesCompat.getDrawable(
                resources,
                R.drawable.nft_avatar_foreground,
                null
            )
        } else {
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(url).target(this)
                .placeholder(R.drawable.login_avatar)
                .error(R.drawable.login_avatar)
                .transformations(CircleCropTransformation())
                .build()
            imageLoader.enqueue(request)
            setBackgroundResource(R.drawable.login_avatar_background)
            foreground = null
        }
    }
}
