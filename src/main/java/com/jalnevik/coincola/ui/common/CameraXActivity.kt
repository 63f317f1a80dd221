/*
 * Runs a full-screen camera screen with a live preview and still-photo capture, and returns the
 * photo the user accepts. onCreate posts initializeViews to the view finder, which wires the
 * buttons and requests the camera provider. Once the provider is ready on the main thread, the
 * lens is chosen and bindCameraUseCases binds preview and image capture to this activity's
 * lifecycle. takePhoto saves to a timestamped file on cameraExecutor, and PhotoSaveCallback then
 * calls showFullPreview. The dialog's fragment result makes the activity finish with RESULT_OK and
 * the Uri.
 */
package com.jalnevik.coincola.ui.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.timer.TimeViewController
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.databinding.ActivityCameraXBinding
import com.jalnevik.coincola.databinding.ViewCameraOverlayBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 图片和视频选择界面
 */
class CameraXActivity : BaseBindingActivityKT<ActivityCameraXBinding>() {


    private var preview: Preview? = null

    //相机
    private var camera: Camera? = null
    /**
     * Null until the first bind; takePhoto does nothing while it is null, and the orientation
     * listener updates it whenever it is set.
     */
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Set once the provider future completes; until then hasBackCamera and hasFrontCamera report
     * false and bindCameraUseCases throws.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var overlayBinding: ViewCameraOverlayBinding? = null
    /**
     * Assigned in onCreate before the view finder post runs, so it is ready before any capture.
     */
    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService
    private var timeView: TimeViewController? = null
    /**
     * Lens that bindCameraUseCases requests; flipped by the switch button and checked against the
     * available cameras once the provider arrives.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /**
     * Created lazily on the first enable call in onStart, once the activity context exists.
     */
    private val orientationListener: OrientationEventListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }
                // Maps the device angle to the opposite quarter turn: a reading of 90 lies in 45
                // until 135 and gives ROTATION_270, 180 gives ROTATION_180, and anything from 315
                // up or below 45 gives ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Only the capture use case is re-rotated, so saved photos follow the device while
                // the preview keeps the rotation it was bound with.
                imageCapture?.setTargetRotation(rotation)
            }
        }
    }

    /**
     * Picks whichever standard ratio lies closer to the long side over the short side, so
     * orientation does not matter; for 1080 by 2340 the ratio is about 2.17, 0.83 from 4:3 and
     * 0.39 from 16:9, giving RATIO_16_9, and an exact tie goes to RATIO_4_3.
     */
    private fun computeAspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

    private fun bindCameraUseCases() {
        val metrics = SystemUtils.getScreenDisplay(this).apply {
            Log.d(TAG, "Screen metrics: ${this.first()} x ${this.last()}")
        }
        val screenAspectRatio = computeAspectRatio(metrics.first(), metrics.last())
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")

        // Read from the view finder's display, which is attached because this only runs from the
        // view finder post onward.
        val rotation = getBinding().viewFinder.display.rotation
        // Fails loudly if called before onCameraProviderReady stored the provider.
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // Unbinding first releases the previous lens's use cases so a switch can bind the same
        // kinds of use case to the new camera.
        cameraProvider.unbindAll()

        preview = Preview.Builder().setTargetRotation(rotation).build()
        try {
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(rotation)
                .build()
            // Binding ties the camera to this activity's lifecycle, so it opens and closes with
            // start and stop without further calls.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            // The surface provider is attached after binding; if binding throws, the error is only
            // logged, no preview appears and camera keeps its earlier value.
            preview?.setSurfaceProvider(getBinding().viewFinder.surfaceProvider)
        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed", e)
        }

    }
    private fun hasBackCamera(): Boolean {
        // False while the provider is not yet available.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }
    /**
     * Toggles between back and front and rebinds at once; the button is enabled only when both
     * cameras exist.
     */
    private fun onSwitchCameraClicked(v: View) {
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        bindCameraUseCases()
    }

    private fun onCloseClicked(v: View) {
        finish()
    }

    /**
     * Any other mode ignores the click.
     */
    private fun onModeClicked(v: View) {
        // 模式 0 为拍照
        if (getBinding().captureButton.getMode() == 0) {
            takePhoto()
        }
    }

    private fun initializeViews() {
        setupClickListeners()
        startCamera()
    }

    /**
     * Enables the lens switch only when both back and front cameras exist; hasCamera may throw
     * CameraInfoUnavailableException, which leaves the switch disabled.
     */
    private fun updateCaptureButton() {
        try {
            val useSwitch = hasBackCamera() && hasFrontCamera()
            getBinding().switchCameraButton.setEnabled(useSwitch)
        } catch (e: CameraInfoUnavailableException) {
            getBinding().switchCameraButton.setEnabled(false)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun setupClickListeners() {
        getBinding().hiddenPanel.visibility = View.GONE

        getBinding().captureButton.mode = 0
        // Kept disabled until updateCaptureButton has checked the cameras.
        getBinding().switchCameraButton.isEnabled = false
        getBinding().switchCameraButton.setOnClickListener(::onSwitchCameraClicked)

        getBinding().closeButton.setOnClickListener(::onCloseClicked)
        getBinding().captureButton.setOnClickListener(::onModeClicked)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor after the future completes, so get() in
        // onCameraProviderReady returns without blocking and binding happens on the main thread.
        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        cameraProvider = cameraProviderFuture.get()

        // Keeps the front lens only if it was chosen and exists, otherwise falls back to the back
        // lens; with no back camera and no front choice this throws.
        lensFacing = when {
            lensFacing == CameraSelector.LENS_FACING_FRONT && hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
            hasBackCamera() -> CameraSelector.LENS_FACING_BACK
            else -> throw IllegalStateException("Back and front camera are unavailable")
        }

        updateCaptureButton()
        bindCameraUseCases()
    }

    /**
     * Removes any dialog already shown under the same tag; show(transaction, tag) adds the new
     * dialog and commits the transaction together with the removal and back stack entry.
     */
    internal fun showFullPreview(mediaType: Int, source: Uri) {
        supportFragmentManager.beginTransaction().apply {
            val prev = supportFragmentManager.findFragmentByTag("PreviewDialog")
            if (prev != null) {
                remove(prev)
            }
            addToBackStack(null) // 添加到返回栈中
            val newFragment = FullPreviewDialog.newInstance(mediaType, source)
            newFragment.show(this, "PreviewDialog")
        }
    }

    private fun takePhoto() {
        // Returns silently when no capture use case has been built yet.
        val imageCapture = imageCapture ?: return

        val photoFile = createTimestampedFile(
            outputDirectory,
            FILENAME_FORMAT,
            PHOTO_EXTENSION
        )

        val metadata = ImageCapture.Metadata().apply {
            // Mirror image when using the front camera
            isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT
        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata)
            .build()

        // Saving runs on cameraExecutor, and PhotoSaveCallback receives the target file so it can
        // build a Uri if the result carries none.
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,
            PhotoSaveCallback(photoFile, this)
        )

        // The white flash starts 100 ms after the shutter call and lasts 50 ms, because
        // flashScreen schedules clearFlash.
        getBinding().root.postDelayed({ flashScreen() }, 100)
    }

    private fun flashScreen() {
        getBinding().root.foreground = ColorDrawable(Color.WHITE)
        getBinding().root.postDelayed({ clearFlash() }, 50L)
    }

    private fun clearFlash() {
        getBinding().root.foreground = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Full-screen flags are set before super.onCreate runs.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)

        cameraExecutor = Executors.newSingleThreadExecutor()
        outputDirectory = resolveOutputDirectory(this)

        // Posting to the view finder delays camera setup until the view is attached, so
        // bindCameraUseCases can read its display rotation.
        getBinding().viewFinder.post {
            initializeViews()
        }
        // Receives the Uri the preview dialog posts when its use button is pressed and finishes
        // with it under EXTRA_MEDIA_FILE_PATH; a missing Uri is passed on as null.
        supportFragmentManager.setFragmentResultListener(
            FullPreviewDialog.REQUEST_KEY, this
        ) { _, result ->
            val intent = Intent()
            intent.putExtra(EXTRA_MEDIA_FILE_PATH, result.getParcelable<Uri>(FullPreviewDialog.SOURCE_KEY))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops new tasks while letting already queued saves finish.
        cameraExecutor.shutdown()
    }


    override fun onStart() {
        super.onStart()
        // The orientation listener runs only between onStart and onStop.
        orientationListener.enable()
    }

    override fun onStop() {
        super.onStop()
        timeView?.stop()
        orientationListener.disable()
    }

    companion object {

        /**
         * Key under which the accepted media Uri is returned in the result intent.
         */
        const val EXTRA_MEDIA_FILE_PATH = "MediaFilePath"
        private const val TAG = "CameraXActivity"
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        //日期格式化，目录
        private const val DIRECTORY_DATE_FORMAT = "yyyy-MM-dd-HH"
        //照片后缀名
        private const val PHOTO_EXTENSION = ".jpg"
        //视频后缀名
        private const val VIDEO_EXTENSION = ".mp4"
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        //闪光ui持续时间
        private const val FLASH_ON_DELAY_MS = 50L  // UI闪光时间（毫秒）
        private const val FLASH_OFF_DELAY_MS = 100L  // 闪光开始前的延迟（毫秒）

        /** Helper function used to create a timestamped file */
        private fun createTimestampedFile(
            directory: File,
            filenameFormat: String,
            extension: String
        ): File {
            // With the millisecond pattern and Locale.US, names use ASCII digits and sort by
            // capture time; two calls in the same millisecond give the same file.
            val currentTimeMillis = System.currentTimeMillis()
            val timestamp = SimpleDateFormat(filenameFormat, Locale.US).format(currentTimeMillis)
            val file = File(directory, timestamp + extension)

            return file
        }

        /**
         * When the user accepts a photo, the result of this screen carries its Uri under
         * EXTRA_MEDIA_FILE_PATH.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent =
            Intent(context, CameraXActivity::class.java)

        /** Use external media and directory to store images */
        private fun resolveOutputDirectory(context: Context): File {

            val appContext = context.applicationContext
            PathManager.getCameraPath()
            // 获取指定文件路径
            val mediaDir =
                File(PathManager.getExternalPathPhotos(appContext), "Camera").apply {
                    mkdirs()
                }

            // Falls back to the app's internal files directory when the Camera folder under the
            // photos path could not be created.
            return if (mediaDir.exists())
                mediaDir else appContext.filesDir
        }
    }
}
