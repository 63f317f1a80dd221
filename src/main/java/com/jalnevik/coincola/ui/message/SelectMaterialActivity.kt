/*
 * Lets the user pick photos from device storage, grouped into buckets, and hands the picks back to
 * the calling screen in the result intent. onCreate first attaches observers to
 * PhotoPreviewViewModel, then builds a three-column material grid and a vertical bucket list and
 * requests the image-read permission. Only when that permission is granted does it show a loading
 * dialog and ask the view model to load materials. The view model's bucket list, current bucket
 * and selected list then drive both adapters, the bucket label and the confirm button. The bucket
 * list sits in a sheet that slides in and out with 200 ms translations.
 */
package com.jalnevik.coincola.ui.message

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.BucketBean
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.common.adapter.BucketAdapter
import com.jalnevik.coincola.ui.common.adapter.MaterialAdapter
import com.jalnevik.coincola.ui.message.viewmodel.PhotoPreviewViewModel
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ActivitySelectMaterialBinding
import io.reactivex.disposables.Disposable
import java.util.Locale

/**
 *    desc   :选择素材
 */
class SelectMaterialActivity : BaseBindingActivity<ActivitySelectMaterialBinding>() {
    companion object {
        const val SELECTED_PHOTOS_KEY = "selected_photos"
    }

    /**
     * Created on first use and scoped to this activity through ViewModelProvider(this).
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(PhotoPreviewViewModel::class.java)
    }
    private val rxPermissions by lazy { RxPermissions(this) }
    /**
     * Kept so onDestroy can dispose the pending permission request.
     */
    private var permissionSubscription: Disposable? = null

    /**
     * Both adapters are assigned in initViews, which runs after observeViewModel in onCreate. The
     * observers still find them set because LiveData delivers values only once the activity is at
     * least started.
     */
    private lateinit var materialGridAdapter: MaterialAdapter
    private lateinit var bucketAdapter: BucketAdapter
    private var selectTitle: String? = null
    private var allImagesTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers are registered before initViews starts the permission request and loading.
        observeViewModel()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionSubscription?.dispose()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun observeViewModel() {
        // Each delivered bucket list closes the loading dialog that reloadMaterials opened.
        viewModel.getBucketList().observe(this, Observer { bucketList ->
            dismissLoadingDialog()
            bucketAdapter.setItems(bucketList)
        })

        // Switching buckets replaces the grid contents, marks the bucket in the sheet list and
        // shows its name in the label.
        viewModel.getCurrentBucket().observe(this, Observer { bucket ->
            materialGridAdapter.setItems(bucket.materialList)
            bucketAdapter.setSelectedBucket(bucket)
            getBinding().tvBucketName.text = bucket.name
        })

        // The whole grid is redrawn so every cell reflects the latest selection, and the confirm
        // button count is refreshed.
        viewModel.getSelectedList().observe(this, Observer { selectableList ->
            updateConfirmButton(selectableList)
            materialGridAdapter.notifyDataSetChanged()
        })
    }

    /**
     * The dialog stays open until the bucket list observer fires.
     */
    private fun reloadMaterials() {
        showLoadingDialog()
        viewModel.loadMaterials()
    }


