/*
 * Loads the device's images into folders on one background thread and keeps the album pick as
 * LiveData for the screens that share this model. loadMaterials fills bucketList and points
 * currentBucket at the all-images folder, and selectBucket switches that folder later. addSelected
 * and removeSelected each set a new copy of the selected list, so observers always get a changed
 * value. The preview list is a plain field: setPreviewList stores it and getSelectableList reads
 * it back.
 */
package com.jalnevik.coincola.ui.message.viewmodel

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.BucketBean
import com.jalnevik.coincola.bean.common.MaterialBean
import java.util.concurrent.Executors

/**
 * The album pick shared by SelectMaterialActivity and its PreviewPhotosFragment: the gallery's
 * folders (the first holds every image), the folder shown, the photos picked (at most
 * [MAX_COUNT]) and the list being previewed. A photo is one MaterialBean in every folder, so its
 * selected flag holds across folders.
 */
class PhotoPreviewViewModel(application: Application) : AndroidViewModel(application) {

    private val bucketList = MutableLiveData<List<BucketBean>>()
    private val currentBucket = MutableLiveData<BucketBean>()
    /**
     * Starts as an empty list, so the non-null assertions below hold. Each change sets a fresh
     * copy rather than changing this one, so lists that observers already received stay as they
     * were.
     */
    private val selectedList = MutableLiveData(ArrayList<MaterialBean>())
    private var previewList: List<MaterialBean> = emptyList()
    /**
     * A single thread, so overlapping loadMaterials calls run one after another.
     */
    private val loadExecutor = Executors.newSingleThreadExecutor()

    fun getBucketList(): LiveData<List<BucketBean>> = bucketList

    fun getCurrentBucket(): LiveData<BucketBean> = currentBucket

    fun getSelectedList(): LiveData<ArrayList<MaterialBean>> = selectedList

    fun getMaxCount() = MAX_COUNT

    /**
     * With 9 photos picked this returns true; addSelected itself does not check the limit.
     */
    fun isSelectFull() = selectedList.value!!.size >= MAX_COUNT

    fun addSelected(material: MaterialBean) {
        selectedList.value = ArrayList(selectedList.value!!).apply { add(material) }
    }

    fun removeSelected(material: MaterialBean) {
        // remove drops the first element equal to material. A photo that is not in the pick leaves
        // the list's contents as they were, but observers still get a new value.
        selectedList.value = ArrayList(selectedList.value!!).apply { remove(material) }
    }

    fun selectBucket(bucket: BucketBean) {
        currentBucket.value = bucket
    }

    /**
     * Not LiveData, so nothing is notified; the list is only read back through getSelectableList.
     */
    fun setPreviewList(list: List<MaterialBean>) {
        previewList = list
    }

    fun getSelectableList(): List<MaterialBean> = previewList

    /** Reads the gallery's images off the main thread, newest first, and posts the folders. */
    fun loadMaterials() {
        loadExecutor.execute {
            // The all-images folder keeps the default id, so the lookup below tells it apart from
            // real folders by identity (!==) and not by id.
            val all = BucketBean().apply { name = getApplication<Application>().getString(R.string.all_images) }
            val buckets = arrayListOf(all)
            val projection = arrayOf(
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED
            )
            // Sorted by DATE_MODIFIED descending, so every folder's list starts with its newest
            // image. A null cursor skips the loop, and only the empty all-images folder is posted.
            getApplication<Application>().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Cursor columns follow the projection's order: 0 id, 1 name, 2 size, 3 bucket
                    // id, 4 bucket name, 5 modified time.
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                    val material = MaterialBean(cursor.getString(1), uri, MaterialBean.TYPE_PHOTO).apply {
                        fileSize = cursor.getLong(2)
                        bucketId = cursor.getLong(3)
                        lastModifyTime = cursor.getLong(5)
                    }
                    // Linear search over the folders found so far. The first image with a new
                    // bucket id creates its folder, named from that row, and appends it, so
                    // folders are ordered by their newest image.
                    val bucket = buckets.find { it !== all && it.id == material.bucketId }
                        ?: BucketBean().apply {
                            id = material.bucketId
                            name = cursor.getString(4)
                            buckets.add(this)
                        }
                    all.materialList.add(material)
                    bucket.materialList.add(material)
                }
            }
            // Each folder's cover is its first, and so newest, image; an empty all-images folder
            // gets a null cover.
            buckets.forEach { it.cover = it.materialList.firstOrNull()?.fileUri }
            // postValue is used because this runs on the executor thread. The current folder is
            // set before the folder list.
            currentBucket.postValue(all)
            bucketList.postValue(buckets)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // shutdown lets a running load finish but refuses any new ones.
        loadExecutor.shutdown()
    }

    companion object {
        const val MAX_COUNT = 9
    }
}
