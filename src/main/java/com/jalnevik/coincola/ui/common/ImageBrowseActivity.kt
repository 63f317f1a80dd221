/*
 * Full-screen pager that shows a list of images passed in an intent and saves the image on screen
 * to the device gallery. Callers build the intent with newIntent and start it with launch.
 * setupPager reads the list and start index back from the extras and gives each image its own
 * ImagePagerFragment. The save button first requests permission; PermissionObserver then picks the
 * current page's image, and saveImage loads it with Coil off the main thread and writes it to the
 * gallery. The back key and a page tap both close the screen through finish, so the fade
 * transition plays.
 */
package com.jalnevik.coincola.ui.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ImageBrowserBean
import com.jalnevik.coincola.lib.utils.GalleryUtil
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.support.BaseObserver
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ActivityImageBrowseBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通用图片查看
 */
class ImageBrowseActivity : BaseBindingActivityKT<ActivityImageBrowseBinding>() {
    /**
     * Created in onCreate and used only when the save button is clicked.
     */
    private lateinit var rxPermissions: RxPermissions
    /**
     * Set once by setupPager. The page listener and the permission result both index it by pager
     * position, so it must be set before either can run.
     */
    private lateinit var imageList: List<ImageBrowserBean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        rxPermissions = RxPermissions(this)

        // The listeners are added before the pager has an adapter, so the indicator listener reads
        // imageList only when a page event fires. setupPager assigns the list before it sets
        // currentItem, which is the call that may fire onPageSelected.
        setupListeners()
        setupPager()
    }

    @SuppressLint("SetTextI18n")
    private fun setupListeners() {
        getBinding().btnSave.setOnClickListener {
            onSaveClick(it)
        }

        getBinding().viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) = Unit

            override fun onPageSelected(position: Int) {
                // Shows a 1-based position: the third of five images reads "3/5".
                getBinding().tvIndicator.text = "${(position + 1)}/${imageList.size}"
            }
        })
    }

    @SensorsDataInstrumented
    private fun onSaveClick(view: View?) {
        // RxPermissions emits true only when the permission is granted. PermissionObserver casts
        // that emission to Boolean.
        // Android 13 and later grant no storage write permission; saving to the gallery needs none there.
        val savePermissions = if (Build.VERSION.SDK_INT >= 33) emptyArray<String>()
            else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        rxPermissions.request(*savePermissions).subscribe(
            PermissionObserver()
        )
        // The click is reported to the analytics helper after the permission request has been
        // subscribed.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    inner class PermissionObserver : BaseObserver<Any>() {
        override fun onNext(baseBean: Any) {
            // The emission is assumed to be a Boolean; any other type fails this cast.
            onPermissionResult(baseBean as Boolean)
        }

        fun onPermissionResult(result: Boolean) {
            if (result) {
                // Uses the page on screen when the permission result arrives, not the page shown
                // when the button was pressed.
                val image = imageList[getBinding().viewPager.currentItem]
                // Prefers the full image and falls back to the thumbnail. If both URIs are null,
                // nothing is saved and no message is shown.
                image.originUri?.let {
                    saveImage(it)
                } ?: image.thumbUri?.let {
                    saveImage(it)
                }
            } else {
                DialogUtils.showMessageDialog(this@ImageBrowseActivity, getString(R.string.need_permission_sdcard))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupPager() {
        // 接收 List
        imageList = intent.getParcelableArrayListExtra(EXTRA_IMAGE_LIST) ?: arrayListOf()
        // Defaults to the first page when the extra is missing.
        var startPosition = intent.getIntExtra(EXTRA_IMAGE_POSITION, 0)

        // 每个 page 对应一个 Fragment
        val fragments = imageList.map { bean ->
            ImagePagerFragment.newInstance(bean)
        }

        getBinding().viewPager.adapter = object :
            FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = imageList.size
            override fun getItem(position: Int): Fragment = fragments[position]
        }

        // With startPosition 0 and four images, the indicator starts at "1/4". The text is written
        // here directly because the first page may not fire a page change event.
        getBinding().viewPager.currentItem = startPosition
        getBinding().tvIndicator.text = "${(startPosition + 1)}/${imageList.size}"
    }

    private fun saveImage(imageUri: Uri) {
        lifecycleScope.launch {
            // 异步保存图片
            showLoadingDialog()
            withContext(Dispatchers.IO) {
                runCatching {
                    val imageRequest = ImageRequest
                        .Builder(this@ImageBrowseActivity)
                        .data(imageUri)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .build()
                    val result = imageRequest.context.imageLoader.execute(imageRequest)
                    // A null drawable becomes a Throwable with no message, and a drawable of
                    // another type fails the cast; both cases end in onFailure.
                    val bitmap = (result.drawable as BitmapDrawable?)?.bitmap
                        ?: throw Throwable()
                    return@runCatching GalleryUtil.insertImageToGallery(
                        this@ImageBrowseActivity,
                        "${System.currentTimeMillis()}.jpeg",
                        bitmap
                    ) ?: throw Throwable(getString(R.string.share_image_not_saved))
                }
            }.onSuccess {
                showToast(getString(R.string.pic_save_succeed))
            }.onFailure {
                it.printStackTrace()
                showToast(it.message)
            }
            dismissLoadingDialog()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first event of a held back key closes the screen; repeat events are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            finish()
        }
        // Returns false for every key, including back, so no key event is reported as consumed
        // here.
        return false
    }

    override fun finish() {
        super.finish()
        // Runs on every finish, including the one a page tap triggers, so closing always fades.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    companion object {
        private const val EXTRA_IMAGE_LIST = "image_list"
        private const val EXTRA_IMAGE_POSITION = "image_position"

        @JvmStatic
        fun launch(activity: Activity, intent: Intent) {
            // The fade is applied to the calling activity right after this one is started.
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        @JvmStatic
        fun newIntent(
            context: Context?,
            images: ArrayList<ImageBrowserBean>,
            position: Int
        ): Intent {
            val intent = Intent(context, ImageBrowseActivity::class.java)
            // Stored as a Parcelable list and read back with getParcelableArrayListExtra in
            // setupPager. The position is not checked against the list size here.
            intent.putParcelableArrayListExtra(EXTRA_IMAGE_LIST, images)  // 传递 Parcelable 列表
            intent.putExtra(EXTRA_IMAGE_POSITION, position)
            return intent
        }
    }
}