    @SensorsDataInstrumented
    private fun onConfirmClick(view: View) {
        // A click does nothing when the selection is null or empty, but it is still reported to
        // tracking.
        if (!viewModel.getSelectedList().value.isNullOrEmpty()) {
            returnSelectedPhotos()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun updateConfirmButton(items: List<MaterialBean>) {
        var contentText = getString(R.string.otc_trade_chat_send)
        if (items.isNotEmpty()) {
            // With 2 items selected and a max count of 9, the button reads as the send text
            // followed by "(2/9)". With nothing selected, it shows the plain send text and is
            // disabled.
            contentText += String.format(Locale.getDefault(), "(%d/%d)", items.size, viewModel.getMaxCount())
            getBinding().titleBar.getTitleRightText().isEnabled = true
        } else {
            getBinding().titleBar.getTitleRightText().isEnabled = false
        }
        getBinding().titleBar.getTitleRightText().text = contentText
    }

    private fun returnSelectedPhotos() {
        val intent = Intent()
        // Callers read the list back under SELECTED_PHOTOS_KEY.
        intent.putParcelableArrayListExtra(
            SELECTED_PHOTOS_KEY,
            viewModel.getSelectedList().value!!
        )
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun openPreview(position: Int, selectableList: ArrayList<MaterialBean>) {
        // The list goes to the view model first, because the fragment receives only the start
        // position.
        viewModel.setPreviewList(selectableList)
        // Confirming inside the preview returns the current selection just as the title button
        // does.
        PreviewPhotosFragment.newInstance(position) { dialog, which ->
            onPreviewConfirm(dialog, which)
        }.show(
            supportFragmentManager,
            "PreviewPhotosFragment"
        )
    }

    @SensorsDataInstrumented
    private fun onPreviewConfirm(dialog: DialogInterface, which: Int) {
        returnSelectedPhotos()
        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
    }

    @SensorsDataInstrumented
    private fun onSheetToggleClick(view: View) {
        toggleSheet()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun toggleSheet() {
        // The sheet is made visible before sliding in. On the way out, it is hidden only after the
        // slide-out animation ends.
        if (getBinding().sheetLayout.visibility == View.VISIBLE) {
            hideSheet()
        } else {
            getBinding().sheetLayout.visibility = View.VISIBLE
            slideInBucketList()
        }
    }

    private fun slideInBucketList() {
        // The Y offset runs from one full own-height below (1f) to its resting place (0f), so the
        // list slides up into view.
        val jumpAction = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        jumpAction.duration = 200
        getBinding().rvBucket.startAnimation(jumpAction)
    }

    @SensorsDataInstrumented
    private fun onSelectAllClick(view: View) {
        // When something is selected, the preview shows only the selected items. Otherwise it
        // shows the whole current bucket, and nothing opens if there is no current bucket. Both
        // cases start at index 0.
        if (viewModel.getSelectedList().value!!.isNotEmpty()) {
            openPreview(0, ArrayList(viewModel.getSelectedList().value!!))
        } else {
            viewModel.getCurrentBucket().value?.let {
                openPreview(0, ArrayList(it.materialList))
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onSheetCloseClick(view: View) {
        hideSheet()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun hideSheet() {
        // This is the reverse of slideInBucketList: the list moves from 0f down to one full height
        // (1f) and leaves view.
        val jumpAction = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f
        )
        jumpAction.duration = 200
        getBinding().rvBucket.startAnimation(jumpAction)
        // The listener is attached in the same call that starts the animation, before its first
        // frame is drawn. This lets the end callback set the sheet to GONE.
        jumpAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit

            override fun onAnimationEnd(animation: Animation) {
                getBinding().sheetLayout.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })
    }

    private fun initViews() {
        getBinding().titleBar.getTitleRightText().setTextColor(
            ContextCompat.getColorStateList(
                this,
                R.color.selector_order_manage_read_text_color
            )
        )
        // An empty list starts the button in its disabled, count-free state.
        updateConfirmButton(mutableListOf())
        getBinding().titleBar.getTitleRightText().setOnClickListener {
            onConfirmClick(it)
        }

        selectTitle = getString(R.string.common_select_photo)
        allImagesTitle = getString(R.string.all_images)
        getBinding().titleBar.setTextCenter(selectTitle)
        getBinding().tvBucketName.text = allImagesTitle


        materialGridAdapter = MaterialAdapter()
        // The grid has three columns.
        val gridLayoutManager = GridLayoutManager(this, 3)
        getBinding().rvMaterial.layoutManager = gridLayoutManager
        getBinding().rvMaterial.addItemDecoration(GridSpacesDecoration(6, 6))
        getBinding().rvMaterial.adapter = materialGridAdapter
        materialGridAdapter.setOnMaterialClickListener { view, position ->
            onGridItemClick(
                view,
                position
            )
        }
        materialGridAdapter.setOnSelectClickListener { view, position ->
            onMaterialToggle(
                view,
                position
            )
        }

        bucketAdapter = BucketAdapter()
        val llm = LinearLayoutManager(this)
        llm.orientation = RecyclerView.VERTICAL
        getBinding().rvBucket.adapter = bucketAdapter
        getBinding().rvBucket.layoutManager = llm
        getBinding().rvBucket.addItemDecoration(ListDividerDecoration(this))
        bucketAdapter.setOnBucketClickListener { view, position ->
            onBucketClick(
                view,
                position
            )
        }

        // API 33 and later use READ_MEDIA_IMAGES, while older releases use READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // If the permission is denied, only the permission dialog is shown and materials are never
        // loaded.
        permissionSubscription = rxPermissions
            .request(
                permission
            )
            .subscribe { granted ->
                if (granted) {
                    // All requested permissions are granted
                    reloadMaterials()
                } else {
                    // At least one permission is denied
                    DialogUtils.showPermissionDialog(this, getString(R.string.need_permission_sdcard))
                }
            }
        getBinding().tvBucketName.setOnClickListener {
            onSheetToggleClick(it)
        }
        getBinding().tvPreview.setOnClickListener {
            onSelectAllClick(it)
        }
        // Tapping the sheet's own area outside the list closes the sheet.
        getBinding().sheetLayout.setOnClickListener {
            onSheetCloseClick(it)
        }
    }

    private fun onGridItemClick(view: View, position: Int) {
        // Tapping a cell previews the whole current bucket, starting at the tapped position.
        val bucket = viewModel.getCurrentBucket().value!!
        openPreview(position, ArrayList(bucket.materialList))
    }

    private fun onMaterialToggle(view: ImageView, position: Int) {
        // The item's own selected flag is flipped here as well as in the view model's list, so the
        // two must change together.
        val selected = (materialGridAdapter.getItem(position) as MaterialBean)
        if (selected.selected) {
            selected.selected = false
            viewModel.removeSelected(selected)
            // Only the tapped cell's check view is updated directly. The rest of the grid follows
            // through the selected-list observer.
            materialGridAdapter.updateSelectedState(view, selected.selected)
        } else {
            // Deselecting is always allowed. A new selection is refused with a toast naming the
            // max count once isSelectFull reports true.
            if (viewModel.isSelectFull()) {
                showToast(
                    getString(
                        R.string.common_select_photo_max_count,
                        viewModel.getMaxCount()
                    )
                )
            } else {
                selected.selected = true
                viewModel.addSelected(selected)
                materialGridAdapter.updateSelectedState(view, selected.selected)
            }
        }
    }

    private fun onBucketClick(view: View, position: Int) {
        val selected = (bucketAdapter.getItem(position) as BucketBean)
        // The view model's current-bucket update refills the grid through its observer, and the
        // sheet then slides away.
        viewModel.selectBucket(selected)
        hideSheet()
    }
}
