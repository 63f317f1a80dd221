/*
 * Shows one zoomable PhotoView per material in a ViewPager, creating the pages itself rather than
 * reusing views. resetMaterialList swaps the list, and every page is then built again.
 */
package com.jalnevik.coincola.ui.common.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import coil.load
import com.github.chrisbanes.photoview.PhotoView
import com.jalnevik.coincola.bean.common.MaterialBean

/** Full-size pages of the materials being previewed, each a zoomable photo. */
class BrowsePhotoAdapter(
    private val context: Context,
    private var materials: List<MaterialBean>
) : PagerAdapter() {

    fun resetMaterialList(list: List<MaterialBean>) {
        materials = list
        notifyDataSetChanged()
    }

    override fun getCount() = materials.size

    /**
     * Each page object is the PhotoView itself, so identity is the match.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photo = PhotoView(context)
        photo.load(materials[position].fileUri)
        container.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return photo
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Every page counts as changed, so after resetMaterialList the pager drops and recreates all
     * of its pages.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
