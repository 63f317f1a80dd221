/*
 * Binds each banner page's image view through Coil, falling back to the banner's placeholder
 * whenever it has no image or the image is not ready.
 */
package com.jalnevik.coincola.ui.common.adapter

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.other.BannerBean
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

/**
 * Banner pages: each its image, or its placeholder while the image loads, fails or is missing.
 */
class BannerPagerAdapter(@Suppress("UNUSED_PARAMETER") activity: FragmentActivity?) : BaseBannerAdapter<BannerBean>() {

    override fun getLayoutId(viewType: Int) = R.layout.item_home_image

    override fun bindData(holder: BaseViewHolder<BannerBean>, data: BannerBean, position: Int, pageSize: Int) {
        // With no image URL, the placeholder itself is the thing that gets loaded.
        holder.findViewById<ImageView>(R.id.iv_image).load(data.imageUrl ?: data.placeholder) {
            placeholder(data.placeholder)
            error(data.placeholder)
        }
    }
}
