/*
 * Lets the user pick one JPEG or PNG image from the device's media store, grouped by folder, or
 * take a new photo with the camera, and returns its Uri to the caller under IMAGE_URI_EXTRA.
 * onCreate reads the crop flag, seeds the all-pictures bucket, and then setupViews wires the grid
 * and the bucket list and asks for read permission. Once that permission is granted,
 * loadThumbnails queries the images off the main thread and fills both adapters. A tapped image or
 * a finished camera capture is returned at once or, when cropping was requested, passed through
 * CropImageActivity first, whose output Uri is returned instead.
 */
package com.jalnevik.coincola.ui.account.pic

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.BucketBean
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.common.CameraXActivity
import com.jalnevik.coincola.ui.common.adapter.BucketAdapter
import com.jalnevik.coincola.ui.common.adapter.MaterialAdapter
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.databinding.ActivitySelectPicBinding
import io.reactivex.disposables.Disposable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectPicActivity : BaseBindingActivity<ActivitySelectPicBinding>() {

    private lateinit var imageGridAdapter: MaterialAdapter
    private lateinit var imageBucketAdapter: BucketAdapter

    /**
     * Index 0 always holds the all-pictures bucket added by addAllPicBucket, and queryImages
     * relies on first() being it. Other buckets are appended in the order their newest image
     * appears in the cursor.
     */
    private val imageBuckets = ArrayList<BucketBean>()

    /**
     * Holds the bucket whose list the grid shows. addAllPicBucket sets it first, and setupViews
     * and loadThumbnails both read it, so it must be set before they run.
     */
    private lateinit var currentImageBucket: BucketBean

    private lateinit var rxPermissions: RxPermissions

    /**
     * Both subscriptions are kept so that onDestroy can dispose them.
     */
    private var cameraPermissionDisposable: Disposable? = null
    private var readPermissionDisposable: Disposable? = null

    /**
     * Read from the launching intent in onCreate and false when the extra is absent; it decides
     * whether a picked or captured image is cropped before returning.
     */
    private var needCrop = false

    /**
     * Expects the camera screen to put the captured image's Uri under "MediaFilePath". A non-OK
     * result or a missing Uri leaves the picker open.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val contentUri = result.data?.getParcelableExtra<Uri>("MediaFilePath")
            if (contentUri != null) {
                if (needCrop) {
                    startCrop(contentUri)
                } else {
                    val intent = Intent().apply {
                        putExtra(IMAGE_URI_EXTRA, contentUri)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * An OK result with an "OutputUri" extra ends the picker with that Uri. Result code 96 only
     * shows the crop-failed toast, and any other result keeps the picker open so the user can pick
     * again.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val outputUri = result.data?.getParcelableExtra<Uri>("OutputUri")
            if (outputUri != null) {
                val intent = Intent().apply {
                    putExtra(IMAGE_URI_EXTRA, outputUri)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        } else if (result.resultCode == 96) {
            showToast(getString(R.string.image_crop_failed))
        }
    }

    @SuppressLint("Range")
    private fun queryImages() {
        val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

        // The three placeholders match the three MIME types in selectionArgs, one each, joined by
        // or.
        val selection = MediaStore.Images.ImageColumns.MIME_TYPE + "=? or "+MediaStore.Images.ImageColumns.MIME_TYPE + "=? or "+MediaStore.Images.ImageColumns.MIME_TYPE + "=?"
        val selectionArgs = arrayOf("image/jpeg","image/png", "image/jpg")

        var cursor: Cursor?
        try {
            // From Android Q onward the sort order and the selection travel in the Bundle query
            // form; older versions pass them as separate arguments. Both branches sort by
            // DATE_ADDED descending.
            cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val sortArgs =  Bundle()
                sortArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns.DATE_ADDED))
                sortArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                sortArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                sortArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                contentResolver.query(contentUri, projection, sortArgs, null)
            } else {
                contentResolver.query(contentUri, projection, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " desc")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed query leaves the cursor null, so the loop below does nothing and only the
            // all-pictures bucket remains.
            cursor = null
        }

        try {
            // first() throws on an empty list; that exception is caught below, and no rows are
            // added.
            val allPic = imageBuckets.first()
            while (cursor?.moveToNext() == true) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                val imageName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                // The grid click handler treats any file type other than 3 as a pickable image.
                val materialBean = MaterialBean(imageName, imageUri, 0)
                allPic.materialList.add(materialBean)
                val bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
                // The row is still counted in all-pictures because it was added above, before this
                // check.
                if (bucketId == 0L) {
                    // 暂时忽略这部分数据
                    continue
                }
                // Buckets are matched only by id, so rows with the same bucket id land together
                // even if their display names differ.
                val bucketBean = imageBuckets.find { it.id == bucketId }
                if (bucketBean == null) {
                    val bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                    imageBuckets.add(BucketBean().apply {
                        this.id = bucketId
                        name = bucketName
                        cover = imageUri
                        // file type 3 is the camera entry at the head of each bucket
                        materialList.add(MaterialBean(null, null, 3))
                        materialList.add(materialBean)
                    })
                } else {
                    bucketBean.materialList.add(materialBean)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
    }

    private fun loadThumbnails() {
        // lifecycleScope cancels this coroutine when the activity is destroyed. The query runs on
        // the IO dispatcher, and execution resumes on the main thread to update the dialog and the
        // adapters.
        lifecycleScope.launch {
           showLoadingDialog()
           withContext(Dispatchers.IO) {
              queryImages()
           }
           dismissLoadingDialog()
           // The adapters receive the same list objects the query filled, and only after the query
           // has finished, so they never show a half-built list.
           imageBucketAdapter.setItems(imageBuckets)
           imageGridAdapter.setItems(currentImageBucket.materialList)
        }
    }

    private fun hideBucketList() {
        // Slides rvBucket down by its own height over 200 ms. rlView is hidden only when the slide
        // ends, so the overlay stays visible while it moves.
        val animation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            1.0f
        )
        animation.duration = 200
        binding.rvBucket.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }
            override fun onAnimationEnd(animation: Animation?) {
                binding.rlView.visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
    }

    /**
     * Slides rvBucket up from one height below into place. It never changes visibility, so the
     * caller must make rlView visible first, as toggleBucketList does.
     */
    private fun showBucketList() {
        val animation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            1.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = 200
        binding.rvBucket.startAnimation(animation)
    }

    private fun toggleBucketList() {
        if (binding.rlView.visibility == View.VISIBLE) {
            hideBucketList()
        } else {
            binding.rlView.visibility = View.VISIBLE
            showBucketList()
        }
    }

    /**
     * Does nothing for a null Uri. If no output file can be prepared, the crop is skipped and the
     * picker stays open.
     */
    private fun startCrop(imageUri: Uri?) {
        if (imageUri == null) {
            return
        }
        val outputFile = createCropOutputFile()
        if (outputFile != null) {
            val intent = CropImageActivity.newIntent(this, imageUri, Uri.fromFile(outputFile))
            cropLauncher.launch(intent)
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun createCropOutputFile(): File? {
        val filePath = PathManager.getExternalPathPhotos(this)
        val photoDir = File(filePath)
        if (!photoDir.exists()) {
            if (!photoDir.mkdirs()) {
                Logger.d("cc-main","failed to create directory")
                return null
            }
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_$timeStamp.jpg"
        return File(filePath, imageFileName)
    }

    private fun requestCameraPermission() {
        // The camera screen opens only if permission is granted; a refusal shows the permission
        // dialog instead.
        cameraPermissionDisposable = rxPermissions.request(Manifest.permission.CAMERA).subscribe { result ->
            if (result) {
                cameraLauncher.launch(CameraXActivity.createIntent(this))
            } else {
                DialogUtils.showPermissionDialog(this, getString(R.string.need_permission_camera_sdcard))
            }
        }
    }

    /**
     * Its id 0 is the same value queryImages skips before its bucket lookup, so no media-store
     * bucket is ever merged into this one.
     */
    private fun addAllPicBucket() {
        currentImageBucket = BucketBean().apply {
            name = getString(R.string.all_pic)
            id = 0
            materialList.add(MaterialBean(null, null, 3))
        }
        imageBuckets.add(currentImageBucket)
    }

    private fun setupViews() {
        imageGridAdapter = MaterialAdapter()
        // The camera entry starts the camera permission request. Any other entry is returned at
        // once or cropped first, depending on needCrop.
        imageGridAdapter.setOnMaterialClickListener { _, pos ->
            val materialBean = imageGridAdapter.getItem(pos)
            if (materialBean != null) {
                if (materialBean.fileType == 3) {
                    requestCameraPermission()
                } else {
                    if (needCrop) {
                        startCrop(materialBean.fileUri)
                    } else {
                        val intent = Intent().apply {
                            putExtra(IMAGE_URI_EXTRA, materialBean.fileUri)
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
        // Three columns, with 6 passed to the spacing decoration for each direction.
        val gm = GridLayoutManager(this, 3)
        binding.rvImage.layoutManager = gm
        binding.rvImage.addItemDecoration(GridSpacesDecoration(6, 6))
        binding.rvImage.adapter = imageGridAdapter

        imageBucketAdapter = BucketAdapter()
        // Marks the all-pictures bucket as selected, which relies on addAllPicBucket having run.
        imageBucketAdapter.setSelectedBucket(currentImageBucket)

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        binding.rvBucket.layoutManager = linearLayoutManager
        binding.rvBucket.addItemDecoration(ListDividerDecoration(this))
        binding.rvBucket.adapter = imageBucketAdapter

        // Switches the grid to the tapped bucket's list, updates the title and the selection mark,
        // and slides the bucket list away.
        imageBucketAdapter.setOnBucketClickListener { _, pos ->
            val imageBucket = imageBucketAdapter.getItem(pos)
            if (imageBucket != null) {
                currentImageBucket = imageBucket
                hideBucketList()
                imageGridAdapter.setItems(imageBucket.materialList)
                binding.tvBucketName.text = imageBucket.name
                imageBucketAdapter.setSelectedBucket(imageBucket)
            }
        }

        // From Android 13 onward, image access needs READ_MEDIA_IMAGES in place of
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // Images are loaded only after this permission is granted; on refusal the grid stays empty
        // and a dialog explains why.
        readPermissionDisposable = rxPermissions.request(permission).subscribe { result ->
            if (result) {
                loadThumbnails()
            } else {
                DialogUtils.showPermissionDialog(this, getString(R.string.need_permission_sdcard))
            }
        }

        // A tap on the overlay outside the list closes the list.
        binding.rlView.setOnClickListener {
            hideBucketList()
        }

        binding.tvBucketName.setOnClickListener {
            toggleBucketList()
        }
    }

    companion object {
        private const val NEED_CROP_EXTRA = "need_crop"
        const val IMAGE_URI_EXTRA = "image_uri"

        @JvmStatic
        fun newIntent(context: Context, needCrop: Boolean? = false) : Intent{
            val intent = Intent(context, SelectPicActivity::class.java)
            intent.putExtra(NEED_CROP_EXTRA, needCrop)
            return intent
        }
    }

    /**
     * The order matters here: needCrop and rxPermissions must exist, and addAllPicBucket must set
     * currentImageBucket, before setupViews uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        needCrop = intent.getBooleanExtra(NEED_CROP_EXTRA, false)

        rxPermissions = RxPermissions(this)

        addAllPicBucket()

        setupViews()
    }

    /**
     * Disposing the subscriptions before super.onDestroy stops a late permission result from
     * launching a screen or dialog for a destroyed activity.
     */
    override fun onDestroy() {
        cameraPermissionDisposable?.dispose()
        readPermissionDisposable?.dispose()
        super.onDestroy()
    }
}
