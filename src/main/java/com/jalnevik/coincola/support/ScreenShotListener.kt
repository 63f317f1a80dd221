/*
 * Detects screenshots while the host screen is resumed by watching the internal and external
 * MediaStore image tables and passing new, screen-sized images to an OnScreenshotListener.
 * onResume registers two ContentChangeObservers and records the listening start time, onPause
 * unregisters them, and onDestroy drops the listener. Each content change first requests storage
 * permission, then queries the newest image on an IO coroutine. That image must pass time, size,
 * path-keyword and duplicate checks before the listener is called on the main thread. The dedupe
 * list and start time are shared between the main thread and those coroutines.
 */
package com.jalnevik.coincola.support

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Size
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog
import com.jalnevik.coincola.utils.requestPermission
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenShotListener(
    private val activity: ComponentActivity,
    private val lifecycle: Lifecycle,
    private var listener: OnScreenshotListener? = null
) : DefaultLifecycleObserver {
    /**
     * Cached on the first candidate check and never reset; the size check compares both
     * orientations, so rotation does not matter.
     */
    private var screenSize: Size? = null
    private var internalObserver: ContentChangeObserver? = null
    private var externalObserver: ContentChangeObserver? = null
    private var startListenTime: Long = 0
    /**
     * Paths already reported this session; guarded by this object's monitor because IO coroutines
     * read it while the main thread clears it.
     */
    private val recentPaths = mutableListOf<String>()
    /**
     * Main-looper handler, so onChange and the permission request run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // An owner that is already resumed replays its events up to onResume to this observer, so
        // observation starts at once.
        lifecycle.addObserver(this)
    }

    /**
     * Checks and records in one step. At 20 entries the 5 oldest are dropped first, leaving 15,
     * then 16 after the add.
     */
    @Synchronized
    private fun isRecentlyShown(imagePath: String): Boolean {
        if (recentPaths.contains(imagePath)) {
            return true
        }
        if (recentPaths.size >= 20) {
            repeat(5) {
                recentPaths.removeAt(0)
            }
        }
        recentPaths.add(imagePath)
        return false
    }

    /**
     * Checks run in the order time, size, path and keywords, returning at the first failure.
     * Example: listening began at 1,000,000 ms, the image is dated 1,030,000 and now is 1,050,000,
     * so it is newer than the start and 20,000 ms old, within the 60,000 limit.
     */
    private fun isScreenshotCandidate(
        path: String,
        dateTaken: Long,
        width: Int,
        height: Int,
        startListenTime: Long,
    ): Boolean {
        val screenSize = screenSize ?: loadScreenSize().also { screenSize = it }
        Logger.w(
            LOG_TAG,
            "dateTaken = $dateTaken startListenTime = $startListenTime time diff = ${System.currentTimeMillis() - dateTaken}"
        )
        // Only accept images taken after listening started and within the last minute
        if (dateTaken < startListenTime || System.currentTimeMillis() - dateTaken > 60000) {
            Logger.w(LOG_TAG, "time is invalid")
            return false
        }

        // Reject images clearly larger or smaller than the screen in either orientation
        if (width > screenSize.width && height > screenSize.height
            || width < screenSize.width && height < screenSize.height
            || width > screenSize.height && height > screenSize.width
            || width < screenSize.height && height < screenSize.width
        ) {
            Logger.w(LOG_TAG, "size is invalid : width = $width height = $height")
            return false
        }
        if (TextUtils.isEmpty(path)) {
            Logger.w(LOG_TAG, "path is invalid : path  = $path")
            return false
        }
        // Keywords are lowercase, so lowering the path makes matching case-insensitive; any
        // keyword found anywhere in the path accepts it.
        val lowerPath = path.lowercase(Locale.getDefault())
        KEYWORDS.forEach {
            if (lowerPath.contains(it)) {
                return true
            }
        }
        Logger.w(LOG_TAG, "KEYWORDS is invalid")
        return false
    }

    private fun loadScreenSize(): Size {
        val (width, height) = SystemUtils.getScreenDisplay(activity)
        return Size(width, height)
    }


    private fun queryLatestImage(uri: Uri, startListenTime: Long) {
        // Runs in the lifecycle's coroutine scope, so a query still running at destruction is
        // cancelled.
        lifecycle.coroutineScope.launch(Dispatchers.IO) {
            var cursor: Cursor? = null
            try {
                // API 29+ passes limit and sort in a Bundle; older versions append the limit to
                // the sort-order string. Both fetch only the newest row by date taken.
                cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val queryArgs = Bundle()
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1)
                    queryArgs.putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.Images.ImageColumns.DATE_TAKEN)
                    )
                    queryArgs.putInt(
                        ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                    )
                    activity.contentResolver.query(
                        uri,
                        PROJECTION,
                        queryArgs,
                        null
                    )
                } else {
                    activity.contentResolver.query(
                        uri,
                        PROJECTION,
                        null,
                        null,
                        "datetaken desc limit 1",
                    )
                }
                // These throws only leave the try early: the catch logs the message and the
                // finally closes the cursor.
                cursor ?: throw IllegalStateException("Deviant logic.")
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    throw IllegalStateException("Cursor no data.")
                }

                val absoluteId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                val dateTaken =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
                val data =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                val widthPointer = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
                val heightPointer = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
                // Built from the external table plus the row ID, whichever observer triggered the
                // query, and it shadows the uri parameter.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    absoluteId
                )
                val (width, height) = if (widthPointer >= 0 && heightPointer >= 0) {
                    cursor.getInt(widthPointer) to cursor.getInt(heightPointer)
                } else {
                    0 to 0
                }
                // Because || short-circuits, isRecentlyShown runs only for accepted candidates, so
                // rejected images are never recorded.
                if (!isScreenshotCandidate(data, dateTaken, width, height, startListenTime)
                    || isRecentlyShown(data)
                ) {
                    Logger.i(
                        LOG_TAG,
                        "ScreenShot: path = $data; uri = $uri; size = $width * $height; date = $dateTaken"
                    )
                    throw IllegalArgumentException("image data is invalid")
                }
                Logger.i(
                    LOG_TAG,
                    "ScreenShot: path = $data; size = $width * $height; date = $dateTaken"
                )

                // Notify the listener on the main thread
                withContext(Dispatchers.Main) {
                    // Null after onDestroy's release, in which case nothing is reported.
                    listener?.onScreenshotTaken(uri)
                }
            } catch (e: Exception) {
                Logger.e(LOG_TAG, e.localizedMessage)
            } finally {
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            }
        }
    }

    private fun requestStoragePermission(uri: Uri) {
        // Copied now so that an onPause resetting the field to 0 before the callback runs cannot
        // widen the time window to any image from the last minute.
        val startListenTime = startListenTime
        activity.requestPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            {
                queryLatestImage(uri, startListenTime)
            },
            {
                // The other callback builds an alert dialog with the storage-permission message
                // and one dismiss button.
                UnifiedAlertDialog.Builder(activity)
                    .setTitle(R.string.warm_tips)
                    .setMessage(R.string.permission_explain_write_storage_for_share)
                    .setGravity(Gravity.START)
                    .setStyle(0)
                    .setPositiveButton(activity.getString(R.string.i_know)) { dialog, _ ->
                        dialog.dismiss()
                    }.create()
            }
        )
    }

    private fun release() {
        // Later callbacks find no listener; the observers themselves are removed by the onPause
        // that precedes onDestroy.
        listener = null
        lifecycle.removeObserver(this)
    }

    private fun registerObservers() {
        // Prevents double registration if onResume arrives twice without an onPause.
        if (internalObserver != null || externalObserver != null) {
            return
        }
        // A new session starts with an empty dedupe list and a fresh start time, so only images
        // dated after this resume qualify.
        synchronized(this) { recentPaths.clear() }
        startListenTime = System.currentTimeMillis()
        internalObserver = ContentChangeObserver(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            handler
        )
        externalObserver = ContentChangeObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            handler
        )
        // Descendant URIs are observed only on API 29 and later; earlier versions watch the table
        // URI alone.
        activity.contentResolver.registerContentObserver(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
            internalObserver!!
        )
        activity.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
            externalObserver!!
        )
    }

    private fun unregisterObservers() {
        // Each observer is unregistered only if present, so repeated calls do nothing extra.
        internalObserver?.also {
            activity.contentResolver.unregisterContentObserver(it)
            internalObserver = null
        }
        externalObserver?.also {
            activity.contentResolver.unregisterContentObserver(it)
            externalObserver = null
        }
        startListenTime = 0.toLong()
        synchronized(this) { recentPaths.clear() }
    }


    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }

    override fun onPause(owner: LifecycleOwner) {
        unregisterObservers()
    }

    override fun onResume(owner: LifecycleOwner) {
        registerObservers()
    }

    interface OnScreenshotListener {
        fun onScreenshotTaken(imagePath: Uri)
    }

    companion object {
        private const val LOG_TAG = "ScreenShotListener"
        /**
         * Lowercase substrings; any one of them in an image path marks it as a screenshot.
         */
        private val KEYWORDS = arrayOf(
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            "com.jalnevik.coincola"
        )
        /**
         * DATA supplies the file path used for keyword matching and deduplication.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
        )
    }

    /**
     * One instance per watched table. Every change to it triggers the same permission-then-query
     * path with that table's URI.
     */
    inner class ContentChangeObserver(private val contentUri: Uri, handler: Handler?) :
        ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            requestStoragePermission(contentUri)
        }
    }
}
